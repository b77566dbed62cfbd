/*
 * Adds to the live updates dependencies the crash log, a Gson source, file storage, a startup
 * signal to await, ping parameters, dispatchers and a ping client.
 */
package pellevan.saykit.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import kotlinx.coroutines.Deferred;
import kotlin.Unit;

/**
 * What the live updates repository takes from the container: its files, its server and the
 * values each ping carries.
 */
public interface SdkDependencies extends LiveUpdatesDependencies {
    FirebaseCrashlytics crashlytics();

    GsonSource serializer();

    FileStorageImpl getFileStorage();

    // Completes once the SDK's storage and config are ready.
    Deferred<Unit> initialization();

    LiveUpdatesParams liveUpdatesParams();

    CoroutineDispatchers dispatchers();

    PingClient network();
}
