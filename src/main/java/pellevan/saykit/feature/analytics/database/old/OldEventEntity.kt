package pellevan.saykit.feature.analytics.database.old

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An event of the SDK before this one, as its requests table kept it. */
@Entity(tableName = "requests")
class OldEventEntity(
    @PrimaryKey val ordering: Int?,
    val body: ByteArray?,
)
