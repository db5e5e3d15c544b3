/*
 * Subclasses share the paused executor and the running server through pointAt, runFetches and
 * stored(); pointAt has to run before the app fetches, since the server's port is only chosen when
 * it starts.
 */
package dk.dalridor.ipview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ipserver.IpServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts each test from a fresh DatabaseHandler, with the IP server stand-in on 127.0.0.1 and the
 * app pointed at it, and holds the background fetches until runFetches().
 */
abstract class StandInTestBase {
    private final PausedExecutorService fetches = new PausedExecutorService();
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // mInstance is private and static, so reflection nulls it; otherwise it would outlive a
        // test.
        Field instance = DatabaseHandler.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // From here AsyncTask work waits in fetches until runAll, which lets tests decide when
        // answers arrive.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        pointAt("127.0.0.1");
    }

    /** Moves the app to a new stand-in on the given loopback address. */
    void pointAt(String host) throws Exception {
        stopStandIn();
        server = IpServer.start(host, 0);
        URI base = new URI("http", null, host, server.getAddress().getPort(), null, null, null);
        System.setProperty("ipview.server", base.toString());
    }

    /** Stops the stand-in; the app still points at its port, which is now closed. */
    @After
    public void stopStandIn() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The public IPs stored in the history. */
    static List<String> stored() {
        return DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).getIPs();
    }

    /** Runs the fetches that are waiting and delivers their results on the main looper. */
    void runFetches() {
        fetches.runAll();
        // runAll comes first because the tasks it runs post their results to the main looper,
        // which idle() then delivers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
