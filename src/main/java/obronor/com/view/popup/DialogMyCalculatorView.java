/*
 * Shows a calculator panel at a given point over a full-window touch area, and a tap outside the
 * panel dismisses the dialog. Every key shares one listener body that branches on the key's label.
 * Digits build up the display text, while operator keys call calculate, which folds the shown
 * number into total using the pending operator. The fields total, op and fresh carry the state
 * from one key press to the next.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

/**
 * Calculator popup in the given screen rect, seeded with a value; OK hands the result to
 * event.OnTap as a Double.
 */
public class DialogMyCalculatorView extends Dialog {

    /**
     * At four keys per row this makes five rows, the last holding only C and OK.
     */
    static final String[] KEYS = {"7", "8", "9", "/", "4", "5", "6", "x", "1", "2", "3", "-", "0", ".", "=", "+", "C", "OK"};
    TextView screen;
    /**
     * total is the running result, op is the operator waiting for its right-hand number, and fresh
     * means the next digit replaces the display instead of appending to it.
     */
    double total = 0;
    String op = "";
    boolean fresh = true;

    public DialogMyCalculatorView(Activity context, double value, Point point, int width, int height, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // A transparent window background means only the panel is drawn over the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        ViewGroup vLayout = (ViewGroup) findViewById(R.id.vScreen);
        vLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning true for every event claims the whole gesture, and the dialog closes
                // on release.
                if (e.getAction() == MotionEvent.ACTION_UP) dismiss();
                return true;
            }
        });

        RoundedCornerLayout lMain = new RoundedCornerLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = point.x;
        // The status bar height is taken off the given y, e.g. y 300 with a 24 px bar gives a top
        // margin of 276.
        params.topMargin = point.y - ZScreen.getStatusBarHeight(context);
        lMain.setLayoutParams(params);
        vLayout.addView(lMain);

        LinearLayout lView = new LinearLayout(context);
        lView.setOrientation(LinearLayout.VERTICAL);
        lView.setBackgroundColor(Color.DKGRAY);
        // Being clickable, the panel consumes touches inside it, so they never reach vLayout's
        // listener and close the dialog.
        lView.setClickable(true);
        lView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        lMain.addView(lView);

        screen = new TextView(context);
        screen.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        screen.setTextColor(Color.WHITE);
        screen.setTextSize(24);
        screen.setText(format(value));
        // The display and each of the five key rows take weight 1, so the display gets a sixth of
        // the height.
        lView.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 4 == 0) {
                row = new LinearLayout(context);
                lView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            final Button b = new Button(context);
            b.setText(KEYS[i]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = b.getText().toString();
                    if (key.equals("OK")) {
                        calculate("");
                        if (event != null) event.OnTap(total, key);
                        dismiss();
                    } else if (key.equals("C")) {
                        total = 0;
                        op = "";
                        fresh = true;
                        screen.setText("0");
                    } else if ("+-x/=".contains(key)) {
                        // "=" leaves no operator pending, so the next operator key first copies
                        // the shown result into total.
                        calculate(key.equals("=") ? "" : key);
                    } else {
                        // After an operator, "=" or C, the first digit typed replaces the display.
                        String s = fresh ? "" : screen.getText().toString();
                        // A second decimal point is ignored, and "." on an empty entry gives "0.".
                        if (!(key.equals(".") && s.contains(".")))
                            screen.setText(s.isEmpty() && key.equals(".") ? "0." : s + key);
                        fresh = false;
                    }
                }
            });
            row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    // Applies the pending operator to the number typed since, shows the total and keeps next as
    // the pending operator.
    void calculate(String next) {
        // An operator pressed right after another only replaces the pending one: 5 + x 3 = shows
        // 15, because "+" sets total 5 and "x" then just swaps op before 3 arrives.
        if (fresh && !op.isEmpty()) {
            op = next;
            return;
        }
        // With no operator pending, total simply becomes the shown number, e.g. the first number
        // typed, or the result after "=".
        double v = Double.parseDouble(screen.getText().toString());
        if (op.equals("+")) total += v;
        else if (op.equals("-")) total -= v;
        else if (op.equals("x")) total *= v;
        else if (op.equals("/")) total /= v;
        else total = v;
        op = next;
        fresh = true;
        screen.setText(format(total));
    }

    static String format(double v) {
        // Finite whole values print without ".0", e.g. 15.0 shows as "15", while 2.5 stays "2.5";
        // a division by zero shows "Infinity" and 0/0 shows "NaN".
        return v == Math.rint(v) && !Double.isInfinite(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
