/*
 * A named entity for a placement; getType returns 2 here and 1 in NamedProduct, so callers can
 * tell the two apart.
 */
package pellevan.saykit.core;

public final class NamedPlacement implements NamedEntity {
    public final String name;

    public NamedPlacement(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final int getType() {
        return 2;
    }
}
