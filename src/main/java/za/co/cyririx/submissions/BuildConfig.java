package za.co.cyririx.submissions;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.cyririx.submissions.personal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "personal";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean COMMUNITY = false;
}
