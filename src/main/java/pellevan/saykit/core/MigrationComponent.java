package pellevan.saykit.core;

/**
 * A part that carries data over from an earlier version of the SDK.
 */
public interface MigrationComponent {
}
