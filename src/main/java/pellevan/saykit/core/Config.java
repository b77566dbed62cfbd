package pellevan.saykit.core;

/**
 * A config of the SDK; EmptyConfig is the one that holds nothing.
 */
public interface Config {
}
