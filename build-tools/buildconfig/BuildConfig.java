package com.cysara.changliao;

/** Made by the build (pom.xml, properties app.baseUrl and app.baseUrlAlternate). */
public final class BuildConfig {
  public static final String BASE_URL = "${app.baseUrl}";
  public static final String BASE_URL_ALTERNATE = "${app.baseUrlAlternate}";

  private BuildConfig() {}
}
