/*
 * Example of the library: run with the stand-in started (see README), as
 * mvn -B -q test-compile exec:java@example
 */
import java.util.LinkedList;

import webreader.DRtalk;
import webreader.actor;
import webreader.channelData;
import webreader.tvInfo;

public class Example {

    public static void main(String[] args) {
        DRtalk dr = new DRtalk();

        /*XMLTV channels */
        dr.printChannels();

        /*Dates from the current one on */
        LinkedList<String> dates = dr.getUsefulBroadcastDates();
        // Dates come back in order from the current broadcast date on, e.g. "2026-12-12
        // 2026-12-13".
        System.out.println("Dates: " + String.join(" ", dates));

        /*Programmes of the first channel on the first date */
        channelData ch = dr.getParsedChannels("tv").getFirst();
        LinkedList<tvInfo> epgList = new LinkedList<tvInfo>();
        // The channel's source url, not its name, selects the schedule, and each tvInfo gets it as
        // Channel.
        dr.fillScheduleList(epgList, dates.getFirst(), ch.source);
        for (tvInfo t : epgList) {
            String line = t.StartTime + " - " + t.StopTime + "  " + t.Program;
            // EpisodeNo 0 means no episode number: 3 of 8 prints "(3/8)", and 3 with EpisodeMax 0
            // prints "(3)".
            if (t.EpisodeNo != 0) {
                line += " (" + t.EpisodeNo + (t.EpisodeMax != 0 ? "/" + t.EpisodeMax : "") + ")";
            }
            if (t.Category != null) {
                line += " [" + t.Category + "]";
            }
            System.out.println(line);
            if (t.Credits != null) {
                String names = "";
                for (actor a : t.Credits.Actor) {
                    // E.g. "Mads Skjern: Jens Hansen, director Erik Balling"; an actor without a
                    // role prints the name alone.
                    names += (names.isEmpty() ? "" : ", ") + (a.role != null ? a.role + ": " : "") + a.actorName;
                }
                for (String d : t.Credits.Director) {
                    names += (names.isEmpty() ? "" : ", ") + "director " + d;
                }
                System.out.println("    " + names);
            }
        }
    }
}
