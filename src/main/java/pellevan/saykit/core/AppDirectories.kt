package pellevan.saykit.core

import android.content.Context
import java.io.File

/** The folder the SDK keeps its files in, inside the app's files. */
class AppDirectories(context: Context) {
    val directory: File = File(context.filesDir, "saykit")

    val storageDir: File get() = directory
}
