/*
 * Shows a popup dialog that lists the task groups whose inorout value equals the caller's value,
 * placed at a given screen point. The constructor builds the whole view tree at once. A rounded
 * container is placed by setViewRect inside the layout's vScreen group, and it holds a
 * RelativeLayout, a ScrollView and a vertical LinearLayout. That list gets one item view per
 * matching CGroupTasks from DataGTasks. Choosing an item passes its data to the caller's MyEvents
 * through OnSelectChanged and then closes the dialog.
 */
package obronor.com.zapos.wallets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

public class DialogChooseTasksView extends Dialog implements View.OnClickListener {

    MyEvents pevent = null;
    LinearLayout content = null;

    public DialogChooseTasksView(final Context context, final int inorout, Point point, final int width, final int height, MyEvents _event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pevent = _event;
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        final ViewGroup group = (ViewGroup) this.findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both branches return true, so the background takes the whole gesture, but only
                // the ACTION_UP event closes the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogChooseTasksView.this.dismiss();
                    return true;
                }
                return true;
            }
        });

        // The status bar height is subtracted from the caller's point.y before it becomes the top
        // margin, so the popup's top is measured from below the status bar.
        double status = ZScreen.getStatusBarHeight(context);
        double dp45 = context.getResources().getDimension(R.dimen.dp45);
        // The popup is six rows of the scaled dp45 tall. The cast comes before the multiply, so a
        // scaled 67.5 becomes 67 and gives 402 px.
        dp45 = dp45 * ZScreen.zScale;

        RoundedCornerLayout mView = new RoundedCornerLayout(context);
        // These 320-high params are replaced straight away by setViewRect.
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        group.addView(mView);
        // The rounded container is 2 px wider than the inner popup placed at its origin on the
        // next lines.
        setViewRect(mView, point.x, point.y - (int) status, width + 2, (int) dp45 * 6);

        RelativeLayout popup = new RelativeLayout(context);
        popup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        mView.addView(popup);
        setViewRect(popup, 0, 0, width, (int) dp45 * 6);

        ScrollView mainview = new ScrollView(context);
        mainview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popup.addView(mainview);

        content = new LinearLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        mainview.addView(content);

        for (int i = 0; i < DataGTasks.getInstance().gtasks.size(); i++) {

            CGroupTasks item = DataGTasks.getInstance().gtasks.get(i);
            // Task groups whose inorout differs from the argument get no row.
            if (item.inorout == inorout) {
                ViewGroup view = item.getItemView(context, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object data) {
                        super.OnSelectChanged(data);
                        if (pevent != null) {
                            pevent.OnSelectChanged(data);
                        }
                        // The caller is notified first and the dialog closes after, so the
                        // listener still runs if closing fails.
                        DialogChooseTasksView.this.dismiss();
                    }
                });
                ZScreen.applyScreenSize(view);
                content.addView(view);
            }
        }

        popup.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
        Until.addAdsView(context, (ViewGroup) this.findViewById(R.id.adViewArea));
    }


    /**
     * Builds size-fixed RelativeLayout params anchored to the parent top, with x and y as the left
     * and top margins. Float arguments are cut toward zero, so 10.9 becomes 10.
     */
    public void setViewRect(View view, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onClick(View v) {
        dismiss();
    }

}
