/*
 * DiComponent opens the Room events database under eventsDatabaseName with ".db" appended.
 */
package pellevan.saykit.core

/** The names of the events databases: the current one, and the one of the SDK before it. */
class DatabaseConfig {
    fun databaseName(): String = "saykit_analytics"

    fun eventsDatabaseName(): String = "saykit_events"
}
