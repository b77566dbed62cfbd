/*
 * Subclassing TypeToken captures RewardResponse as a runtime Type for Gson deserialization.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class RewardListTypeToken : TypeToken<RewardResponse>()
