/*
 * Runs on the UI thread for each WatchPoller result: it shows the found address or blank text,
 * enables the watch button only when an address exists, and attaches a fresh click listener.
 */
package tw.org.taltalix.smartthings.texttile;

import android.widget.TextView;

class WatchTextUpdater implements Runnable {
    final WatchPoller owner;
    final String ip;

    WatchTextUpdater(WatchPoller owner, String ip) {
        this.owner = owner;
        this.ip=ip;
    }

    @Override
    public void run() {
        TextView view = owner.activity.watchText;
        view.setText(ip==null?"":ip);
        owner.activity.watchButton.setEnabled(ip!=null);
        owner.activity.watchButton.setOnClickListener(new WatchClickListener(WatchTextUpdater.this));
    }
}
