/*
 * Talks to a JSON-RPC service over a raw HTTP socket and turns its replies into program-guide
 * objects. query builds a request with a random id, posts it, reads the body by its
 * Content-Length, checks that the id comes back and flattens escaped newlines. The get* methods
 * call query again until it gives a non-null reply, at most eleven times in all. The getParsed*,
 * parse* and print methods pull fields out of those reply strings, either with org.json or by
 * scanning for quotes and brackets. The class has no fields, so each call stands alone and the
 * only required order is request before parse.
 */
package webreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public getter opens a new connection per attempt, so a single parsed result can cost
 * several round trips.
 */
public class DRtalk {

    /**
     * chName is used both as the channel source URL sent to the service and as the Channel stored
     * on each kept entry; if every query attempt fails, nothing is appended.
     */
    public void fillScheduleList(LinkedList<tvInfo> epgList, String sDate, String chName) {

        /*Read programs of the channel */
        String jres = getSchedule(chName, sDate);

        /*Parse the program JSON data */
        parseSchedule(epgList, jres, sDate,  chName);
    }

    public void parseSchedule(LinkedList<tvInfo> epgList, String jres, String sDate,String chName) {

        // A null reply means all retries in getSchedule failed, so the list is left untouched.
        if( jres == null)
            return;
        try {
            // A reply that is not a JSON object or has no "result" array throws here and goes to
            // the outer catch, which prints the raw reply and adds nothing.
            JSONObject jObject = new JSONObject(jres);

            JSONArray jArray = jObject.getJSONArray("result");

            /*go through all programs in the JSON data */
            JSONObject tmp = null;
            for (int i = 0; i < jArray.length(); i++) {
                // The per-entry try means a malformed entry (bad time, non-numeric genre, short
                // string) is printed and skipped while later entries are still read.
                try {
                    tmp = jArray.getJSONObject(i);
                    // optString gives "" for an absent key, so missing and empty titles are both
                    // skipped.
                    if( tmp.optString("ppu_title").isEmpty() ) {
                        /*Skip entries without a title */
                        continue;
                    }
                    tvInfo tvInf = new tvInfo();
                    tvInf.Program=tmp.getString("ppu_title");
                    tvInf.ProgramInfo=tmp.optString("ppu_punchline",null);
                    tvInf.ProgramInfoExt=tmp.optString("ppu_description",null);
                    tvInf.Rating=tmp.optString("pro_targetgroup",null);
                    // This first value stays only when neither branch below applies, leaving null
                    // when the key is absent or "" when it is present but empty.
                    tvInf.PromoUrl=tmp.optString("prd_promo",null);
                    // prd_promo wins over ppu_www_url; the first is treated as a path and gets
                    // host and scheme prepended, the second only gets the scheme.
                    if( !tmp.optString("prd_promo").isEmpty()){
                        tvInf.PromoUrl="http://www.dr.dk"+tmp.getString("prd_promo");
                    }else if( !tmp.optString("ppu_www_url").isEmpty()){
                        tvInf.PromoUrl="http://"+tmp.getString("ppu_www_url");
                    }


                    // Entries without pg_start are silently dropped. The six substrings keep only
                    // fixed positions, so a value laid out as YYYY-MM-DDThh:mm:ss becomes
                    // YYYYMMDDhhmmss, whatever the separator characters are; a value shorter than
                    // 19 characters throws.
                    if (tmp.has("pg_start")) {
                        /*Convert to new date string */
                        tvInf.StartTime = tmp.getString("pg_start").substring(0, 4);
                        tvInf.StartTime += tmp.getString("pg_start").substring(5, 7);
                        tvInf.StartTime += tmp.getString("pg_start").substring(8, 10);
                        tvInf.StartTime += tmp.getString("pg_start").substring(11, 13);
                        tvInf.StartTime += tmp.getString("pg_start").substring(14, 16);
                        tvInf.StartTime += tmp.getString("pg_start").substring(17, 19);
                        // The parsed number is discarded; the call only makes a non-digit in the
                        // picked positions throw, so the catch skips the entry.
                        Long.parseLong(tvInf.StartTime);

                        // An entry with a start but no pg_stop is dropped too, so only entries
                        // with both times can reach the list.
                        if (tmp.has("pg_stop")) {
                            tvInf.StopTime = tmp.getString("pg_stop").substring(0, 4);
                            tvInf.StopTime += tmp.getString("pg_stop").substring(5, 7);
                            tvInf.StopTime += tmp.getString("pg_stop").substring(8, 10);
                            tvInf.StopTime += tmp.getString("pg_stop").substring(11, 13);
                            tvInf.StopTime += tmp.getString("pg_stop").substring(14, 16);
                            tvInf.StopTime += tmp.getString("pg_stop").substring(17, 19);
                            Long.parseLong(tvInf.StopTime); //Check for a number
                            tvInf.repeat = tmp.optBoolean("ppu_isrerun", false); //Repeat

                            /*Check if episodenumber included in title*/
                            int lastBracket = tvInf.Program.lastIndexOf('(');
                            // If there is no '(' then lastBracket is -1, and this search runs from
                            // the start; the test below rejects that case.
                            int endLastBracket = tvInf.Program.indexOf(')', lastBracket);
                            String e1 = null;
                            String e2 = null;
                            // Only the last '(' is read; at index 0 it is ignored, so a title whose
                            // only bracket starts it is never split.
                            if ((lastBracket > 0) && (endLastBracket > lastBracket)) {
                                // Example: "Show (3:8)" gives lastBracket 5, episodeNo "3:8", e1
                                // "3" and e2 "8", so EpisodeNo 3, EpisodeMax 8 and Program "Show".
                                // "Show (Live)" fails to parse, keeps its full title and falls
                                // back to the JSON fields.
                                String episodeNo = tvInf.Program.substring(lastBracket + 1, endLastBracket);
                                int colPos = episodeNo.indexOf(':');
                                if (colPos != -1) {
                                    e1 = episodeNo.substring(0, colPos);
                                    e2 = episodeNo.substring(colPos + 1);
                                } else {
                                    e1 = episodeNo;
                                }
                                try {
                                    // EpisodeNo is set before e2 is parsed, so for "(3:x)" it
                                    // keeps 3 while e1 is reset and the title stays whole.
                                    tvInf.EpisodeNo = Integer.parseInt(e1);
                                    if (e2 != null) {
                                        tvInf.EpisodeMax = Integer.parseInt(e2);
                                    }
                                    tvInf.Program = tvInf.Program.substring(0, lastBracket).trim();
                                } catch (NumberFormatException nfe) {
                                    e1 = null;
                                } //ignore if non numeric
                            }

                            /*Check If an episodenumber is defined*/
                            if (e1 == null) {
                                // getInt throws on a non-numeric value, which drops the entry
                                // through the catch; an absent key leaves EpisodeNo as it was.
                                if (tmp.has("prd_episode_number")) {
                                    tvInf.EpisodeNo = tmp.getInt("prd_episode_number");
                                    if (tmp.has("prd_episode_total_number")) {
                                        tvInf.EpisodeMax = tmp.getInt("prd_episode_total_number");
                                    }
                                }
                            }

                            /*Clean */
                            if( tvInf.Program != null ) {
                                // Literal backslash-quote becomes a quote and backslash-t a space,
                                // then angle brackets become entities; ampersands were already
                                // turned into &amp; by query, so the entities made here are not
                                // escaped twice.
                                tvInf.Program = tvInf.Program.replace("\\\"", "\"");
                                tvInf.Program = tvInf.Program.replace("\\t", " ");
                                tvInf.Program = tvInf.Program.replace("<", "&lt;").replace(">", "&gt;");
                            }
                            if( tvInf.ProgramInfo != null ) {
                                tvInf.ProgramInfo = tvInf.ProgramInfo.replace("\\\"", "\"");
                                tvInf.ProgramInfo = tvInf.ProgramInfo.replace("\\t", " ");
                                tvInf.ProgramInfo = tvInf.ProgramInfo.replace("<", "&lt;").replace(">", "&gt;");
                            }
                            if( tvInf.ProgramInfoExt != null ) {
                                tvInf.ProgramInfoExt = tvInf.ProgramInfoExt.replace("\\\"", "\"");
                                tvInf.ProgramInfoExt = tvInf.ProgramInfoExt.replace("\\t", " ");
                                tvInf.ProgramInfoExt = tvInf.ProgramInfoExt.replace("<", "&lt;").replace(">", "&gt;");
                            }

                            /* Parse all the rest info here */
                            tvInf.Video = tmp.optString("ppu_video", null);
                            if (tmp.has("ppu_audio")) {
                                // Audio is stored lower-cased; an absent key leaves the field
                                // unchanged.
                                tvInf.Audio = tmp.getString("ppu_audio").toLowerCase();
                            }
                            if (tmp.has("prd_prodyear")) {
                                // Only characters 6 to 9 are kept, so a value laid out as
                                // DD-MM-YYYY yields the four-digit year; anything shorter than 10
                                // characters throws and drops the entry.
                                tvInf.ProductionYear = tmp.getString("prd_prodyear").substring(6, 10);
                            }

                            String cat = tmp.optString("prd_genre_code", null);
                            if (cat != null) {
                                // Example: "10:2" sets GenreMain 10 and GenreSub 2. An empty code
                                // splits to one empty part, and parseInt of it throws, dropping
                                // the entry; a non-numeric part does the same.
                                String[] sCat = cat.trim().split(":");
                                if (sCat.length > 0) {
                                    tvInf.GenreMain = Integer.parseInt(sCat[0]);
                                }
                                if (sCat.length > 1) {
                                    tvInf.GenreSub = Integer.parseInt(sCat[1]);
                                }
                            }

                            tvInf.Category = tmp.optString("prd_genre_text", null);
                            // The constant is on the left, so a null category is compared without
                            // error; only this exact text is cleared.
                            if ("Ukategoriseret".equals(tvInf.Category)) {
                                tvInf.Category = null;    //No category throw it away
                            }

                            if (tmp.has("ppu_subtext_type")) {
                                String subT = tmp.getString("ppu_subtext_type").trim();
                                // Only these two codes are mapped, case-insensitively; any other
                                // code leaves Subtitles unchanged.
                                if (subT.equalsIgnoreCase("TTV")) {
                                    tvInf.Subtitles = "teletext";
                                } else if (subT.equalsIgnoreCase("TH")) {
                                    tvInf.Subtitles = "onscreen";
                                }
                            }

                            /*Parse credits*/
                            credits creditsData = null;
                            if (tmp.has("ppu_credits")) {
                                String credits1 = tmp.getString("ppu_credits");
                                // The same cleaning as the title fields is applied before
                                // splitting, so names carry the same escaping.
                                credits1 = credits1.replace("\\\"", "\"").replace("\\t", " ").replace("<", "&lt;").replace(">", "&gt;");
                                // Matching is exact and case-sensitive here, while DoCredits
                                // compares the keyword ignoring case.
                                String regex = "Medvirkende:|Instruktion:|Instrukt\u00ef\u00bf\u00bdr:";
                                Pattern p = Pattern.compile(regex); //Find first keyword
                                Matcher m = p.matcher(credits1);
                                String nameString;
                                // Each keyword owns the text up to the next keyword, and the last
                                // one owns the rest; text before the first keyword is ignored, and
                                // with no keyword creditsData stays null. Example: "Medvirkende: A
                                // og B. Instruktion: C" passes " A og B. " for actors and " C" for
                                // directors.
                                if (m.find()) {
                                    creditsData = new credits();
                                    int start = m.end();
                                    String match = m.group();
                                    while (m.find()) { //Find next keyword
                                        nameString = credits1.substring(start, m.start());
                                        DoCredits(match, nameString, creditsData);
                                        start = m.end();
                                        match = m.group();
                                    }
                                    nameString = credits1.substring(start, credits1.length());  //Pull last part of the string
                                    DoCredits(match, nameString, creditsData);
                                }
                            }

                            if (tmp.has("prd_prodcountry")) {
                                tvInf.ProductionCountry = tmp.getString("prd_prodcountry");
                                /*Clean */
                                tvInf.ProductionCountry = tvInf.ProductionCountry.replace("\\\"", "\"");
                                tvInf.ProductionCountry = tvInf.ProductionCountry.replace("\\t", " ");
                                tvInf.ProductionCountry = tvInf.ProductionCountry.replace("<", "&lt;").replace(">", "&gt;");

                                // The check is on the lower-cased text, so any casing of that
                                // marker clears the country.
                                if (tvInf.ProductionCountry.toLowerCase().contains("placerbar")) {
                                    //To avoid placeholder for an unknown country
                                    tvInf.ProductionCountry = null;
                                }

                            }

                            /*Check broken programs */
                            if (Long.parseLong(tvInf.StopTime) < Long.parseLong(tvInf.StartTime)) {
                                System.err.println("Error parsing schedule stop before start\n" +
                                        "Start: " + tvInf.StartTime + "\n" +
                                        "Stop:  " + tvInf.StopTime + "\n" +
                                        "Program: " + tvInf.Program+" chan: "+ tvInf.Name);
                            } else {
                                /*All looks good, so add the program to the list */
                                tvInf.Channel = chName;
                                // Credits is null when there is no ppu_credits or no keyword was
                                // found in it.
                                tvInf.Credits = creditsData;
                                epgList.add(tvInf);
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("Error parsing schedule string:" + tmp.toString());
                    System.err.println(ex.getMessage());
                }
            }
        } catch (Exception ex) {
            System.err.println("Error passing schedule string:" + jres);
            System.err.println(ex.getMessage());
        }
    }

    public LinkedList<String> getUsefulBroadcastDates() {
        /*Check available and current dates*/
        LinkedList<String> listAvailableDates = getParsedAvailableBroadcastDates();
        // Two separate queries are made; either failing makes the method return null.
        String sCurrentDate = getParsedCurrentBroadcastDate();

        if ((listAvailableDates == null) || (sCurrentDate == null)) {
            return null;
        }

        /*Find current date in available dates and remove older*/
        while (!listAvailableDates.isEmpty() && (listAvailableDates.getFirst().compareTo(sCurrentDate) < 0)) {
            listAvailableDates.removeFirst();
        }
        return listAvailableDates;
    }

    private void DoCredits(String title, String persons, credits creditsData) {
        // Names are split on the word "og" or on ","; all periods are removed first.
        String[] cValue = persons.trim().replace(".", "").split("\\bog\\b|,");
        //Actors
        if (title.equalsIgnoreCase("Medvirkende:")) {
            // Titles other than the actor and director keywords add nothing. creditsData is always
            // created by the caller before this runs.
            for (String cVal : cValue) {
                //role:name
                if (cVal.contains(":")) {    //Role and actor on the same line
                    // Only the first colon splits, so "Role: Name" gives role "Role" and name
                    // "Name", and any later colons stay in the name; quotes in the role become
                    // &quot;.
                    int pDel = cVal.indexOf(":");
                    actor a = new actor();
                    a.role = cVal.substring(0, pDel).trim().replace("\"", "&quot;");
                    a.actorName = cVal.substring(pDel + 1).trim();
                    creditsData.Actor.add(a);
                } else {
                    creditsData.Actor.add(new actor(cVal.trim()));
                }
            }
        } else if (title.equalsIgnoreCase("Instruktion:") | title.equalsIgnoreCase("Instrukt\u00ef\u00bf\u00bdr:")) {
            //Director
            for (String cVal : cValue) {
                // Each part becomes one director entry, with no role handling.
                creditsData.Director.add(cVal.trim());
            }
        }
    }

    public LinkedList<String> getParsedAvailableBroadcastDates() {
        // The reply is scanned as text rather than parsed, so any occurrence of the quoted word
        // error anywhere in it counts as a failure.
        String answer = getAvailableBroadcastDates();
        LinkedList<String> dList = new LinkedList<String>();

        //Check if no answer or error
        if ((answer == null) || (answer.indexOf("\"error\"") != -1)) {    //error
            return null;
        }

        //Extract list
        int reso = answer.indexOf("\"result\"");
        // When "result" is missing this search runs from the start, so the check below must test
        // both indexes.
        int first = answer.indexOf("[", reso);

        if ((reso == -1) || (first == -1)) { //List not found
            return null;
        }

        //Parse list
        int idx = first;
        // If no ']' follows, last is -1, every stop is beyond it, and an empty list is returned.
        int last = answer.indexOf("]", first);
        int start, stop;
        while (true) {
            // Takes every quoted string between the first '[' and the ']' after it.
            start = answer.indexOf("\"", idx + 1);
            stop = answer.indexOf("\"", start + 1);
            if ((start == -1) || (stop == -1) || (stop > last)) {
                break;
            }

            // Starting the next search just past the closing quote keeps pairs aligned. Example:
            // "result":["a","b"] gives "a" then "b"; the next opening quote lies past ']' and ends
            // the loop.
            dList.add(answer.substring(start + 1, stop));
            idx = stop;

        }
        return dList;
    }

    public String getChannels(String type) {
        int timeout = 10;
        String chlist = null;
        do {
            // type is placed inside the quoted value as given, with no escaping; the do-while
            // makes up to eleven calls before giving up.
            chlist = query("getChannels", "\"type\":\""+type+"\"");
        } while ((timeout-- != 0) && (chlist == null));
        if (chlist == null) {
            System.out.println("Timeout reading channels.");
        }
        return chlist;
    }

    public LinkedList<channelData> getParsedChannels(String type) {
        // Unlike the date helpers, a failed query gives an empty list rather than null.
        String chInfo = getChannels(type);
        LinkedList<channelData> Channels = new LinkedList<channelData>();

        if (chInfo == null) {
            return Channels;
        }
        try {
            JSONObject jObject = new JSONObject(chInfo);

            JSONArray jArray = jObject.getJSONArray("result");

            /*go though all channels in the JSON data */
            JSONObject tmp = null;
            for (int i = 0; i < jArray.length(); i++) {
                tmp = jArray.getJSONObject(i);
                // Entries missing either name or source_url are skipped.
                String ch_name = tmp.optString("name", null);
                String ch_source = tmp.optString("source_url", null);
                String ch_img = null;

                if ((ch_name != null) && (ch_source != null)) {
                    channelData chData = new channelData();
                    // The icon is the text after the last '/', for example "x/y/z1" gives "z1"; a
                    // URL with no '/' is used whole.
                    ch_img = ch_source.substring(ch_source.lastIndexOf('/') + 1);
                    chData.icon = ch_img;
                    chData.name = ch_name;
                    chData.source = ch_source;
                    Channels.add(chData);
                }

            }
        } catch (JSONException ex) {
            // getJSONObject throws JSONException for a non-object entry, which ends the loop here;
            // the channels read so far are still returned.
            Logger.getLogger(DRtalk.class.getName()).log(Level.SEVERE, null, ex);
        }

        return Channels;
    }

    public void printChannels() {

        // One <channel> XML element is printed to standard output for each source_url found in the
        // raw text.
        String answer = getChannels("tv");
        //Check if no answer or error
        if ((answer == null) || (answer.indexOf("\"error\"") != -1)) {    //error
            return;
        }

        //Extract list
        int reso = answer.indexOf("\"result\"");
        if (reso == -1) { //List not found
            return;
        }

        //Parse list
        int idx = reso;
        int start, stop;
        int nstart, nstop;

        String channel_url, name;
        String pic_suffix;
        while (true) {
            nstart = answer.indexOf("\"name\":", idx);
            // nstart + 8 skips the quoted key, its colon and the value's opening quote, so this
            // assumes no space after the colon.
            nstop = answer.indexOf("\"", nstart + 8);

            start = answer.indexOf("\"source_url\":", idx);
            // The key text plus its colon is 13 characters and the opening quote one more, so
            // start + 14 is the first character of the URL.
            stop = answer.indexOf("\"", start + 14);
            // Moving idx to the end of this URL makes the next pass find the following name and
            // source_url pair; when no more source_url exists the loop ends.
            idx = stop;
            if ((start == -1) || (stop == -1)) {
                break;
            }
            channel_url = answer.substring(start + 14, stop);
            name = answer.substring(nstart + 8, nstop);
            // The icon name is taken from the last three characters of the URL, whatever they are.
            pic_suffix = channel_url.substring(channel_url.length() - 3);
            System.out.println("<channel id = \"" + channel_url + "\">\n"
                    + "  <display-name>" + name + "</display-name>\n"
                    + "  <icon>http://www.dr.dk/tjenester/programoversigt/Images/Logos/" + pic_suffix + ".gif</icon>\n"
                    + "</channel>");
        }
    }

    public String getSchedule(String channel_source_url, String broadcastDate) {
        int timeout = 10;
        String chlist = null;
        do {
            // The two parameters are comma-joined key-value pairs dropped verbatim into the params
            // object that query builds.
            String par1 = "\"channel_source_url\" : \"" + channel_source_url + "\", ";
            String par2 = "\"broadcastDate\" : \"" + broadcastDate + "\"";
            chlist = query("getSchedule", par1 + par2);
        } while ((timeout-- != 0) && (chlist == null));
        if (chlist == null) {
            System.out.println("Timeout reading:" + channel_source_url + "  " + broadcastDate);
        }
        return chlist;
    }

    public String getAvailableBroadcastDates() {
        String gAvailableBroadcastDatesStrRes = null;
        int timeout = 10;
        do {

            // An empty param gives an empty params object in the request.
            gAvailableBroadcastDatesStrRes = query("availableBroadcastDates", "");

        } while ((timeout-- != 0) && (gAvailableBroadcastDatesStrRes == null));
        if (gAvailableBroadcastDatesStrRes == null) {
            System.out.println("Timeout reading broadcast dates.");
        }

        return gAvailableBroadcastDatesStrRes;
    }

    public String getCurrentBroadcastDate() {
        String gCurrentBroadcastDateStrRes = null;
        int timeout = 10;
        do {

            gCurrentBroadcastDateStrRes = query("currentBroadcastDate", "");

        } while ((timeout-- != 0) && (gCurrentBroadcastDateStrRes == null));
        if (gCurrentBroadcastDateStrRes == null) {
            System.out.println("Timeout reading current broadcast date");
        }

        return gCurrentBroadcastDateStrRes;
    }

    /*Extract current broadcast date from JSON string*/
    public String getParsedCurrentBroadcastDate() {
        // The first quoted string after "result" is taken as the date: reso + 8 skips the quoted
        // key itself, so "result":"X" returns X.
        String answer = getCurrentBroadcastDate();
        //Check if no answer or error
        if ((answer == null) || (answer.indexOf("\"error\"") != -1)) {    //error
            return null;
        }

        //Extract list
        int reso = answer.indexOf("\"result\"");
        if (reso == -1) { //List not found
            return null;
        }

        //Parse string
        int start, stop;
        start = answer.indexOf("\"", reso + 8);
        stop = answer.indexOf("\"", start + 1);
        if ((start == -1) || (stop == -1)) {
            return null;
        }
        return answer.substring(start + 1, stop);
    }

    /**
     *
     * @param method * the DRTV server function to call.
     * @param param * any parameters to the function
     * @return String the answer from the call
     */
    public String query(String method, String param) {
        // Declared outside the try so the socket can be closed at the end on every path that does
        // not return early.
        Socket echoSocket = null;
        String answer = null;
        int debug = 0;
        try {
            // Host and port can be overridden with the drtalk.host and drtalk.port system
            // properties; otherwise the default host on port 80 is used.
            String host = System.getProperty("drtalk.host", "www.dr.dk"); // host name
            String res = "/tjenester/Programoversigt/DBService.ashx";
            // The id is in the range 0 to 65535 and must come back in the reply, which lets a
            // stray or stale response be rejected.
            int ranID = (int) Math.floor(Math.random() * 65536); //generate Identification

            // Example: method getChannels with param "type":"tv" sends
            // {"id":N,"method":"getChannels","params":{ "type":"tv" }}.
            String message = "{\"id\":" + ranID + ",\"method\":\"" + method
                    + "\",\"params\":{ " + param + " }}";

            String strLength = Integer.toString(message.length());
            if (debug != 0) {
                System.out.println("String length:" + strLength);
            }

            //Send request
            echoSocket = new Socket(host, Integer.getInteger("drtalk.port", 80));
            OutputStream tmpOut = echoSocket.getOutputStream();
            // No auto-flush, so the request line, headers and body are buffered and go out
            // together at the flush below.
            PrintWriter out = new PrintWriter(tmpOut, false);

            out.print("POST " + res + " HTTP/1.1\r\n");
            out.print("host: " + host + "\r\n");
            out.print("User-Agent: RDJ/EPG-to-XML\r\n");
            out.print("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n");
            out.print("Accept-Encoding: identity\r\n");
            out.print("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n");
            out.print("Content-Type: text/plain; charset=utf-8\r\n");
            out.print("X-JSON-RPC: " + method + "\r\n");
            out.print("Content-Length: " + strLength + "\r\n");
            out.print("Keep-Alive: 300\r\n");
            out.print("Connection: keep-alive\r\n");
            out.print("Pragma: no-cache\r\n");
            out.print("Cache-Control: no-cache\r\n");
            // The empty line ends the HTTP headers; the body follows directly.
            out.print("\r\n");
            out.print(message);
            out.flush();


            //Get answer    
            InputStream is = echoSocket.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the character count read later matches the
            // byte count given by Content-Length, and the bytes can be recovered for UTF-8
            // decoding.
            InputStreamReader isr = new InputStreamReader(is, "ISO-8859-1"); //one char a byte
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            int httpFoundCode = 0;
            int waitsLeft = 100;
            // Waits in 100 ms steps, up to 100 times (about ten seconds), for the first data; on
            // timeout the socket is closed and null is returned so the caller can retry.
            while (!in.ready()) {
                if (waitsLeft-- == 0) {
                    //No answer in time
                    echoSocket.close();
                    return null;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            int answerLength = -1;
            // Header lines are scanned until a blank line; a 200 status and the Content-Length are
            // noted along the way.
            while ((inputLine = in.readLine()) != null) {
                if (debug != 0) {
                    System.out.println(inputLine);
                }
                if (inputLine.indexOf("HTTP/1.1 200 OK") != -1) {
                    httpFoundCode = 1;
                }
                if (inputLine.indexOf("Content-Length:") != -1) {
                    // Fifteen characters is the length of "Content-Length:", so the rest of the
                    // line is the number.
                    answerLength = Integer.parseInt(inputLine.substring(15).trim());
                }
                if (inputLine.length() == 0) {
                    // A header block without both a 200 status and a positive length is discarded,
                    // and scanning goes on to the next blank line; if the stream ends first,
                    // answer stays null.
                    if (answerLength > 0 && httpFoundCode != 0) {//Correct length and found code 200

                        char responseBuffer[] = new char[answerLength];
                        //Read excactly number of bytes
                        int nofRead = 0;
                        // Waits until all bytes arrive; a reply cut short gives null.
                        while (nofRead < answerLength) {    //Fetch all bytes
                            // read may return fewer chars than asked, so the offset advances until
                            // the whole body is in the buffer.
                            int n = in.read(responseBuffer, nofRead, answerLength - nofRead);
                            if (n == -1) {
                                echoSocket.close();
                                return null;
                            }
                            nofRead += n;
                        }

                        /*Check for correct encoding and read response*/
                        answer = new String(String.valueOf(responseBuffer).getBytes("ISO-8859-1"), "UTF-8");
                        // The id is the text between "id": (five characters) and the next comma; a
                        // mismatch or missing id makes answer null, and the get* loop retries.
                        int start = answer.indexOf("\"id\":");
                        int stop = answer.indexOf(",", start);
                        if ((start != -1) && (stop != -1)) {
                            //Check correct ID
                            String ranIDStr = answer.substring(start + 5, stop);
                            ranIDStr = ranIDStr.trim();
                            if (!Integer.toString(ranID).equals(ranIDStr)) {    //Wrong ID
                                answer = null;
                                System.out.println("Wrong response id! Will retry.");
                                break;
                            }
                        } else {
                            System.out.println("No id in response! Will retry.");
                            answer = null;
                            break;
                        }

                        //Do some text replacement here
                        answer = answer.replaceAll("\\&", "&amp;");//Escape ampersands

                        //Remove newlines \n 
                        int pnr = 0;
                        String partOne;
                        String partTwo;
                        // This matches the two-character JSON escape backslash-n, not a real
                        // newline. Example: a\nb becomes a b; pnr steps past the inserted space to
                        // continue.
                        while ((pnr = answer.indexOf("\\n", pnr)) != -1) {
                            partOne = answer.substring(0, pnr);
                            partTwo = answer.substring(pnr + 2);
                            answer = partOne + " " + partTwo;
                            pnr++;
                        }
                        // Runs of spaces, including those just inserted, shrink to one.
                        answer = answer.replaceAll(" +", " ");    //Collapse repeated spaces
                        if (debug != 0) {
                            System.out.println(responseBuffer);
                        }
                        // Only the first complete body is used; anything after it on the
                        // connection is not read.
                        break;
                    } else {
                        answerLength = -1;//reset length of answer
                    }
                }
            }
            //Close input
            in.close();
        } catch (UnknownHostException e) {
            System.err.println("Unknown host.");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Close
        if (echoSocket != null) {
            try {
                echoSocket.close();
            } catch (IOException ex) {
            }
        }
        // null on any failure, otherwise the decoded and cleaned reply body.
        return answer;
    }

    /**
     * Builds a tree of JSON nodes from text by recursion: a key before a colon opens a child node
     * whose contents are filled by the nested call, comma-separated values become leaves, and a
     * '}' ends the current level and returns the text after it. It returns null once the input is
     * used up, which also stops every caller. l.list must already exist. Example: "a:b,c}" adds
     * node "a" with leaves "b" and "c", then an empty leaf in l, and returns null.
     */
    public String createList(String data, JSON l) {

        while (true) {
            // end is the first '}' and start and stop the first quoted pair; only separators
            // outside that one pair are taken, so colons or commas inside later quoted strings
            // still count.
            int end = data.indexOf('}');
            int start = data.indexOf('\"');    //Find prior quote
            int stop = data.indexOf('\"', start + 1);
            int dp = -1, dp_idx = -1; //Find first colon
            while (true) {
                dp_idx = data.indexOf(':', dp_idx + 1);
                if (dp_idx == -1) {
                    dp = -1;
                    break;
                }
                // When there is no '}', end is -1 and every colon lies after it, so no separator
                // is found and the whole rest is stored as one leaf.
                if (dp_idx > end) //after end bracket    
                {
                    dp = -1;
                    break;
                }
                if ((dp_idx < start) || (dp_idx > stop)) {
                    dp = dp_idx;
                    break;
                }
            }

            //find comma
            int co = -1, co_idx = -1; //Find first comma
            while (true) {
                co_idx = data.indexOf(',', co_idx + 1);
                if (co_idx == -1) {
                    co = -1;
                    break;
                }
                if (co_idx > end) //after end bracket    
                {
                    co = -1;
                    break;
                }
                if ((co_idx < start) || (co_idx > stop)) {
                    co = co_idx;
                    break;
                }
            }

            if ((dp == -1) && (co == -1)) {    //Last data
                //store last data
                System.out.println("  Last Data:" + data);
                // The remaining text up to the end is stored as one leaf of the current level.
                JSON ll = new JSON(data);

                l.list.add(ll);    //Save data


                if (end == -1) {//No end bracket found
                    return null;
                } else {//Return rest of string
                    // The text after '}' goes back to the caller, which continues its own level
                    // with it.
                    return data.substring(end + 1);
                }
            }

            //find first lower
            if (((dp < co) && (dp != -1)) || ((dp != -1) && (co == -1))) { //Found colon first
                //ID:dataList
                String id = data.substring(0, dp);
                System.out.println("ID:" + id);
                //Start new level
                JSON newList = new JSON(id);
                newList.list = new LinkedList<JSON>();

                l.list.add(newList);    //Save data

                // The nested call fills the new node and hands back the text after its closing
                // '}', which this level keeps parsing.
                data = createList(data.substring(dp + 1), newList);//Fill list
                if (data == null) {    //if last data found quit
                    return null;
                }

            } else if ((dp > co) || (dp == -1)) {//Found comma first
                if (co == -1) {
                    System.out.println("ERRORLINE:" + data);
                }
                String value = data.substring(0, co);
                System.out.println("  Data:" + value);
                JSON newList = new JSON(value);    //Save data

                l.list.add(newList);

                // Parsing continues just after the comma with the next value or key.
                data = data.substring(co + 1);
            }
        }
    }
}
