// Stand-in for the maker's shared library (pellevan.shared): a dependency type with no members.
package pellevan.shared.common

/**
 * Session dependency type named by SessionDeps; it declares no members.
 */
interface IdGenerator
