/*
 * Captures AdsSettings as a runtime Type that Gson can read.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class AdsSettingsTypeToken : TypeToken<AdsSettings>()
