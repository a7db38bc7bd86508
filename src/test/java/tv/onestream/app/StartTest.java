/*
 * Starts the app from its one launcher activity, found through the package manager rather than by
 * class name. It signs in with the stub's password, then checks that MainActivity is started and
 * lists exactly the stub's two clients.
 */
package tv.onestream.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.onestream.app.views.MainActivity;

public class StartTest extends AppTest {

    @Test
    public void launcherSignsInAndShowsTheClients() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.onestream.app");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        Activity login = Robolectric.buildActivity(
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class)).setup().get();

        Intent next = signIn(login, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits for both client names, not just for a count of two.
        idleUntil("the clients", () -> row(list(main), "Acme Conferences") >= 0 && row(list(main), "Northwind Talks") >= 0);
        assertEquals(2, list(main).getAdapter().getCount());
        // No toast, so the sign-in failure message was never shown.
        assertNull(ShadowToast.getLatestToast());
    }
}
