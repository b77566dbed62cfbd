package pellevan.saykit.a

/** The fields of storage.json, under the names the file has always had. */
data class StorageData(
    val consetWasGranted: Boolean = false,
    val idfv: String? = null,
    val isPremium: Boolean = false,
    val isSmartUser: Boolean = false,
    val playerId: String? = null,
    val rateAppPopupWasShowed: Boolean = false,
    val overriddenSystemLanguage: Int? = null,
)
