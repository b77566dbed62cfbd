/*
 * Implements the full track call by building a JSON object for each event and passing its text to
 * the sink function given to the constructor. Nothing is buffered here: each call produces one
 * string and one sink call.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import pellevan.shared.common.CurrentDateTime

/**
 * Turns each event into its JSON payload, with the local time it happened, and hands it to
 * [sink], which keeps it for sending.
 */
class AnalyticsTrackerImpl(private val sink: (String) -> Unit) : Clock {
    /**
     * Created once per tracker and read for every event.
     */
    private val dateTime = CurrentDateTime()

    override fun track(
        name: String,
        value: Int,
        value2: Int,
        value3: Int,
        extra: String?,
        extra2: String?,
        label: String?,
        label2: String?,
        label3: String?,
    ) {
        val event = JsonObject()
        event.addProperty("name", name)
        event.addProperty("time", dateTime.valueWithTimezone)
        // Zero numbers and null texts are left out, so track("x", value = 3) yields only name,
        // time and value.
        if (value != 0) event.addProperty("value", value)
        if (value2 != 0) event.addProperty("value2", value2)
        if (value3 != 0) event.addProperty("value3", value3)
        extra?.let { event.addProperty("extra", it) }
        extra2?.let { event.addProperty("extra2", it) }
        label?.let { event.addProperty("label", it) }
        label2?.let { event.addProperty("label2", it) }
        label3?.let { event.addProperty("label3", it) }
        sink(event.toString())
    }
}
