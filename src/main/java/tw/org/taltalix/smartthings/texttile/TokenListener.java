/*
 * Receives the Firebase instance id result requested in MainActivity.onCreate and passes the token
 * to TextileApi.registerDevice only when the task succeeded.
 */
package tw.org.taltalix.smartthings.texttile;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

class TokenListener implements OnCompleteListener<InstanceIdResult> {
    final MainActivity activity;

    TokenListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        //如果無法確認得到token 則先不登入
        if (!task.isSuccessful()) {
            Log.w(activity.logTag, "getInstanceId failed", task.getException());
            return;
        }
        // Only the fact of receipt is logged, never the token value, before it is handed to
        // TextileApi.
        String token=task.getResult().getToken();
        Log.e(activity.logTag,"TOKEN received");
        TextileApi.registerDevice(activity,token);
    }
}
