// Stand-in for pellevan.saypromo.SayPromo, the maker's other library: only its version, which the
// start writes to the crash reports.
package pellevan.saypromo

object SayPromo {
    object Version {
        const val name: String = "1.0.0"
    }
}
