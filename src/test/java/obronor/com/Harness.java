package obronor.com;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.restaurant.R;
import obronor.com.zaposvn.LoginActivity;
import standin.StandInServer;

/** Shared test setup: the stand-in server in this JVM, a fresh company, and the app driven from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected static StandInServer server;
    static int seq;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = new StandInServer(0).start();
        System.setProperty("pos.server", server.baseUrl());
        MyLogin.stopInstance();
        MyLogin.getInstance().company = null;
        MyLogin.getInstance().user = null;
    }

    /** Idles the main looper in small steps of app time until the condition holds (replies come from other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static String newEmail() {
        return "owner" + (++seq) + "x" + System.nanoTime() + "@shop.test";
    }

    /** Registers a company on the stand-in directly (typeid 2 = restaurant), as the app's registration form does. */
    public static String signUp(String email, String password, int typeid) throws Exception {
        String r = server.call(null, "RES_SIGNUP5", Map.of("email", email, "password", password, "companyname", "Test Shop",
                "typeid", "" + typeid, "currency", "$", "currencyname", "USD"));
        if (!r.startsWith("{\"status\":0")) throw new AssertionError(r);
        return email;
    }

    public static void type(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        v.setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    /** Starts the next activity the given one asked for, as the system would. */
    public static Activity next(Activity from) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> c = Class.forName(i[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, i[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in from the launcher's form and returns the module activity the app opens. */
    public static Activity logIn(String email, String password) {
        LoginActivity a = launch();
        type(a, R.id.tfEmail, email);
        type(a, R.id.tfPassword, password);
        click(a, R.id.bLogin);
        return next(a);
    }

    /** A new restaurant company, logged in: the POS module. */
    public static Activity newShop() throws Exception {
        return logIn(signUp(newEmail(), "secret1", 2), "secret1");
    }

    /** Drops these app singletons (their static _instance), as a fresh app process starts without them. */
    public static void forget(Class<?>... singletons) {
        for (Class<?> c : singletons) ReflectionHelpers.setStaticField(c, "_instance", null);
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
