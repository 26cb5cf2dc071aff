/*
 * On a click, opens an http VIEW intent for the owner's ip, read at click time so later changes
 * show, started from the activity the owner's own owner holds.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WatchClickListener implements View.OnClickListener {
    final WatchTextUpdater owner;

    WatchClickListener(WatchTextUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Opens the watch's page at the shown ARP address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + owner.ip));
        owner.owner.activity.startActivity(intent);
    }
}
