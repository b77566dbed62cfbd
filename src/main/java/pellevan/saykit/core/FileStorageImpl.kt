/*
 * Resolves both folders from the Context: directory once at construction, and dataDirectory only
 * on its first read, through the lazy.
 */
package pellevan.saykit.core

import android.content.Context
import java.io.File

/**
 * The SDK's folders: [directory] for its own files inside the app's files, and [dataDirectory]
 * for the app's preference files, where Unity keeps its PlayerPrefs.
 */
class FileStorageImpl(context: Context) : FileStorage {
    val directory: File = File(context.filesDir, "saykit")

    /**
     * The same File as directory, under a second name.
     */
    val storageDir: File get() = directory

    @JvmField
    val dataDirectory: Lazy<File> = lazy { File(context.applicationInfo.dataDir, "shared_prefs") }
}
