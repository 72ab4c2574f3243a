/*
 * Represents one selectable page of a top bar. It wraps a view, remembers that view's original
 * background, and on click becomes the owning MyTopBarView's active page before sending OnTap with
 * its index as a string. setFocus first calls setUnFocus on whatever page call.actived holds, so
 * only one page per bar carries focus styling at a time. Both a plain TextView and a ViewGroup are
 * handled. For a group, the direct TextView children are restyled and the direct ViewGroup
 * children are shown on focus and hidden on unfocus.
 */
package obronor.com.zapos.common;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

public class MyTopBarPage {
    /**
     * A value of -1 means no focus background resource is swapped in, so only the text styling
     * changes.
     */
    int index =-1;
    int resIDFocus =-1;
    Drawable bg=null;
    MyTopBarView call=null;
    MyEvents events=null;
    View view=null;
    public MyTopBarPage(MyTopBarView c, View v, int resIDFocus, final int index, MyEvents e){
        this.call=c;
        this.view=v;
        this.resIDFocus=resIDFocus;
        this.index =index;
        this.events=e;
        // The original background is kept so that setUnFocus can restore it after a focus resource
        // replaced it.
        bg=v.getBackground();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus();
                // The index is passed as text. Index 2 is delivered as "2".
                if (events!=null) events.OnTap(view,index+"");
            }
        });
    }
    public void setFocus(){
        // Tapping the page that is already active unfocuses it and then focuses it again, so the
        // styling ends up unchanged.
        if(call.actived!=null) call.actived.setUnFocus();
        call.actived=this;
        if(view!=null&&view instanceof TextView){
            TextView lb=(TextView)view;
            // A plain label gets white text whether or not a focus background is set.
            if(this.resIDFocus!=-1)lb.setBackgroundResource(this.resIDFocus);
            lb.setTextColor(lb.getContext().getResources().getColor(R.color.white));
        }

        if(view!=null&&view instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)view;
            if(this.resIDFocus!=-1)vg.setBackgroundResource(this.resIDFocus);

            for (int i = 0; i < vg.getChildCount(); i++) {
                View v=vg.getChildAt(i);
                if(v instanceof TextView){
                    TextView lb=(TextView)v;
                    if(lb!=null) {
                        lb.setTypeface(null, Typeface.BOLD);
                        // With a focus background the text turns white. Without one it uses
                        // ZA_TEXT_COLOR_C1 on the unchanged background.
                        if(this.resIDFocus!=-1)lb.setTextColor(vg.getContext().getResources().getColor(R.color.white));
                        else lb.setTextColor(view.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    }
                }
                // Nested groups, such as an indicator, are visible only while the page is focused.
                // setUnFocus sets them to GONE.
                if(v instanceof ViewGroup){
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    public void setUnFocus(){
        if(view!=null&&view instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)view;
            // The saved background is restored only when setFocus could have replaced it.
            if(resIDFocus!=-1)vg.setBackground(bg);

            for (int i = 0; i < vg.getChildCount(); i++) {
                View v=vg.getChildAt(i);
                if(v instanceof TextView){
                    TextView lb=(TextView)v;
                    if(lb!=null) {
                        lb.setTypeface(null, Typeface.NORMAL);
                        // Every direct text child returns to gray at normal weight, whichever
                        // focus color it had.
                        lb.setTextColor(view.getContext().getResources().getColor(R.color.Gray));
                    }
                }
                if(v instanceof ViewGroup){
                    v.setVisibility(View.GONE);
                }
            }
        }
        if(view!=null&&view instanceof TextView){
            TextView lb=(TextView)view;
            if(resIDFocus!=-1)lb.setBackground(bg);
            lb.setTextColor(lb.getContext().getResources().getColor(R.color.Gray));
        }
    }
}
