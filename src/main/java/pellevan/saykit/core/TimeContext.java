/*
 * Exposes a logger, a task scheduler and a current-duration source together.
 */
package pellevan.saykit.core;

import pellevan.shared.platform.CurrentDuration;

public interface TimeContext {
    Logger getLogger();

    TaskScheduler getTaskScheduler();

    CurrentDuration getCurrentDuration();
}
