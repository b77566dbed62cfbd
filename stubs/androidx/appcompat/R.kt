// Stand-in for appcompat's resources (an AAR): its alert dialog theme is the framework's.
package androidx.appcompat

object R {
    object style {
        const val Theme_AppCompat_Light_Dialog_Alert = android.R.style.Theme_Material_Light_Dialog_Alert
    }
}
