/*
 * Posted after heat is switched on, it requests a temperature reading only when the activity holds
 * a connection that reports itself connected.
 */
package tw.org.taltalix.smartthings.texttile;

class HeatRefreshTask implements Runnable {
    final HeatToggleListener owner;

    HeatRefreshTask(HeatToggleListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.connection!=null && owner.activity.connection.isConnected()){
            owner.activity.connection.readTemperature();
        }
    }
}
