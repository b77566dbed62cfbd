// Stand-in for play-services-tasks: the listener a failed Task calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
