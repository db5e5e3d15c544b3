/*
 * Opens the Settings screen under Robolectric against the local IpServer and checks the addresses
 * shown, what refresh adds to the history, copying to the clipboard, the log switch with its Clear
 * log dialog, the help link and failed fetches. Fetches the screen queues only run when runFetches
 * is called, so launch and refresh first set up or click and then run them. Results are read both
 * from the screen and from the stored list, so display and storage are checked apart.
 */
package dk.dalridor.ipview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTestBase {
    /**
     * Java's getHostAddress writes the IPv6 loopback in this full form, not as ::1, and that is
     * the text the server answers with and the screen shows.
     */
    private static final String IPV6_LOOPBACK = "0:0:0:0:0:0:0:1";

    private Settings launch() {
        // setup() takes the activity to resumed, and runFetches then finishes what it queued, so
        // the fields hold answers before any assertion.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        runFetches();
        return settings;
    }

    private static String text(Settings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static List<String> history(Settings settings) {
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.ipList)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private void refresh(Settings settings) {
        settings.findViewById(R.id.refreshButton).performClick();
        runFetches();
    }

    @Test
    public void openShowsLocalAndPublicAddressAndStoresIt() throws Exception {
        Settings settings = launch();

        String local = text(settings, R.id.LocalIP);
        if (!local.equals("WIFI not connected.")) {
            for (String line : local.split("\n")) {
                assertTrue(line, InetAddress.getByName(line).isSiteLocalAddress());
            }
        }
        assertEquals("127.0.0.1", text(settings, R.id.WanIP));
        assertEquals(InetAddress.getByName("127.0.0.1").getCanonicalHostName(), text(settings, R.id.rdns));
        assertEquals(List.of("127.0.0.1"), history(settings));
        assertEquals(List.of("127.0.0.1"), stored());
    }

    @Test
    public void refreshAddsOnlyNewAddressesToHistory() throws Exception {
        Settings settings = launch();

        // Moving the server to ::1 makes the next fetch come from the IPv6 loopback; the second
        // refresh gets the same address again and must not add a row.
        pointAt("::1");
        refresh(settings);
        assertEquals(IPV6_LOOPBACK, text(settings, R.id.WanIP));
        refresh(settings);

        assertEquals(List.of("127.0.0.1", IPV6_LOOPBACK), history(settings));
        assertEquals(List.of("127.0.0.1", IPV6_LOOPBACK), stored());
    }

    @Test
    public void tappingAnAddressCopiesIt() {
        Settings settings = launch();
        ClipboardManager clipboard = settings.getSystemService(ClipboardManager.class);

        settings.findViewById(R.id.WanIP).performClick();
        assertEquals("127.0.0.1", clipboard.getText().toString());
        settings.findViewById(R.id.LocalIP).performClick();
        assertEquals(text(settings, R.id.LocalIP), clipboard.getText().toString());
        ListView list = settings.findViewById(R.id.ipList);
        list.performItemClick(null, 0, 0);
        assertEquals("127.0.0.1", clipboard.getText().toString());

        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Copied to clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logSwitchStopsStoringAndAsksToClearTheLog() throws Exception {
        Settings settings = launch();
        Switch log = settings.findViewById(R.id.logSwitch);
        assertTrue(log.isChecked());

        // Turning logging off raises the Clear log dialog; the negative button keeps the existing
        // history, and idling the main looper lets the click's work finish.
        log.setChecked(false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear log", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pointAt("::1");
        refresh(settings);
        assertEquals(List.of("127.0.0.1"), history(settings));
        Switch logAfterRestart = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.logSwitch);
        assertFalse(logAfterRestart.isChecked());

        log.setChecked(true);
        refresh(settings);
        assertEquals(List.of("127.0.0.1", IPV6_LOOPBACK), history(settings));

        log.setChecked(false);
        // This time the positive button empties both the shown history and the stored list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), history(settings));
        assertEquals(List.of(), stored());
    }

    @Test
    public void helpOpensTheSiteOrSaysNoBrowserIsFound() {
        Settings settings = launch();

        settings.findViewById(R.id.helpButton).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://ipview.example"), browser.getData());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves an intent, so the second tap takes the app's no-browser path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.helpButton).performClick();
        assertEquals("Browser not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerOrAnswerWithoutSeparatorShowsErrorAndStoresNothing() throws Exception {
        // With the server stopped its port is closed, so the first fetch fails outright.
        stopStandIn();
        Settings settings = launch();

        assertEquals("Error!", text(settings, R.id.rdns));
        assertEquals(List.of(), history(settings));
        assertEquals(List.of(), stored());

        // Port 0 takes a free port; this server answers every path with the same text, which has
        // no | separator.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "Service Unavailable".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // This overrides the address set by pointAt for the rest of this test only; the next
        // test's @Before sets it again.
        System.setProperty("ipview.server", "http://127.0.0.1:" + page.getAddress().getPort());
        refresh(settings);
        page.stop(0);

        // A malformed answer is expected to leave the public address empty and store nothing.
        assertEquals("", text(settings, R.id.WanIP));
        assertEquals("Error!", text(settings, R.id.rdns));
        assertEquals(List.of(), stored());
    }

    @Test
    public void launcherOpensTheScreenAndLeavingItEndsAppIndexing() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        for (int id : new int[] {R.id.LocalIP, R.id.WanIP, R.id.rdns, R.id.ipList}) {
            assertNotNull(settings.findViewById(id));
        }
        assertEquals("Help", ((Button) settings.findViewById(R.id.helpButton)).getText().toString());
        assertEquals("Refresh", ((Button) settings.findViewById(R.id.refreshButton)).getText().toString());

        // AppIndexApi start and end throw IllegalStateException on a client that isn't connected,
        // so getting through pause, stop and destroy without an exception is part of what this
        // checks.
        controller.pause().stop().destroy();
        assertTrue(settings.isDestroyed());
    }
}
