/*
 * Room open delegate for the old analytics database, version 1, which has a single table named
 * requests. Room calls createAllTables on a fresh file, onValidateSchema to compare the table on
 * disk with the expected shape, and onOpen to start invalidation tracking. The identity hash given
 * to the superclass is also written into room_master_table, where Room checks that the stored
 * schema is the one this code expects.
 */
package pellevan.saykit.core;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase_Impl;

public final class OldAnalyticsDatabaseOpenDelegate extends RoomOpenDelegate {
    public final OldAnalyticsDatabase_Impl database;

    public OldAnalyticsDatabaseOpenDelegate(OldAnalyticsDatabase_Impl oldAnalyticsDatabase_Impl) {
        // The first hash must equal the one inserted by createAllTables; the second is the legacy
        // identity hash that Room also accepts.
        super(1, "784407d42aecf7b0526ed3ba2043d583", "f0d210a6e68bf06bd22cfc45b36782eb");
        this.database = oldAnalyticsDatabase_Impl;
    }

    @Override
    public final void createAllTables(SQLiteConnection connection) {
        // All four columns are nullable, and ordering alone is the primary key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `requests` (`ordering` INTEGER, `body` BLOB, `batching` TEXT, `priority` INTEGER, PRIMARY KEY(`ordering`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash; INSERT OR REPLACE lets a rerun overwrite that row
        // instead of failing.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '784407d42aecf7b0526ed3ba2043d583')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        // Only requests is dropped; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `requests`");
    }

    @Override
    public final void onCreate(SQLiteConnection connection) {
    }

    @Override
    public final void onOpen(SQLiteConnection connection) {
        // Starts Room's invalidation tracking on this connection, which observers of the database
        // rely on to learn about table changes.
        this.database.internalInitInvalidationTracker(connection);
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        // Room's standard step that removes FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map<String, TableInfo.Column> columns = new LinkedHashMap<>();
        // Primary-key position 1 marks ordering as the only key column; the other columns use 0.
        columns.put("ordering", new TableInfo.Column("ordering", "INTEGER", false, 1, null, 1));
        columns.put("body", new TableInfo.Column("body", "BLOB", false, 0, null, 1));
        columns.put("batching", new TableInfo.Column("batching", "TEXT", false, 0, null, 1));
        columns.put("priority", new TableInfo.Column("priority", "INTEGER", false, 0, null, 1));
        LinkedHashSet<TableInfo.ForeignKey> foreignKeys = new LinkedHashSet<>();
        LinkedHashSet<TableInfo.Index> indices = new LinkedHashSet<>();
        TableInfo expected = new TableInfo("requests", columns, foreignKeys, indices);
        TableInfo found = TableInfo.Companion.read(connection, "requests");
        // Passes only if column names, types, nullability and key positions all match the table on
        // disk, with no foreign keys or indices on either side.
        if (expected.equals(found)) {
            return new RoomOpenDelegate.ValidationResult(true, null);
        }
        // The message lists both the expected and the found table, so a failed validation shows
        // the difference.
        return new RoomOpenDelegate.ValidationResult(false, "requests(pellevan.saykit.feature.analytics.database.old.OldEventEntity).\n Expected:\n" + expected + "\n Found:\n" + found);
    }
}
