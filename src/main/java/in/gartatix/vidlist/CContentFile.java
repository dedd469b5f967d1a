/*
 * Reads a content file's fixed-size header (CGartatixServer.SLATESIZE bytes) into fields, and
 * later pulls single PDF page byte blocks out of the same file. ReadData must run first. It sets
 * the path, video size and page table that containsVideo, containsPDF, getCountOfPDFPages and
 * getPDFPage depend on. It also prefixes the display name with one symbol for video entries and
 * another for PDF entries. For a file holding both, CreatePDFCopy builds a second entry for the
 * PDF side. The remaining fields are plain settings kept through getters and setters.
 */
package in.gartatix.vidlist;

import in.gartatix.httpserv.CGartatixServer;
import in.gartatix.play.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CContentFile implements Serializable
{
	private static final long serialVersionUID = -5167619411447885060L;
	private String _absolutePath;
	private int _videoDuration;
	private int _videoSize;
	private String _videoName;
	private String _videoNameUnderscored;
	private String _videoGUID;
	private String _package;
	private boolean _openAsPDF;
	/**
	 * Entry 0 is an extra byte count that getPDFPage adds before page 0, and entries 1..n are the
	 * byte sizes of pages 0..n-1.
	 */
	private int[] _arrPDFPages;
	private int _popUpColor;
	private boolean _isSystemTimerFast;
	private boolean _showInterstitial;
	private String _tokenID;
	private boolean _showExpiry;
	private long _packageExpiry;
	private int _watchTimeMultiplier;
	private int _watchTimeQuotaSeconds;
	public int get_videoDuration()
	{
		return _videoDuration;
	}
	
	/**
	 * True only when ReadData found a positive video size in the header.
	 */
	boolean containsVideo()
	{
		return _videoSize > 0;
	}
	
	boolean containsPDF()
	{
		return getCountOfPDFPages() > 0;
	}
	
	/**
	 * Returns 0 before ReadData has run, and for files whose header has no page table.
	 */
	public int getCountOfPDFPages()
	{
		//the first entry is not counted as a page
		return _arrPDFPages != null ? _arrPDFPages.length - 1 : 0;
	}
	
	public boolean get_openAsPDF()
	{
		return _openAsPDF;
	}
	
	public int get_videoSize()
	{
		return _videoSize;
	}
	
	public String get_videoName()
	{
		return _videoName;
	}
	
	public String get_package()
	{
		return _package;
	}
	
	public String get_videoGUID()
	{
		return _videoGUID;
	}

	public String get_absolutePath()
	{
		return _absolutePath;
	}
	
	/**
	 * Each byte is cast straight to a char with no charset decoding, so bytes above 127 turn into
	 * chars in U+FF80..U+FFFF. The result is trimmed so that space-padded header fields come back
	 * without their padding.
	 */
	private String GetStringFromArray(byte[] arr, int startIndex, int length)
	{
		StringBuilder sBuilder = new StringBuilder(length);
		for(int i = 0; i < length; i++)
		{
			sBuilder.append((char)arr[startIndex + i]);
		}
		
		return sBuilder.toString().trim();
		
	}
	
	/**
	 * Returns false, with only _absolutePath set, unless the header starts with "garta" and bytes
	 * 700-713 match MainActivity.HOVENCLIENTID.
	 */
	boolean ReadData(File file)
	{
		boolean ret = false;
		
		_absolutePath = file.getAbsolutePath();
	
		//Read file
		CVidFileReader fr = new CVidFileReader(_absolutePath);
		
		//Read the metadata
		byte[] arrMetaData = new byte[CGartatixServer.SLATESIZE];
		// The whole header block is read at offset 0 before any field is examined.
		fr.fillByteArray(arrMetaData, 0, arrMetaData.length);
		
		if (GetStringFromArray(arrMetaData, 0, 5).equals("garta") && GetStringFromArray(arrMetaData, 700, 14).equals(MainActivity.HOVENCLIENTID))
		{
			_videoDuration = 0; //Only files marked YUAN carry a duration
			if ("YUAN".equals(GetStringFromArray(arrMetaData, 6, 4)))
			{
				// Bytes 10-15 must hold a trimmed decimal number, otherwise Integer.valueOf throws
				// NumberFormatException out of ReadData.
				_videoDuration = Integer.valueOf(GetStringFromArray(arrMetaData, 10, 6));
			}
			
			_package = GetStringFromArray(arrMetaData, 50, 5);
			_videoNameUnderscored = GetStringFromArray(arrMetaData, 100, 150);
			_videoGUID = GetStringFromArray(arrMetaData, 600, 32);
			String fname = file.getName();
			// The display name is the file name without its last extension, e.g. "Lesson 1.vid"
			// becomes "Lesson 1".
			_videoName = fname.substring(0, fname.lastIndexOf("."));
			
			//read the size of the video, it is 8 bytes long
			byte[] arrVidSize = new byte[8];
			// The size field occupies header bytes 1012-1019.
			System.arraycopy(arrMetaData, 1012, arrVidSize, 0, arrVidSize.length);

			//convert to long
			ByteBuffer dbbuf =  ByteBuffer.wrap(arrVidSize);
			dbbuf.order(ByteOrder.BIG_ENDIAN);
			
			//convert to int
			_videoSize = (int)dbbuf.getLong();
  
			//check if it is a pdf
			if ('Y' == arrMetaData[1009])
			{

				// The page table is kept for mixed files too. Only a file with no video bytes is
				// switched to PDF mode here. A mixed file gets the video symbol below, and its PDF
				// entry comes from CreatePDFCopy.
				_arrPDFPages = fr.getPDFPages(_videoSize);
				
				//It is a pdf only file, not containing any mpegs
				if (_videoSize == 0)
					setAsPDFFile(this);
				
			}
			
			//Set the name depending if it is a video or PDF
			if (_videoSize > 0)
				setAsVideoFile(this);
			
			// A matching header counts as success even when neither video bytes nor a page table
			// are present.
			ret = true;
		}		
		return ret;
	}

	private static void setAsPDFFile(CContentFile cf)
	{
		//trim the video  symbol if exist
		if (cf._videoName.startsWith("\u27a4"))
			cf._videoName = cf._videoName.substring(2);
		
		cf._videoName = "\u2794 " + cf._videoName;	
		cf._openAsPDF = true;
	}

	private static void setAsVideoFile(CContentFile cf)
	{
		cf._videoName = "\u27a4 " + cf._videoName;
	}
	
	/* Makes a copy from the file for PDF purpose */
	CContentFile CreatePDFCopy()
	{
		// Duration, popup colour, timer, interstitial and expiry settings are not copied and keep
		// their defaults. The page table array reference is shared with the source entry.
		CContentFile cfile = new CContentFile();
		cfile._arrPDFPages = _arrPDFPages;
		cfile._package = _package;
		cfile._videoGUID = _videoGUID;
		cfile._videoNameUnderscored = _videoNameUnderscored;
		cfile._videoSize = _videoSize;
		cfile._absolutePath = _absolutePath;
		cfile._videoName = _videoName;
		cfile._watchTimeMultiplier = _watchTimeMultiplier;
		cfile._watchTimeQuotaSeconds = _watchTimeQuotaSeconds;
		cfile._tokenID = _tokenID;
		setAsPDFFile(cfile);

		return cfile;
	}

	public byte[] getPDFPage(int pageNr)
	{
		// The offset skips the header, the video bytes, 8 bytes, and 8 bytes per page, then adds
		// table entries 0..pageNr. Example: with videoSize 1000 and table {4, 50, 60, 70}, page 1
		// starts at SLATESIZE+1000+8+24+4+50 = SLATESIZE+1086 and is 60 bytes long. pageNr is
		// zero-based and must be below getCountOfPDFPages().
		long videoSize = CGartatixServer.SLATESIZE + _videoSize + 8 + getCountOfPDFPages() * 8;
		for(int i = 0; i <= pageNr; i++)
			videoSize += _arrPDFPages[i];
		
		//size of the requested page
		int pgSize = _arrPDFPages[pageNr + 1];
		
		byte[] bytePage = new byte[pgSize];
		
		//read file
		CVidFileReader fr = new CVidFileReader(_absolutePath);
		fr.fillByteArray(bytePage, videoSize, bytePage.length);
		//change the header
	    bytePage[0] = (byte) 137;
	    bytePage[1] = 80;
	    bytePage[2] = 78;
	    bytePage[3] = 71;
	    bytePage[4] = 13;
	    bytePage[5] = 10;
	    bytePage[6] = 26;
	    bytePage[7] = 10;
	    return bytePage;
	}

	public int get_popUpColor() {
		return _popUpColor;
	}

	public void set_popUpColor(int _popUpColor) {
		this._popUpColor = _popUpColor;
	}

	public boolean is_isSystemTimerFast() {
		return _isSystemTimerFast;
	}

	public void set_isSystemTimerFast(boolean _isSystemTimerFast) {
		this._isSystemTimerFast = _isSystemTimerFast;
	}

	public boolean is_showInterstitial() {
		return _showInterstitial;
	}

	public void set_showInterstitial(boolean _showInterstitial) {
		this._showInterstitial = _showInterstitial;
	}

	public String get_tokenID() {
		return _tokenID;
	}

	public void set_tokenID(String _tokenID) {
		this._tokenID = _tokenID;
	}

	public boolean is_showExpiry() {
		return _showExpiry;
	}

	public void set_showExpiry(boolean _showExpiry) {
		this._showExpiry = _showExpiry;
	}

	public long get_packageExpiry() {
		return _packageExpiry;
	}

	public void set_packageExpiry(long _packageExpiry) {
		this._packageExpiry = _packageExpiry;
	}

	public int get_watchTimeMultiplier() {
		return _watchTimeMultiplier;
	}

	public void set_watchTimeMultiplier(int _watchTimeMultiplier) {
		this._watchTimeMultiplier = _watchTimeMultiplier;
	}

	public int get_watchTimeQuotaSeconds() {
		return _watchTimeQuotaSeconds;
	}

	public void set_watchTimeQuotaSeconds(int _watchTimeQuotaSeconds) {
		this._watchTimeQuotaSeconds = _watchTimeQuotaSeconds;
	}
	
	

}
