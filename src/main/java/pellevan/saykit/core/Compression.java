/*
 * Lists the supported compression kinds, each built with its own number.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntriesKt;

public enum Compression {
    GZip(1),
    Brotli(2),
    ZStd(3);

    /**
     * Set in the static block, after the enum constants exist.
     */
    public static final Companion Companion;

    static {
        EnumEntriesKt.enumEntries(new Compression[]{GZip, Brotli, ZStd});
        Companion = new Companion();
    }

    Compression(int i) {
    }
}
