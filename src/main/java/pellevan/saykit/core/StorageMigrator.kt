/*
 * Creates the storage folder and any missing parents; a folder that already exists is left as it
 * is.
 */
package pellevan.saykit.core

/** Readies the storage folder before the stored settings are read from it. */
class StorageMigrator(private val directories: FileStorageImpl) {
    fun migrate() {
        directories.directory.mkdirs()
    }
}
