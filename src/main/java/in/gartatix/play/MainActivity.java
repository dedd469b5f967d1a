/*
 * Runs the launcher screen of a protected video and PDF player: it checks storage permission,
 * rejects devices that look like emulators, lists content found by CVideoSearcher in an expandable
 * list, and decides for each clicked item whether it may open. BuildConfig picks one of two modes.
 * In offline mode, license files found with the content are validated in ReadFilesTask against the
 * device code, client ID, expiry and play counts kept by CProfileManager. In online mode,
 * beginOnlineInit resolves the service address through obtainRedirectLocation, then
 * DownloadWebpageTask posts watch records and parses subscriptions that verifyLicenseAppType3
 * checks before a play. mTicksNow, taken once in onCreate, is the clock for every expiry test, and
 * the static CSQLite handle is created by whichever background task runs first.
 */
package in.gartatix.play;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CFolder;
import in.gartatix.vidlist.CFolderAdapter;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CSubscriptionResponse;
import in.gartatix.vidlist.CVideoSearcher;
import in.gartatix.vidlist.CWatchData;
import in.gartatix.vidlist.LicenseData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for list child clicks, wired in ReadFilesTask, and for button clicks
 * routed through onClick.
 */
public class MainActivity extends Activity implements
        ExpandableListView.OnChildClickListener,
        View.OnClickListener

{
    /**
     * True selects the online subscription path at every place the code branches on mode; false
     * selects the license-file path.
     */
    private static final boolean IS_ONLINETYPE = BuildConfig.ISPLAYERONLINETYPE;
    private static final String TAG = "_MainActivity";

    /**
     * Both timeouts apply to every HTTP connection made here, the redirect probe and the POST
     * alike; 45000 ms is 45 seconds.
     */
    static int READ_TO = 45000;//millis
    static int CONNECT_TO = 45000;//millis
    /**
     * Compared with the ClientID of each license file and each subscription, and sent as cuscode
     * in the login URL, so content issued for another client never matches.
     */
    public static String HOVENCLIENTID = "YOUR_CLIENT_ID";
    public static String CLIENTVIDEOFOLDER = "CONTENT";
    public static String TOKENVERIFICATIONSERVICE = "www.token-service.example";
    /**
     * Intent extra key under which launchVideo passes the selected CContentFile.
     */
    public static final String VIDEOFILEEXTRA = "vidfile";
    public static String VIDEXTENSION = "MP7";
    /**
     * Static, so once a list item has been clicked and the flag cleared, the tip stays hidden for
     * the rest of the process.
     */
    public static boolean showSubfoldersTip = false;
    /**
     * Static and shared by all tasks; the first background task that finds it null opens it, and
     * onDestroy closes it.
     */
    static CSQLite mSQlite;
    CProfileManager  mProfileManager;
    CContentFile currentVideoFile;
    static StopWatch mStopWatch;
    CViewFlipper m_cvf;
    /**
     * Source of both the folder list and the license files; onChildClick indexes into GetVideos
     * again, so its order must match the list given to the adapter.
     */
    CVideoSearcher m_cvs = new CVideoSearcher();
    /**
     * Null means no usable subscription set: clicks on licensed items then open the login box
     * instead of verifying.
     */
    List<CSubscriptionResponse> mAllSubscriptions;
    /**
     * Filled only in offline mode, in the same ReadFilesTask.onPostExecute that sets the list
     * listener.
     */
    List<LicenseData> mValidLicenses;
    /**
     * Snapshot of wall-clock time from onCreate; every expiry, sync window and last-run comparison
     * uses it, so a screen left open does not see time advance.
     */
    long mTicksNow = 0;
    /**
     * Resolved service URL after redirects; null until obtainRedirectLocation succeeds, and
     * getAppType3URL builds every POST address from it.
     */
    public static String TOKENVERIFICATIONSERVICE_REDIRECTED;
    /**
     * Sent as User-Agent on both the redirect probe and the POST.
     */
    static final  String USER_AGENT = "WINPLAY_CLIENT";
    static CCustomTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must run before the findViewById calls that follow, which would otherwise
        // find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProfileManager = new CProfileManager(this);
        // A new timer and stopwatch replace the static ones each time the activity is created.
        mTimer = new CCustomTimer();
        mTimer.start();
        mStopWatch = new StopWatch();
        // CViewFlipper receives the flipper and three text views and is how this class switches
        // between the please-wait, message, license, login and browser screens.
        m_cvf = new CViewFlipper(findViewById(R.id.vf)
                , findViewById(R.id.txtStatus)
                , findViewById(R.id.txtMessage)
                , findViewById(R.id.lblKeyIns2)
        );
        mTicksNow = System.currentTimeMillis();

        // Reading files needs storage permission first; without it nothing starts here and the
        // flow resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // After an earlier denial only this message is shown and no request is made, so
                // the app stays on this screen until permission is granted from settings.
                m_cvf.ShowMessage("The app cannot proceed further without the permission to read " +
                        "external storage. Uninstall the app and retry by accepting the permission" +
                        " when asked. You could even go to Settings > Apps and manually grant the " +
                        "storage permissions to this app. If you don't understand this, search the" +
                        " internet for 'How do I change permissions on Android apps?'" );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);

                // MY_PERMISSIONS_REQUEST_READ_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else
        {
            //we have permission, proceed further with the logic
            if (!IS_ONLINETYPE)
                beginReadingFilesAsync();
            else
                beginOnlineInit();
        }
    }
    /**
     * Starts online mode by probing the service; the probe result, handled in DownloadWebpageTask,
     * decides whether a silent login or the file list follows. Resetting mAllSubscriptions means
     * cached subscriptions are used only if the INTERNETCHECK branch accepts them again.
     */
    void beginOnlineInit()
    {
        ((EditText)findViewById(R.id.txtKey)).setText(mProfileManager.getLoginID());
        mAllSubscriptions = null;

        //do an internetCheck
        if (MainActivity.TOKENVERIFICATIONSERVICE==null || MainActivity.TOKENVERIFICATIONSERVICE.isEmpty()
                ) {
            // The default host is stored back into the static field, so later URLs use it too.
            MainActivity.TOKENVERIFICATIONSERVICE = "license-server.example";
        }
            new DownloadWebpageTask(hitType.INTERNETCHECK,
                null,
                mProfileManager.getLoginID(),
                true
                ).execute(String.format(Locale.ENGLISH,"https://%s",MainActivity.TOKENVERIFICATIONSERVICE));
    }
    /**
     * Shared step of both modes toward the file list; an emulator verdict ends the activity
     * instead of scanning.
     */
    void beginReadingFilesAsync()
    {
        m_cvf.ShowPleaseWait("Reading files...");
        // On detection a toast is shown and the activity finishes, so ReadFilesTask is never
        // started.
        if (checkEmulator())
        {
            Toast.makeText(this, "This android clone is not supported.", Toast.LENGTH_LONG).show();
            finish();
        }
        else
        new ReadFilesTask().execute();
    }



    /**
     * Writes the fixed notice into txtOwner and, while showSubfoldersTip is set, appends a tip
     * naming CLIENTVIDEOFOLDER after two line breaks, since %n is the platform line separator.
     */
    void setDefaultCopyright()
    {
        ((TextView)findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH,
                "%s. All rights reserved. IMPORTANT NOTICE: The unauthorized reproduction or distribution of this content is illegal. Any attempt by a user to steal/copy this content will result in the user being prosecuted under the applicable national and international copyright laws. Convictions under criminal/civil copyright infringement, including infringement without monetary gain may include jail term and/or severe fines for each instance of copyright infringement.%s"
                        , "Example Learning Centre"
                        ,showSubfoldersTip  ?    String.format("%n%nTIP: To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.",CLIENTVIDEOFOLDER):""
        ));
    }
    /**
     * Request code matched in onRequestPermissionsResult; any value works as long as both places
     * use this field.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 9;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Other request codes fall through with no action.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resumes the same branch that onCreate takes when permission is
                    // already held.
                    if (!IS_ONLINETYPE)
                        beginReadingFilesAsync();
                    else
                        beginOnlineInit();

                } else {

                    // A denial, or a cancelled request with empty grantResults, shows a long toast
                    // and closes the activity.
                    showToast("The app cannot proceed further without the permission to read " +
                            "external storage. Run this app again and accept the permissions when" +
                            " asked."
                            ,MainActivity.this,
                            true);
                    finish();
                }
                return;
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mSQlite and mTimer are static, so this closes the shared instances; the null check
        // covers a destroy before any task opened the database.
        if (mSQlite!=null)
        mSQlite.close();
        if (mTimer!=null)
        mTimer.stop();
    }
    @Override
    public void onBackPressed()
    {
        // Back from the key or license screen returns to the file list instead of leaving the
        // activity.
        if (m_cvf.IsViewKeyRequiredOpen())
            m_cvf.ShowFileBrowser();
        else
            super.onBackPressed();
    }
    /**
     * Runs up to three checks, each only if the earlier ones found nothing: the GL renderer
     * string, then the Build fields against a list of emulator names, then the presence of marker
     * files. Each detection shows its own toast, and exceptions in the GL or file checks are
     * swallowed and count as no detection.
     */
    boolean checkEmulator()
    {
        boolean ret = false;
        try
        {
            String openglRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (openglRenderer != null)
            {
                // Upper-casing before contains makes the substring tests below case-insensitive.
                openglRenderer = openglRenderer.toUpperCase(Locale.ENGLISH);
                if (openglRenderer.contains("BLUESTACKS"))
                {
                    Toast.makeText(this, "Bluestacks like android clone is not supported.", Toast.LENGTH_LONG).show();
                }
                else
                if (openglRenderer.contains("TRANSLATOR"))
                {
                    Toast.makeText(this, "Bluestacks like android clone is not supported.", Toast.LENGTH_LONG).show();
                }
                ret = true;
            }
        }
        catch (Exception ex)
        {}

        if (!ret)
        {
            // Each name is lower-cased and searched as a substring of each lower-cased Build
            // value, so a MODEL of SDK_X86_64 becomes sdk_x86_64 and matches sdk_x86.
            String[] androidOS = {"generic", "google_sdk", "emulator", "droid4x", "Android SDK built for x86", "Genymotion", "goldfish", "vbox86", "sdk_x86", "vbox86p", "nox"};
            // Some Build fields may be null; the loop skips null entries.
            String[] params = {Build.BOARD,
                    Build.BOOTLOADER,
                    Build.BRAND,
                    Build.DEVICE,
                    Build.DISPLAY,
                    Build.FINGERPRINT,
                    Build.HARDWARE,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.PRODUCT,
                    Build.TYPE,
                    "unknown"};

            for (String supplier : androidOS)
            {
                supplier = supplier.toLowerCase(Locale.ENGLISH);
                for (String param : params)
                {
                    if (param!=null)
                    {
                        param = param.toLowerCase(Locale.ENGLISH);
                        if (param.contains(supplier))
                        {
                            Toast.makeText(this, String.format("%s android clone is not supported.", supplier), Toast.LENGTH_LONG).show();
                            ret = true;
                            // This break only leaves the parameter loop; the test after it stops
                            // the name loop as well, so exactly one toast is shown.
                            break;
                        }
                    }
                }
                if (ret) break;
            }
        }
        // Paths are built with File.separatorChar, and every entry, including those starting with
        // a separator, is resolved under the external storage directory by new File(parent,
        // child).
        String[] goldFishFiles = {String.format(Locale.ENGLISH,
                "%sdev%ssocket%sgenyd", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, 
                        "%sdev%ssocket%sbaseband_genyd", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, 
                        "%sdev%ssocket%sqemud", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, 
                        "%sdev%sqemu_pipe", File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, 
                        "%swindows%sBstSharedFolder", File.separatorChar, File.separatorChar)
                ,"fstab.andy"
                ,"ueventd.andy.rc"
                ,"fstab.nox", "init.nox.rc", "ueventd.nox.rc"
                ,"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"
        };
        if (!ret)//check for files common on BlueStacks and Andy
        {
            File sharedFolder = new File(Environment.getExternalStorageDirectory().toString());
            for (int x=0; x<goldFishFiles.length; x++)
            {
                String fileName = goldFishFiles[x];
                boolean fileExists = false;
                try {
                    // An exception from exists() is ignored and the file counts as absent.
                    fileExists = new File(sharedFolder, fileName).exists();
                }
                catch(Exception ex){}
                if(fileExists)
                {
                    // The toast reports the index x of the first file found in goldFishFiles, not
                    // its name.
                    Toast.makeText(this, String.format(Locale.ENGLISH, 
                            " Android clone not supported. Debug bytecode at %d",x),
                            Toast.LENGTH_LONG).show();
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    /**
     * Toast helper used across this class; veryLong picks LENGTH_LONG over LENGTH_SHORT.
     */
    public static void showToast(String message, Context ctxt, boolean veryLong)
    {
        Toast.makeText(ctxt, message, veryLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the clicked item, stores it in currentVideoFile for launchVideo,
     * verifyLicenseAppType3 and the login flow, then applies the current mode's license rules; it
     * returns false on every path.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // groupPosition and childPosition refer to the list handed to the adapter in
        // ReadFilesTask, so this list must hold the same folders and files in the same order.
        List<CFolder> ls = m_cvs.GetVideos();
        CContentFile cvf = ls.get(groupPosition).get_files().get(childPosition);
        currentVideoFile = cvf;
        if (showSubfoldersTip)//show Instruction
        {
            showSubfoldersTip = false;
            // Redraws the notice without the tip now that the flag is cleared.
            setDefaultCopyright();
        }
        if (!IS_ONLINETYPE)
        {
            boolean bLicenseIsValid = false;
            // Only the first valid license whose PackageID equals the item's package is applied;
            // all others are ignored.
            for (LicenseData ld : mValidLicenses) {
                if (!ld.PackageID.equals(cvf.get_package()))
                    continue;
                bLicenseIsValid = true;
                // Days left is shown only for a license that asks for it and is not evergreen.
                currentVideoFile.set_showExpiry(ld.ShowDaysLeft && !ld.IsEvergreen);
                // TimeUnit truncates toward zero and max clamps to 0: 36 hours left gives 1 day,
                // and an expiry 30 hours ago gives -1, shown as 0.
                currentVideoFile.set_packageExpiry(Math.max(0,
                        TimeUnit.DAYS.convert(ld.Expiry.getTime() - mTicksNow, TimeUnit.MILLISECONDS)));

                currentVideoFile.set_showInterstitial(ld.ShowPopup);
                // The default token is the license's device identifier followed by its XKey; the
                // email check below can replace it.
                currentVideoFile.set_tokenID(ld.PCIdentifier + ld.XKey);
                // A checksum over every character but the last weights each one by its 1-based
                // position; if the last character equals 33 + checksum % 80, the email without
                // that character becomes the token. For abV: 97*1 + 98*2 = 293, 293 % 80 = 53, 33
                // + 53 = 86, which is V, so the token becomes ab.
                if (ld.EMail!=null && ld.EMail.length()>2)
                {
                    int checkSum = 0;
                    for (int x = 0; x < ld.EMail.length()-1; x++)
                    {
                        char c = ld.EMail.charAt(x);
                        checkSum += (x+1)*c;
                    }
                    Log.d("------","email"+ld.EMail+"Checksum = "+checkSum);
                    if (ld.EMail.charAt(ld.EMail.length() - 1) == 33 + checkSum % 80)
                        currentVideoFile.set_tokenID(ld.EMail.substring(0, ld.EMail.length() - 1));
                }
                currentVideoFile.set_isSystemTimerFast(ld.IsSystemTimerFast);
                currentVideoFile.set_popUpColor(Color.parseColor(ld.PopupTextColor));
                break;
            }
            // Package ABCDE plays with no license; any other package without a match shows the
            // values of get4DigitPCCode and get4DigitXKey plus the product code, so that a license
            // can be requested.
            if (!bLicenseIsValid && !"ABCDE".equals(cvf.get_package()))
            {
                ((TextView)findViewById(R.id.lblAuthCode)).setText(String.format(Locale.ENGLISH,
                        "Token = %s%s%n" +
                                "Product Code = %s",
                        mProfileManager.get4DigitPCCode(),
                        mProfileManager.get4DigitXKey(cvf.get_package()),
                        cvf.get_package()));

                ((TextView)findViewById(R.id.lblInstruction)).setText(String.format(Locale.ENGLISH,
                        "Send us the above details to obtain your license. If you already have " +
                                "the license file then place it in the folder %s that contains your videos, " +
                                "and retry."
                        ,CLIENTVIDEOFOLDER));

                m_cvf.ShowLicenseRequired();
                return false;
            }
            launchVideo();
        }
        else
        {
            // In online mode ABCDE also skips the checks; other packages need subscriptions
            // loaded, otherwise the login box opens and the login button continues the flow
            // through onClick.
            if ("ABCDE".equals(cvf.get_package()))
                launchVideo();
            else
            {
                if (mAllSubscriptions!=null)
                {
                    if (verifyLicenseAppType3(false))
                        launchVideo();
                }
                else
                    m_cvf.showOnlineLoginBox(null);
            }
        }
        return false;
    }
    /**
     * PDF items open the page viewer without touching the play counter; every other item first
     * increments its package's play count, which ReadFilesTask compares with PlayQuota on the next
     * start, and then opens the video player.
     */
    private void launchVideo()
    {
        Intent i;
        if (currentVideoFile.get_openAsPDF())
            i = new Intent(this, ScreenSlidePagerActivity.class);
        else
        {
            mProfileManager.incrementPackagePlays(currentVideoFile.get_package());
            i = new Intent(this, VideoViewActivity.class);
        }
        // The whole CContentFile is passed under VIDEOFILEEXTRA, so the license fields the caller
        // sets must be in place before this call.
        i.putExtra(VIDEOFILEEXTRA, currentVideoFile);
        startActivity(i);
    }

    /**
     * Builds the login POST address from the redirected service URL, so obtainRedirectLocation
     * must have succeeded first. The login goes through CWatchData.EMailToUnderscoredSafe, os
     * carries the SDK level, and fromBox is 1 for a login typed in the box and 0 for the silent
     * login.
     */
    String getAppType3URL(String loginID, boolean fromBox)
    {
        return String.format(Locale.ENGLISH, "%s/Api/subscription/PostLogin/?id=%s&pccode=%s&cuscode=%s&src=A&os=%d&fromBox=%s"
                , TOKENVERIFICATIONSERVICE_REDIRECTED
                ,CWatchData.EMailToUnderscoredSafe(loginID)
                ,mProfileManager.get4DigitPCCode()
                ,HOVENCLIENTID
                ,Build.VERSION.SDK_INT
                ,fromBox?"1":"0");
    }
    @Override
    public void onClick(View v)
    {
        // Only these view IDs are handled; any other is ignored.
        switch (v.getId())
        {
            case R.id.lnkClose:
                MainActivity.this.finish();
                break;
            case R.id.btnEnterKey:
                String strLogin = ((EditText)findViewById(R.id.txtKey)).getText().toString().trim();
                // Input that is only whitespace trims to empty and is rejected before any network
                // call.
                if (strLogin.isEmpty())
                    showToast("Please enter a valid Product Key.", MainActivity.this, false);
                else
                {
                    // The POST body carries the records returned by getJSONForNewRecords; the
                    // reply, handled in the POSTDATA branch with secret false, saves the login and
                    // retries the current item.
                    String json = mSQlite.getJSONForNewRecords();
                    new DownloadWebpageTask(hitType.POSTDATA,
                        json,
                        strLogin,
                        false).execute(getAppType3URL(strLogin, true));

                    m_cvf.ShowPleaseWait("Contacting internet, please wait.");
                }
                break;
            case R.id.lnkBackToVideos:
            case R.id.lnkBackToVideos2:
                m_cvf.ShowFileBrowser();
                break;
        }
    }
    /**
     * Checks the first subscription whose package and client ID match currentVideoFile, in this
     * order: device binding, server message, local watch statistics, package play quota, per-video
     * watch time and expiry. The first failing test shows its message on the login box or as a
     * toast, calls updateLicenses(null) and returns false; passing all of them copies the
     * subscription's display settings onto currentVideoFile and returns true.
     */
    boolean verifyLicenseAppType3(boolean showFailureOnLogonBox)
    {
        for (CSubscriptionResponse res : mAllSubscriptions)
        {
            String msg;
            if (currentVideoFile.get_package().equals(res.getPackage())
                    && MainActivity.HOVENCLIENTID.equals(res.getClientID())
                    )
            {
                // Binding applies only when BindToPC is set, and then the server's PCCode must
                // equal this device's code.
                if (res.getBindToPC() &&
                        !mProfileManager.get4DigitPCCode().equals(res.getPCCode()))
                {
                    msg = "Access to this content is not allowed from this machine.";
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                else
                if (!res.getMessage().trim().isEmpty())
                {
                    // Any non-blank server message counts as a refusal and is shown as it is.
                    msg = res.getMessage();
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // Statistics are looked up by the item's GUID and package; a null result blocks
                // playback.
                CWatchData cwdStatistics = mSQlite.getWatchStatistics(currentVideoFile.get_videoGUID(),
                        currentVideoFile.get_package());
                if (cwdStatistics==null)
                {
                    msg = "Fatal stat error. Please retry or contact supplier.";
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                Log.d(TAG, String.format("pack sigma %d - %d"
                        ,cwdStatistics.getNewViewCount()
                        ,res.getPackagePlayQuota()
                ));
                // Fails only when new views exceed the quota: with quota 5, 5 views pass and 6
                // fail. UnlimitedPlays skips this test.
                if (!res.getUnlimitedPlays()
                    && res.getPackagePlayQuota() < cwdStatistics.getNewViewCount())
                {
                    msg = "Play quota exhausted for the entire package.";
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }

                // A per-video quota of 0 keeps the multiplier at 0, which turns off the watch-time
                // limit below; otherwise the view boost is added.
                currentVideoFile.set_watchTimeMultiplier(res.getPerVideoPlayQuota()==0?0:res.getPerVideoPlayQuota() + cwdStatistics.getViewBoost());
                // Allowed seconds are the multiplier times the video length, divided by 10 in
                // integer math: quota 3 with boost 1 gives 4, and a 600 s video then gets 4 * 600
                // / 10 = 240 s.
                int secondsQuota = currentVideoFile.get_watchTimeMultiplier() * cwdStatistics.getVideoDurationSeconds()/10;
                currentVideoFile.set_watchTimeQuotaSeconds(secondsQuota);


                // Watching exactly the quota still passes; only more than the quota fails, and a
                // quota of 0 never fails.
                if (secondsQuota>0 && cwdStatistics.get_watchTime() > secondsQuota)
                {
                    msg = "Balance watch time for this video is 0.";
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                else
                if (res.getPackageExpiryDate() < mTicksNow)
                {
                    // Expiry is compared with the onCreate snapshot; a date that stringToDate
                    // could not parse was stored as 0 and always counts as expired.
                    msg = "Package validity has expired.";
                    msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                    if (showFailureOnLogonBox)
                        m_cvf.showOnlineLoginBox(msg);
                    else
                        showToast(msg, MainActivity.this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                if (res.getShowPopup())
                {
                    currentVideoFile.set_tokenID(res.getViewerID());
                    // OR-ing with 0xFF000000 forces full opacity, so 0x00FF00 becomes 0xFF00FF00;
                    // the viewer ID becomes the token only when the popup is shown.
                    currentVideoFile.set_popUpColor(res.PopupTextColor | 0xFF000000);
                }
                currentVideoFile.set_showExpiry(res.getShowDaysLeft());
                currentVideoFile.set_packageExpiry(Math.max(0,
                        TimeUnit.DAYS.convert(res.getPackageExpiryDate() - mTicksNow,TimeUnit.MILLISECONDS)));
                currentVideoFile.set_showInterstitial(res.getShowPopup());

                // Any nonzero SystemTimerSpeed from the server marks the system timer as fast.
                currentVideoFile.set_isSystemTimerFast(res.getSystemTimerSpeed() != 0);

                m_cvf.ShowFileBrowser();

                // org.json's getString returns a JSON null as the text null, so that text is
                // treated as empty here.
                String companyName = res.CompanyName.trim();
                if ("null".equals(companyName))
                    companyName = "";

                String copyrightNotice = res.CopyrightNotice;
                if (copyrightNotice==null || "null".equals(copyrightNotice))
                    copyrightNotice = "";

                // The custom notice is used only when both parts are present, and it prints the
                // untrimmed fields.
                if (!companyName.isEmpty() && !copyrightNotice.isEmpty())
                {
                    ((TextView)findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH,"%s. %s",res.CompanyName,res.CopyrightNotice));
                }
                else
                    setDefaultCopyright();

                return true;
            }
        }
        // Reached when no subscription matches both the package and the client ID.
        showToast("Ask your administrator to configure access to this content. Package: " + currentVideoFile.get_package(),
                MainActivity.this, true);
        mSQlite.updateLicenses(null);
        return false;
    }
    /**
     * INTERNETCHECK resolves the service address; POSTDATA sends watch records and receives
     * subscriptions.
     */
    private enum hitType {INTERNETCHECK, POSTDATA}

    /**
     * Runs one request off the UI thread through downloadUrl and handles the reply on the UI
     * thread according to its hit type. _secret marks a request the user did not start: such a
     * POSTDATA shows no errors and always moves on to the file scan afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadWebpageTask extends AsyncTask<String, Void, CDownloadTaskResponse>{
        hitType _hit;
        String _uploadData;
        String _loginID;
        /**
         * Read only in the POSTDATA branch of onPostExecute.
         */
        boolean _secret;
        DownloadWebpageTask(hitType hit, String uploadData, String loginID, boolean secret)
        {
            _hit=hit;
            _uploadData=uploadData;
            _loginID=loginID;
            _secret=secret;
        }
        @Override
        protected CDownloadTaskResponse doInBackground(String... urls) {
            // Whichever task runs first opens the shared database, so the onPostExecute code below
            // can use mSQlite.
            if (mSQlite==null)
                mSQlite = new CSQLite(MainActivity.this);
            // params comes from the execute() call: params[0] is the url.
            return downloadUrl(urls[0], _hit, _uploadData);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(CDownloadTaskResponse result) {
            // result is never null, because downloadUrl always returns an object with data and
            // exception preset to empty strings.
            Log.d("_MainActivity", String.format("---downloadUrl postExecute result = %s", result.data));
            switch (_hit)
            {
                case INTERNETCHECK:
                    // No stored login ID means a first run, which always needs online
                    // authentication.
                    boolean onlineAuthRequired = mProfileManager.getLoginID().isEmpty();
                    if (!onlineAuthRequired)//not the first run
                    {
                        List<CSubscriptionResponse> allSubscriptions = mSQlite.getAllSubscriptions();
                        // A stored last run later than now is taken as a clock set back: the
                        // cached subscriptions are dropped from the list and updateLicenses(null)
                        // is called, which forces a login.
                        if (mProfileManager.getLastRun()>mTicksNow)//clock was rolled back
                        {
                            allSubscriptions.clear();
                            mSQlite.updateLicenses(null);
                        }
                        // Stores now minus one day, so the rollback test trips only when a later
                        // start finds the clock more than a day behind this run.
                        mProfileManager.setLastRun(mTicksNow - TimeUnit.DAYS.toMillis(1));
                        // Each cached subscription must satisfy SyncDate <= now <= NextLogon; an
                        // empty list or one subscription outside its window requires a new login.
                        onlineAuthRequired = allSubscriptions.size() == 0;
                        //auth is required again when any subscription is outside its sync window
                        if (!onlineAuthRequired)
                        for (CSubscriptionResponse csr : allSubscriptions){
                            if ( !(csr.SyncDate<=mTicksNow && csr.NextLogon >= mTicksNow) ) {
                                onlineAuthRequired = true;
                                break;
                            }
                        }
                        if (!onlineAuthRequired)
                            mAllSubscriptions = allSubscriptions;
                    }
                    // When login is required and the server answered, only the file list follows,
                    // and the login box appears later when a licensed item is clicked while
                    // mAllSubscriptions is still null. With valid cached subscriptions, a
                    // reachable server triggers a silent login that refreshes them, and an
                    // unreachable one goes straight to the file list.
                    if (onlineAuthRequired)
                    {
                        if (result.data.isEmpty())
                            m_cvf.ShowMessage("Server contact is required for a millisecond. Please exit and retry. " + result.exception);
                        else
                            beginReadingFilesAsync();
                    }
                    else
                    if (!result.data.isEmpty())
                    {
                        //do a silent log in with the stored login ID
                        new DownloadWebpageTask(hitType.POSTDATA,
                                mSQlite.getJSONForNewRecords(),
                                _loginID,
                                true).execute(
                                        getAppType3URL(_loginID,false) );
                    }
                    else
                    beginReadingFilesAsync();
                    break;


                // Empty data means the request failed; exception then holds the reason appended to
                // the message.
                case POSTDATA:
                    if (result.data.isEmpty())
                    {
                        if (!_secret)
                            m_cvf.ShowMessage(getString(R.string.lbl_SORRY_YOU_FAILED) + result.exception);
                    }
                    else
                    {
                        CServerResponse csr;
                        try {
                            // A reply missing any expected key throws JSONException, which
                            // discards the whole reply and clears the in-memory subscriptions.
                            csr = jsonToServerResponse(result.data);
                        } catch (JSONException e) {
                            csr = null;
                            mAllSubscriptions = null;
                            if (!_secret)
                                m_cvf.ShowMessage("Server response error has occurred. Please exit and retry, or contact supplier.");
                        }
                        if (csr != null) {
                            // An empty Response array means the login was refused.
                            if (csr.subscriptionResponses.size() == 0) {
                                mAllSubscriptions = null;
                                if (!_secret)
                                    m_cvf.showOnlineLoginBox(getString(R.string.lbl_invalid_login));
                            } else {
                                // The server's subscriptions replace the in-memory set, and both
                                // they and the watch records are handed to the database before any
                                // check.
                                mAllSubscriptions = csr.subscriptionResponses;
                                mSQlite.updateLicenses(mAllSubscriptions);
                                mSQlite.importAllRecords(csr.watchDatas);

                                if (!_secret) {
                                    // Only a user-started login saves the login ID and retries
                                    // currentVideoFile, the item whose click opened the login box.
                                    mProfileManager.setLoginID(_loginID);
                                    if (verifyLicenseAppType3(true))
                                        launchVideo();
                                }
                            }
                        }
                    }
                    // After a silent request the file scan starts whether the request succeeded or
                    // not.
                    if (_secret)
                        beginReadingFilesAsync();
                    break;
                default:
                    throw new UnsupportedOperationException("enum?");
            }
        }
    }
    /**
     * Holds one parsed reply: subscriptions from Response and watch records from VideoViewData.
     */
    private class CServerResponse
    {
        List<CWatchData> watchDatas = new ArrayList<>();
        List<CSubscriptionResponse> subscriptionResponses = new ArrayList<>();
    }
    /**
     * Scans for content off the UI thread, then fills the list and, in offline mode, decides which
     * license files are valid and updates per-package state.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReadFilesTask extends AsyncTask<Object, Object, List<CFolder>>
    {
        @Override
        protected List<CFolder> doInBackground(Object... params)
        {
            if (mSQlite==null)
                mSQlite = new CSQLite(MainActivity.this);
            return m_cvs.GetVideos();
        }
        @Override
        protected void onPostExecute(List<CFolder> lsFolders)
        {
            super.onPostExecute(lsFolders);
            // With no folders nothing is wired, so onChildClick can only fire after this branch
            // has built mValidLicenses.
            if (lsFolders.size() > 0)
            {
                ExpandableListView elvFiles = findViewById(R.id.elvFiles);
                elvFiles.setAdapter(new CFolderAdapter(MainActivity.this, lsFolders));
                elvFiles.setOnChildClickListener(MainActivity.this);
                if (!IS_ONLINETYPE)
                {
                    List<LicenseData> lsAllLicenses = m_cvs.GetLicenses();
                    mValidLicenses = new ArrayList<>();
                    String pcCode = mProfileManager.get4DigitPCCode();
                    Date dtNow = new Date(mTicksNow);
                    for (int x = 0; x < lsAllLicenses.size(); x++) {
                        LicenseData ld = lsAllLicenses.get(x);
                        String packageXKey = mProfileManager.get4DigitXKey(ld.PackageID);
                        int packagePlays = mProfileManager.getPackagePlays(ld.PackageID);
                        // A license is valid when its PCIdentifier and ClientID match this device
                        // and build and it is either evergreen, or unexpired with an XKey equal to
                        // the package's stored XKey and a PlayQuota above the plays so far. With
                        // quota 10, 9 plays is valid and 10 is not.
                        ld.IsPackageCodeLicenseValid = (
                                (ld.IsEvergreen && pcCode.equals(ld.PCIdentifier) && HOVENCLIENTID.equals(ld.ClientID))
                                        ||
                                        (pcCode.equals(ld.PCIdentifier) && ld.Expiry.after(dtNow) && HOVENCLIENTID.equals(ld.ClientID)
                                                && packageXKey.equals(ld.XKey)
                                                && (ld.PlayQuota > packagePlays))
                        );
                        Log.d("_MainActivity", String.format("---Plays quota = %d, --- %d", ld.PlayQuota, packagePlays));
                        if (ld.IsPackageCodeLicenseValid) {

                            // Marks the package active the first time one of its licenses
                            // validates.
                            if (!mProfileManager.getPackageActive(ld.PackageID))//clear app state to fresh
                                mProfileManager.setPackageActive(ld.PackageID, true);
                            mValidLicenses.add(ld);
                        }
                    }
                    // Second pass: a package that has only invalid licenses and is still marked
                    // active is deactivated and has its XKey and play count reset. A package that
                    // also has a valid license keeps its state, so an expired and a current
                    // license for the same package leave it untouched.
                    for (LicenseData ld : lsAllLicenses)
                        if (!ld.IsPackageCodeLicenseValid) {
                            //examine and summarily remove oldPackage(Cookie) using PackageID
                            boolean inboth = false;
                            for (LicenseData ldx : mValidLicenses)
                                if (ld.PackageID.equals(ldx.PackageID)) {
                                    inboth = true;
                                    break;
                                }
                            if (!inboth) {
                                if (mProfileManager.getPackageActive(ld.PackageID)) {//clear old app state
                                    mProfileManager.setPackageActive(ld.PackageID, false);
                                    mProfileManager.clear4DigitXKey(ld.PackageID);
                                    mProfileManager.resetPackagePlays(ld.PackageID);
                                }
                            }
                        }
                }
                // The notice and the list appear only after the license state is settled.
                setDefaultCopyright();
                m_cvf.ShowFileBrowser();
            } else {
                m_cvf.ShowMessage(String.format("No video files found. Copy files to the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it), and retry. To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.",MainActivity.CLIENTVIDEOFOLDER));
            }
        }
    }

    /**
     * Performs the request for the given hit type: INTERNETCHECK resolves the
     * redirected service location, POSTDATA posts the JSON and collects the reply.
     */
    private CDownloadTaskResponse downloadUrl(String myurl, hitType hit, String inJson)
    {
        // Only the part before the question mark is logged, so query values such as the login ID
        // do not reach the log.
        Log.d(TAG, String.format("---downloadUrl sent = %s", myurl.split("\\?")[0]));

        // data stays empty on every failure and callers treat empty data as failure; exception
        // collects a readable reason.
        CDownloadTaskResponse ret = new CDownloadTaskResponse();
        ret.data = "";
        ret.exception = "";
            // INTERNETCHECK downloads no body: on success the resolved URL itself is returned as
            // data.
            if (hit==hitType.INTERNETCHECK)
            {
                if (obtainRedirectLocation(myurl))
                    ret.data = TOKENVERIFICATIONSERVICE_REDIRECTED;
                else
                    ret.exception += "Server not reachable. Could be an internet problem, or a server problem. Retry after a while.";
            }
            else
            if (hit==hitType.POSTDATA)
            {
                // Each step that can throw returns at once with its own exception text and empty
                // data.
                URL url;
                try {
                    url = new URL(myurl);
                } catch (MalformedURLException e) {
                    ret.exception = "MalformedURLException";
                    return ret;
                }
                HttpURLConnection conn;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    ret.exception = "IOException openConnection failed. Retry later.";
                    return ret;
                }
                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    ret.exception = "ProtocolException setRequest POST failed. Retry later.";
                    return ret;
                }
                conn.setReadTimeout(READ_TO /* milliseconds */);
                conn.setConnectTimeout(CONNECT_TO /* milliseconds */);

                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is inJson encoded as UTF-8, matching the declared charset.
                conn.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                Log.d(TAG, "inJson = " + inJson);
                OutputStream os;
                try {
                    os = conn.getOutputStream();
                } catch (IOException e) {
                    ret.exception = "getOutputStream failed. Retry later.";
                    return ret;
                }
                try {
                    os.write(inJson.getBytes("UTF-8"));
                } catch (IOException e) {
                    ret.exception = "os.write failed. Retry later.";
                    return ret;
                } finally
                {
                    // Flush and close run even after a failed write, and their own errors are
                    // ignored.
                    try {
                        os.flush();
                    } catch (IOException e) {}
                    try {
                        os.close();
                    } catch (IOException e) {}
                }
                // The reply is collected in memory in 4096-byte chunks until read reports the end
                // of the stream.
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                InputStream is;
                try {
                    is = conn.getInputStream();
                } catch (IOException e) {
                    ret.exception = "getInputStream failed. Retry later.";
                    return ret;
                }
                boolean s = true;
                int n=0;
                byte[] byteChunk = new byte[4096] ;
                while (true)
                {
                    try {
                        n = is.read(byteChunk);
                    }
                    catch (IOException e)
                    {
                        ret.exception = "while is.read failed. Retry later.";
                        s = false;
                        break;
                    }
                    // read returns -1 at the end of the stream; 0 is also treated as the end.
                    if ( n <= 0 ) {
                        break;
                    }
                        baos.write(byteChunk, 0, n);
                }
                    try {
                        // A failed read leaves data empty even if some bytes arrived, so callers
                        // see the whole request as failed.
                        ret.data = s ? baos.toString("UTF-8") : "";
                    } catch (UnsupportedEncodingException e) {
                        ret.data = "";
                        ret.exception = "baostoString failed. Retry later.";
                        return ret;
                    } finally
                    {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }
            }
        else
                ret.exception = "Bad enum value?";
        return ret;
    }
    /**
     * Result of one request: data is the reply text or the resolved URL, empty on failure;
     * exception is the reason shown to the user.
     */
    class CDownloadTaskResponse
    {
        String data;
        String exception;
    }

    // Follows up to 10 redirects by hand to find the final service location.
    boolean obtainRedirectLocation(final String redirectingFrom)
    {
        // A URL already resolved in this process is reused with no network call, so the first
        // success fixes the address until the process ends.
        if (TOKENVERIFICATIONSERVICE_REDIRECTED==null)
        {
            // At most 10 requests are made; if every one of them is a redirect the method gives up
            // with false.
            int redirectsLeft = 10;
            String _redirectingFrom = redirectingFrom;
            HttpURLConnection con;
            URL url;
            while ( (redirectsLeft--) != 0)
            {
                try
                {
                    url = new URL(_redirectingFrom);
                    // Automatic redirect handling is switched off just below so each 3xx reply can
                    // be read and its Location followed by hand.
                    con = (HttpURLConnection) url.openConnection();
                    //MUST disable!!!!!!!!!!!!
                    con.setInstanceFollowRedirects(false);
                    con.setReadTimeout(READ_TO /* milliseconds */);
                    con.setConnectTimeout(CONNECT_TO /* milliseconds */);
                    con.setRequestProperty("User-Agent", USER_AGENT);
                    con.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                } catch (Exception e1) {
                    return false;
                }
                int resCode;
                try
                {
                    con.connect();
                    resCode = con.getResponseCode();
                    // Only 303, 301 and 302 are followed; Location is resolved against the current
                    // URL, so a relative path such as /api keeps the current host.
                    if (resCode == HttpURLConnection.HTTP_SEE_OTHER
                            || resCode == HttpURLConnection.HTTP_MOVED_PERM
                            || resCode == HttpURLConnection.HTTP_MOVED_TEMP )
                    {
                        String location = con.getHeaderField("Location");
                        url = new URL(new URL(_redirectingFrom), location);
                        _redirectingFrom = url.toExternalForm();
                        Log.d(TAG,"Redirect to "+_redirectingFrom);
                        continue;
                    }
                }
                catch (Exception e){return false;}
                finally {con.disconnect();}

                // The finally block disconnects on every path, including the redirect continue. A
                // 200 stores the final URL; any other code ends the search with false.
                if (resCode==HttpURLConnection.HTTP_OK)
                {
                    MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED = _redirectingFrom;
                    Log.d(TAG,"Redirect location finally = "+MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED);
                    return true;
                }

                Log.d(TAG,"Redirect failed rescode = "+resCode);
                return false;
            }
            return false;
        }
        return true;
    }


    /**
     * Every listed key must be present with the right type, or JSONException aborts the whole
     * parse. Dates go through stringToDate, so a bad date becomes 0 rather than an error.
     */
    CServerResponse jsonToServerResponse(String json) throws JSONException {
        CServerResponse ret = new CServerResponse();
        JSONObject main = new JSONObject(json);
        JSONArray response = main.getJSONArray("Response");
        for (int i=0; i<response.length(); i++)
        {
            JSONObject jx = response.getJSONObject(i);
            CSubscriptionResponse csr = new CSubscriptionResponse();
            csr.setPCCode(jx.getString("PCCode"));
            csr.setViewerID(jx.getString("ViewerID"));
            csr.setPackage(jx.getString("Package"));
            csr.setMessage(jx.getString("Message"));
            csr.setClientID(jx.getString("ClientID"));
            csr.setCopyrightNotice(jx.getString("CopyrightNotice"));
            csr.setCompanyName(jx.getString("CompanyName"));
            csr.setPlayerName(jx.getString("PlayerName"));
            csr.setBindToPC(jx.getBoolean("BindToPC"));
            csr.setUnlimitedPlays(jx.getBoolean("UnlimitedPlays"));
            csr.setShowPopup(jx.getBoolean("ShowPopup"));
            csr.setShowDaysLeft(jx.getBoolean("ShowDaysLeft"));
            csr.setPackageExpiryDate(stringToDate(jx.getString("PackageExpiryDate")));
            csr.setNextLogon(stringToDate(jx.getString("NextLogon")));
            csr.setSyncDate(stringToDate(jx.getString("SyncDate")));
            csr.setPackagePlayQuota(jx.getInt("PackagePlayQuota"));
            csr.setPerVideoPlayQuota(jx.getInt("PerVideoPlayQuota"));
            csr.setPopupTextColor(jx.getInt("PopupTextColor"));
            csr.setSystemTimerSpeed(jx.getInt("SystemTimerSpeed"));
            ret.subscriptionResponses.add(csr);
        }
        // VideoViewData must be present even when Response is empty, or the parse fails.
        JSONArray videoViewData = main.getJSONArray("VideoViewData");

        for (int i=0; i<videoViewData.length(); i++) {
            JSONObject jx = videoViewData.getJSONObject(i);
            CWatchData cwd = new CWatchData();
            cwd.set_guid(jx.getString("guid"));
            cwd.set_package(jx.getString("package"));
            cwd.set_title(jx.getString("title"));
            cwd.set_views(jx.getInt("viewCount"));
            cwd.set_watchTime(jx.getInt("secondsWatched"));
            cwd.setNewViewCount(jx.getInt("newViewCount"));
            cwd.setNewSecondsWatched(jx.getInt("newSecondsWatched"));
            cwd.setIdAtServer(jx.getInt("idAtServer"));
            cwd.setIdFKSubscription(jx.getInt("idFKSubscription"));
            cwd.setVideoDurationSeconds(jx.getInt("videoDurationSeconds"));
            cwd.setViewBoost(jx.getInt("viewBoost"));
            Log.d(TAG, cwd.toString());
            ret.watchDatas.add(cwd);
        }
        return ret;
    }

    /**
     * Parses a yyyy-MM-dd prefix in the device's default time zone into epoch milliseconds; parse
     * stops after the date, so trailing text is ignored, and input it cannot parse yields 0.
     */
    private long stringToDate(String aDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long l = 0;
        try {
            Date date = formatter.parse(aDate);
            l = date.getTime();
        } catch (ParseException e) {

        }
        return l;
    }
}
