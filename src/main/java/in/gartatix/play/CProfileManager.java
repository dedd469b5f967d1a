/*
 * Wraps a private SharedPreferences file that holds the login key, the last-run time and
 * per-package values, whose keys are a short prefix plus "_" and the package name. It also derives
 * two four-digit codes, one from the device's Android ID and one from a stored per-package
 * timestamp.
 */
package in.gartatix.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;

class CProfileManager {

    private Context m_ctxt;
    private SharedPreferences m_sp;
    private static final String PREFNAME    = "andvid";

    private final String LOGINID            = "kp";
    private final String INSTALLDATETIME    = "idt";
    private final String LASTRUNON          = "lro";
    private final String PACKAGEACTIVE      = "pkgact";
    private final String PACKAGEPLAYS       = "pkp";


    CProfileManager(Context ctx) {
        m_ctxt = ctx;
        m_sp = ctx.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
    }

    /** Store and retrieve one time login key from disk here */

    String getLoginID() {
        return m_sp.getString(LOGINID, "");
    }
    void setLoginID(String val) {
        // apply writes to disk in the background, but getters see the new value at once.
        m_sp.edit().putString(LOGINID, val).apply();
    }

    /** Store and retrieve last time client program was used */

    long getLastRun() {
        return m_sp.getLong(LASTRUNON, 0);
    }
    void setLastRun(long val) {
        m_sp.edit().putLong(LASTRUNON, val).apply();
    }

    String get4DigitPCCode() {
        String code;
        String strAndroidID = Settings.Secure.ANDROID_ID;

        if ("".equals(strAndroidID))
            code = "7531";
        else {

            String strID = Settings.Secure.getString(m_ctxt.getContentResolver(), strAndroidID);

            // Each of the first four ID characters becomes its character code mod 9, a digit from
            // 0 to 8; 'a' (97) gives 7 and '3' (51) gives 6. The ID needs at least four
            // characters.
            int x1 = strID.charAt(0) % 9;
            int x2 = strID.charAt(1) % 9;
            int x3 = strID.charAt(2) % 9;
            int x4 = strID.charAt(3) % 9;

            code = String.format(Locale.ENGLISH, "%d%d%d%d", x1, x2, x3, x4);

        }

        return code;
    }

    String get4DigitXKey(String strPackage) {

        long ret = m_sp.getLong(INSTALLDATETIME+"_"+strPackage, 0);

        if (0 == ret) {
            // A stored 0 means no timestamp yet, so the first call saves the current time plus
            // 99999 ms, and later calls reuse it until clear4DigitXKey sets it back to 0.
            ret = System.currentTimeMillis() + 99999;
            m_sp.edit().putLong(INSTALLDATETIME+"_"+strPackage, ret).apply();
        }

        String retString = String.valueOf(ret % 10000);

        // A remainder of 567 becomes "0567".
        if (retString.length() != 4) {
            retString = "0" + retString;
        }

        return retString;
    }

    void clear4DigitXKey(String strPackage) {

        m_sp.edit().putLong(INSTALLDATETIME+"_"+strPackage, 0).apply();
    }

    boolean getPackageActive(String strPackage) {
        return m_sp.getBoolean(PACKAGEACTIVE+"_"+strPackage, false);
    }

    void setPackageActive(String strPackage, boolean bState) {
        m_sp.edit().putBoolean(PACKAGEACTIVE+"_"+strPackage, bState).apply();
    }

    int getPackagePlays(String strPackage) {
        return m_sp.getInt(PACKAGEPLAYS+"_"+strPackage, 0);
    }

    void resetPackagePlays(String strPackage) {
        m_sp.edit().putInt(PACKAGEPLAYS+"_"+strPackage, 0).apply();
    }

    int incrementPackagePlays(String strPackage) {
        int views = getPackagePlays(strPackage);
        // Returns the count after incrementing, so the first play returns 1.
        m_sp.edit().putInt(PACKAGEPLAYS+"_"+strPackage, ++views).apply();
        return views;
    }

}
