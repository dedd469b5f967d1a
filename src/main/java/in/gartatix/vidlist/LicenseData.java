/*
 * Holds license settings as public mutable fields with no logic. Whoever fills it sets every
 * value: fields left unset stay false, zero or null.
 */
package in.gartatix.vidlist;

import java.util.Date;

/* One license file's contents, as CLicenseFile reads them */
public class LicenseData
{
	public boolean IsEvergreen;
	public boolean IsNew;
	public int PlayCount;
	public int PlayQuota;
	public String PackageID;
	public Date Expiry;
	public Date LastPlayed;
	public String PCIdentifier;
	public String XKey;
	public String ClientID;
	public String EMail;
	public boolean AllowFullscreen;
	public boolean ShowPopup;
	public String PopupTextColor;
	public boolean TryDemolishAllOpenWindows;
	public boolean PreventVM;
	public boolean PreventDualMonitor;
	public boolean IsSystemTimerFast;
	public boolean ShowDaysLeft;
	public boolean IsPackageCodeLicenseValid;
}
