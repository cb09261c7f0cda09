package de.evridor.mbookmark;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.evridor.mbookmark";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evridor";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "55";
  public static final String START_URL = "https://www.evridor.com/info/language";
  public static final String USER_AGENT = "X-Evridor-App";
  public static final String[] VALID_URLS = new String[] {"evridor.de", "evridor.es", "evridor.fr", "evridor.it", "evridor.pl", "evridor.pt", "evridor.nl", "evridor.at", "evridor.ch", "evridor.ru", "evridor.co.uk", "evridor.com"};
  public static final boolean SHOW_ADS = true;
  public static final String LOG_TAG = "evridor-android";
}
