package com.quarevel.stacksplit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quarevel.stacksplit";
  public static final String BUILD_TYPE = "debug";
  public static final String GOOGLE_WEB_CLIENT_ID = "${google.web.client.id}";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final boolean SELF_UPDATE = ${self.update};
  public static final String SITE_URL = "${site.url}";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.13";
}
