package pellevan.saykit

/** An ad that was shown: when, by which network and at which of its placements. */
data class SayKitAdShownData(
    val dateTime: String,
    val networkName: String,
    val networkPlacement: String?,
)
