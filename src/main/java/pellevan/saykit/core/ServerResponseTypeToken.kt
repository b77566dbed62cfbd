/*
 * Lets Gson deserialize into ServerResponse through a TypeToken.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class ServerResponseTypeToken : TypeToken<ServerResponse>()
