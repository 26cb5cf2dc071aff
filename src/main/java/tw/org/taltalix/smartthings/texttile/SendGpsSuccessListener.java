/*
 * Logs a successful response's full JSON at error level under SEND GPS; the response is not
 * otherwise used.
 */
package tw.org.taltalix.smartthings.texttile;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

final class SendGpsSuccessListener implements Response.Listener<JSONObject> {
    @Override
    public void onResponse(JSONObject response) {
        Log.e("SEND GPS",response.toString());
    }
}
