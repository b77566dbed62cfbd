/*
 * Returns true for any non-null value and false only for null.
 */
package pellevan.saykit.core

internal class NullCheckLambda {
    fun check(value: Any?): Boolean = value != null
}
