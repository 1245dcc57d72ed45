// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (Play services
// is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
