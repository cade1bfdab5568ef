package br.com.brinedor.hackertube;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.brinedor.hackertube";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.5.5";
  // base da API.
  public static final String API_BASE = "https://www.videoapp.example";
}
