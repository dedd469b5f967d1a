/*
 * Keeps two tables in a local SQLite database: per-video watch counters in tblCFiles and license
 * records in tbllicensedata. getWatchData is the entry point for a video: it creates the row or
 * bumps its view counts, and savePlayPos and savePlaySeconds later update that same row;
 * getWatchStatistics reads totals back. The newSecondsWatched and newViewCount columns count
 * activity since the last importAllRecords. getJSONForNewRecords reports rows whose seconds grew,
 * while importAllRecords replaces the whole table with a supplied list, zeroes those counters and
 * keeps each known video's resume position. updateLicenses and getAllSubscriptions replace and
 * read the license rows as CSubscriptionResponse objects.
 */
package in.gartatix.vidlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CSQLite extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mycfiles.db";
    /**
     * Any change to this number makes onUpgrade or onDowngrade run, and both drop and rebuild
     * every table, so stored counters and license rows are lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CFILES = "tblCFiles";
    private static final String TABLE_TBLLICENSEDATA = "tbllicensedata";

    /**
     * Primary key of both tables; no insert here sets it, so SQLite assigns a new value to each
     * inserted row.
     */
    private static final String COL_ID = "ID";
    private static final String COL_GUID = "guid";
    private static final String COL_VIEWS = "views";
    private static final String COL_WATCHTIME = "watchTime";
    private static final String COL_LASTPLAYPOS = "lastPlayPos";
    private static final String COL_PACKAGE = "package";
    private static final String COL_IDATSERVER = "idAtServer";
    private static final String COL_IDFKSUBSCRIPTION = "idFKSubscription";
    private static final String COL_VIDEODURATIONSECONDS = "videoDurationSeconds";
    /**
     * Seconds watched since the last importAllRecords; savePlaySeconds adds to it, and
     * getJSONForNewRecords reports only rows where it is above zero.
     */
    private static final String COL_NEWSECONDSWATCHED = "newSecondsWatched";
    /**
     * Views since the last importAllRecords; getWatchData raises it by one per call and
     * importAllRecords resets it to 0.
     */
    private static final String COL_NEWVIEWCOUNT = "newViewCount";
    private static final String COL_VIEWBOOST = "viewBoost";
    private static final String COL_VIDEOTITLE = "videoTitle";

    // tbllicensedata column names
    private static final String COL_TLD_PACKAGE = "Package";
    private static final String COL_TLD_MESSAGE = "Message";
    private static final String COL_TLD_PACKAGEPLAYQUOTA = "PackagePlayQuota";
    private static final String COL_TLD_UNLIMITEDPLAYS = "UnlimitedPlays";
    private static final String COL_TLD_PERVIDEOPLAYQUOTA = "PerVideoPlayQuota";
    private static final String COL_TLD_SHOWPOPUP = "ShowPopup";
    private static final String COL_TLD_POPUPTEXTCOLOR = "PopupTextColor";
    private static final String COL_TLD_SYSTEMTIMERSPEED = "SystemTimerSpeed";
    private static final String COL_TLD_SHOWDAYSLEFT = "ShowDaysLeft";
    private static final String COL_TLD_PCCODE = "PCCode";
    private static final String COL_TLD_CLIENTID = "ClientID";
    private static final String COL_TLD_BINDTOPC = "BindToPC";
    private static final String COL_TLD_VIEWERID = "ViewerID";
    /**
     * The three DATETIME columns hold the long values written by updateLicenses and are read back
     * with getLong.
     */
    private static final String COL_TLD_PACKAGEEXPIRYDATE = "PackageExpiryDate";
    private static final String COL_TLD_NEXTLOGON = "NextLogon";
    private static final String COL_TLD_COMPANYNAME = "CompanyName";
    private static final String COL_TLD_PLAYERNAME = "PlayerName";
    private static final String COL_TLD_COPYRIGHTNOTICE = "CopyrightNotice";
    private static final String COL_TLD_SYNCDATE = "SyncDate";

    /**
     * Nothing is opened here; the helper creates or opens the file on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate, onUpgrade or
     * onDowngrade runs.
     */
    public CSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is new. Every INTEGER counter defaults to 0, so a column
     * that an insert leaves out, such as lastPlayPos for an unknown video in importAllRecords,
     * reads back as 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_CFILES_TABLE =
                "CREATE TABLE " + TABLE_CFILES + "(" +
                        COL_ID + " INTEGER PRIMARY KEY, " +
                        COL_GUID + " INTEGER DEFAULT 0, " +
                        COL_VIEWS + " TEXT, " +
                        COL_WATCHTIME + " INTEGER DEFAULT 0, " +
                        COL_LASTPLAYPOS + " INTEGER DEFAULT 0, " +
                        COL_PACKAGE + " TEXT, " +
                        COL_IDATSERVER + " INTEGER DEFAULT 0, " +
                        COL_IDFKSUBSCRIPTION + " INTEGER DEFAULT 0, " +
                        COL_VIDEODURATIONSECONDS + " INTEGER DEFAULT 0, " +
                        COL_NEWSECONDSWATCHED + " INTEGER DEFAULT 0, " +
                        COL_NEWVIEWCOUNT + " INTEGER DEFAULT 0, " +
                        COL_VIEWBOOST + " INTEGER DEFAULT 0, " +
                        COL_VIDEOTITLE + " TEXT" +
                ")";
        db.execSQL(CREATE_CFILES_TABLE);
        final String CREATE_TBLLICENSEDATA_TABLE =
            "CREATE TABLE " + TABLE_TBLLICENSEDATA + "(" +
                COL_ID + " INTEGER PRIMARY KEY, " +
                COL_TLD_PACKAGE + " TEXT, " +
                COL_TLD_MESSAGE + " TEXT, " +
                COL_TLD_PACKAGEPLAYQUOTA + " INTEGER DEFAULT 0, " +
                COL_TLD_UNLIMITEDPLAYS + " INTEGER DEFAULT 0, " +
                COL_TLD_PERVIDEOPLAYQUOTA + " INTEGER DEFAULT 0, " +
                COL_TLD_SHOWPOPUP + " INTEGER DEFAULT 0, " +
                COL_TLD_POPUPTEXTCOLOR + " INTEGER DEFAULT 0, " +
                COL_TLD_SYSTEMTIMERSPEED + " INTEGER DEFAULT 0, " +
                COL_TLD_SHOWDAYSLEFT + " INTEGER DEFAULT 0, " +
                COL_TLD_PCCODE + " TEXT, " +
                COL_TLD_CLIENTID + " TEXT, " +
                COL_TLD_BINDTOPC + " INTEGER DEFAULT 0, " +
                COL_TLD_VIEWERID + " TEXT, " +
                COL_TLD_PACKAGEEXPIRYDATE + " DATETIME  DEFAULT 0, " +
                COL_TLD_NEXTLOGON + " DATETIME  DEFAULT 0, " +
                COL_TLD_COMPANYNAME + " TEXT, " +
                COL_TLD_PLAYERNAME + " TEXT, " +
                COL_TLD_COPYRIGHTNOTICE + " TEXT, " +
                COL_TLD_SYNCDATE + " DATETIME DEFAULT 0" +
                ")";
        db.execSQL(CREATE_TBLLICENSEDATA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before being recreated, so an upgrade keeps no data; IF EXISTS
        // lets this run even when a table is absent.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_CFILES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_TBLLICENSEDATA));
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default; routing the downgrade to onUpgrade
        // rebuilds the schema instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Records one more view of a video and returns its state, keyed only by guid. aPackage and
     * title are stored only when the row is new; an existing row keeps its own values. The
     * returned duration is always the argument, while watch time and resume position come from the
     * row when one exists.
     */
    public CWatchData getWatchData(String guid, String aPackage, String title, int videoDurationSeconds) {
        SQLiteDatabase db=getWritableDatabase();
        String[] projection = {
                COL_ID,
                COL_VIEWS,
                COL_WATCHTIME,
                COL_LASTPLAYPOS,
                COL_NEWVIEWCOUNT,
                COL_VIDEODURATIONSECONDS
        };
        Cursor cursor = db.query(
                TABLE_CFILES,
                projection,
                String.format(Locale.ENGLISH, "%s = ?", COL_GUID),
                new String[]{String.valueOf(guid)},
                null,
                null,
                null,
                null
        );
        // Defaults for a first view: a row inserted below starts with one view, one new view, no
        // watch time and position 0.
        CWatchData cwd = new CWatchData();
        cwd.set_views(1);
        cwd.setNewViewCount(1);
        cwd.set_watchTime(0);
        cwd.set_lastPlayPos(0);
        cwd.set_guid(guid);
        cwd.set_package(aPackage);
        cwd.set_title(title);
        cwd.setVideoDurationSeconds(videoDurationSeconds);
        int dbVideoDurationSeconds = 0;
        // Only the first matching row is read. Example: a row with views 4 and newViewCount 2
        // yields 5 and 3, which the update below writes back.
        if (cursor.moveToNext()) {
            cwd.set_views(cursor.getInt(cursor.getColumnIndex(COL_VIEWS)) + 1);
            cwd.setNewViewCount(cursor.getInt(cursor.getColumnIndex(COL_NEWVIEWCOUNT)) + 1) ;
            cwd.set_watchTime(cursor.getInt(cursor.getColumnIndex(COL_WATCHTIME)));
            cwd.set_lastPlayPos(cursor.getInt(cursor.getColumnIndex(COL_LASTPLAYPOS)));
            dbVideoDurationSeconds = cursor.getInt(cursor.getColumnIndex(COL_VIDEODURATIONSECONDS));
        }
        else {
            // No row yet: insert one with the defaults above. dbVideoDurationSeconds stays 0, so
            // the update below writes the same duration again when it is positive.
            ContentValues values = new ContentValues();
            values.put(COL_GUID, cwd.get_guid());
            values.put(COL_VIEWS, cwd.get_views());
            values.put(COL_NEWVIEWCOUNT, cwd.getNewViewCount());
            values.put(COL_WATCHTIME, cwd.get_watchTime());
            values.put(COL_LASTPLAYPOS, cwd.get_lastPlayPos());
            values.put(COL_PACKAGE, cwd.get_package());
            values.put(COL_VIDEOTITLE, cwd.get_title());
            values.put(COL_VIDEODURATIONSECONDS, cwd.getVideoDurationSeconds());
            db.insert(TABLE_CFILES, null, values);
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(COL_VIEWS, cwd.get_views());
        values.put(COL_NEWVIEWCOUNT, cwd.getNewViewCount());
        // Duration only grows. Example: stored 120 with an argument of 150 writes 150, while an
        // argument of 100 leaves 120.
        if (videoDurationSeconds > dbVideoDurationSeconds)
            values.put(COL_VIDEODURATIONSECONDS, cwd.getVideoDurationSeconds());
        // Runs after any insert, so the computed counters are persisted both for an existing row
        // and for a new one.
        db.update(
                TABLE_CFILES,
                values,
                String.format(Locale.ENGLISH, "%s = ?", COL_GUID),
                new String[]{String.valueOf(guid)});
        return cwd;
    }

    /**
     * Returns a CWatchData whose newViewCount field carries the sum of views over all rows of the
     * package, not a per-video count. The views, viewBoost, duration and watch time fields come
     * from the row matching both guid and package, and are not set when no such row exists.
     */
    public CWatchData getWatchStatistics(String guid, String aPackage) {
        String SQL_QUERY = "SELECT SUM(%s) FROM %s WHERE %s = ? ";

        SQLiteDatabase db = getReadableDatabase();
        // Example: two rows of one package with views 3 and 5 give a sum of 8.
        String SQL = String.format(Locale.ENGLISH, SQL_QUERY, COL_VIEWS, TABLE_CFILES, COL_PACKAGE);
        Cursor kur = db.rawQuery(SQL, new String[]{String.valueOf(aPackage)});
        CWatchData cwd = new CWatchData();
        if (kur.moveToNext()) {
            cwd.setNewViewCount(kur.getInt(0));
            // The aggregate cursor is closed before the second query opens its own cursor.
            kur.close();
            String[] projection = {
                    COL_VIEWS,
                    COL_VIEWBOOST,
                    COL_VIDEODURATIONSECONDS,
                    COL_WATCHTIME
            };
            Cursor cursor = db.query(
                    TABLE_CFILES,
                    projection,
                    String.format(Locale.ENGLISH, "%s = ? AND %s = ?", COL_GUID, COL_PACKAGE),
                    new String[]{String.valueOf(guid), String.valueOf(aPackage)},
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToNext()) {
                cwd.set_views(cursor.getInt(cursor.getColumnIndexOrThrow(COL_VIEWS)));
                cwd.setViewBoost(cursor.getInt(cursor.getColumnIndexOrThrow(COL_VIEWBOOST)));
                cwd.setVideoDurationSeconds(cursor.getInt(cursor.getColumnIndexOrThrow(COL_VIDEODURATIONSECONDS)));
                cwd.set_watchTime(cursor.getInt(cursor.getColumnIndexOrThrow(COL_WATCHTIME)));
            }
            cursor.close();
        }
        else {
            kur.close();
            // Null is returned only when the aggregate query yields no row.
            cwd = null;
        }
        return cwd;
    }

    /**
     * Overwrites the resume position of every row with this guid, whatever its package; when no
     * row matches, nothing changes.
     */
    public void savePlayPos(int viewPos, String guid) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db=getWritableDatabase();
        values.put(COL_LASTPLAYPOS, viewPos);
        db.update(TABLE_CFILES,
                values,
                String.format(Locale.ENGLISH, "%s = ?", COL_GUID),
                new String[]{String.valueOf(guid)});
    }

    // adds the played seconds to both the total and the not yet synced counters
    public void savePlaySeconds(int playSeconds, String guid, String aPackage){
        SQLiteDatabase db=getWritableDatabase();
        // playSeconds goes into the statement as a number through %d, while guid and package are
        // bound as parameters. Example: watchTime 300 and newSecondsWatched 40 plus 25 seconds
        // become 325 and 65. Only a row with both matching guid and package is changed.
        String sql = String.format(
                Locale.ENGLISH,
                "UPDATE %s SET %s = %s + %d, %s = %s + %d " +
                        "WHERE " +
                        "(%s = ?) AND (%s = ?)"
                ,
                TABLE_CFILES,
                COL_WATCHTIME,
                COL_WATCHTIME,
                playSeconds,
                COL_NEWSECONDSWATCHED,
                COL_NEWSECONDSWATCHED,
                playSeconds,
                COL_GUID,
                COL_PACKAGE

        );
        db.execSQL(sql, new Object[]{String.valueOf(guid), String.valueOf(aPackage)});
    }

    /**
     * Reads every license row into a new object, in the order the query returns them. Integer
     * flags become true when nonzero, and the ID goes into the public id field.
     */
    public List<CSubscriptionResponse> getAllSubscriptions(){
        SQLiteDatabase db= getReadableDatabase();
        String[] projection = {
                COL_ID,
                COL_TLD_PACKAGE,
                COL_TLD_MESSAGE,
                COL_TLD_PACKAGEPLAYQUOTA,
                COL_TLD_UNLIMITEDPLAYS,
                COL_TLD_PERVIDEOPLAYQUOTA,
                COL_TLD_SHOWPOPUP,
                COL_TLD_POPUPTEXTCOLOR,
                COL_TLD_SYSTEMTIMERSPEED,
                COL_TLD_SHOWDAYSLEFT,
                COL_TLD_PCCODE,
                COL_TLD_CLIENTID,
                COL_TLD_BINDTOPC,
                COL_TLD_VIEWERID,
                COL_TLD_PACKAGEEXPIRYDATE,
                COL_TLD_NEXTLOGON,
                COL_TLD_COMPANYNAME,
                COL_TLD_PLAYERNAME,
                COL_TLD_COPYRIGHTNOTICE,
                COL_TLD_SYNCDATE
        };
        Cursor cursor = db.query(
                TABLE_TBLLICENSEDATA,
                projection,
                null,
                null,
                null,
                null,
                null
        );
        // An empty table yields an empty list, never null.
        List<CSubscriptionResponse> ret = new ArrayList<>();
        while(cursor.moveToNext()) {
            CSubscriptionResponse csr = new CSubscriptionResponse();
            csr.id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID));
            csr.setPackage(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_PACKAGE)));
            csr.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_MESSAGE)));
            csr.setPackagePlayQuota(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_PACKAGEPLAYQUOTA)));
            csr.setUnlimitedPlays(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_UNLIMITEDPLAYS)) != 0);
            csr.setPerVideoPlayQuota(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_PERVIDEOPLAYQUOTA)));
            csr.setShowPopup(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_SHOWPOPUP)) != 0);
            csr.setPopupTextColor(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_POPUPTEXTCOLOR)));
            csr.setSystemTimerSpeed(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_SYSTEMTIMERSPEED)));
            csr.setShowDaysLeft(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_SHOWDAYSLEFT)) != 0);
            csr.setPCCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_PCCODE)));
            csr.setClientID(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_CLIENTID)));
            csr.setBindToPC(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TLD_BINDTOPC)) != 0);
            csr.setViewerID(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_VIEWERID)));
            csr.setPackageExpiryDate(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TLD_PACKAGEEXPIRYDATE)));
            csr.setNextLogon(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TLD_NEXTLOGON)));
            csr.setCompanyName(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_COMPANYNAME)));
            csr.setPlayerName(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_PLAYERNAME)));
            csr.setCopyrightNotice(cursor.getString(cursor.getColumnIndexOrThrow(COL_TLD_COPYRIGHTNOTICE)));
            csr.setSyncDate(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TLD_SYNCDATE)));
            ret.add(csr);
        }
        cursor.close();
        return ret;
    }

    /**
     * The delete runs before any insert, so a null or empty list leaves the table empty.
     */
    public void updateLicenses(List<CSubscriptionResponse> all) {
        // empty the table and fill fresh
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TBLLICENSEDATA, null, null);
        if (all != null) {
            for (CSubscriptionResponse csr : all) {
                // Each object becomes a new row that gets a new ID, because the object's id field
                // is not written. Boolean flags are stored through ContentValues, and
                // getAllSubscriptions reads them back by testing for nonzero.
                ContentValues values = new ContentValues();
                values.put(COL_TLD_PACKAGE, csr.getPackage());
                values.put(COL_TLD_MESSAGE, csr.getMessage());
                values.put(COL_TLD_PACKAGEPLAYQUOTA, csr.getPackagePlayQuota());
                values.put(COL_TLD_UNLIMITEDPLAYS, csr.getUnlimitedPlays());
                values.put(COL_TLD_PERVIDEOPLAYQUOTA, csr.getPerVideoPlayQuota());
                values.put(COL_TLD_SHOWPOPUP, csr.getShowPopup());
                values.put(COL_TLD_POPUPTEXTCOLOR, csr.getPopupTextColor());
                values.put(COL_TLD_SYSTEMTIMERSPEED, csr.getSystemTimerSpeed());
                values.put(COL_TLD_SHOWDAYSLEFT, csr.getShowDaysLeft());
                values.put(COL_TLD_PCCODE, csr.getPCCode());
                values.put(COL_TLD_CLIENTID, csr.getClientID());
                values.put(COL_TLD_BINDTOPC, csr.getBindToPC());
                values.put(COL_TLD_VIEWERID, csr.getViewerID());
                values.put(COL_TLD_PACKAGEEXPIRYDATE, csr.getPackageExpiryDate());
                values.put(COL_TLD_NEXTLOGON, csr.getNextLogon());
                values.put(COL_TLD_COMPANYNAME, csr.getCompanyName());
                values.put(COL_TLD_PLAYERNAME, csr.getPlayerName());
                values.put(COL_TLD_COPYRIGHTNOTICE, csr.getCopyrightNotice());
                values.put(COL_TLD_SYNCDATE, csr.getSyncDate());
                db.insert(TABLE_TBLLICENSEDATA, null, values);
            }
        }
    }

    /**
     * Builds the text of a JSON array with one formatted object for each row that has new watch
     * seconds.
     */
    public String getJSONForNewRecords() {
        StringBuilder ret = new StringBuilder();
        ret.append("[");
        SQLiteDatabase db = getReadableDatabase();
        // Every value, numbers included, is written as a JSON string, and each object ends in a
        // comma that is dropped after the last one. Text values are quoted and escaped by JSONObject.
        final String FMT_LINE = "{\"guid\":%s," +
                "\"newSecondsWatched\":\"%s\"," +
                "\"videoDurationSeconds\":\"%s\"," +
                "\"newViewCount\":\"%s\"," +
                "\"title\":%s," +
                "\"package\":%s},";
        String[] projection = {
                COL_GUID,
                COL_NEWSECONDSWATCHED,
                COL_VIDEODURATIONSECONDS,
                COL_NEWVIEWCOUNT,
                COL_VIDEOTITLE,
                COL_PACKAGE
        };
        Cursor cursor = db.query(
                TABLE_CFILES,
                projection,
                null,
                null,
                null,
                null,
                null
        );
        int newSeconds;
        while (cursor.moveToNext()) {
            newSeconds = cursor.getInt(cursor.getColumnIndexOrThrow(COL_NEWSECONDSWATCHED));
            // Rows without new seconds are skipped even when their newViewCount is above zero.
            if (newSeconds > 0) {
                ret.append(
                        String.format(
                                Locale.ENGLISH,
                                FMT_LINE,
                                JSONObject.quote(cursor.getString(cursor.getColumnIndexOrThrow(COL_GUID))),
                                newSeconds,
                                cursor.getInt(cursor.getColumnIndexOrThrow(COL_VIDEODURATIONSECONDS)),
                                cursor.getInt(cursor.getColumnIndexOrThrow(COL_NEWVIEWCOUNT)),
                                JSONObject.quote(cursor.getString(cursor.getColumnIndexOrThrow(COL_VIDEOTITLE))),
                                JSONObject.quote(cursor.getString(cursor.getColumnIndexOrThrow(COL_PACKAGE)))
                        )
                );
            }
        }
        cursor.close();
        // Strips the comma after the last object. With no qualifying rows the last char is '[', so
        // the result is "[]"; with two rows the result is "[{...},{...}]".
        if (ret.charAt(ret.length() - 1) == ',')
            ret.setLength(ret.length() - 1);
        ret.append("]");
        return ret.toString();
    }

    /**
     * Takes a snapshot of each row's guid and resume position, so that importAllRecords can
     * restore the positions after it empties the table.
     */
    private List<CWatchData> getPlayPosWatchDataRecords() {
        List<CWatchData> ret = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {
                COL_GUID,
                COL_LASTPLAYPOS
        };
        Cursor cursor = db.query(
                TABLE_CFILES,
                projection,
                null,
                null,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            CWatchData cwd = new CWatchData();
            cwd.set_guid(cursor.getString(cursor.getColumnIndexOrThrow(COL_GUID)));
            cwd.set_lastPlayPos(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LASTPLAYPOS)));
            ret.add(cwd);
        }
        cursor.close();
        return ret;
    }

    /**
     * Replaces all watch rows with the given list. The play position snapshot must be read before
     * the delete, or there would be nothing left to restore.
     */
    public void importAllRecords(List<CWatchData> all) {
        SQLiteDatabase db = getWritableDatabase();
        List<CWatchData> allLastPlayPos = getPlayPosWatchDataRecords();

        db.delete(TABLE_CFILES, null, null);
        for (CWatchData cwd : all) {
            ContentValues values = new ContentValues();
            values.put(COL_GUID, cwd.get_guid());
            values.put(COL_VIEWS, cwd.get_views());
            values.put(COL_WATCHTIME, cwd.get_watchTime());
            values.put(COL_PACKAGE, cwd.get_package());
            values.put(COL_IDATSERVER, cwd.getIdAtServer());
            values.put(COL_IDFKSUBSCRIPTION, cwd.getIdFKSubscription());
            values.put(COL_VIDEODURATIONSECONDS, cwd.getVideoDurationSeconds());
            // The counters since the last import start at zero, so getJSONForNewRecords reports
            // nothing for these rows until savePlaySeconds adds new seconds.
            values.put(COL_NEWSECONDSWATCHED, 0);
            values.put(COL_NEWVIEWCOUNT, 0);
            values.put(COL_VIEWBOOST, cwd.getViewBoost());
            values.put(COL_VIDEOTITLE, cwd.get_title());
            // keep the locally stored resume position for known videos
            for (CWatchData c : allLastPlayPos) {
                // A linear search over the snapshot for each imported row, where the first
                // matching guid wins. A guid not in the snapshot gets no lastPlayPos value and
                // reads back as the column default 0.
                if (c.get_guid().equals(cwd.get_guid())) {
                    values.put(COL_LASTPLAYPOS, c.get_lastPlayPos());
                    break;
                }
            }
            db.insert(TABLE_CFILES, null, values);
        }
    }
}
