/*
 * Shows a popup menu of text rows as a dialog, and tracks the most recent one in the static active
 * field so that creating a new popup dismisses a showing older one. The three constructors differ
 * in placement and sizing. One is anchored at a point and shrinks rows to fit above the screen
 * bottom, one is anchored with scaled rows inside a ScrollView and a caller-given alignment, and
 * one is centred on the screen with a width derived from dp60. Each builds a rounded container, a
 * content view and a list view in code, then calls an init overload. That overload makes one
 * ItemView per string and wires taps to dismiss first and then forward to the caller's MyEvents.
 * Lifting a finger on the vScreen area dismisses the popup.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.items.ItemView;

import java.util.List;

public class DialogChooseMenuPopup extends Dialog implements View.OnClickListener {
    /**
     * The most recently constructed popup. dismiss clears it only while it still points to that
     * instance, so closing an older popup never forgets a newer one.
     */
    static DialogChooseMenuPopup active = null;

    public DialogChooseMenuPopup(Context context, List<String> itemlist, Point location, int w, int ih, MyEvents event) {

        super(context, android.R.style.TextAppearance_Theme);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        // This check runs before active is replaced, so opening a second popup closes the first if
        // it is still showing.
        if(active != null)
            if(active.isShowing())
                active.dismiss();

        active = this;

        // Multiplier for the placeholder heights given to the three containers: 2.5 × dp100 for
        // fewer than six items, otherwise 3.2 × dp100. setViewRect then replaces all three heights
        // with row-based sizes.
        float vertical_space = (itemlist.size() < 6) ? 2.5f : 3.2f;
        int h = ih;

        ViewGroup vScreen = (ViewGroup)findViewById(R.id.vScreen);
        vScreen.setClickable(true);
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        // Example: 10 items with ih = 100, location.y = 1500 and a 2000 px screen give 10·100 + 1
        // + 1500 = 2501 > 2000, so h becomes (2000 − 1500) / 10 = 50. A list that fits keeps h =
        // ih.
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // shrink the rows when the list would run past the bottom of the screen
        h = (itemlist.size() * ih + 1 + location.y > outMetrics.heightPixels) ? (outMetrics.heightPixels - location.y)/itemlist.size() : ih;
        double statusbarheight = ZScreen.getStatusBarHeight(context);

        ViewGroup vContentGroup = new RoundedCornerLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContentGroup.setLayoutParams(lp);
        vScreen.addView(vContentGroup);

        // Sizes nest as follows: the container is w + 2 by n·h + 1, the content is w by n·h + 1 at
        // 0,0, and the list is w − 2 by n·h at 1,1. For example, 5 rows of 80 give a 401 px
        // container and a 400 px list starting one pixel down.
        setViewRect(vContentGroup,
                location.x,
                location.y-(int)statusbarheight,
                w + 2,
                itemlist.size() * h + 1
        );

        RelativeLayout vContent = new RelativeLayout(context);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContent.setLayoutParams(lp2);
        vContentGroup.addView(vContent);

        setViewRect(vContent,
                0,
                0,
                w,
                itemlist.size()*h + 1
        );

        RelativeLayout vList = new RelativeLayout(context);
        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vList.setLayoutParams(lp3);
        vContent.addView(vList);

        setViewRect(vList,
                1,
                1,
                w - 2,
                itemlist.size() * h
        );

        // Uses the five-argument overload, which matches header rows against the zapos_header
        // string and centres text.
        this.init(vList, itemlist, w, h, event);

        vContent.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
    }

    public DialogChooseMenuPopup(Context context, List<String> itemlist, Point location, int w, int ih, int align, MyEvents event) {

        super(context, android.R.style.TextAppearance_Theme);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        if(active != null)
            if(active.isShowing())
                active.dismiss();

        active = this;

        float vertical_space = (itemlist.size() < 6) ? 2.5f : 3.2f;
        // Rows are scaled by ZScreen.zScale; for example ih = 40 at zScale 1.5 gives 60 px. This
        // constructor does no screen-bottom shrinking, so content taller than the screen relies on
        // the ScrollView.
        int h = (int)(ZScreen.zScale * ih);

        ViewGroup vScreen = (ViewGroup)findViewById(R.id.vScreen);
        vScreen.setClickable(true);
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        double statusbarheight = ZScreen.getStatusBarHeight(context);

        ViewGroup vContentGroup = new RoundedCornerLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContentGroup.setLayoutParams(lp);
        vScreen.addView(vContentGroup);

        setViewRect(vContentGroup,
                location.x,
                location.y-(int)statusbarheight,
                w + 2,
                itemlist.size() * h + 1
        );

        // The ScrollView is n·h tall, without the extra pixel the other constructors add, and it
        // wraps a vertical LinearLayout that stacks the rows itself.
        ScrollView vContent = new ScrollView(context);
        vContent.setVerticalScrollBarEnabled(false);
        vContent.setHorizontalScrollBarEnabled(false);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContent.setLayoutParams(lp2);
        vContentGroup.addView(vContent);

        setViewRect(vContent,
                0,
                0,
                w,
                itemlist.size()*h
        );

        final LinearLayout vList = new LinearLayout(context);
        vList.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vList.setLayoutParams(lp3);
        vContent.addView(vList);

        // vList's static type is LinearLayout, so this picks the overload that adds rows without
        // setViewRect positioning.
        this.init(vList, itemlist, w, h, align, event);

        vContent.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
    }

    public DialogChooseMenuPopup(Context context, List<String> itemlist, int w, int ih, MyEvents event) {

        super(context, android.R.style.TextAppearance_Theme);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        if(active != null)
            if(active.isShowing())
                active.dismiss();

        active = this;

        // Here vertical_space also sets the popup width: wn = zScale · vertical_space · dp60. For
        // example, with zScale 1 and dp60 = 120 px, four items give 336 px and eight items give
        // 384 px.
        float vertical_space = (itemlist.size() < 6) ? 2.8f : 3.2f;
        int h = (int)(ih * ZScreen.zScale);
        int wn = (int)(ZScreen.zScale * vertical_space * context.getResources().getDimension(R.dimen.dp60));

        ViewGroup vScreen = (ViewGroup)findViewById(R.id.vScreen);
        vScreen.setClickable(true);
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        // Example: on a 1080×1920 screen with wn = 336 and 4 rows of 100, location is (540 − 168,
        // 960 − 200) = (372, 760), before the status bar height is subtracted below.
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // centred on the screen
        Point location = new Point(outMetrics.widthPixels/2 - wn/2, outMetrics.heightPixels/2 - (itemlist.size() * h)/2);
        double statusbarheight = ZScreen.getStatusBarHeight(context);

        ViewGroup vContentGroup = new RoundedCornerLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContentGroup.setLayoutParams(lp);
        vScreen.addView(vContentGroup);

        setViewRect(vContentGroup,
                location.x,
                location.y-(int)statusbarheight,
                wn,
                itemlist.size() * h + 1
        );

        RelativeLayout vContent = new RelativeLayout(context);

        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vContent.setLayoutParams(lp2);
        vContentGroup.addView(vContent);

        setViewRect(vContent,
                0,
                0,
                wn,
                itemlist.size()*h + 1
        );

        RelativeLayout vList = new RelativeLayout(context);
        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(vertical_space * context.getResources().getDimension(R.dimen.dp100)));
        vList.setLayoutParams(lp3);
        vContent.addView(vList);

        setViewRect(vList,
                1,
                1,
                wn - 2,
                itemlist.size() * h
        );

        this.init(vList, itemlist, wn, h, event);

        // This centred variant fades in rather than sliding from the top.
        vContent.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));

        Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
    }

    /**
     * A row whose text equals the zapos_please_choose string becomes a grey header built with −1
     * and no tap event. Other rows get k, which counts only non-header rows, while their vertical
     * offset h·i counts every row. For example, [header, A, B] gives A k = 0 at y = h and B k = 1
     * at y = 2h.
     */
    void init(RelativeLayout vList, List<String> itemlist, int w, int h, int align, final MyEvents event) {
        String header = vList.getResources().getString(R.string.zapos_please_choose);
        int k = 0;

        for(int i = 0; i < itemlist.size(); i++) {
            if(!itemlist.get(i).equals(header)) {
                ItemView cmd = new ItemView(k, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, align);

                setViewRect(parent,
                        0,
                        h * i,
                        w,
                        h
                );

                // The popup is dismissed before the caller's callback runs, so the callback can
                // open another popup without this one still tracked as active.
                cmd.setEvent(new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String textvalue) {
                        dismiss();
                        if (event != null)
                            event.OnTap(sender, textvalue);
                    }
                });

                vList.addView(parent);
                ++k;
            } else {
                ItemView cmd = new ItemView(-1, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, align);
                parent.setBackgroundColor(Color.rgb(235, 235, 235));

                setViewRect(parent,
                        0,
                        h * i,
                        w,
                        h
                );

                vList.addView(parent);
            }
        }
    }

    /**
     * Same header and index rules as the RelativeLayout version, but rows are not placed with
     * setViewRect. The LinearLayout stacks them in list order, so header rows simply take their
     * place in that order.
     */
    void init(LinearLayout vList, List<String> itemlist, int w, int h, int align, final MyEvents event) {
        String header = vList.getResources().getString(R.string.zapos_please_choose);
        int k = 0;

        for(int i = 0; i < itemlist.size(); i++) {
            if(!itemlist.get(i).equals(header)) {
                ItemView cmd = new ItemView(k, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, align);

                cmd.setEvent(new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String textvalue) {
                        dismiss();
                        if (event != null)
                            event.OnTap(sender, textvalue);
                    }
                });

                vList.addView(parent);
                ++k;
            } else {
                ItemView cmd = new ItemView(-1, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, align);
                parent.setBackgroundColor(Color.rgb(235, 235, 235));

                vList.addView(parent);
            }
        }
    }

    /**
     * Header rows are detected with the zapos_header string, and every row is centred. Header rows
     * get −1 and no tap event, but unlike the other overloads they keep their default background.
     */
    void init(RelativeLayout vList, List<String> itemlist, int w, int h, final MyEvents event)
    {
        String header = vList.getResources().getString(R.string.zapos_header);
        int k = 0;

        for(int i = 0; i < itemlist.size(); i++) {
            if(!itemlist.get(i).equals(header)) {
                ItemView cmd = new ItemView(k, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, Gravity.CENTER);

                setViewRect(parent,
                        0,
                        h * i,
                        w,
                        h
                );

                cmd.setEvent(new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String textvalue) {
                        dismiss();
                        if (event != null)
                            event.OnTap(sender, textvalue);
                    }
                });

                vList.addView(parent);
                ++k;
            } else {
                ItemView cmd = new ItemView(-1, itemlist.get(i));

                ViewGroup parent = cmd.getView(vList.getContext(), w, h, Gravity.CENTER);

                setViewRect(parent,
                        0,
                        h * i,
                        w,
                        h
                );

                vList.addView(parent);
            }
        }
    }

    /**
     * Every row is tappable and built with its position i, with no header detection. cmd.id is
     * taken from _itemlistno at the same position, so that list must hold at least as many entries
     * as itemlist or get throws IndexOutOfBoundsException.
     */
    void init(RelativeLayout vList, final List<Integer> _itemlistno, List<String> itemlist, int w, int h, final MyEvents event) {
        for(int i = 0; i < itemlist.size(); i++) {
            ItemView cmd = new ItemView(i, itemlist.get(i));

            ViewGroup parent = cmd.getView(vList.getContext(), w, h, Gravity.CENTER);

            setViewRect(parent,
                    0,
                    h * i,
                    w,
                    h
            );

            cmd.setEvent(new MyEvents() {
                @Override
                public void OnTap(Object sender, String textvalue) {
                    dismiss();
                    if(event != null)
                        event.OnTap(sender, textvalue);
                }
            });

            cmd.id = _itemlistno.get(i);

            vList.addView(parent);
        }
    }

    /**
     * Gives v RelativeLayout params of the given size, pinned to the parent's top, with x and y as
     * the left and top margins. The float arguments are truncated to int.
     */
    public void setViewRect(View v, float x, float y, float w, float h) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int)x;
        params.topMargin = (int)y;
        v.setLayoutParams(params);
    }

    /**
     * Clears the static tracker only when it still refers to this popup, leaving a newer active
     * popup in place.
     */
    public void dismiss() {
        super.dismiss();
        if(active == this)
            active = null;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
