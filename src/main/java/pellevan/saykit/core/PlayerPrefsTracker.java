/*
 * Reports the on-disk size of the player prefs file as an analytics event. trackSize locates the
 * file in the storage's data directory and passes its byte length to trackFile, which logs and
 * tracks sk_player_prefs with the size in whole kilobytes. The logger, event sink, storage and
 * settings getters all forward to the SdkServices delegate given at construction.
 */
package pellevan.saykit.core;

import java.io.File;

public final class PlayerPrefsTracker implements PrefsSizeTracker, PlayerPrefsDependencies {
    public final PlayerPrefsDependencies delegate;

    public PlayerPrefsTracker(SdkServices delegate) {
        this.delegate = delegate;
    }

    @Override
    public final FileStorage getStorage() {
        return this.delegate.getStorage();
    }

    @Override
    public final AppSettings getAppSettings() {
        return this.delegate.getAppSettings();
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final AnalyticsTracker getEventSink() {
        return this.delegate.getEventSink();
    }

    public final void trackSize() {
        this.delegate.getLogger().log("[PlayerPrefs][trackSize]");
        // The prefs file is named from playerPrefsName plus ".xml" inside the data directory. A
        // missing file is reported as size 0.
        File file = new File(((FileStorageImpl) this.delegate.getStorage()).dataDirectory.getValue(), ((AppSettingsImpl) this.delegate.getAppSettings()).playerPrefsName + ".xml");
        long size = 0;
        if (file.exists()) {
            size = file.length();
        }
        trackFile(file, size);
    }

    public final void trackFile(File file, long sizeBytes) {
        this.delegate.getLogger().log("[PlayerPrefs][track] file=" + file + ", length=" + sizeBytes);
        // Integer division truncates, so 1500 bytes is reported as 1 and anything under 1024 bytes
        // as 0.
        AnalyticsEvents.track(this.delegate.getEventSink(), "sk_player_prefs", null, null, null, (int) (sizeBytes / 1024), 0, 0, null, null, 4062);
    }
}
