package webreader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/* DRtalk's service jobs against the stand-in in stubs/ */
/* a read that never ends fails the test instead of hanging the build */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class DRtalkServiceTest {

    /**
     * Shared by every test; its port is the default that each test switching drtalk.port restores.
     */
    static ServerSocket server;

    @BeforeAll
    public static void startService() throws Exception {
        // A current date of 2026-12-12 is what makes the useful dates below begin on that day.
        server = startService("2026-12-12");
        System.setProperty("drtalk.host", "localhost");
        System.setProperty("drtalk.port", Integer.toString(server.getLocalPort()));
    }

    static ServerSocket startService(String currentDate) throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort, and the socket
        // already listens here, so clients can connect before the thread runs.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // serve blocks in accept, so it runs on its own daemon thread, which does not keep the JVM
        // alive; a lambda cannot throw checked exceptions, so they are printed.
        Thread t = new Thread(() -> {
            try {
                DBService.serve(server, "stubs/schedule.json", currentDate);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @AfterAll
    public static void stopService() throws Exception {
        // Closing the socket makes accept fail, and serve's isClosed check then ends its loop.
        server.close();
    }

    @Test
    public void channels() {
        LinkedList<channelData> channels = new DRtalk().getParsedChannels("tv");
        assertEquals(2, channels.size());
        assertEquals("Kanal 1", channels.get(0).name);
        assertEquals("stub/channel/TV1", channels.get(0).source);
        assertEquals("TV1", channels.get(0).icon);
        assertEquals("Kanal 2", channels.get(1).name);

        // printChannels writes to standard output, so it is captured here and restored in finally
        // even if the call throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            new DRtalk().printChannels();
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // Splitting on the tag gives one piece more than the number of tags, so two channels give
        // three pieces.
        assertEquals(2, out.split("<channel ").length - 1);
        assertTrue(out.contains("<channel id = \"stub/channel/TV2\">\n  <display-name>Kanal 2</display-name>"));
        assertTrue(out.contains("Logos/TV2.gif</icon>"));
    }

    @Test
    public void usefulDatesStartAtCurrentDate() throws Exception {
        assertEquals(Arrays.asList("2026-12-12", "2026-12-13"), new DRtalk().getUsefulBroadcastDates());

        // a current date with no schedule yet
        ServerSocket early = startService("2026-12-10");
        System.setProperty("drtalk.port", Integer.toString(early.getLocalPort()));
        try {
            assertEquals(Arrays.asList("2026-12-11", "2026-12-12", "2026-12-13"), new DRtalk().getUsefulBroadcastDates());
        } finally {
            early.close();
            System.setProperty("drtalk.port", Integer.toString(server.getLocalPort()));
        }
    }

    @Test
    public void scheduleOfOneChannelAndDate() {
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        new DRtalk().fillScheduleList(list, "2026-12-12", "stub/channel/TV1");
        assertEquals(2, list.size());
        assertEquals("Gaden", list.get(0).Program);
        assertEquals("20261212200000", list.get(0).StartTime);
        assertEquals("Søren Holm", list.get(0).Credits.Actor.getFirst().actorName);
        assertEquals("Kvarteret", list.get(1).Program);
        for (tvInfo t : list) {
            assertEquals("stub/channel/TV1", t.Channel);
        }
    }

    @Test
    public void noServiceOrCutReplyGivesNoData() throws Exception {
        // Binding and then closing gives a port with no listener, so every request fails to
        // connect.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("drtalk.port", Integer.toString(closed.getLocalPort()));
        try {
            DRtalk dr = new DRtalk();
            LinkedList<tvInfo> list = new LinkedList<tvInfo>();
            dr.fillScheduleList(list, "2026-12-12", "stub/channel/TV1");
            // Failed requests give empty lists from the list calls and null from the date calls,
            // and printChannels must not throw.
            assertTrue(list.isEmpty());
            assertTrue(dr.getParsedChannels("tv").isEmpty());
            assertNull(dr.getParsedAvailableBroadcastDates());
            assertNull(dr.getParsedCurrentBroadcastDate());
            assertNull(dr.getUsefulBroadcastDates());
            dr.printChannels();

            // a reply that ends before its Content-Length
            ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Fake server: its header promises 100 bytes but only six follow, then shutdownOutput
            // ends the stream early; draining the input keeps the socket open until the client has
            // read.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = cut.accept()) {
                            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"id\":".getBytes());
                            s.shutdownOutput();
                            while (s.getInputStream().read() != -1) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            });
            t.setDaemon(true);
            t.start();
            System.setProperty("drtalk.port", Integer.toString(cut.getLocalPort()));
            // A body that ends before its Content-Length must count as no data; the class-level
            // timeout fails the test if the read waits forever.
            dr.fillScheduleList(list, "2026-12-12", "stub/channel/TV1");
            assertTrue(list.isEmpty());
            cut.close();
        } finally {
            System.setProperty("drtalk.port", Integer.toString(server.getLocalPort()));
        }
    }
}
