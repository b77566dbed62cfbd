package pellevan.saykit.core

internal class AppUpdateManager(
    @JvmField val dependencies: SdkContext,
) : AppUpdateSource by dependencies, AppUpdateSink {
    suspend fun show() {
        logger.log("[AppUpdateManager][show]")
        analytics.sendEvent("sk_app_update_popup_show")

        appUpdateDialog
            .show(
                title = localization.getText("sk_app_update_title"),
                text = localization.getText("sk_app_update_text"),
                buttonText = localization.getText("sk_app_update_btn"),
            )
            .collect(AppUpdateDialogCollector(this))
    }
}
