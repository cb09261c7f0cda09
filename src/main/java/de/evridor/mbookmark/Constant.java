package de.evridor.mbookmark;

/**
 * Holds app-wide string constants; changing a value changes the key or tag looked up.
 */
public class Constant {
    /**
     * Die folgende Konstante wird für die Identifikation der App benötigt.
     */
    public static final String USER_AGENT = "android-34";

    /**
     * Schlüssel, unter dem der Push-Token des Geräts hinterlegt wird.
     */
    public static final String ANDROID_DEVICE_TOKEN = "AndroidDeviceToken";

    /**
     * Für das Logging verwendet die App den folgenden Begriff.
     */
    public static final String LOGTAG = "evridor-android";
}
