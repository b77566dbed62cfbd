/*
 * Stateless Config implementation, exposed as one shared INSTANCE singleton.
 */
package pellevan.saykit.core;

public final class EmptyConfig implements Config {
    public static final EmptyConfig INSTANCE = new EmptyConfig();
}
