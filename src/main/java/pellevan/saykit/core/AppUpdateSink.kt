package pellevan.saykit.core

/** Marks the app-update popup's owner, whose button clicks AppUpdateClickHandler handles. */
interface AppUpdateSink
