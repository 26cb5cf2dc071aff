/*
 * Logs a failed request's message with VolleyLog.d under send_temperture; VolleyLog.d prints only
 * while Volley's debug logging is on.
 */
package tw.org.taltalix.smartthings.texttile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

final class SendTemperatureErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("send_temperture","Error: " + error.getMessage());
    }
}
