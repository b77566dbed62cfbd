// Stand-in for the maker's shared library (pellevan.shared): the wall-clock time as text.
package pellevan.shared.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The wall-clock time as the server reads it: [value] in UTC, [valueWithTimezone] in local time
 * with its offset.
 */
class CurrentDateTime {
    val value: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    val valueWithTimezone: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(Date())
}
