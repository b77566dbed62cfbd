/*
 * Holds a shared timeout of ten seconds as a Kotlin Duration, which is packed into a long.
 */
package pellevan.saykit.core;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public abstract class Timeouts {
    public static final int CLASS_INIT = 0;
    public static final long timeout = DurationKt.toDuration(10, DurationUnit.SECONDS);
}
