/*
 * Drives the home-screen widget under Robolectric: an update or a tap must make MyWidgetProvider
 * start UpdateWidgetService for the right ids, and the service's fetch must write the Wi-Fi and
 * public address into each widget. Each test triggers the provider, idles the main looper, then
 * calls runStartedService, which checks the start intent and runs the service. It also checks that
 * deleting widgets removes the saved title and that a failed fetch leaves the public address
 * blank.
 */
package dk.dalridor.ipview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Runs the UpdateWidgetService that the provider started, as Android would. */
    private void runStartedService(int... widgetIds) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, UpdateWidgetService.class), started.getComponent());
        assertArrayEquals(widgetIds, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // Flags 0 and start id 1 mimic the first start of the service.
        Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
        runFetches();
    }

    private String widgetText(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.update)).getText().toString();
    }

    @Test
    public void updateShowsLocalAndPublicAddressOnEveryWidget() {
        int[] ids = {1, 2};
        for (int id : ids) {
            widgets.bindAppWidgetId(id, new ComponentName(app, MyWidgetProvider.class));
        }
        // setPackage keeps the broadcast inside this app, so only MyWidgetProvider, bound to both
        // ids, receives it; idling delivers it and the framework passes it on to onUpdate.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(ids);

        for (int id : ids) {
            assertTrue(widgetText(id), widgetText(id).startsWith("WIFI IP: "));
            assertTrue(widgetText(id), widgetText(id).endsWith("\n Public IP: 127.0.0.1"));
        }
        assertEquals(List.of("127.0.0.1"), stored());
    }

    @Test
    public void tappingTheWidgetRefreshesIt() throws Exception {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        runStartedService(id);

        pointAt("::1");
        // Clicking fires the widget's pending intent, which after idling leads to a second service
        // start for the same id.
        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(id);

        // The new fetch comes from ::1, which getHostAddress writes in full form.
        assertTrue(widgetText(id), widgetText(id).endsWith("\n Public IP: 0:0:0:0:0:0:0:1"));
    }

    @Test
    public void removingAWidgetDeletesItsTitle() {
        // The ids used below, 1 and 2, are those Robolectric gives these two widgets.
        widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
        Settings.saveTitlePref(app, 1, "Home");

        // Deleting widget 2 must leave the title saved for 1; deleting 1 must bring back the
        // default R.string.username.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", Settings.loadTitlePref(app));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.username), Settings.loadTitlePref(app));
    }

    @Test
    public void unreachableServerLeavesThePublicAddressBlank() {
        // The port closes before the widget is made, so its first update fetch fails.
        stopStandIn();
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        runStartedService(id);

        assertTrue(widgetText(id), widgetText(id).startsWith("WIFI IP: "));
        assertTrue(widgetText(id), widgetText(id).endsWith("\n Public IP: "));
        assertEquals(List.of(), stored());
    }
}
