/*
 * Reads stored events from the requests table of the old analytics database as OldEventEntity
 * objects. getAllEvents builds a query capped at a limit and hands readEvents to Room's
 * performSuspending, which runs it on a connection and may suspend. readEvents binds the limit,
 * walks the rows, and maps ordering and body into entities.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase_Impl;
import pellevan.saykit.feature.analytics.database.old.OldEventEntity;
import pellevan.saykit.feature.analytics.database.old.OldEventsDao;

public final class OldEventsDaoImpl implements OldEventsDao {
    public final RoomDatabase database;

    public OldEventsDaoImpl(OldAnalyticsDatabase_Impl oldAnalyticsDatabase_Impl) {
        this.database = oldAnalyticsDatabase_Impl;
    }

    public static final List<OldEventEntity> readEvents(String query, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(query);
        ArrayList<OldEventEntity> events;
        try {
            // Binds the only placeholder, the LIMIT. A limit of 0 returns no rows and an empty
            // list, and in SQLite a negative limit means no upper bound.
            statement.bindLong(1, limit);
            // Column positions are looked up by name once, before stepping; a missing column
            // throws instead of reading the wrong data.
            int orderingIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ordering");
            int bodyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "body");
            int batchingIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "batching");
            int priorityIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "priority");
            events = new ArrayList<>();
            while (statement.step()) {
                // A null ordering stays null. Otherwise the stored 64-bit value is cut to int, so
                // 2147483648 would become -2147483648.
                Integer ordering = statement.isNull(orderingIndex) ? null : Integer.valueOf((int) statement.getLong(orderingIndex));
                byte[] body = null;
                if (!statement.isNull(bodyIndex)) {
                    body = statement.getBlob(bodyIndex);
                }
                // batching and priority are read but not kept in the entity
                if (!statement.isNull(batchingIndex)) {
                    statement.getText(batchingIndex);
                }
                if (!statement.isNull(priorityIndex)) {
                    statement.getLong(priorityIndex);
                }
                events.add(new OldEventEntity(ordering, body));
            }
        } finally {
            // Closing in finally frees the statement even when a column lookup or step throws.
            statement.close();
        }
        return events;
    }

    @Override
    public final Object getAllEvents(final int limit, Continuation<? super List<OldEventEntity>> continuation) {
        // Returns the highest ordering values first, at most limit rows. The read is read-only and
        // not in a transaction.
        final String query = "SELECT * FROM requests ORDER BY ordering DESC LIMIT ?";
        // The lambda runs on a connection Room picks, and its list becomes the coroutine's result,
        // or the suspend marker is returned while it is pending.
        return DBUtil.performSuspending(this.database, true, false, connection -> readEvents(query, limit, connection), continuation);
    }
}
