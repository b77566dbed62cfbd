package pellevan.saykit.core

/** The process lifecycle observer that LifecycleObserverRegistrar adds is LifecycleObserver. */
typealias ProcessLifecycleTracker = LifecycleObserver
