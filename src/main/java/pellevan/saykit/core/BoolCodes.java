package pellevan.saykit.core;

public abstract class BoolCodes {
    /**
     * Only exactly 1 is true. 0, 2 and -1 are all false.
     */
    public static final boolean isOne(int i) {
        return i == 1;
    }

    // The live updates read the same test under this name.
    public static final boolean isTrue(int i) {
        return isOne(i);
    }
}
