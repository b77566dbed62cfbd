/*
 * Groups a version number with a list of entries and a list of tags, keeping all three exactly as
 * passed in.
 */
package pellevan.saykit.core;

import java.util.List;

public final class VersionedEntries implements Marker {
    public final int version;
    public final List entries;
    public final List tags;

    public VersionedEntries(int i, List list, List list2) {
        this.version = i;
        this.entries = list;
        this.tags = list2;
    }
}
