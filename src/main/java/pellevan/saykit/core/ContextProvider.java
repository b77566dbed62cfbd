/*
 * Supplies an Android Context to code that needs one.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
