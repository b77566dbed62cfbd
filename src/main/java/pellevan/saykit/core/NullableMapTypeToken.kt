/*
 * Captures Map<String, Any?> as a Gson type despite erasure.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class NullableMapTypeToken: TypeToken<Map<String, Any?>>()
