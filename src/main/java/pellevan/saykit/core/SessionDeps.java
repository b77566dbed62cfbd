/*
 * Supplies the id generator, last session data, crash reporter and current duration used to track
 * sessions.
 */
package pellevan.saykit.core;

import pellevan.shared.common.IdGenerator;
import pellevan.shared.platform.CurrentDuration;

public interface SessionDeps {
    IdGenerator getIdGenerator();

    LastData getLastData();

    CrashReporterProvider getCrashReporter();

    CurrentDuration getCurrentDuration();
}
