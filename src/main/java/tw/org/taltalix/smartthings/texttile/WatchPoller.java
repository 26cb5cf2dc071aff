package tw.org.taltalix.smartthings.texttile;

class WatchPoller implements Runnable {
    final MainActivity activity;

    WatchPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Refreshes the watch address every 10 seconds, until the activity is destroyed or the
        // thread is interrupted
        while(!activity.isDestroyed()){
            String ip=TextileApi.findArpIpAddress();
            activity.runOnUiThread(new WatchTextUpdater(WatchPoller.this,ip));
            try{
                Thread.sleep(10000);
            }catch (Exception e){
                return;
            }

        }
    }
}
