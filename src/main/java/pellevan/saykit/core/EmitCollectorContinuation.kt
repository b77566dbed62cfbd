/*
 * Carries what EmitCollector.emit needs to continue after it suspends: label keeps its step and
 * completion takes the final result.
 */
package pellevan.saykit.core

import kotlin.coroutines.Continuation

/**
 * Resume state for EmitCollector.emit, where value holds what the suspended call resumed with.
 */
class EmitCollectorContinuation(private val owner: EmitCollector, val completion: Continuation<*>) {
  var value: Any? = null
  var label = 0

  fun invokeSuspend(value: Any?): Any? {
    this.value = value
    // Sign bit marks a resumed call so the owner continues from the stored label.
    label = label or Int.MIN_VALUE
    // emit is re-entered with null and reads the resumed value from this.value.
    return owner.emit(null, this)
  }
}
