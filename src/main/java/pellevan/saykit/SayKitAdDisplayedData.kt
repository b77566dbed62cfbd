package pellevan.saykit

/** An ad that was displayed, as the game hears of it. */
data class SayKitAdDisplayedData(
    val adUnitId: String,
    val revenue: Double,
    val networkName: String,
    val creativeId: String?,
)
