package tw.org.taltalix.smartthings.texttile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class RevokeTokenErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        b.a.a.y.a("revoke_token","Error: " + error.getMessage());
    }
}
