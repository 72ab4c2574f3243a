/*
 * Shows a sliding panel of quantity buttons for a menu item or an order line and reports the
 * tapped one. The list holds five number buttons followed by a sixth; each of the first five sends
 * itself and its index, "0" to "4", to the constructor's event, and the sixth sends null with
 * "-1"; every tap then hides the panel. setMenuItem and setOrdersMenuItem decide which numbers the
 * five buttons show and which is highlighted, before the panel is shown. setFocusExt slides the
 * panel in and setUnFocusExt slides it out, making it GONE only when the slide ends.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyNutNumber;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;

import java.util.ArrayList;
import java.util.List;

public class NumSelectToolsView extends BaseMainView {
    NumSelectToolsNib view = null;
    /**
     * Index order matters: 0 to 4 are the numbered buttons used by setMenuItem and
     * setOrdersMenuItem, 5 is the extra button.
     */
    List<MyNutNumber> nuts = new ArrayList<>();
    /**
     * Last item passed in; setMenuItem clears _ordersMenuItem, while setOrdersMenuItem leaves
     * _menuItem as it was.
     */
    public CMenuItems _menuItem = null;
    public COrdersMenuItems _ordersMenuItem = null;
    public NumSelectToolsView(final Activity a, ViewGroup vg, final MyEvents event) {
        super(a);
        view = new NumSelectToolsNib(a, vg);

        if (nuts.size() == 0) {
            // The listener receives the nut itself, whose shown number setOrdersMenuItem may have
            // shifted away from index plus one.
            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon1), (TextView) view.vMenuTools.findViewById(R.id.numText1), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(nuts.get(0), "0");
                    }
                    setUnFocusExt();
                }
            }));
            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon2), (TextView) view.vMenuTools.findViewById(R.id.numText2), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(nuts.get(1), "1");
                    }
                    setUnFocusExt();
                }
            }));

            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon3), (TextView) view.vMenuTools.findViewById(R.id.numText3), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(nuts.get(2), "2");
                    }
                    setUnFocusExt();
                }
            }));
            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon4), (TextView) view.vMenuTools.findViewById(R.id.numText4), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(nuts.get(3), "3");
                    }
                    setUnFocusExt();
                }
            }));
            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon5), (TextView) view.vMenuTools.findViewById(R.id.numText5), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(nuts.get(4), "4");
                    }
                    setUnFocusExt();
                }
            }));
            // The sixth button carries no number: it reports a null result with "-1".
            nuts.add(new MyNutNumber((ImageView) view.vMenuTools.findViewById(R.id.numIcon6), (TextView) view.vMenuTools.findViewById(R.id.numText6), new MyEvents() {
                @Override
                public void OnTap(Object result, String cat) {
                    if (event != null) {
                        event.OnTap(null, "-1");
                    }
                    setUnFocusExt();
                }
            }));
        }


        // Starts hidden; a tap on the root view closes the panel.
        mView.setVisibility(View.GONE);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
    }

    @Override
    public void onReloadData() {

    }

    @Override
    public void setFocusExt(BaseView parentView, boolean isShake) {
        // Only acts when hidden, so repeated calls do not restart the slide; bringToFront draws
        // the panel above its siblings.
        if (mView.getVisibility() == View.GONE) {
            mView.setVisibility(View.VISIBLE);
            mView.bringToFront();
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.vMenuTools.setAnimation(anim);
        }
    }
    @Override
    public void setUnFocusExt() {
        // Any running slide-in is cleared before the slide-out starts, and only a visible panel is
        // animated.
        if (mView.getVisibility() == View.VISIBLE) {
            view.vMenuTools.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding waits for the slide to finish so the slide-out stays visible.
                    mView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.vMenuTools.setAnimation(anim);
        }
        // Runs on every call, even when the panel is already hidden.
        hideKeyboard();
    }

    /**
     * Resets the buttons to 1 to 5 with none highlighted and forgets any order line.
     */
    public void setMenuItem(CMenuItems item) {
        _menuItem = item;
        _ordersMenuItem = null;
        for (int i = 0; i < 5; i++) {
            nuts.get(i).setNum(i + 1);
            nuts.get(i).unfocus();
        }
    }

    public void setOrdersMenuItem(COrdersMenuItems item) {
        _ordersMenuItem = item;
        if (item != null && item.isEdit()) {
            // Quantities from 0 up to below 5 keep 1 to 5 and highlight the matching button:
            // quantity 3 highlights index 2, which shows 3, and quantity 0 highlights none.
            if (item.quantity < 5 && item.quantity >= 0) {
                for (int i = 0; i < 5; i++) {
                    nuts.get(i).setNum(i + 1);
                    nuts.get(i).unfocus();
                }
                if (item.quantity > 0) {
                    // The quantity is cast to int first, so 2.5 would highlight index 1, the
                    // button showing 2.
                    nuts.get((int) item.quantity - 1).focus();
                }
            } else {
                // show a window of numbers around the current quantity, which lands on the fourth nut
                for (int i = 0; i < 5; i++) {
                    nuts.get(i).unfocus();
                    if (item.quantity > 0) {
                        // Quantity 7 gives 4, 5, 6, 7, 8; quantity 5 gives 2, 3, 4, 5, 6.
                        nuts.get(i).setNum(((int) item.quantity - 3) + i);
                    }
                }
                // A negative quantity only clears the highlights and leaves the numbers from the
                // previous call.
                if (item.quantity > 0) {
                    nuts.get(3).focus();
                }
            }
        }else {
            // Null or non-editable lines get the plain 1 to 5 with no highlight.
            for (int i = 0; i < 5; i++) {
                nuts.get(i).setNum(i + 1);
                nuts.get(i).unfocus();
            }
        }

    }

    /**
     * Inflates the panel layout, assigns the outer view's mView, and attaches it to the host
     * container filling it.
     */
    class NumSelectToolsNib {
        public ViewGroup vMenuTools;

        public NumSelectToolsNib(Activity a, ViewGroup vg) {
            LayoutInflater vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) vi.inflate(R.layout.zapos_layout_my_num_select_tool_nib, null);
            vMenuTools = (ViewGroup) mView.findViewById(R.id.vMenuTools);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setClickable(true);
            vg.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
