/*
 * Plays containers under Robolectric and checks the local HTTP server that feeds the VideoView.
 * Each test clicks an entry to start the player activity and reads the URI that the activity gives
 * its VideoView. It then checks the bytes, ranges and refusals served at that URI, or the resume
 * position and watch time stored in MainActivity's database once the player is closed. Each player
 * ends with pause, stop and destroy.
 */
package in.gartatix.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.VideoView;

import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.ContentMaker;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    /**
     * Seeded by its size, so every run serves the same 150000 bytes, far longer than the 2000-byte
     * video of entry s.
     */
    private static final byte[] VIDEO = ContentMaker.video(150000);

    @Rule
    public final PlayerHost host = new PlayerHost();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Entry a is a default container of pack ABCDE; entry s has the same pack but declares
        // only 1 second, which the watch-time test relies on.
        ContentMaker.container(new File(host.storage, "CONTENT/Lessons/a.MP7"), "ABCDE", VIDEO);
        ContentMaker.container(new File(host.storage, "CONTENT/Lessons/s.MP7"), "garta", MainActivity.HOVENCLIENTID, 1,
                "ABCDE", ContentMaker.video(2000));
        main = PlayerHost.launch(true);
    }

    @Test
    public void servesThePlainVideoAtTheVideoViewsUri() throws Exception {
        ActivityController<? extends Activity> player = PlayerHost.clickEntry(main, "➤ a");

        assertEquals("➤ a\n\nViewed 1 times, 0 minutes watched.", ShadowToast.getTextOfLatestToast());
        HttpURLConnection get = open(PlayerHost.videoUri(player.get()), null);
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(VIDEO, read(get));
        player.pause().stop().destroy();
    }

    @Test
    public void servesRangesAndRefusesAWrongCodeOrAPausedServer() throws Exception {
        ActivityController<? extends Activity> player = PlayerHost.clickEntry(main, "➤ a");
        String uri = PlayerHost.videoUri(player.get());
        // The 200-byte range runs from ENCRYPTED - 100 to ENCRYPTED + 99, so half of it lies in
        // the XORed part of the container and half in the plain part, and both halves must come
        // back as the original bytes.
        int from = ContentMaker.ENCRYPTED - 100;

        HttpURLConnection range = open(uri, "bytes=" + from + "-" + (from + 199));
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes " + from + "-" + (from + 199) + "/150000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(VIDEO, from, from + 200), read(range));

        // Setting the x query value to 1 must give 404, and after stop() the unchanged URI must
        // give 404 too.
        assertEquals(404, open(uri.replaceAll("x=\\d+", "x=1"), null).getResponseCode());
        player.pause().stop();
        assertEquals(404, open(uri, null).getResponseCode());
        player.destroy();
    }

    @Test
    public void servesOnAFreePortWhenTheRandomPortsAreTaken() throws Exception {
        List<ServerSocket> taken = new ArrayList<>();
        try {
            // Binds every free localhost port from 50000 to 65000 with a backlog of 1 and skips
            // ports already in use; the player must still find a port and serve the whole video.
            for (int port = 50000; port <= 65000; port++)
                try {
                    taken.add(new ServerSocket(port, 1, InetAddress.getByName("localhost")));
                } catch (BindException e) {
                    // in use already
                }
            ActivityController<? extends Activity> player = PlayerHost.clickEntry(main, "➤ a");
            assertArrayEquals(VIDEO, read(open(PlayerHost.videoUri(player.get()), null)));
            player.pause().stop().destroy();
        } finally {
            for (ServerSocket socket : taken)
                socket.close();
        }
    }

    @Test
    public void keepsResumePositionInsideTheVideoAndCreditsAtMostItsDuration() throws Exception {
        // Stopping a at 45000 ms is expected to store 35000, and later stops at 20000 and 550000
        // leave it at 35000; s declares 1 second, so 2100 ms of real play must credit a watch time
        // of 1.
        CContentFile a = play("➤ a", 45000, 0);
        assertEquals(35000, lastPlayPos(a));
        play("➤ a", 20000, 0);
        play("➤ a", 550000, 0);
        assertEquals(35000, lastPlayPos(a));

        CContentFile oneSecond = play("➤ s", 0, 2100);
        assertEquals(1, MainActivity.mSQlite.getWatchStatistics(oneSecond.get_videoGUID(), "ABCDE").get_watchTime());
    }

    /** Plays an entry for the given real time, stops it at the given position and closes the player. */
    private CContentFile play(String entry, int stopAtMillis, long playMillis) throws InterruptedException {
        ActivityController<? extends Activity> player = PlayerHost.clickEntry(main, entry);
        Thread.sleep(playMillis);
        ((VideoView) player.get().findViewById(R.id.vvMain)).seekTo(stopAtMillis);
        CContentFile played = ((VideoViewActivity) player.get()).mVideoFile;
        player.pause().stop().destroy();
        return played;
    }

    private static int lastPlayPos(CContentFile file) {
        // Looks up a's record with the pack ABCDE and the 600 seconds that a.MP7 was made with.
        return MainActivity.mSQlite.getWatchData(file.get_videoGUID(), "ABCDE", "a", 600).get_lastPlayPos();
    }

    private static HttpURLConnection open(String uri, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Without a Range header the server is expected to answer with 200 and the whole file.
        if (range != null)
            connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
