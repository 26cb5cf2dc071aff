/*
 * Volley error callback that writes the failure message to Volley's debug log under the
 * register_token tag, with no retry or user notice.
 */
package tw.org.taltalix.smartthings.texttile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

final class RegisterTokenErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("register_token","Error: " + error.getMessage());
    }
}
