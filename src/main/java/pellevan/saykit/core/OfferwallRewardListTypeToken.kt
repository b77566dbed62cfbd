/*
 * Keeps the full generic type List<OfferwallReward> so Gson can deserialize into it.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class OfferwallRewardListTypeToken : TypeToken<List<OfferwallReward>>()
