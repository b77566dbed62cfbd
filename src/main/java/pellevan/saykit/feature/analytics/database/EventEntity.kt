package pellevan.saykit.feature.analytics.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored event: its JSON payload as bytes and when it was recorded (ms since boot). */
@Entity(tableName = "EVENTS")
class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val payload: ByteArray,
    val currentTime: Long,
)
