package pellevan.saykit.core;

/**
 * Dependency type named by the container interfaces; it declares no members.
 */
public interface PlatformInfo {
}
