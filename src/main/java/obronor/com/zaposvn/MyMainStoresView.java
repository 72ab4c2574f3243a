/*
 * Builds a four-page stock screen inside a pager and fills its pages only when they are needed.
 * The nested holder class inflates the layout, collects the footer tap views and the pager,
 * creates four rounded-corner containers as the pages, and attaches the whole view to the given
 * screen. The outer view maps each tap to a pager index. The first time a page is needed, it
 * creates that page's content view and keeps it in a field, so later taps only refocus it. Page 0
 * is filled by the reload path, pages 1 and 2 by a delayed task after their tap, and page 3 by the
 * settings path.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.stores.MyManagerInOutView;
import obronor.com.zapos.stores.MyReportsStoreView;
import obronor.com.zapos.stores.MyStoresCheckView;

public class MyMainStoresView extends BaseMainView {

    /**
     * Holds the inflated views. All of its work happens in the constructor, which must finish
     * before the outer constructor sets listeners, because those listeners read these fields.
     */
    class MyMainStoresNib {
        public ViewGroup vFooter;
        public View vTap1;
        public View vTapM;
        public View vTap2;
        public View vTap3;
        public View vTap4;
        public MyViewPager mViewPager;
        /**
         * Index matches the pager position the taps select: 0 receives MyManagerInOutView, 1
         * MyStoresCheckView, 2 MyReportsStoreView and 3 MySystemsView.
         */
        public ViewGroup pages[] = new ViewGroup[4];
        ViewPagerAdapter mPagerAdapter;

        public MyMainStoresNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root is inflated without a parent, so its layout params are set by hand before
            // it is added to the screen. It is stored in mView.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_portrait_layout_main_stores_nib, null);
            vFooter = (ViewGroup) mView.findViewById(R.id.vFooter);
            vTapM = mView.findViewById(R.id.vTapM);
            vTap1 = mView.findViewById(R.id.vTap1);
            vTap2 = mView.findViewById(R.id.vTap2);
            vTap3 = mView.findViewById(R.id.vTap3);
            vTap4 = mView.findViewById(R.id.vTap4);
            mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);

            // Layout params are applied to the first page only
            RoundedCornerLayout scrollView = new RoundedCornerLayout(context);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[0] = scrollView;

            pages[1] = new RoundedCornerLayout(context);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            pages[2] = new RoundedCornerLayout(context);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            RoundedCornerLayout lastPage = new RoundedCornerLayout(context);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[3] = lastPage;

            // The adapter gets all four containers up front while they are still empty. Content
            // views are added into them later, so the pager never has to be rebuilt.
            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            // Passing false switches pages without a scroll animation; every tab switch below does
            // the same.
            mViewPager.setCurrentItem(0, false);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root consumes touches on its empty areas, so they do not fall through to
            // views behind it on the screen.
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * Content view of each page, null until that page is first built. A non-null value means its
     * container is already filled.
     */
    MyManagerInOutView pMyManagerInOutView = null;
    MyStoresCheckView pMyStoresCheckView = null;
    MyReportsStoreView pMyReportsStoreView = null;
    MySystemsView pMySystemsView = null;

    MyMainStoresNib view;

    public MyMainStoresView(Activity context, ViewGroup screen) {
        super(context);
        isDialog = false;

        view = new MyMainStoresNib(context, screen);
        view.vTap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tab never creates its page. If onReloadData has not run yet, the pager
                // simply shows the empty container 0.
                if (pMyManagerInOutView != null)
                    pMyManagerInOutView.setFocusExt(null, false);

                MyMainStoresView.this.view.mViewPager.setCurrentItem(0, false);
            }
        });

        view.vTap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pager switches at once (see the setCurrentItem call below), so the empty
                // container is visible for about 100 ms before its content is built.
                if (pMyStoresCheckView == null) {
                    // Create the page lazily, shortly after the tap
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked again because two taps within the delay post two tasks;
                                // the second task finds the field already set and does nothing.
                                if (pMyStoresCheckView == null) {
                                    pMyStoresCheckView = new MyStoresCheckView(context, view.pages[1]);
                                    pMyStoresCheckView.setFocusExt(null, false);
                                }
                            } catch (Exception ex) {
                                // A failing constructor leaves the field null, so the next tap on
                                // this tab tries again.
                                Log.e("MyMainStoresView", "Could not create stock-check page", ex);
                            }
                        }
                    }, 100);
                } else
                    pMyStoresCheckView.setFocusExt(null, false);

                MyMainStoresView.this.view.mViewPager.setCurrentItem(1, false);
            }
        });

        view.vTapM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        view.vTap3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same lazy, delayed creation as the stock-check tab, here for page 2.
                if (pMyReportsStoreView == null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pMyReportsStoreView == null) {
                                    pMyReportsStoreView = new MyReportsStoreView(context, view.pages[2]);
                                    pMyReportsStoreView.setFocusExt(null, false);
                                }
                            } catch (Exception ex) {
                                // On failure the field stays null, so the next tap retries the
                                // build.
                                Log.e("MyMainStoresView", "Could not create reports page", ex);
                            }
                        }
                    }, 100);
                } else
                    pMyReportsStoreView.setFocusExt(null, false);

                MyMainStoresView.this.view.mViewPager.setCurrentItem(2, false);
            }
        });

        view.vTap4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTapAppSetting();
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        // Refresh always goes through the reload path, which is where page 0 gets built.
        onReloadData();
    }

    @Override
    public void onReloadData() {

        // When the locked check returns true, page 0 stays empty and nothing else happens. A later
        // refresh checks again.
        if(showWarringLocked("QLKHO"))
            return;
        // Built once only; later reloads neither rebuild it nor refocus it.
        if (pMyManagerInOutView == null) {
            pMyManagerInOutView = new MyManagerInOutView(context, view.pages[0]);
            pMyManagerInOutView.setFocusExt(null, false);
        }
    }

    @Override
    public void onTapAppSetting() {
        super.onTapAppSetting();

        // Unlike pages 1 and 2, this page is built synchronously, and it is refocused on every
        // call, not only on creation.
        if (pMySystemsView == null) {
            pMySystemsView = new MySystemsView(context, view.pages[3]);
        }
        pMySystemsView.setFocusExt(null, false);
        MyMainStoresView.this.view.mViewPager.setCurrentItem(3, false);
    }
}
