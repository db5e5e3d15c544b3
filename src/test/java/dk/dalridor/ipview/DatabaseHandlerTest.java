/*
 * Calls DatabaseHandler's save, read and delete methods directly on the Robolectric application
 * and checks which addresses end up in the history.
 */
package dk.dalridor.ipview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest extends StandInTestBase {
    @Test
    public void saveIPSkipsEmptyRepeatedAndUnloggedAddresses() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(app);

        db.saveIP(new ip(), app);
        db.saveIP(null, app);
        db.saveIP(new ip("10.0.0.1"), app);
        db.saveIP(new ip("10.0.0.1"), app);
        db.saveLog(false, app);
        db.saveIP(new ip("10.0.0.2"), app);
        assertFalse(db.getLog(app));
        assertEquals(List.of("10.0.0.1"), db.getIPs());

        db.saveLog(true, app);
        db.deleteAll();
        db.saveIP(new ip("10.0.0.2"), app);
        assertEquals(List.of("10.0.0.2"), db.getIPs());
    }
}
