package obronor.com.stores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import obronor.com.Harness;

/** What the stores and purchasing tests share: the company's data on the stand-in, and the screens as a user sees and taps them. */
public abstract class StoresBase extends Harness {
    protected String email;
    /** The module activity on screen. */
    protected Activity st;

    protected void up(String key, String row) throws Exception {
        server.call(email, "RES_UPLOAD", Map.of("key", key, "data", row.replace('\'', '"')));
    }

    /** A list as the server holds it now: RES_DOWNLOAD of the key (with parts k1, v1, ...), its array of that name. */
    protected JsonArray held(String key, String name, String... parts) {
        Map<String, String> p = new HashMap<>(Map.of("key", key, "page", "0"));
        for (int i = 0; i < parts.length; i += 2) p.put(parts[i], parts[i + 1]);
        try {
            return JsonParser.parseString(server.call(email, "RES_DOWNLOAD", p)).getAsJsonObject().getAsJsonArray(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The stock count steps of Milk in a store: the open one (stock now) first. */
    protected JsonArray steps(int store) {
        return held("checkinstores", "checkinstores", "materialid", "1", "storeid", "" + store);
    }

    protected double stock(int store) {
        return steps(store).get(0).getAsJsonObject().get("totalsfix").getAsDouble();
    }

    // ---- the screens, as a user sees and taps them ----

    /** The window on top: the open dialog's, else the activity's. */
    protected View top() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() ? d.getWindow() : st.getWindow()).getDecorView();
    }

    /** The topmost view on screen with this id (0: the topmost list). */
    protected View shown(int id) {
        List<View> l = new ArrayList<>();
        collect(top(), id, l);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    protected static void collect(View v, int id, List<View> l) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (id == 0 ? v instanceof AdapterView : v.getId() == id) l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, l);
    }

    protected View await(int id) {
        View[] v = new View[1];
        waitFor(() -> (v[0] = shown(id)) != null);
        return v[0];
    }

    /** Lets the screens run: app time for their posted work and animations, and frames drawn (pagers scroll while drawn). */
    protected void settle() {
        View d = st.getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            d.draw(c);
        }
    }

    protected void tap(int id) {
        await(id).performClick();
        settle();
    }

    /** For the buttons that act on a touch rather than a click. */
    protected void touch(int id) {
        await(id).dispatchTouchEvent(up());
        settle();
    }

    protected void enter(int id, String text) {
        ((TextView) await(id)).setText(text);
    }

    /** Taps the row of the shown list (0: the open dialog's list, or its row of views) that shows the text. */
    protected void pick(int list, String text) {
        waitFor(() -> {
            AdapterView<?> lv = (AdapterView<?>) shown(list);
            if (lv == null && list == 0) {
                ArrayList<View> l = new ArrayList<>();
                top().findViewsWithText(l, text, View.FIND_VIEWS_WITH_TEXT);
                for (View v = l.isEmpty() ? null : l.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                    if (v.dispatchTouchEvent(up())) return true;
            }
            for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                if (has(row, text)) return lv.performItemClick(row, i, i) || true;
            }
            return false;
        });
        settle();
    }

    protected static MotionEvent up() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
    }

    /** Presses the keys of the open calculator. */
    protected void press(String... keys) {
        for (String k : keys) {
            ArrayList<View> l = new ArrayList<>();
            top().findViewsWithText(l, k, View.FIND_VIEWS_WITH_TEXT);
            for (View v : l) if (((TextView) v).getText().toString().equals(k)) v.performClick();
        }
        settle();
    }

    protected static boolean has(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    protected boolean sees(int id, String text) {
        View v = shown(id);
        return v != null && has(v, text);
    }
}
