package pellevan.saykit.core;

import com.adjust.sdk.OnAdidReadListener;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public final class AdidReadListener implements OnAdidReadListener {
    public final CancellableContinuation continuation;

    public AdidReadListener(CancellableContinuation cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override
    public final void onAdidRead(String str) {
        CancellableContinuation cancellableContinuationImpl = this.continuation;
        // Resumes only while the continuation is active. A cancelled or already-resumed
        // continuation is left alone, which avoids a second resume. A null adid is passed through
        // as null.
        if (cancellableContinuationImpl.isActive()) {
            Result.Companion companion = Result.Companion;
            cancellableContinuationImpl.resumeWith(str);
        }
    }
}
