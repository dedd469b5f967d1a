package in.gartatix.vidlist;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

class CLicenseFile
{
	private static final String TAG = "CLicenseFile";
	//XOR key for the misc data block
	private static byte[] obfuscatorForMiscData =  new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

	static LicenseData readLicense(File licenseFile)
	{
		Log.d(TAG, "Reading file " + licenseFile.getName());
		
        LicenseData ld;
        // The file length is cast to int, and a single read must return every byte, otherwise the
        // method fails. Other exceptions are only logged, and the marker search below then decides
        // the result.
        int licFileLen = (int)licenseFile.length();
        byte[] bytearr = new byte[licFileLen];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(licenseFile);
            if (licFileLen != fis.read(bytearr, 0, licFileLen))
            {
            	Log.d(TAG, "Less bytes read from license file. Failing...");
            	return null;
            }
        }
        catch (Exception fnfe) {
        	Log.d(TAG, fnfe.getMessage());
        }
        finally {
        	if (null != fis) {                	
                try {
					fis.close();
				} catch (IOException e) {
					Log.d(TAG, e.getMessage());
				}
        	} 
        }

        byte[] arrShunt = new byte[50];
        byte[] arrCompressed = null; 
        byte[] arrMiscData = new byte[100];
        final byte[] arrEnd = new byte[]{43, 27, 25, 0, 83, 67, 74, 23, 89, 7};
        int arrEndLen = arrEnd.length;       
        
        //search for the end marker arrEnd in the file bytes
        for(int idx = arrEndLen - 1 ; idx<bytearr.length; idx++)
        {
        	//search for arrEnd in arrByte
        	if (arrEnd[arrEndLen - 1] == bytearr[idx])
        	{
        		boolean found = true;
        		for(int inIdx = 1; inIdx < arrEndLen; inIdx++)
            	{
        			if (arrEnd[arrEndLen - inIdx - 1] != bytearr[idx - inIdx])
        			{
        				//not found, break
        				found = false;
        				break;
        			}
            	}
        		
        		//Have found the end of the compressed file
        		if (found) {
        			// idx - 9 is where the marker starts. Example: marker ending at idx 400 starts
        			// at 391, settings are bytes 291-390, text is 241-290, and the keyed data is
        			// 0-240 (8 key bytes plus 233 data bytes).
        			arrCompressed = new byte[idx - 9 - arrShunt.length - arrMiscData.length];
        			
        			//Copy Compressed, with key including
        			System.arraycopy(bytearr, 0, arrCompressed, 0, arrCompressed.length);
        			
        			System.arraycopy(bytearr, idx - 9 - arrShunt.length - arrMiscData.length, arrShunt, 0, arrShunt.length);
        			System.arraycopy(bytearr, idx - 9 - arrMiscData.length, arrMiscData, 0, arrMiscData.length);
        			
        			//break out of the search for
        			break;
        		}
        	}
        }
        //End of search, arrCompressed bytes are already copied

        if (null == arrCompressed)
        {
         return null;
         
        }
        // Logged as soon as the marker is found, before any field has been decoded or parsed.
        Log.d(TAG, "License is valid");
        
        //Xor decode
        byte[] key = new byte[8];
        for(int i = 0; i < 8; i++)
        {
      	  key[i] = arrCompressed[i];
        }

        byte[] cdata = new byte[arrCompressed.length - 8];

        for(int i = 8; i < arrCompressed.length; i++)
        {
      	  cdata[i - 8] = arrCompressed[i];
        }

        // The key index wraps every 8 bytes, so data byte i is XORed with key byte i mod 8.
        for(int i = 0, kidx = 0; i<cdata.length; i++, kidx++)
        {
     	   if (kidx >= 8) 
     		   kidx = 0;
  		   cdata[i] = (byte) ( cdata[i] ^ key[kidx]);
        }  
 
        //Decode misc data
        for(int i = 0, kidx = 0; i < arrMiscData.length; i++, kidx++)
        {
       	   if (kidx >= 8) 
       		   kidx = 0;
    	   arrMiscData[i] = (byte) ( arrMiscData[i] ^ obfuscatorForMiscData[kidx]);
        }      	       
        
        
        String misc = new String(arrMiscData, Charset.forName("UTF-8"));
        
        // The last decoded char is cut off and checked on its own, and a license is evergreen only
        // when it is '=' and the first char is '1'.
        String strComp = new String(cdata, Charset.forName("UTF-8"));
        //the last char takes part in the evergreen check
        char seveveragChar = strComp.charAt(strComp.length() - 1);
        //Cut the last char from the string
        strComp = strComp.substring(0, strComp.length() - 1);
        try
        {
        	ld = new LicenseData();
        	ld.IsEvergreen = '1' == strComp.charAt(0) && '=' == seveveragChar;
        	ld.IsNew = '1' == strComp.charAt(1);
        	// Fields sit at fixed positions with a one-char gap between them. Play count is chars
        	// 3-12, quota 14-23, package 25-29, expiry 31-38 and last played 40-47 (both
        	// ddMMyyyy), PC id 49-52, XKey 54-57, and client id runs from 59 to the end.
        	ld.PlayCount = Integer.parseInt(strComp.substring(3, 13));
        	ld.PlayQuota = Integer.parseInt(strComp.substring(14, 24));
        	ld.PackageID = strComp.substring(25, 30);
        	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        	ld.Expiry = simpleDateFormat.parse(strComp.substring(31, 39));
        	ld.LastPlayed = simpleDateFormat.parse(strComp.substring(40, 48));
        	ld.PCIdentifier = strComp.substring(49, 53);
        	ld.XKey = strComp.substring(54, 58);
        	ld.ClientID = strComp.substring(59);
        	// The text block is decoded as UTF-8 without any XOR and trimmed of padding.
        	ld.EMail = new String(arrShunt, Charset.forName("UTF-8")).trim();
        	
        	// AllowFullscreen is true when char 0 is '0', the reverse of the '1' test used for the
        	// other flags. Chars 2-8 hold the seven-char popup text colour.
        	ld.AllowFullscreen = '0' == misc.charAt(0);
        	ld.ShowPopup = '1' == misc.charAt(1);
        	ld.PopupTextColor = misc.substring(2, 9);
        	ld.TryDemolishAllOpenWindows = '1' == misc.charAt(9);
        	ld.PreventVM = '1' == misc.charAt(10);
        	ld.PreventDualMonitor = '1' == misc.charAt(11);
        	ld.IsSystemTimerFast = '1' == misc.charAt(12);
        	ld.ShowDaysLeft = '1' == misc.charAt(13); 

        	Log.d(TAG, String.format("Client=%s, EMail=%s, Expiry=%s, Evergreen=%b, Package=%s, PC=%s", ld.ClientID, ld.EMail, new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(ld.Expiry),  ld.IsEvergreen, ld.PackageID, ld.PCIdentifier));
		}
		catch (Exception uex) {
			
			Log.d(TAG, "ld is not read: " + uex.getMessage());
			return null;
		}

        return ld;
	}

}
