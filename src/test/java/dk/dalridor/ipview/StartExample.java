/*
 * Runs the app once under Robolectric and prints what a user would see: Settings' local, public
 * and reverse-name fields, its history and log switch, then the text of one widget. It starts its
 * own IpServer from the ipview.server property and holds AsyncTask work in a paused executor, so
 * each step is followed by runFetches. The server is stopped in finally, so its port is released
 * even when a step throws.
 */
package dk.dalridor.ipview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ipserver.IpServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would, with Robolectric as the host, against the IP server stand-in that
 * it starts at -Dipview.server, and prints what the screen and a home-screen widget show. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final PausedExecutorService fetches = new PausedExecutorService();

    private void runFetches() {
        fetches.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        URI base = URI.create(System.getProperty("ipview.server"));
        HttpServer standIn = IpServer.start(base.getHost(), base.getPort());
        // Set after the server starts and before the activity, so every fetch the screen and
        // service queue waits for runFetches.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        try {
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            runFetches();
            for (int id : new int[] {R.id.LocalIP, R.id.WanIP, R.id.rdns}) {
                TextView view = settings.findViewById(id);
                System.out.println(settings.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
            ListAdapter history = ((ListView) settings.findViewById(R.id.ipList)).getAdapter();
            for (int i = 0; i < history.getCount(); i++) {
                System.out.println("history: " + history.getItem(i));
            }
            System.out.println("log: " + ((Switch) settings.findViewById(R.id.logSwitch)).isChecked());

            Application app = RuntimeEnvironment.getApplication();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
            // createWidget has the provider start UpdateWidgetService; the service is built from
            // that intent and given a start command, as Android would do.
            Robolectric.buildService(UpdateWidgetService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
            runFetches();
            System.out.println("widget: " + ((TextView) widgets.getViewFor(widgetId)).getText());
        } finally {
            standIn.stop(0);
        }
    }
}
