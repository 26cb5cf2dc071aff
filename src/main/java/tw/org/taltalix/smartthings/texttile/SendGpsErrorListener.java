/*
 * Records a Volley request failure's message in Volley's debug log under the SEND GPS tag and
 * takes no other action.
 */
package tw.org.taltalix.smartthings.texttile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

final class SendGpsErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("SEND GPS","Error: " + error.getMessage());
    }
}
