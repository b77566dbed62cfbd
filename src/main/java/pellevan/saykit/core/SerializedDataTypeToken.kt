/*
 * Subclass that captures SerializedData as a full runtime type for Gson.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class SerializedDataTypeToken: TypeToken<SerializedData>()
