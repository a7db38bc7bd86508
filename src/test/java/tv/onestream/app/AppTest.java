package tv.onestream.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.onestream.app.controllers.ApiFactory;
import tv.onestream.app.interfaces.IConference;
import tv.onestream.app.views.LoginActivity;
import tv.onestream.app.views.MainActivity;

/**
 * Shared base: the stub server of stubs/ on the app's base URL, main-looper idling, and the steps
 * a user takes from sign-in on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "viewer@example.com";
    protected static final String PASSWORD = "stream-demo";

    @BeforeClass
    public static void startServer() throws Exception {
        // A system property, because each Robolectric sandbox loads this class anew.
        if (System.getProperty("apiserver") == null) {
            Class.forName("ApiServer").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            System.setProperty("apiserver", "up");
        }
    }

    /** Answers still on their way belong to this test's database: they are dropped with it. */
    @After
    public void dropPendingRequests() throws Exception {
        Field queue = ApiFactory.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(ApiFactory.getInstance())).cancelAll("login_req");
        ((RequestQueue) queue.get(ApiFactory.getInstance())).stop();
        // So are Picasso's: Robolectric clears its threads' queues between tests, which can leave
        // a request in its singleton that never ends. The next test starts a Picasso of its own.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) picasso.shutdown();
    }

    /** Runs the main looper, frames included, until the condition holds (10 s at most). */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Types the user and password into the sign-in screen; the intent it starts next, or null. */
    protected static Intent signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signInBtn).performClick();
        idleUntil("sign-in", () -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in as the stub's user and waits for the client list. */
    protected static MainActivity start() {
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleUntil("the clients", () -> list(main).getAdapter().getCount() == 2);
        return main;
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(R.id.main_listview);
    }

    /** For each title: waits for its row on the screen shown, then taps it. */
    protected static void tap(Activity activity, String... titles) {
        for (String title : titles) {
            idleUntil(title, () -> row(list(activity), title) >= 0);
            int position = row(list(activity), title);
            list(activity).performItemClick(null, position, position);
            idleUntil("the next screen", () -> row(list(activity), title) < 0);
        }
    }

    protected static int row(ListView list, String title) {
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((IConference) list.getAdapter().getItem(i)).getTitle())) return i;
        }
        return -1;
    }
}
