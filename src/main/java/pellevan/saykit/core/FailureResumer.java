/*
 * Bridges a Play services Task failure into a coroutine: onFailure resumes the waiting
 * continuation with the exception wrapped as a failed Result. The isActive check leaves a
 * continuation that is already resumed or cancelled untouched.
 */
package pellevan.saykit.core;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class FailureResumer implements OnFailureListener {
    public final CancellableContinuationImpl continuation;

    public FailureResumer(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onFailure(Exception it) {
        CancellableContinuationImpl continuation = this.continuation;
        if (continuation.isActive()) {
            continuation.resumeWith(ResultKt.createFailure(it));
        }
    }
}
