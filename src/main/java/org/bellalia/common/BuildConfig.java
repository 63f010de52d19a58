package org.bellalia.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.bellalia.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radixplay";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String oem_cert_d = null;
  public static final String oem_cert_r = null;
}
