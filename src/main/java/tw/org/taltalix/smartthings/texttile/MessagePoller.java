package tw.org.taltalix.smartthings.texttile;

class MessagePoller implements Runnable {
    final MainActivity activity;

    MessagePoller(MainActivity a){
        this.activity = a ;
    }

    @Override
    public void run() {
        // Checks once per second and posts no dialog while one is open (messageDialogOpen). Ends when the
        // activity is destroyed or the thread is interrupted.
        while(!this.activity.isDestroyed()) {
            if (!this.activity.messageDialogOpen && this.activity.messages.size()>0){
                this.activity.runOnUiThread(new ShowMessageRunnable(this));
            }

            try {
                Thread.sleep(1000);
            } catch(Exception ex) {
                return;
            }
        }
    }
}
