/*
 * Room delete adapter for the EVENTS table: each entity, which must be an EventEntity, has its id
 * bound to the query's sole placeholder, index 1.
 */
package pellevan.saykit.core;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.analytics.database.EventEntity;

public final class EventDeleteAdapter extends EntityDeleteOrUpdateAdapter {
    @Override
    public final String createQuery() {
        return "DELETE FROM `EVENTS` WHERE `id` = ?";
    }

    @Override
    public final void bind(SQLiteStatement statement, Object entity) {
        statement.bindLong(1, ((EventEntity) entity).getId());
    }
}
