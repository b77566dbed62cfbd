/*
 * Keeps session bookkeeping in SharedPreferences: the last session id, the last app session id,
 * the last time, and a JSON list of app start times. The three last values are read once in the
 * constructor and kept as fields. Later saves change the stored preferences but not those fields,
 * so the fields still show what was stored when this object was built. Requests for the logger,
 * crash reporter and preferences go to the ServiceContainer held as delegate.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import pellevan.shared.util.StringKt;

public final class LastDataStorage implements LastData, LastDataContext {
    public final LastDataContext delegate;

    public final String lastSessionId;

    public final String lastAppSessionId;

    public final String lastTime;

    public LastDataStorage(ServiceContainer container) {
        this.delegate = container;
        // A snapshot taken at construction; getStringOrNull turns missing or blank stored values
        // into null.
        this.lastSessionId = getStringOrNull((SharedPreferences) container.preferences.getValue(), "SAYKIT_LAST_SESSION");
        this.lastAppSessionId = getStringOrNull((SharedPreferences) container.preferences.getValue(), "SAYKIT_LAST_APP_SESSION");
        this.lastTime = getStringOrNull((SharedPreferences) container.preferences.getValue(), "SAYKIT_LAST_TIME");
    }

    @Override
    public final Logger getLogger() {
        return delegate.getLogger();
    }

    /**
     * Deletes the whole start-time list, so the next saveNewAppStart begins again from an empty
     * list.
     */
    public final void clearAppStarts() {
        SharedPreferences.Editor editor = this.delegate.getPreferences().edit();
        editor.remove("SAYKIT_APP_STARTS_TIME");
        editor.apply();
    }

    @Override
    public final CrashReporterProvider getCrashReporter() {
        return delegate.getCrashReporter();
    }

    @Override
    public final SharedPreferences getPreferences() {
        return delegate.getPreferences();
    }

    /**
     * Adds one start time to the stored JSON list of longs and writes the list back. For example,
     * a stored [100, 200] with j = 300 becomes [100, 200, 300]. If the stored text cannot be
     * parsed, the error is logged and an empty list is used, so only [300] is saved.
     */
    public final void saveNewAppStart(long j) {
        try {
            String stringOrNull = getStringOrNull(this.delegate.getPreferences(), "SAYKIT_APP_STARTS_TIME");
            List list;
            if (stringOrNull != null) {
                try {
                    list = JsonUtils.fromJson(stringOrNull, new LongListTypeToken().getType());
                } catch (Exception e) {
                    this.delegate.getLogger().log("[LastDataStorage][saveNewAppStart] Error parsing app start times JSON, resetting.", e);
                    list = CollectionsKt.emptyList();
                }
            } else {
                list = CollectionsKt.emptyList();
            }
            // Copied into an ArrayList because neither the parsed list nor the empty list is known
            // to support add.
            ArrayList startTimes = new ArrayList<>(list);
            startTimes.add(Long.valueOf(j));
            SharedPreferences.Editor edit = this.delegate.getPreferences().edit();
            edit.putString("SAYKIT_APP_STARTS_TIME", JsonUtils.toJson(startTimes, new LongArrayListTypeToken().getType()));
            // apply writes to disk in the background, so a failed disk write does not reach the
            // catch below.
            edit.apply();
        } catch (Throwable th) {
            this.delegate.getLogger().log("[LastDataStorage][saveNewAppStart]", th);
            ((CrashReporter) this.delegate.getCrashReporter()).crashlytics.recordException(th);
        }
    }

    /**
     * Writes only to preferences; the lastTime field keeps the value read at construction.
     */
    public final void saveLastTime(String str) {
        SharedPreferences.Editor edit = this.delegate.getPreferences().edit();
        edit.putString("SAYKIT_LAST_TIME", str);
        edit.apply();
    }

    public final void saveLastAppSession(String str) {
        SharedPreferences.Editor edit = this.delegate.getPreferences().edit();
        edit.putString("SAYKIT_LAST_APP_SESSION", str);
        edit.apply();
    }

    public final void saveLastSession(String str) {
        SharedPreferences.Editor edit = this.delegate.getPreferences().edit();
        edit.putString("SAYKIT_LAST_SESSION", str);
        edit.apply();
    }

    /**
     * A missing key gives null; a stored string is passed through StringKt.trimOrNullIfBlank
     * before it is returned.
     */
    public static String getStringOrNull(SharedPreferences sharedPreferences, String str) {
        String string = sharedPreferences.getString(str, null);
        if (string == null) {
            return null;
        }
        return StringKt.trimOrNullIfBlank(string);
    }
}
