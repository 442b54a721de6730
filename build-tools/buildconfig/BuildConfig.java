package com.cysara.changliao;

/** Made by the build (pom.xml, properties app.baseUrl, app.baseUrlAlternate and app.regionsUrl). */
public final class BuildConfig {
  public static final String BASE_URL = "${app.baseUrl}";
  public static final String BASE_URL_ALTERNATE = "${app.baseUrlAlternate}";
  public static final String REGIONS_URL = "${app.regionsUrl}";

  private BuildConfig() {}
}
