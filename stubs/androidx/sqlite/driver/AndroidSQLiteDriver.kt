// Stand-in for androidx.sqlite:sqlite-framework (served only as an AAR): a Room driver over the
// framework's android.database.sqlite. The framework binds a transaction to the thread that began
// it, so each connection runs all its work on one thread of its own.
package androidx.sqlite.driver

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class AndroidSQLiteDriver : SQLiteDriver {
    // Room keeps its own pool of these connections and sets each one up as it opens it.
    override val hasConnectionPool: Boolean get() = false

    override fun open(fileName: String): SQLiteConnection = Connection(fileName)

    private class Connection(fileName: String) : SQLiteConnection {
        @Volatile
        private var worker: Thread? = null
        private val thread = Executors.newSingleThreadExecutor { Thread(it, "sqlite:$fileName").apply { isDaemon = true; worker = this } }
        private val db: SQLiteDatabase = run {
            if (fileName == ":memory:") SQLiteDatabase.create(null) else SQLiteDatabase.openOrCreateDatabase(fileName, null)
        }

        fun <T> run(block: () -> T): T = if (Thread.currentThread() == worker) block() else try {
            thread.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }

        override fun inTransaction(): Boolean = run { db.inTransaction() }

        // The SQL is compiled only at step or first read here, so a bad statement fails there,
        // where androidx compiles a non-query statement as it is prepared.
        override fun prepare(sql: String): SQLiteStatement = Statement(this, sql)

        override fun close() {
            run { db.close() }
            thread.shutdown()
        }

        fun query(sql: String, args: Map<Int, Any?>): Cursor = db.rawQueryWithFactory(
            { _, driver, editTable, query -> SQLiteCursor(driver, editTable, query.apply { bindAll(args) }) },
            sql, null, "",
        )

        fun execute(sql: String, args: Map<Int, Any?>) {
            db.compileStatement(sql).use { it.bindAll(args); it.execute() }
        }

        private fun SQLiteProgram.bindAll(args: Map<Int, Any?>) = args.forEach { (index, value) ->
            when (value) {
                null -> bindNull(index)
                is Long -> bindLong(index, value)
                is Double -> bindDouble(index, value)
                is String -> bindString(index, value)
                is ByteArray -> bindBlob(index, value)
            }
        }
    }

    /** A query reads through a cursor made at its first step; any other statement runs at step. */
    private class Statement(private val connection: Connection, private val sql: String) : SQLiteStatement {
        private val isQuery = sql.trimStart().take(6).uppercase().let {
            it.startsWith("SELECT") || it.startsWith("PRAGMA") || it.startsWith("WITH")
        }
        private val args = sortedMapOf<Int, Any?>()
        private var cursor: Cursor? = null

        private fun cursor(): Cursor = cursor ?: connection.run { connection.query(sql, args) }.also { cursor = it }

        override fun bindBlob(index: Int, value: ByteArray) { args[index] = value }
        override fun bindDouble(index: Int, value: Double) { args[index] = value }
        override fun bindLong(index: Int, value: Long) { args[index] = value }
        override fun bindText(index: Int, value: String) { args[index] = value }
        override fun bindNull(index: Int) { args[index] = null }

        override fun getBlob(index: Int): ByteArray = connection.run { cursor().getBlob(index) }
        override fun getDouble(index: Int): Double = connection.run { cursor().getDouble(index) }
        override fun getLong(index: Int): Long = connection.run { cursor().getLong(index) }
        override fun getText(index: Int): String = connection.run { cursor().getString(index) }
        override fun isNull(index: Int): Boolean = connection.run { cursor().isNull(index) }
        override fun getColumnCount(): Int = if (isQuery) connection.run { cursor().columnCount } else 0
        override fun getColumnName(index: Int): String = connection.run { cursor().getColumnName(index) }

        // The framework counts NULL as 0; the driver's codes give it 5.
        override fun getColumnType(index: Int): Int =
            connection.run { cursor().getType(index) }.let { if (it == Cursor.FIELD_TYPE_NULL) 5 else it }

        override fun step(): Boolean {
            if (!isQuery) {
                connection.run { connection.execute(sql, args) }
                return false
            }
            return connection.run { cursor().moveToNext() }
        }

        override fun reset() {
            cursor?.let { connection.run { it.close() } }
            cursor = null
        }

        override fun clearBindings() = args.clear()

        override fun close() = reset()
    }
}
