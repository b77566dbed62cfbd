package pellevan.saykit.core

/** The app-update popup's click handler under the name AppUpdateManager gives it. */
typealias AppUpdateDialogCollector = AppUpdateClickHandler
