package pellevan.saykit.core

import kotlin.coroutines.Continuation

/**
 * Resume state for Requester.request, where the label records where the suspended call stopped.
 */
class RequestContinuation(private val owner: Requester, val completion: Continuation<*>) {
  var store: Requester? = null
  var result: Any? = null
  var label = 0

  fun invokeSuspend(result: Any?): Any? {
    this.result = result
    // Sign bit marks a resumed call so the owner continues from the stored label.
    label = label or Int.MIN_VALUE
    return owner.request(this)
  }
}
