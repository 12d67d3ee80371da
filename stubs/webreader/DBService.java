/*
 * Stand-in for the broadcaster's schedule service (DBService.ashx), written from DRtalk's calls.
 * It answers DRtalk's JSON-RPC requests on the loopback address from a JSON data file.
 * Start: DBService <port> <data file> [current broadcast date, yyyy-MM-dd]
 */
package webreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBService {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        serve(server, args[1], args.length > 2 ? args[2] : LocalDate.now().toString());
    }

    /* Answers one request a connection until the server socket is closed */
    public static void serve(ServerSocket server, String dataFile, String currentDate) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                int nofRead = 0;
                while (nofRead < length) {
                    nofRead += in.read(body, nofRead, length - nofRead);
                }
                JSONObject request = new JSONObject(new String(body));
                String reply = "{\"id\":" + request.getInt("id") + ","
                        + answer(data, request.getString("method"), request.optJSONObject("params"), currentDate) + "}";

                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            } catch (Exception ex) {
                if (!server.isClosed()) {
                    System.err.println("DBService: " + ex);
                }
            }
        }
    }

    /* The "result" or "error" member of the reply */
    static String answer(JSONObject data, String method, JSONObject params, String currentDate) {
        JSONArray channels = data.getJSONArray("channels");
        JSONArray programmes = data.getJSONArray("programmes");
        if (method.equals("getChannels")) {
            //name first, as printChannels reads the text by position
            String result = "";
            for (int i = 0; i < channels.length(); i++) {
                JSONObject ch = channels.getJSONObject(i);
                if (ch.getString("type").equals(params.optString("type"))) {
                    result += (result.isEmpty() ? "" : ",") + "{\"name\":" + JSONObject.quote(ch.getString("name"))
                            + ",\"source_url\":" + JSONObject.quote(ch.getString("source_url")) + "}";
                }
            }
            return "\"result\":[" + result + "]";
        } else if (method.equals("getSchedule")) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject pg = programmes.getJSONObject(i);
                if (pg.getString("source_url").equals(params.optString("channel_source_url"))
                        && pg.getString("pg_start").startsWith(params.optString("broadcastDate") + "T")) {
                    result.put(pg);
                }
            }
            return "\"result\":" + result;
        } else if (method.equals("availableBroadcastDates")) {
            TreeSet<String> dates = new TreeSet<String>();
            for (int i = 0; i < programmes.length(); i++) {
                dates.add(programmes.getJSONObject(i).getString("pg_start").substring(0, 10));
            }
            return "\"result\":" + new JSONArray(dates);
        } else if (method.equals("currentBroadcastDate")) {
            return "\"result\":" + JSONObject.quote(currentDate);
        }
        return "\"error\":" + JSONObject.quote("Unknown method: " + method);
    }
}
