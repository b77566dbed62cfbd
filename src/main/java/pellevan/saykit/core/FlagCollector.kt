/*
 * Its invoke returns the flag it is given, unchanged.
 */
package pellevan.saykit.core

class FlagCollector {
    suspend fun invoke(flag: Boolean): Boolean = flag
}
