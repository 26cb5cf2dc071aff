package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class PermissionSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    PermissionSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Opens this app's page in the system settings, where the permission can be granted.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
