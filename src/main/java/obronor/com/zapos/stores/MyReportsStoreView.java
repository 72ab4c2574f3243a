/*
 * Hosts the stores reports screen: a two-page pager, with one page for MyReportsInStoresView and
 * one for MyReportsOutStoresView, switched by two top-bar tabs. MyReportsStoresNib inflates the
 * layout into the inherited mView and builds the pages. The tab bar is wired after that, because
 * it looks up its tab views in that mView. A tab tap moves the pager and calls onReloadData, which
 * creates the matching report view inside its page on first use and asks it to reload. refresh
 * re-shows the page for the current tab.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.zapos.common.MyTopBarView;

public class MyReportsStoreView  extends BaseMainView {

    /**
     * Must be built before the tab bar below, since it is what fills mView.
     */
    MyReportsStoresNib view;
    MyTopBarView mMyTopBarView;


    public MyReportsStoreView(final Activity context, ViewGroup vMain) {
        super(context);
        isDialog = false;

        //Make view
        view = new MyReportsStoresNib(context, vMain);
        captionText = context.getString(R.string.zapos_reports).toUpperCase();

        mMyTopBarView = new MyTopBarView(context, new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                super.OnTap(sender, keycode);

                // The keycode is parsed as the page index; a non-numeric keycode would throw
                // NumberFormatException.
                int idx = Integer.parseInt(keycode);
                // Moving only to a different page avoids replaying the smooth scroll for the page
                // already shown.
                if(idx!=view.mViewPager.getCurrentItem()){
                    view.mViewPager.setCurrentItem(idx, true);
                }

                // Runs on every tap, including a tap on the current tab.
                onReloadData();
            }
        });
        // The order of the addPage calls lines up with pager pages 0 and 1.
        mMyTopBarView.addPage((TextView) mView.findViewById(R.id.vTabInput), R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage((TextView) mView.findViewById(R.id.vTapOutput), R.drawable.za_rounded_corner_top_right_focus);

        mMyTopBarView.setFocus(0);

        // Returning false leaves touches unconsumed, so the pager's own touch handling still runs.
        view.mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { return false; }
        });
    }

    @Override
    public void onTapM() {
        super.onTapM();
    }

    @Override
    public void refresh() {
        super.refresh();

        // Index 1 shows the out report, index 2 does nothing, and any other index is treated as 0.
        switch (mMyTopBarView.getIndex()){
            case 1:{
                // Each report view is null until the first onReloadData for its tab creates it.
                if(mMyReportsOutStoresView!=null){
                    mMyReportsOutStoresView.refresh();
                }
                view.mViewPager.setCurrentItem(1, true);
                break;
            }
            case 2:{

                break;
            }
            case 0:
            default:{
                if(mMyReportsInStoresView!=null){
                    mMyReportsInStoresView.refresh();
                }
                view.mViewPager.setCurrentItem(0, true);
                break;
            }
        }
    }

    @Override
    public void onReloadData() {
        // When this returns true, nothing is created or loaded.
        if(showWarringLocked("QLKHO")){
            return;
        }

        // The registered handler only forwards to the base OnDataChanged.
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
            }
        });



        //load data
        switch (mMyTopBarView.getIndex()){
            case 1:{
                // Created lazily inside pages[1] and kept afterwards, so its chosen store and
                // range survive tab switches.
                if(mMyReportsOutStoresView==null){
                    mMyReportsOutStoresView = new MyReportsOutStoresView(context, view.pages[1]);
                }
                mMyReportsOutStoresView.onReloadData();
                break;
            }
            case 2:{

                break;
            }
            case 0:
            default:{
                if(mMyReportsInStoresView==null){
                    mMyReportsInStoresView = new MyReportsInStoresView(context, view.pages[0]);
                }
                mMyReportsInStoresView.onReloadData();
                break;
            }
        }
    }

    class MyReportsStoresNib{

        ViewPagerAdapter mPagerAdapter;
        /**
         * Fixed at two; the indices match the tab indices used in refresh and onReloadData.
         */
        public ViewGroup[] pages = new ViewGroup[2];
        public MyViewPager mViewPager;

        public MyReportsStoresNib(Activity context, ViewGroup vMain){


            //Make view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Assigns the outer view's mView, which the tab bar lookups rely on.
            mView = (ViewGroup)inflater.inflate(R.layout.my_reports_store_view, null);
            mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);

            RoundedCornerLayout vFist = new RoundedCornerLayout(context);
            vFist.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[0] = vFist;
            RoundedCornerLayout vSecond = new RoundedCornerLayout(context);
            vSecond.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[1] = vSecond;

            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(0, true);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            mView.setClickable(true);
            vMain.addView(mView);

            // Runs after the view is attached to vMain.
            ZScreen.applyScreenSize(mView);
        }
    }


    /**
     * Null until onReloadData first creates each report view.
     */
    MyReportsInStoresView mMyReportsInStoresView = null;
    MyReportsOutStoresView mMyReportsOutStoresView = null;

}
