/*
 * Error body read through Gson's serialized names; type defaults to "unknown".
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

class ApiError(
    @SerializedName("type") private val type: String = "unknown",
    @SerializedName("message") private val message: String
)
