package in.gartatix.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import tokenservice.TokenServiceStandIn;

/**
 * The host's part of a run, for the start and the tests: a device with mounted external storage and an
 * ANDROID_ID, the token service stand-in that MainActivity is pointed at and whose certificate the device
 * trusts, and the waiting.
 */
public class PlayerHost extends ExternalResource {

    public TokenServiceStandIn service;
    public File storage;

    @Override
    protected void before() throws IOException {
        service = new TokenServiceStandIn();
        HttpsURLConnection.setDefaultSSLSocketFactory(TokenServiceStandIn.context().getSocketFactory());
        MainActivity.TOKENVERIFICATIONSERVICE = service.address();
        // These statics persist across tests, so each one is set here and no value from an earlier
        // test is reused.
        MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED = null;
        MainActivity.mSQlite = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // Created so that content paths under it can be written before launch.
        storage.mkdirs();
        // A fixed ANDROID_ID gives the same device identifier on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a3f9c01d2e4b678");
    }

    @Override
    protected void after() {
        service.stop();
    }

    /** Launches MainActivity and answers its storage request as the system does, granted or refused. */
    public static MainActivity launch(boolean grant) {
        // setup() takes the activity through create, start and resume until it is visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // When no permission was asked for, no result is delivered.
        if (request != null) {
            // Consumes the intent for the permission screen so that startNext does not later take
            // it for an activity the app started.
            shadowOf(main).getNextStartedActivity(); // the system's permission screen
            if (grant)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            // One result per requested permission, all granted or all denied.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        settle();
        return main;
    }

    /** Waits for the background tasks and idles the main looper until both are quiet. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop ends only after three rounds in a row find the pool idle, each 20 ms apart,
        // because a task finishing can post to the looper, which can start another task. Any busy
        // round resets the count to 0. There is no timeout, so a task that never ends keeps the
        // test waiting.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting for quiet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Clicks the list entry with this label as a user would; returns the activity it starts, or null. */
    public static ActivityController<? extends Activity> clickEntry(MainActivity main, String label) {
        ExpandableListView elv = main.findViewById(R.id.elvFiles);
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        // Groups and children are searched in order, and the first child whose whole label matches
        // is clicked, so a duplicate label always finds the earlier entry.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (label.equals(childLabel(adapter, g, c))) {
                    // A child has a flat list position only while its group is expanded.
                    elv.expandGroup(g);
                    int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // A null view is enough: performItemClick passes the click to the list's
                    // listeners as a tap would.
                    elv.performItemClick(null, flat, adapter.getChildId(g, c));
                    settle();
                    // Returns null when the click started no activity.
                    return startNext(main);
                }
        throw new IllegalArgumentException("No entry " + label);
    }

    /** The list as it shows: a line a group, "name: entry, entry". */
    public static String listing(MainActivity main) {
        ExpandableListView elv = main.findViewById(R.id.elvFiles);
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        StringBuilder lines = new StringBuilder();
        // A list with no adapter set yet gives an empty string. With content it gives, for
        // example, "Sub: ➤ x\n".
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            lines.append(rowText(adapter.getGroupView(g, false, null, new FrameLayout(main)))).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                lines.append(c == 0 ? " " : ", ").append(childLabel(adapter, g, c));
            lines.append('\n');
        }
        return lines.toString();
    }

    private static String childLabel(ExpandableListAdapter adapter, int g, int c) {
        // Each row is built on a new throwaway parent, with no view to reuse, so rows from earlier
        // calls never leak in.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        return rowText(adapter.getChildView(g, c, false, null, parent));
    }

    private static String rowText(View row) {
        return ((TextView) row).getText().toString();
    }

    /** The URI that the VideoView was given. */
    public static String videoUri(Activity videoView) {
        // The shadow reports the URI that was last passed to the VideoView.
        return shadowOf((VideoView) videoView.findViewById(R.id.vvMain)).getVideoURIString();
    }

    /** The sizes of the pages that the document viewer shows, "WxH WxH". */
    public static String pageSizes(Activity pager) {
        // The first child of the content frame is the ListView that the activity set as its
        // content view.
        ListView pages = (ListView) ((ViewGroup) pager.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            // Building every row directly decodes all pages, not only those that would fit on
            // screen.
            ImageView shown = (ImageView) pages.getAdapter().getView(i, null, pages);
            Bitmap page = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // For example, two pages give "64x48 10x12".
            sizes.append(i == 0 ? "" : " ").append(page.getWidth()).append('x').append(page.getHeight());
        }
        return sizes.toString();
    }

    /** Creates the activity that from asked to start, as the system does. */
    private static ActivityController<? extends Activity> startNext(Activity from) {
        // Taking the intent also removes it, so each started activity is built at most once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        // Building with the same intent passes its extras on to the new activity.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(classOf(next), next).setup();
        settle();
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name an explicit component. An intent without one has a null
            // component here, and the call throws a NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
