package in.gartatix.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CSubscriptionResponse;
import in.gartatix.vidlist.ContentMaker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Rule
    public final PlayerHost host = new PlayerHost();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs after the rule's before(), so host.storage already exists and is mounted.
        ContentMaker.container(new File(host.storage, "CONTENT/Lessons/b.MP7"), "PKG01", ContentMaker.video(2000));
    }

    @Test
    public void keyIsRefusedOnTheLoginBox() {
        openLoginBox();
        // The assertions expect exactly one login request and the login box still shown with the
        // invalid-login label.
        enterKey("someone@example.com");

        assertEquals(1, host.service.logins());
        assertEquals(3, shownChild());
        assertEquals(main.getString(R.string.lbl_invalid_login), text(R.id.lblKeyIns2));
    }

    @Test
    public void unsentWatchRecordsGoAsJson() throws Exception {
        openLoginBox();
        // The title holds a quote and a backslash so the check below proves that JSON escaping
        // keeps it intact. savePlaySeconds then adds 30 unsent seconds to the same record.
        MainActivity.mSQlite.getWatchData("GUID-b", "PKG01", "Say \"hi\" \\ bye", 600);
        MainActivity.mSQlite.savePlaySeconds(30, "GUID-b", "PKG01");
        enterKey("someone@example.com");

        assertEquals(1, host.service.logins());
        assertEquals(1, host.service.records().length());
        assertEquals("Say \"hi\" \\ bye", host.service.records().getJSONObject(0).getString("title"));
        // The seconds arrive as the string "30", not as a JSON number.
        assertEquals("30", host.service.records().getJSONObject(0).getString("newSecondsWatched"));
    }

    @Test
    public void emptyKeyFailedRequestAndLinks() {
        openLoginBox();
        // An empty key is stopped by a toast on the login box.
        enterKey("");
        assertEquals("Please enter a valid Product Key.", ShadowToast.getTextOfLatestToast());

        // The back link returns to the list, screen 1.
        main.findViewById(R.id.lnkBackToVideos).performClick();
        assertEquals(1, shownChild());

        // With the service stopped, the request fails. The message screen shows the localized
        // prefix followed by the exception text.
        host.service.stop();
        PlayerHost.clickEntry(main, "➤ b");
        enterKey("someone@example.com");
        assertEquals(2, shownChild());
        String failed = main.getString(R.string.lbl_SORRY_YOU_FAILED) + "getInputStream failed";
        assertTrue(text(R.id.txtMessage).startsWith(failed));

        // The close link finishes the activity.
        main.findViewById(R.id.lnkClose).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstStartWithoutTheServiceAsksForServerContact() {
        // Stopping the service before launch means the first start cannot reach the server.
        host.service.stop();
        main = PlayerHost.launch(true);

        assertEquals(2, shownChild());
        assertTrue(text(R.id.txtMessage).startsWith("Server contact is required"));
    }

    @Test
    public void eachBrokenSubscriptionIsRefusedWithItsOwnMessage() throws Exception {
        openLoginBox();
        MainActivity.mSQlite.getWatchData("GUID-viewed", "PKG01", "viewed", 600);

        // Each reply changes one field from a passing one: BindToPC true, a non-empty Message,
        // UnlimitedPlays false with zero quotas, or an expiry in the past. Each change must give
        // its own label text with the package name.
        assertRefused(reply("PKG01", true, "", true, "2099-01-01"),
                "Access to this content is not allowed from this machine. Package: PKG01.");
        assertRefused(reply("PKG01", false, "Suspended.", true, "2099-01-01"), "Suspended. Package: PKG01.");
        assertRefused(reply("PKG01", false, "", false, "2099-01-01"),
                "Play quota exhausted for the entire package. Package: PKG01.");
        assertRefused(reply("PKG01", false, "", true, "2001-01-01"), "Package validity has expired. Package: PKG01.");

        // A reply only for PKG02 leaves PKG01 without a subscription. It is refused with a toast
        // rather than the login box label.
        assertFalse(verify(reply("PKG02", false, "", true, "2099-01-01")));
        assertEquals("Ask your administrator to configure access to this content. Package: PKG01",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterRunLogsInSilentlyAndIsRefused() {
        // A last run of 0 with a stored login and subscription makes launch log in without the
        // login box. Afterwards mAllSubscriptions is null, but the stored subscription is still
        // there.
        storeEarlierLogin(0);
        main = PlayerHost.launch(true);

        assertEquals(1, host.service.logins());
        assertNull(main.mAllSubscriptions);
        assertEquals(1, new CSQLite(main).getAllSubscriptions().size());
        assertEquals(1, shownChild());
    }

    @Test
    public void clockTurnedBackClearsTheStoredSubscriptions() {
        // A last run ten days ahead of the current time leads to no login request, and the stored
        // subscriptions are cleared.
        storeEarlierLogin(System.currentTimeMillis() + 10 * DAY);
        main = PlayerHost.launch(true);

        assertEquals(0, host.service.logins());
        assertTrue(new CSQLite(main).getAllSubscriptions().isEmpty());
        assertEquals(1, shownChild());
    }

    private void openLoginBox() {
        main = PlayerHost.launch(true);
        PlayerHost.clickEntry(main, "➤ b");
        // Failing here stops a test early if the click no longer leads to the login box.
        assertEquals(3, shownChild());
    }

    private void enterKey(String key) {
        ((EditText) main.findViewById(R.id.txtKey)).setText(key);
        main.findViewById(R.id.btnEnterKey).performClick();
        // Waits for the login's background task and its UI updates before anything is asserted.
        PlayerHost.settle();
    }

    private void assertRefused(String reply, String message) throws Exception {
        assertFalse(verify(reply));
        assertEquals(3, shownChild());
        assertEquals(message, text(R.id.lblKeyIns2));
    }

    @SuppressWarnings("unchecked")
    private boolean verify(String reply) throws Exception {
        Object response = main.jsonToServerResponse(reply);
        // Reads the private field subscriptionResponses by reflection, so renaming it breaks these
        // tests at run time with NoSuchFieldException.
        Field subscriptions = response.getClass().getDeclaredField("subscriptionResponses");
        subscriptions.setAccessible(true);
        main.mAllSubscriptions = (List<CSubscriptionResponse>) subscriptions.get(response);
        // Installing the parsed list as mAllSubscriptions lets verifyLicenseAppType3 run on a
        // chosen reply without any network call.
        return main.verifyLicenseAppType3(true);
    }

    private static String reply(String pack, boolean bindToPC, String message, boolean unlimited, String expiry) {
        // Arguments fill the placeholders in order: package, message, client, BindToPC,
        // UnlimitedPlays, expiry. ClientID is MainActivity.HOVENCLIENTID and both quotas are 0, so
        // only the tested fields vary. The message goes in unescaped, so it must not contain
        // quotes.
        return String.format("{\"Response\":[{\"PCCode\":\"0000\",\"ViewerID\":\"V1\",\"Package\":\"%s\","
                + "\"Message\":\"%s\",\"ClientID\":\"%s\",\"CopyrightNotice\":\"\",\"CompanyName\":\"\","
                + "\"PlayerName\":\"\",\"BindToPC\":%b,\"UnlimitedPlays\":%b,\"ShowPopup\":false,"
                + "\"ShowDaysLeft\":false,\"PackageExpiryDate\":\"%s\",\"NextLogon\":\"2099-01-01\","
                + "\"SyncDate\":\"2020-01-01\",\"PackagePlayQuota\":0,\"PerVideoPlayQuota\":0,\"PopupTextColor\":0,"
                + "\"SystemTimerSpeed\":0}],\"VideoViewData\":[]}",
                pack, message, MainActivity.HOVENCLIENTID, bindToPC, unlimited, expiry);
    }

    /** A login ID, the last run and one subscription in its sync window, as an earlier run leaves them. */
    private static void storeEarlierLogin(long lastRun) {
        Context app = RuntimeEnvironment.getApplication();
        // "kp" holds the login ID and "lro" the last run. commit writes at once, so the launch
        // that follows reads them.
        app.getSharedPreferences("andvid", Context.MODE_PRIVATE).edit()
                .putString("kp", "someone@example.com").putLong("lro", lastRun).commit();
        CSubscriptionResponse stored = new CSubscriptionResponse();
        stored.setPackage("PKG01");
        stored.setClientID(MainActivity.HOVENCLIENTID);
        // A sync date of yesterday and a next logon of tomorrow place the current time inside the
        // subscription's window.
        stored.setSyncDate(System.currentTimeMillis() - DAY);
        stored.setNextLogon(System.currentTimeMillis() + DAY);
        new CSQLite(app).updateLicenses(Collections.singletonList(stored));
    }

    private int shownChild() {
        return ((ViewFlipper) main.findViewById(R.id.vf)).getDisplayedChild();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
