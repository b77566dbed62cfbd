package pellevan.shared.common

/**
 * Session dependency type named by SessionDeps; it declares no members.
 */
interface IdGenerator
