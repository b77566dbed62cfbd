/*
 * Connects the Adjust callback that reports the adid to a suspended coroutine, which it resumes
 * with the id it reads.
 */
package pellevan.saykit.core;

import com.adjust.sdk.OnAdidReadListener;

import kotlinx.coroutines.CancellableContinuation;

public final class AdidReadListener implements OnAdidReadListener {
    public final CancellableContinuation continuation;

    public AdidReadListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onAdidRead(String adid) {
        // Does not resume a continuation that is cancelled or already resumed, because a second
        // resume would throw.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(adid);
        }
    }
}
