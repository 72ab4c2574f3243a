/*
 * Styles a row of tab views so one shows as selected, and reports taps through a MyEvents
 * callback. There are two paths. In the tab-list path, each view is tagged with its position, and
 * setFocus_old returns the previously selected view (bactived) to its plain look before
 * highlighting the new one. In the page path, addPage wraps views in MyTopBarPage objects, which
 * setFocus focuses and setLock locks. A tab's look depends on its type: a bare TextView, a
 * RelativeLayout, or another ViewGroup whose TextView children are restyled and whose nested
 * groups are shown or hidden as icons.
 */
package obronor.com.zapos.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyTopBarView {

    Context      context;
    /**
     * getIndex reports this page's index; this class never assigns it, so unless it is set from
     * outside it stays null and getIndex returns -1.
     */
    public MyTopBarPage actived = null;
    List<View> tabs = null;
    MyEvents   events = null;
    /**
     * When true, a selected TextView tab gets a filled C2 background with white text and goes back
     * to a white background when deselected; when false, only its text colour changes.
     */
    boolean    isSetFillBackground = true;
    /**
     * The tab view styled as selected in the tab-list path; setFocus_old reads it to undo the old
     * highlight before replacing it.
     */
    View       bactived;
    List<MyTopBarPage> pages = null;

    public MyTopBarView(Context context,MyEvents event) {
        this.context = context;
        this.events = event;
    }

    /**
     * Each tab's tag is set to its position, so the click handler recovers the index by casting
     * the tag back to int. A tap restyles through setFocus_old first, then reports the index as a
     * string, for example "2" for the third tab.
     */
    public MyTopBarView(Context context, List<View> tabs,MyEvents event) {
        this.context = context;
        this.tabs = tabs;
        this.events = event;
        int i = 0;
        for (View  ll : this.tabs) {
            ll.setTag(i);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    setFocus_old(index);
                    if(events!=null){
                        events.OnTap(v,""+index);
                    }
                }
            });
            i++;
        }

    }

    public void addPage(View v, int resIDFocus){
        if(pages == null) {
            pages = new ArrayList<>();
        }
        // The new page's index is the list size before adding, so pages are numbered 0, 1, 2 in
        // the order they are added, matching the indexes setFocus and setLock take.
        MyTopBarPage n = new MyTopBarPage(this,v,resIDFocus,pages.size(),events);
        pages.add(n);
    }
    public void addPage(View v){
        if(pages == null) {
            pages = new ArrayList<>();
        }
        // Passes -1 as the focus resource and starts the page unfocused.
        MyTopBarPage n = new MyTopBarPage(this,v,-1,pages.size(),events);
        n.setUnFocus();
        pages.add(n);
    }
    public void setFocus(int index){
        // An index outside 0..size-1, or a call made before any page is added, is ignored and no
        // event fires.
        if(pages!=null && index >= 0 && index < pages.size()){
            MyTopBarPage n = pages.get(index);
            n.setFocus();
            if(events!=null){
                events.OnTap(n.view,""+index);
            }
        }
    }
    public void addPage_Old(View ll){
        if(this.tabs==null) {
            this.tabs = new ArrayList<>();
        }
        // The tag is the position the view is about to take in tabs; the click handler passes it
        // to setFocus, which looks that index up in pages rather than in tabs.
        ll.setTag(this.tabs.size());
        this.tabs.add(ll);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus((int)v.getTag());
            }
        });
        // Starts the view in its unselected look: TextView children get normal weight and gray
        // text, and nested ViewGroups (icons) are hidden.
        if(ll!=null && ll instanceof ViewGroup) {
            ViewGroup gr = (ViewGroup) ll;
            for(int i=0; i < gr.getChildCount();i++){
                View v = gr.getChildAt(i);
                if(v instanceof TextView) {
                    TextView o = (TextView) v;
                    if (o != null) {
                        o.setTypeface(null, Typeface.NORMAL);
                        o.setTextColor(this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                    }
                }
                //Nếu child là group thì ẩn icon
                if(v instanceof ViewGroup) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }
    public void setFocus_old(int index){
        // First undoes the previous selection. The RelativeLayout branch must come before the
        // generic ViewGroup branch, because a RelativeLayout is also a ViewGroup and would
        // otherwise get the icon-hiding style instead of the white background.
        if(bactived!=null && bactived instanceof TextView) {
            TextView o = (TextView) bactived;
            if(isSetFillBackground) {
                o.setBackgroundColor(this.context.getResources().getColor(R.color.text_color_white));
            }
            o.setTextColor(this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
        }
        else if(bactived!=null && bactived instanceof RelativeLayout) {
            ViewGroup gr = (ViewGroup) bactived;
            gr.setBackgroundColor(this.context.getResources().getColor(R.color.text_color_white));
            for(int i=0; i < gr.getChildCount();i++) {
                View v = gr.getChildAt(i);
                if (v instanceof TextView) {
                    TextView o = (TextView) v;
                    if (o != null) {
                        o.setTextColor(this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    }
                }
            }
        }
        else if(bactived!=null && bactived instanceof ViewGroup) {
            ViewGroup gr = (ViewGroup) bactived;
            for(int i=0; i < gr.getChildCount();i++){
                View v = gr.getChildAt(i);
                if(v instanceof TextView) {
                    TextView o = (TextView) v;
                    if (o != null) {
                        o.setTypeface(null, Typeface.NORMAL);
                        o.setTextColor(this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                    }
                }
                //Nếu child là group thì ẩn icon
                if(v instanceof ViewGroup) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        // An index past the end leaves bactived unchanged, so the previous tab is restyled as
        // selected again; a negative index reaches tabs.get and throws.
        if(index < this.tabs.size()) bactived = tabs.get(index);
        // Applies the selected look in the same type order. A TextView gets a C2 background with
        // white text when filling, or C2 text otherwise. A RelativeLayout gets a C2 background
        // with white text. Any other group gets bold C1 text with its icon groups shown.
        if(bactived!=null && bactived instanceof TextView) {
            TextView o = (TextView) bactived;
            if(isSetFillBackground) {
                o.setBackgroundColor(bactived.getContext().getResources().getColor(R.color.ZA_BG_COLOR_C2));
                o.setTextColor(bactived.getContext().getResources().getColor(R.color.white));
            }else{
                o.setTextColor(bactived.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            }
        }
        else if(bactived!=null && bactived instanceof RelativeLayout) {
            ViewGroup gr = (ViewGroup) bactived;
            gr.setBackgroundColor(bactived.getContext().getResources().getColor(R.color.ZA_BG_COLOR_C2));
            for(int i=0; i < gr.getChildCount();i++){
                View v = gr.getChildAt(i);
                if(v instanceof TextView) {
                    TextView o = (TextView) v;
                    if (o != null) {
                        o.setTextColor(Color.WHITE);
                    }
                }
            }
        }
        else if(bactived!=null && bactived instanceof ViewGroup) {
            ViewGroup gr = (ViewGroup) bactived;
            for(int i=0; i < gr.getChildCount();i++){
                View v = gr.getChildAt(i);
                if(v instanceof TextView) {
                    TextView o = (TextView) v;
                    if (o != null) {
                        o.setTypeface(null, Typeface.BOLD);
                        o.setTextColor(this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    }
                }
                //Nếu child là group thì Hiện icon
                if(v instanceof ViewGroup) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    public void setTitle(int index,String title){


    }
    /**
     * Locking a RelativeLayout page greys its text and shows its ImageView children; unlocking
     * restores C1 text and hides them. Every page view, whatever its type, is disabled while
     * locked and re-enabled when unlocked.
     */
    public void setLock(int index,boolean lock){
        if(index < this.pages.size()) {
            MyTopBarPage n = pages.get(index);
            if( n.view instanceof RelativeLayout) {
                ViewGroup gr = ( ViewGroup)  n.view;
                for(int i=0; i < gr.getChildCount();i++){
                    View v = gr.getChildAt(i);
                    if(v instanceof TextView) {
                        TextView o = (TextView) v;
                        if (o != null) {
                            o.setTextColor(lock ? Color.GRAY: this.context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                        }
                    }
                    if(v instanceof ImageView) {
                        v.setVisibility(lock ? View.VISIBLE : View.GONE);
                    }
                }
            }
            n.view.setEnabled(lock != true);
        }
    }
    /**
     * Returns -1 when no page is active.
     */
    public int getIndex(){
        if(this.actived!=null){
            return  this.actived.index;
        }
        return  -1;
    }
}
