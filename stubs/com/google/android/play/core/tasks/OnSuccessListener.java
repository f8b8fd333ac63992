// Stand-in for Play Core's com.google.android.play.core.tasks.OnSuccessListener (no registry serves
// com.google.android.play:core).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
