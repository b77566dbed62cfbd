/*
 * Holds AdConfig.saveToFile's saved values and resume point between suspensions, and calls that
 * function again when resumed.
 */
package pellevan.saykit.core

import java.io.File
import kotlin.coroutines.Continuation

/**
 * Resume state for AdConfig.saveToFile, with store, file and label kept between suspensions.
 */
class SaveToFileContinuation(private val owner: AdConfig, val completion: Continuation<*>) {
  var store: AdConfig? = null
  var file: File? = null
  var result: Any? = null
  var label = 0

  fun invokeSuspend(result: Any?): Any? {
    this.result = result
    // Sign bit marks a resumed call so the owner continues from the stored label.
    label = label or Int.MIN_VALUE
    // Both arguments are null and this object is passed as the continuation, so the saved fields
    // supply the state.
    return owner.saveToFile(null, null, this)
  }
}
