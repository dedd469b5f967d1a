/*
 * Carries one license record to and from CSQLite's tbllicensedata table as plain fields behind
 * getters and setters. CSQLite.getAllSubscriptions fills one object per row through the setters
 * and the public id field, and updateLicenses reads the fields back through the getters into a new
 * row. The four flags are boxed Booleans and the three dates are long values. toString prints most
 * fields and renders PackageExpiryDate as a day-month-year date.
 */
package in.gartatix.vidlist;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CSubscriptionResponse {

    private String Package;
    private String Message;
    private int PackagePlayQuota;
    /**
     * Boxed, like the other three flags, so a flag whose setter was never called holds null rather
     * than false.
     */
    private Boolean UnlimitedPlays;
    private int PerVideoPlayQuota;
    private Boolean ShowPopup;
    public int PopupTextColor;
    private int SystemTimerSpeed;
    private Boolean ShowDaysLeft;
    private String PCCode;
    private String ClientID;
    private Boolean BindToPC;
    private String ViewerID;
    /**
     * toString treats this value as milliseconds since the epoch, because it passes the value to
     * new Date(long).
     */
    private long PackageExpiryDate;
    public long NextLogon;
    public String CompanyName;
    private String PlayerName;
    public String CopyrightNotice;
    public long SyncDate;
    /**
     * getAllSubscriptions fills this from the table's ID column; updateLicenses does not write it,
     * so a saved object gets a new ID.
     */
    public int id;

    public String getPackage() {
        return Package;
    }

    public void setPackage(String aPackage) {
        Package = aPackage;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getPackagePlayQuota() {
        return PackagePlayQuota;
    }

    public void setPackagePlayQuota(int packagePlayQuota) {
        PackagePlayQuota = packagePlayQuota;
    }

    public Boolean getUnlimitedPlays() {
        return UnlimitedPlays;
    }

    public void setUnlimitedPlays(Boolean unlimitedPlays) {
        UnlimitedPlays = unlimitedPlays;
    }

    public int getPerVideoPlayQuota() {
        return PerVideoPlayQuota;
    }

    public void setPerVideoPlayQuota(int perVideoPlayQuota) {
        PerVideoPlayQuota = perVideoPlayQuota;
    }

    public Boolean getShowPopup() {
        return ShowPopup;
    }

    public void setShowPopup(Boolean showPopup) {
        ShowPopup = showPopup;
    }

    int getPopupTextColor() {
        return PopupTextColor;
    }

    public void setPopupTextColor(int popupTextColor) {
        PopupTextColor = popupTextColor;
    }

    public int getSystemTimerSpeed() {
        return SystemTimerSpeed;
    }

    public void setSystemTimerSpeed(int systemTimerSpeed) {
        SystemTimerSpeed = systemTimerSpeed;
    }

    public Boolean getShowDaysLeft() {
        return ShowDaysLeft;
    }

    public void setShowDaysLeft(Boolean showDaysLeft) {
        ShowDaysLeft = showDaysLeft;
    }

    public String getPCCode() {
        return PCCode;
    }

    public void setPCCode(String PCCode) {
        this.PCCode = PCCode;
    }

    public String getClientID() {
        return ClientID;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public Boolean getBindToPC() {
        return BindToPC;
    }

    public void setBindToPC(Boolean bindToPC) {
        BindToPC = bindToPC;
    }

    public String getViewerID() {
        return ViewerID;
    }

    public void setViewerID(String viewerID) {
        ViewerID = viewerID;
    }

    public long getPackageExpiryDate() {
        return PackageExpiryDate;
    }

    public void setPackageExpiryDate(long packageExpiryDate) {
        PackageExpiryDate = packageExpiryDate;
    }

    long getNextLogon() {
        return NextLogon;
    }

    public void setNextLogon(long nextLogon) {
        NextLogon = nextLogon;
    }

    String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    String getPlayerName() {
        return PlayerName;
    }

    public void setPlayerName(String playerName) {
        PlayerName = playerName;
    }

    String getCopyrightNotice() {
        return CopyrightNotice;
    }

    public void setCopyrightNotice(String copyrightNotice) {
        CopyrightNotice = copyrightNotice;
    }

    long getSyncDate() {
        return SyncDate;
    }

    public void setSyncDate(long syncDate) {
        SyncDate = syncDate;
    }

    @Override
    public String toString() {
        // Uses the default time zone, so the day shown for a given millisecond value can differ
        // between devices; a value of 0 shows as 01-Jan-1970 under UTC.
        DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        // Leaves out UnlimitedPlays, PerVideoPlayQuota, NextLogon, CompanyName, PlayerName,
        // SyncDate and id. A null flag prints as false under %b, and a null String prints as null.
        return String.format(
                Locale.ENGLISH,
                "Package = %s, Message = %s, PackagePlayQuota = %d, ShowPopup = %b, PopupTextColor = %d, SystemTimerSpeed = %d, ShowDaysLeft = %b, PCCode = %s, ClientID = %s, BindToPC = %b, ViewerID = %s, PackageExpiryDate = %d(%s), CopyrightNotice = %s",
                Package,
                Message,
                PackagePlayQuota,
                ShowPopup,
                PopupTextColor,
                SystemTimerSpeed,
                ShowDaysLeft,
                PCCode,
                ClientID,
                BindToPC,
                ViewerID,
                PackageExpiryDate,
                formatter.format(new Date(PackageExpiryDate)),
                CopyrightNotice);
    }
}
