package obronor.com;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    static final List<ActivityController<?>> opened = new ArrayList<>();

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
            return open(Robolectric.buildActivity(c, i[0]));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static LoginActivity launch() {
        return open(Robolectric.buildActivity(LoginActivity.class));
    }

    static <T extends Activity> T open(ActivityController<T> screen) {
        opened.add(screen);
        return screen.setup().get();
    }

    /**
     * Closes the screens the test opened, as leaving the app does, so that none lays out or syncs during the next test.
     * The answers to requests still in the app's queue land first: they read the login that the next test resets.
     */
    @After
    public void closeScreens() {
        try {
            requestsLand();
        } catch (AssertionError stillSyncing) {
            // a queue that never empties: close the screens all the same
        }
        for (ActivityController<?> c : opened)
            for (Runnable step : new Runnable[] {c::pause, c::stop, c::destroy})
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // the screen had already gone past this step
                }
        opened.clear();
    }

    /** Lets the answers to the requests in the app's queue land (each answer is handled before its request leaves the queue). */
    public static void requestsLand() {
        waitFor(() -> MyLogin.getInstance().list == null || MyLogin.getInstance().list.isEmpty());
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

    /** Uploads a row to the company of this e-mail on the stand-in, as another device would, and checks it was taken. */
    public static void up(String email, String key, String json) throws Exception {
        String r = server.call(email, "RES_UPLOAD", Map.of("key", key, "data", json));
        assertTrue(r, r.startsWith("{\"status\":0"));
    }

    /** Drops these app singletons (their static _instance), as a fresh app process starts without them. */
    public static void forget(Class<?>... singletons) {
        for (Class<?> c : singletons) ReflectionHelpers.setStaticField(c, "_instance", null);
    }

    /** The first text view under v that shows this text, seen or not (a list row not yet placed counts). */
    public static View find(View v, String text) {
        return find(v, text, false);
    }

    /** The first text view under v that shows this text where the user sees it (hidden screens share texts). */
    public static View findShown(View v, String text) {
        return find(v, text, true);
    }

    static View find(View v, String text, boolean seen) {
        if (v instanceof TextView && (!seen || v.isShown()) && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, seen);
            if (f != null) return f;
        }
        return null;
    }

    /** The first view with this id under v that the user sees (layouts of several screens share ids). */
    public static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shown(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    /** Waits until a list row under root shows this text to the user, then taps the row as its list does. */
    public static void tapRow(View root, String text) {
        waitFor(() -> findShown(root, text) != null);
        View v = findShown(root, text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> l = (AdapterView<?>) v.getParent();
        int p = l.getPositionForView(v);
        l.performItemClick(v, p, l.getItemIdAtPosition(p));
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
