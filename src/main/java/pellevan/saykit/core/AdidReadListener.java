package pellevan.saykit.core;

import com.adjust.sdk.OnAdidReadListener;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class AdidReadListener implements OnAdidReadListener {
    public final CancellableContinuationImpl continuation;

    public AdidReadListener(CancellableContinuationImpl cancellableContinuationImpl) {
        this.continuation = cancellableContinuationImpl;
    }

    @Override
    public final void onAdidRead(String str) {
        CancellableContinuationImpl cancellableContinuationImpl = this.continuation;
        // Resumes only while the continuation is active. A cancelled or already-resumed
        // continuation is left alone, which avoids a second resume. A null adid is passed through
        // as null.
        if (cancellableContinuationImpl.isActive()) {
            Result.Companion companion = Result.Companion;
            cancellableContinuationImpl.resumeWith(Result.constructor_impl(str));
        }
    }
}
