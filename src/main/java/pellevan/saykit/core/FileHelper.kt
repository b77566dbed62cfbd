/*
 * Wraps Kotlin's file calls; createFile makes missing parent folders first and leaves an existing
 * file untouched.
 */
package pellevan.saykit.core

import java.io.File

/** Reads and writes the SDK's text files in UTF-8. */
class FileHelper {
    fun readFile(file: File): String = file.readText()

    fun createFile(file: File) {
        file.parentFile?.mkdirs()
        file.createNewFile()
    }

    fun writeFile(content: String, file: File) = file.writeText(content)
}
