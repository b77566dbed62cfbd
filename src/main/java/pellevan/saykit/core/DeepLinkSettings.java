/*
 * SdkSettingsImpl supplies both values, as DiComponent's appKeyInfo shows.
 */
package pellevan.saykit.core;

/**
 * The app's key, and the text every deep link of the game contains.
 */
public interface DeepLinkSettings extends SdkSettings {
    String getAppKey();

    String getExpectedFormat();
}
