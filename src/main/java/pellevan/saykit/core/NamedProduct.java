/*
 * A named entity for a product; getType returns 1 here and 2 in NamedPlacement, so callers can
 * tell the two apart.
 */
package pellevan.saykit.core;

public final class NamedProduct implements NamedEntity {
    public final String name;

    public NamedProduct(String str) {
        this.name = str;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final int getType() {
        return 1;
    }
}
