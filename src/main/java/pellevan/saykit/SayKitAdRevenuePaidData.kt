package pellevan.saykit

/** The revenue an ad earned and how precise the network says the figure is. */
data class SayKitAdRevenuePaidData(
    val adUnitId: String,
    val revenue: Double,
    val revenuePrecision: String,
)
