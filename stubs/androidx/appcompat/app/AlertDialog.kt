// Stand-in for androidx.appcompat's AlertDialog (appcompat is served only as an AAR): the
// framework's AlertDialog under the appcompat name.
package androidx.appcompat.app

import android.content.Context

class AlertDialog private constructor() {
    /**
     * create() here gives android.app.AlertDialog, not appcompat's own AlertDialog.
     */
    class Builder(context: Context, themeResId: Int) : android.app.AlertDialog.Builder(context, themeResId)
}
