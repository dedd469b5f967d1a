/*
 * Checks that document entries open the page viewer and that it shows one page for each PNG given
 * to ContentMaker.container, at that image's size. Two containers share the Notes folder, one
 * .MP7X and one .MP7, and each entry is clicked in turn.
 */
package in.gartatix.play;

import static in.gartatix.vidlist.ContentMaker.container;
import static in.gartatix.vidlist.ContentMaker.png;
import static org.junit.Assert.assertEquals;

import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.vidlist.ContentMaker;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Test
    public void documentEntriesShowTheirPages() throws Exception {
        container(new File(host.storage, "CONTENT/Notes/c.MP7X"), "ABCDE", new byte[0], png(64, 48), png(10, 12));
        container(new File(host.storage, "CONTENT/Notes/b.MP7"), "ABCDE", ContentMaker.video(110000), png(30, 20));
        // Launching with the permission granted runs the list scan after both containers are in
        // place.
        MainActivity main = PlayerHost.launch(true);

        // clickEntry compares whole labels, so the arrow character must match exactly what the
        // list shows for these entries.
        ScreenSlidePagerActivity pages = (ScreenSlidePagerActivity) PlayerHost.clickEntry(main, "➔ c").get();
        assertEquals("64x48 10x12", PlayerHost.pageSizes(pages));

        // The .MP7 file with a page is also shown with this arrow and opens the same viewer, here
        // with a single 30x20 page.
        pages = (ScreenSlidePagerActivity) PlayerHost.clickEntry(main, "➔ b").get();
        assertEquals("30x20", PlayerHost.pageSizes(pages));
    }
}
