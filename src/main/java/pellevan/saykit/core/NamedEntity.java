/*
 * Gives each entity a name string and an int type code.
 */
package pellevan.saykit.core;

/**
 * Something the game names: a placement or a product, told apart by its type.
 */
public interface NamedEntity {
    String getName();

    int getType();
}
