/*
 * Supplies the Android Application to code that needs it.
 */
package pellevan.saykit.core;

import android.app.Application;

public interface ApplicationProvider {
    Application getApplication();
}
