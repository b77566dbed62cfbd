// Stand-in for the maker's shared library (pellevan.shared): a dependency type with no members.
package pellevan.shared.manager

/**
 * Advertising-id dependency type named by AdvertisingDependencies; it declares no members.
 */
interface AdvertisingIdManager
