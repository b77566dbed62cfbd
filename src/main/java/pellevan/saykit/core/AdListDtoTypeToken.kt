/*
 * Captures the generic AdListDto type for Gson deserialization through a TypeToken subclass.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class AdListDtoTypeToken : TypeToken<AdListDto>()
