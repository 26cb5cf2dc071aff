/*
 * Stand-in for Firebase's instance-id service (a push and sign-in service; not rebuilt), with the
 * members this app calls. getInstanceId hands back a real play-services-tasks Task that completes
 * with this install's token.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final InstanceIdResult result = new InstanceIdResult();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
