/*
 * A Gson TypeToken subclass that captures BillingValidationResponse for generic-aware JSON
 * deserialization.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class BillingValidationResponseTypeToken : TypeToken<BillingValidationResponse>()
