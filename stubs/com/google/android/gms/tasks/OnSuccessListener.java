// Stand-in for play-services-tasks: the listener a successful Task calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
