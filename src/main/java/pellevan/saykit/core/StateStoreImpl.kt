/*
 * Pairs the context provider with a start flag that begins false and that callers observe as a
 * state flow.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the Facebook SDK was started, with the context it is started with. */
class StateStoreImpl(@JvmField val contextProvider: ContextProvider) : StateStore {
    @JvmField
    val initialized = MutableStateFlow(false)
}
