/*
 * Checks the storage permission step at start. Refusing the request must give a toast and finish
 * the activity. Granting it must reach the list, where the container in CONTENT/Sub shows as one
 * folder with one entry.
 */
package in.gartatix.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ViewFlipper;

import in.gartatix.vidlist.ContentMaker;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Before
    public void setUp() throws Exception {
        ContentMaker.container(new File(host.storage, "CONTENT/Sub/x.MP7"), "ABCDE", ContentMaker.video(3000));
    }

    @Test
    public void refusedStoragePermissionToastsAndFinishes() {
        MainActivity main = PlayerHost.launch(false);

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app cannot proceed further"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedStoragePermissionGoesOnToTheList() {
        MainActivity main = PlayerHost.launch(true);

        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertFalse(main.isFinishing());
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.vf)).getDisplayedChild());
        // The group is named after the folder and the entry after the file without its extension:
        // x.MP7 under Sub gives "Sub: ➤ x".
        assertEquals("Sub: ➤ x\n", PlayerHost.listing(main));
    }
}
