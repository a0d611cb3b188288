package com.synozo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synozo.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wiva";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "2.1.10";
  public static final String CTX_PATH = "/";
  public static final String CTX_PATH_POST = "/";
  public static final String MESSENGER_NAME = "Brightlane";
  public static final String OLD_MESSENGER_NAME = "Corvalo";
  public static final String XMPP_DOMAIN = "tessaro.example";
  public static final String XMPP_DOMAIN_PROD = "corvalo.example";
  public static final String CHAT_HOST_SERVER_PREFIX = "chat.";
  public static final String HOST_SERVER = "brightlane.example";
  public static final boolean REPORT_CRASHES = true;
  public static final boolean SHOW_SERVER_OPTIONS = false;
  public static final String SECRET = "YOUR_PUSH_SECRET";
  public static final String DIR_NAME = "Brightlane";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String UNIFIED_PUSH_URL = "https://push.brightlane.example/ag-push/";
  public static final String VARIANT_ID = "YOUR_PUSH_VARIANT_ID";
}
