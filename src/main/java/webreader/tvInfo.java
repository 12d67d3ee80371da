/*
 * Plain holder for one programme, with public fields and no behaviour; the tests show DRtalk's
 * schedule parsing filling it, with times as yyyyMMddHHmmss text and a null Category when no genre
 * text is given.
 */
package webreader;

/* One programme of a channel's schedule */
public class tvInfo {

    public String Name;
    public String Channel;
    public String Program;
    public String ProgramInfo;
    public String ProgramInfoExt;
    public String Rating;
    public String PromoUrl;
    public String StartTime;
    public String StopTime;
    public String Video;
    public String Audio;
    public String ProductionYear;
    public String Category;
    public String Subtitles;
    public String ProductionCountry;
    public boolean repeat;
    public int EpisodeNo;
    public int EpisodeMax;
    public int GenreMain;
    public int GenreSub;
    public credits Credits;
}
