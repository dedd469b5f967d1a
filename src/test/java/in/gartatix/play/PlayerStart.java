/*
 * Runs one scripted session of the app and prints each screen to standard output. The activity on
 * top is MainActivity, or the one a list click opened, which is held in top until it finishes and
 * is then taken through pause, stop and destroy. Each step acts, the host settles, and the screen
 * now on top is printed: a MainActivity screen as its texts, a video screen as its URI and what a
 * player reads there, any other as page sizes.
 */
package in.gartatix.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric, its host, and prints its screens. Not picked up by a plain
 * mvn test; run it as the README says: -Dcontent=DIR is copied onto the device's storage, -Dsteps=
 * "a;b;..." are done in turn (a list entry's label, a view or menu id, key=TEXT into the login box,
 * back), -Dservice=none leaves the token service unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Rule
    public final PlayerHost host = new PlayerHost();
    /**
     * Counts the toasts already printed, so each new one is printed once.
     */
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        // The service is stopped before launch, so even the first contact fails.
        if ("none".equals(System.getProperty("service")))
            host.service.stop();
        String content = System.getProperty("content", "");
        if (!content.isEmpty())
            copy(new File(content).toPath(), host.storage.toPath());
        MainActivity main = PlayerHost.launch(true);
        ActivityController<? extends Activity> top = null;
        print(main);
        // An unset property splits to one empty step, which the empty check skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            System.out.println("-- " + step);
            // back and menu steps act on the top activity, but key= and id steps always use
            // MainActivity's views, even while another activity is shown.
            Activity shown = top != null ? top.get() : main;
            if (step.startsWith("key="))
                ((EditText) main.findViewById(R.id.txtKey)).setText(step.substring(4));
            else if ("back".equals(step))
                shown.onBackPressed();
            else if (step.startsWith("menu_"))
                shadowOf(shown).clickMenuItem(R.id.class.getField(step).getInt(null));
            else if (hasId(step))
                main.findViewById(R.id.class.getField(step).getInt(null)).performClick();
            else
                top = PlayerHost.clickEntry(main, step);
            PlayerHost.settle();
            // An activity that finished is torn down at once, and output returns to MainActivity.
            if (top != null && top.get().isFinishing()) {
                top.pause().stop().destroy();
                top = null;
                System.out.println("(closed)");
            }
            print(top != null ? top.get() : main);
        }
        // An activity still open after the last step is torn down the same way.
        if (top != null)
            top.pause().stop().destroy();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so createDirectories always runs
            // before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving by string lets the source and target paths come from different file
                // systems. REPLACE_EXISTING overwrites files already on storage.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static boolean hasId(String name) {
        try {
            R.id.class.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    private void print(Activity shown) throws Exception {
        System.out.println("== " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " (finishing)" : ""));
        // Only the latest toast's text is available, so when several appeared since the last
        // print, only the last one is shown.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shown instanceof MainActivity) {
            ViewFlipper vf = shown.findViewById(R.id.vf);
            System.out.println("Screen " + vf.getDisplayedChild() + ":");
            // Screen 1 is the list, which is printed through listing because printTexts skips
            // AdapterViews.
            if (vf.getDisplayedChild() == 1)
                System.out.print(PlayerHost.listing((MainActivity) shown));
            printTexts(vf.getCurrentView());
        } else if (shown instanceof VideoViewActivity) {
            String uri = PlayerHost.videoUri(shown);
            System.out.println("Video: " + uri);
            // MATCH_PARENT is reported as full screen; any other height is reported as
            // wrap_content.
            System.out.println("Layout height: " + (shown.findViewById(R.id.vvMain).getLayoutParams().height
                    == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent (full screen)" : "wrap_content"));
            System.out.println("Player read: " + fetch(uri));
        } else {
            // Any activity other than these two is treated as the page viewer.
            System.out.println("Pages: " + PlayerHost.pageSizes(shown));
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                System.out.println((view instanceof EditText ? "Edit: " : "") + text);
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** What the device's media player reads at the VideoView's URI: the byte count and MD5. */
    private static String fetch(String uri) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long count = 0;
        try (InputStream in = new URL(uri).openStream()) {
            byte[] buffer = new byte[8192];
            // n is added to count after each update, and the loop stops at the first read that
            // returns no bytes.
            for (int n; (n = in.read(buffer)) > 0; count += n)
                md5.update(buffer, 0, n);
        } catch (IOException e) {
            // A failed read is returned as text, so the run still prints the rest.
            return e.toString();
        }
        // BigInteger(1, ...) makes the digest positive, and %032x pads it to 32 hex digits,
        // keeping leading zeros.
        return count + " bytes, MD5 " + String.format("%032x", new BigInteger(1, md5.digest()));
    }
}
