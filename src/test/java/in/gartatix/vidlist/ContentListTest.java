/*
 * Checks how the app finds containers and license files on the test storage. It covers the list
 * MainActivity shows, the folders CVideoSearcher groups, and the fields CLicenseFile reads back
 * from a license built by ContentMaker.
 */
package in.gartatix.vidlist;

import static in.gartatix.vidlist.ContentMaker.container;
import static in.gartatix.vidlist.ContentMaker.png;
import static in.gartatix.vidlist.ContentMaker.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.gartatix.play.MainActivity;
import in.gartatix.play.PlayerHost;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentListTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    private File file(String path) {
        return new File(host.storage, path);
    }

    @Test
    public void listShowsTheContainersGroupedByFolder() throws Exception {
        container(file("CONTENT/Lessons/a.MP7"), "ABCDE", video(2000));
        container(file("CONTENT/Lessons/b.MP7"), "PKG01", video(2000), png(3, 2), png(4, 5));
        container(file("CONTENT/Notes/c.MP7X"), "ABCDE", new byte[0], png(6, 4));
        container(file("d.MP7"), "ABCDE", video(2000));
        container(file("CONTENT/Lessons/marker.MP7"), "gartb", MainActivity.HOVENCLIENTID, 600, "ABCDE", video(2000));
        container(file("CONTENT/Lessons/client.MP7"), "garta", "OTHER_CLIENT", 600, "ABCDE", video(2000));

        MainActivity main = PlayerHost.launch(true);

        // b is listed twice, ➤ for its video and ➔ for its pages, and c only as ➔ because its
        // video is empty. d, at the storage root, appears under CONTENT, and neither the
        // gartb-marked container nor the one for another client is listed.
        assertEquals("CONTENT: ➤ d\nLessons: ➤ a, ➤ b, ➔ b\nNotes: ➔ c\n", PlayerHost.listing(main));
    }

    @Test
    public void subfoldersAreGroupedOnlyUnderContentAndEmptyOnesDropped() throws Exception {
        container(file("Other/e.MP7"), "ABCDE", video(2000));
        container(file("CONTENT/f.MP7"), "ABCDE", video(2000));
        container(file("g.MP7"), "ABCDE", video(2000));
        file("CONTENT/Empty").mkdirs();

        // Expects a single CONTENT folder holding two files; nothing is kept for the empty
        // CONTENT/Empty folder.
        List<CFolder> folders = new CVideoSearcher().GetVideos();

        assertEquals(1, folders.size());
        assertEquals("CONTENT", folders.get(0).get_name());
        assertEquals(2, folders.get(0).get_files().size());
    }

    @Test
    public void licenseFileForAnotherDeviceIsReadField() throws Exception {
        File file = ContentMaker.license(file("CONTENT/other.SNKX"), "PKG01", "1234", "5678", "31122030");

        LicenseData ld = CLicenseFile.readLicense(file);

        assertEquals("PKG01", ld.PackageID);
        assertEquals("1234", ld.PCIdentifier);
        assertEquals("5678", ld.XKey);
        assertEquals(MainActivity.HOVENCLIENTID, ld.ClientID);
        // The ddMMyyyy expiry string passed to license() comes back as that date, and PlayQuota is
        // the 100 that license() writes as its second number.
        assertEquals("31-12-2030", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(ld.Expiry));
        assertEquals(100, ld.PlayQuota);
        assertEquals("viewer@example.com", ld.EMail);
        assertEquals("#3366FF", ld.PopupTextColor);
        assertTrue(ld.ShowPopup && ld.IsSystemTimerFast && ld.ShowDaysLeft);
        assertFalse(ld.IsEvergreen);

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Cutting the last byte of the end marker must make readLicense return null.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
        assertNull(CLicenseFile.readLicense(file));
    }
}
