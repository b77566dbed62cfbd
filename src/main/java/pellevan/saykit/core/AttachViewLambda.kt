/*
 * Binds a banner view and its activity so the controller's attachView can be run later as a plain
 * call.
 */
package pellevan.saykit.core

import android.app.Activity
import android.view.View

internal class AttachViewLambda(private val owner: BannerController, private val view: View, private val activity: Activity) {
    operator fun invoke() = owner.attachView(view, activity)
}
