package pellevan.saykit.core

import kotlinx.coroutines.flow.Flow

/** A source of state updates. */
class StateSourceImpl(val updates: Flow<Any?>)
