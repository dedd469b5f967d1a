package in.gartatix.play;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sampleschool.playerb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5.0";
  // Fields from build type: release
  public static final String CUSTOMERCOMPANY = "Sample School";
  public static final Boolean ISPLAYERONLINETYPE = Boolean.parseBoolean("true");
  public static final String TOKENVERIFICATIONSERVICE = "www.tokenservice.example";
  public static final String HOVENCLIENTID = "YOUR_CLIENT_ID";
  public static final String CLIENTVIDEOFOLDER = "CONTENT";
  public static final String VIDEXTENSION = "MP7";
}
