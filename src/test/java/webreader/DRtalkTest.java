/*
 * Calls DRtalk's parsing methods directly on inline strings, with no service involved. One test
 * feeds parseSchedule a four-programme reply and checks which entries survive and how titles,
 * times, episode numbers, genre, subtitles, year and credits are turned into tvInfo fields. The
 * other checks the node tree that createList builds under a given root.
 */
package webreader;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

public class DRtalkTest {

    @Test
    public void parseScheduleKeepsGoodProgrammesOnly() {
        // The second entry has no title and the fourth stops before it starts, so only the first
        // and third are kept.
        String jres = "{\"result\":["
                + "{\"ppu_title\":\"Matador <1> (3:8)\",\"pg_start\":\"2026-12-12T20:00:00\",\"pg_stop\":\"2026-12-12T21:05:00\","
                + "\"ppu_punchline\":\"Drama\",\"prd_genre_code\":\"1:2\",\"prd_genre_text\":\"Drama\",\"ppu_subtext_type\":\"TTV\","
                + "\"prd_prodyear\":\"01-01-1978\",\"ppu_credits\":\"Medvirkende: Mads Skjern: Jens Hansen. Instruktion: Erik Balling\"},"
                + "{\"ppu_punchline\":\"No title\",\"pg_start\":\"2026-12-12T21:05:00\",\"pg_stop\":\"2026-12-12T22:00:00\",\"prd_genre_text\":\"Drama\"},"
                + "{\"ppu_title\":\"Kontoret (2005) (3:13)\",\"pg_start\":\"2026-12-12T22:00:00\",\"pg_stop\":\"2026-12-12T22:30:00\","
                + "\"ppu_credits\":\"Medvirkende: Mads Skjern: Jørgen Buckhøj, Mogens Pedersen og Kirsten Olesen\"},"
                + "{\"ppu_title\":\"Backwards\",\"pg_start\":\"2026-12-12T23:00:00\",\"pg_stop\":\"2026-12-12T22:00:00\",\"prd_genre_text\":\"Drama\"}"
                + "]}";
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        new DRtalk().parseSchedule(list, jres, "2026-12-12", "DR1");

        assertEquals(2, list.size());
        tvInfo t = list.getFirst();
        // The " (3:8)" suffix is cut from the title into episode 3 of 8, and the angle brackets
        // are escaped as XML entities.
        assertEquals("Matador &lt;1&gt;", t.Program);
        assertEquals("DR1", t.Channel);
        // "2026-12-12T20:00:00" becomes "20261212200000": only the digits are kept.
        assertEquals("20261212200000", t.StartTime);
        assertEquals("20261212210500", t.StopTime);
        assertEquals(3, t.EpisodeNo);
        assertEquals(8, t.EpisodeMax);
        // Genre code "1:2" splits into main genre 1 and sub-genre 2.
        assertEquals(1, t.GenreMain);
        assertEquals(2, t.GenreSub);
        assertEquals("Drama", t.Category);
        assertEquals("teletext", t.Subtitles);
        // Only the year is kept from "01-01-1978".
        assertEquals("1978", t.ProductionYear);
        // The actor part ends at the period, "Mads Skjern" before the colon is the role, and the
        // "Instruktion:" part gives the director.
        assertEquals(1, t.Credits.Actor.size());
        assertEquals("Mads Skjern", t.Credits.Actor.getFirst().role);
        assertEquals("Jens Hansen", t.Credits.Actor.getFirst().actorName);
        assertEquals("Erik Balling", t.Credits.Director.getFirst());

        // no genre text, a year before the episode, "og" inside a name
        t = list.get(1);
        // Only the last bracket, "(3:13)", is read as the episode, so "(2005)" stays in the title.
        assertEquals("Kontoret (2005)", t.Program);
        assertEquals(3, t.EpisodeNo);
        assertEquals(13, t.EpisodeMax);
        assertNull(t.Category);
        // Names split at ", " and at the word " og ", so the "og" inside "Mogens" does not split
        // it.
        assertEquals(3, t.Credits.Actor.size());
        assertEquals("Jørgen Buckhøj", t.Credits.Actor.get(0).actorName);
        assertEquals("Mogens Pedersen", t.Credits.Actor.get(1).actorName);
        assertEquals("Kirsten Olesen", t.Credits.Actor.get(2).actorName);
    }

    @Test
    public void createListBuildsNodesUnderRoot() {
        JSON root = new JSON("root");
        root.list = new LinkedList<JSON>();
        // "a:b,c:d}" gives node a with children b, c and an empty third node; c holds "d}", so the
        // brace stays in the text, and the call returns null.
        assertNull(new DRtalk().createList("a:b,c:d}", root));

        assertEquals(1, root.list.size());
        JSON a = root.list.getFirst();
        assertEquals("a", a.data);
        assertEquals(3, a.list.size());
        assertEquals("b", a.list.get(0).data);
        // A leaf keeps a null list rather than an empty one.
        assertNull(a.list.get(0).list);
        assertEquals("c", a.list.get(1).data);
        assertEquals("d}", a.list.get(1).list.getFirst().data);
        assertEquals("", a.list.get(2).data);
    }
}
