package pellevan.shared.manager

/**
 * Advertising-id dependency type named by AdvertisingDependencies; it declares no members.
 */
interface AdvertisingIdManager
