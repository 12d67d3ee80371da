package webreader;

/* One channel: its name, source url and icon */
public class channelData {

    public String name;
    /**
     * Key for fillScheduleList, and copied into each tvInfo.Channel.
     */
    public String source;
    public String icon;
}
