/*
 * One request step, taking the continuation that holds its resume state.
 */
package pellevan.saykit.core

/** A request run in continuation-passing form; RequestContinuation re-enters it on resume. */
interface Requester {
    fun request(continuation: RequestContinuation): Any?
}
