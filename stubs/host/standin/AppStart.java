/*
 * The app's start under Robolectric, its host (no test): the host's part, then the jacket and the
 * strap advertise, and what the first screen shows is printed. README names the command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tw.org.taltalix.smartthings.texttile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host(true);
        MainActivity activity = host.launch();
        host.jacket.advertise();
        host.strap.advertise();
        host.waitUntil("the device chooser", () -> Host.dialog() != null);
        System.out.println(Host.screen(activity));
        host.close();
    }
}
