/*
 * Mutable record for one video's watch statistics and server-side identifiers, built and read
 * through plain getters and setters, several of which are package-private. Its only logic is
 * turning an email address into an upper-case identifier of letters, digits and underscores, plus
 * a toString that dumps every field for logging.
 */
package in.gartatix.vidlist;

import java.util.Locale;

public class CWatchData {

    private String _package;
    private String _title;
    private String _guid;
    private int _views;
    private int _watchTime;
    private int _lastPlayPos;
    private int idAtServer;

    private int idFKSubscription;
    private int videoDurationSeconds;
    private int newSecondsWatched;
    private int newViewCount;
    private int viewBoost;

    String get_guid() {
        return _guid;
    }

    public void set_guid(String _guid) {
        this._guid = _guid;
    }

    public int get_views() {
        return _views;
    }

    public void set_views(int _views) {
        this._views = _views;
    }

    public int get_watchTime() {
        return _watchTime;
    }

    public void set_watchTime(int _watchTime) {
        this._watchTime = _watchTime;
    }

    public int get_lastPlayPos() {
        return _lastPlayPos;
    }

    void set_lastPlayPos(int _lastPlayPos) {
        this._lastPlayPos = _lastPlayPos;
    }

    /**
     * Each char that is neither a letter, a digit nor '_' becomes '_', and the result is
     * upper-cased in English; for example "a.b@c-d.com" becomes "A_B_C_D_COM". Length is kept char
     * for char, letters outside ASCII pass through, and a null email throws NullPointerException.
     */
    public static String EMailToUnderscoredSafe(String email) {
        StringBuilder sbUser = new StringBuilder();
        for (int x = 0; x < email.length(); ++x) {
            char kat = email.charAt(x);
            if (!Character.isLetterOrDigit(kat) && '_' != kat)
                sbUser.append('_');
            else
                sbUser.append(kat);
        }

        return sbUser.toString().toUpperCase(Locale.ENGLISH);
    }

    int getIdAtServer() {
        return idAtServer;
    }

    public void setIdAtServer(int idAtServer) {
        this.idAtServer = idAtServer;
    }

    int getIdFKSubscription() {
        return idFKSubscription;
    }

    public void setIdFKSubscription(int idFKSubscription) {
        this.idFKSubscription = idFKSubscription;
    }

    public int getVideoDurationSeconds() {
        return videoDurationSeconds;
    }

    public void setVideoDurationSeconds(int videoDurationSeconds) {
        this.videoDurationSeconds = videoDurationSeconds;
    }

    public void setNewSecondsWatched(int newSecondsWatched) {
        this.newSecondsWatched = newSecondsWatched;
    }

    public int getNewViewCount() {
        return newViewCount;
    }

    public void setNewViewCount(int newViewCount) {
        this.newViewCount = newViewCount;
    }

    public int getViewBoost() {
        return viewBoost;
    }

    public void setViewBoost(int viewBoost) {
        this.viewBoost = viewBoost;
    }

    String get_package() {
        return _package;
    }

    public void set_package(String _package) {
        this._package = _package;
    }

    String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }


    @Override
    public String toString() {
        // Locale.ENGLISH keeps the %d digits in ASCII whatever the device locale, so the output
        // stays comparable across devices; all twelve fields are printed.
        return String.format(Locale.ENGLISH, "Guid = %s, Pack = %s, Title = %s, Views = %d, WatchTime = %d, lastPlayPos = %d, idAtServer = %d, idFKSubscription = %d, newSecondsWatched = %d, newViewCount = %d, viewBoost = %d, videoDurationSeconds = %d",
                _guid, _package, _title, _views, _watchTime, _lastPlayPos, idAtServer, idFKSubscription, newSecondsWatched, newViewCount, viewBoost, videoDurationSeconds);
    }


}
