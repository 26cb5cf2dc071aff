/*
 * Base of the app tests: each test gets a fresh Host, closed again afterwards, and the shared
 * steps for driving MainActivity through dialogs. Steps wait on conditions through the host rather
 * than sleeping, so dialogs and backend readings can arrive from other threads. chooseRole builds
 * on chooseJacket, which builds on launching the host and making its jacket advertise.
 */
package tw.org.taltalix.smartthings.texttile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Host;

/** A run of the app under its host, with the stand-ins answering, and the steps tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * The address of the host's jacket, used as both the saved jacket and the device_eui of
     * uploads.
     */
    static final String JACKET = "C0:FF:EE:00:1A:2B";
    Host host;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        host.waitUntil(what, condition);
    }

    static String text(Dialog dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        // Title and message are joined, so a search text can match either.
        return shadowOf(alert).getTitle() + "|" + shadowOf(alert).getMessage();
    }

    AlertDialog dialog(String text) throws InterruptedException {
        // Waits until the dialog currently showing contains the text, so older dialogs still open
        // do not match.
        waitFor("a dialog with " + text, () -> Host.dialog() != null && text(Host.dialog()).contains(text));
        return (AlertDialog) Host.dialog();
    }

    void chooseJacket() throws InterruptedException {
        activity = host.launch();
        host.jacket.advertise();
        // The chooser lists the one advertised jacket as item 0.
        shadowOf(dialog("請選擇智慧衣")).clickOnItem(0);
        dialog("請選擇身份");
    }

    void chooseRole(int item) throws InterruptedException {
        chooseJacket();
        // Item 0 is leader and item 1 is crew; the wait ends once the first temperature reading is
        // on screen.
        shadowOf(dialog("請選擇身份")).clickOnItem(item);
        waitFor("the first reading", () -> activity.tempText.getText().length() > 0);
    }

    List<JSONObject> readings(String key, int atLeast) throws InterruptedException {
        // Waits for at least that many uploads under the key, then returns them all.
        waitFor(atLeast + " readings of " + key, () -> host.backend.readings(key).size() >= atLeast);
        return host.backend.readings(key);
    }

    JSONObject lastData(String key) throws Exception {
        List<JSONObject> found = host.backend.readings(key);
        // The newest reading's data object; fails when nothing was uploaded under the key.
        return found.get(found.size() - 1).getJSONObject("data");
    }
}
