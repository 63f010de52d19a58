package org.bellalia.student;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.bellalia.student";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radixplay";
  public static final int VERSION_CODE = 121637000;
  public static final String VERSION_NAME = "12.16.37.0";
  public static final String KnoxDebug = "YOUR_KNOX_LICENSE_KEY";
  public static final String KnoxKLMDebug = "YOUR_KLM_LICENSE_KEY";
  public static final String pdfActivcation = "YOUR_PDF_ACTIVATION_KEY";
  public static final boolean PlayVersion = true;
  public static final int ActivationModel = 1;
}
