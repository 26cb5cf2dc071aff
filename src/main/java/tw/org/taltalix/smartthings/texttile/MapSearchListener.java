/*
 * Opens a map search for the text typed into the dialog's field.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

class MapSearchListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText text;
    MapSearchListener(MainActivity a, EditText t){
        this.activity = a;
        this.text = t;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A geo:0,0?q= URI asks for a search by query. Uri.encode escapes the text, e.g. "Taipei
        // 101" becomes "Taipei%20101".
        Uri geoLocation = Uri.parse("geo:0,0?q=" + Uri.encode(text.getText().toString()));
        Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
        // The intent is limited to the Google Maps package, and startActivity throws
        // ActivityNotFoundException when no activity there can handle it.
        intent.setPackage("com.google.android.apps.maps");
        activity.startActivity(intent);
    }
}
