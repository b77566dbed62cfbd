/*
 * Turns a localization key into display text through LocalizationManager. It returns the default
 * or translated text, or the key itself when no entry is found.
 */
package pellevan.saykit.core;

import kotlin.NoWhenBranchMatchedException;

import pellevan.saykit.SayKitLocalization;

public abstract class LocalizationText {
    public static String getText(LocalizationSource localizationSource, String str) {
        // The source must be a LocalizationManager or the cast throws; the five remaining
        // arguments are always passed as null.
        SayKitLocalization localization = ((LocalizationManager) localizationSource).getLocalization(str, null, null, null, null, null);
        if (localization instanceof SayKitLocalization.Default) {
            return ((SayKitLocalization.Default) localization).getText();
        }
        if (localization instanceof SayKitLocalization.NotFound) {
            return ((SayKitLocalization.NotFound) localization).getKey();
        }
        if (!(localization instanceof SayKitLocalization.Translated)) {
            // Reached only by a result that is none of the three known kinds.
            throw new NoWhenBranchMatchedException();
        }
        return ((SayKitLocalization.Translated) localization).getText();
    }
}
