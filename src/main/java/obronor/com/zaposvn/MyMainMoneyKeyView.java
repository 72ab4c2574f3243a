/*
 * Builds a four-page tabbed money screen on the same pattern as the customers screen. Footer taps
 * switch a view pager between notes (index 0), wallets (1), a chart report (2) and the systems
 * view (3), and each content view is created once on first need. The notes view is built by
 * onReloadData unless the "THUCHI" section is locked, or by the first tap on vTap1. The wallet and
 * chart views are built 100 ms after their first tap, and the systems view is built by
 * onTapAppSetting. This screen does not track which tab is selected or forward Enter keys; menu
 * taps go to the active BaseView.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.wallets.MyManagerWalletsView;
import obronor.com.zapos.wallets.MyMoneyKeyNotesView;
import obronor.com.zapos.wallets.MyReportsChartView;

public class MyMainMoneyKeyView extends BaseMainView {
    MyMoneyKeyNotesView pMyNoteEditorView = null;
    MyManagerWalletsView pMyManagerWalletsView = null;
    MyReportsChartView pMyReportsChartView = null;

    MySystemsView pMySystemsView = null ;
    
    MyMainMoneysNib view;

    public MyMainMoneyKeyView(final Activity context, ViewGroup screen) {
        super(context);
        // Set directly on this screen, which calls the one-argument super constructor, unlike the
        // customers screen.
        isDialog = false ;

        view = new MyMainMoneysNib(context,screen);

        view.vTapM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the menu tap to the active BaseView, if any.
                if(actived!=null) actived.onTapM();
            }
        });

        view.vTap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If onReloadData already built the notes view, this takes the else branch and
                // only refocuses it. Otherwise the view is built after 100 ms, and the runnable
                // re-checks null so repeated taps build a single instance.
                if(pMyNoteEditorView==null){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(pMyNoteEditorView==null){
                                    pMyNoteEditorView = new MyMoneyKeyNotesView(context,view.pages[0]);
                                    pMyNoteEditorView.setFocusExt(null,false);
                                }
                            } catch (Exception e){};
                        }
                    }, 100);
                }else{
                    pMyNoteEditorView.setFocusExt(null,false);
                }
                view.mViewPager.setCurrentItem(0,false);
            }
        });
        view.vTap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same deferred, once-only creation pattern, with swallowed exceptions leaving the
                // field null for a retry on the next tap.
                if(pMyManagerWalletsView==null){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(pMyManagerWalletsView==null){
                                    pMyManagerWalletsView = new MyManagerWalletsView(context,view.pages[1]);
                                    pMyManagerWalletsView.setFocusExt(null,false);
                                }
                            } catch (Exception e){};
                        }
                    }, 100);
                }else{
                    pMyManagerWalletsView.setFocusExt(null,false);
                }
                view.mViewPager.setCurrentItem(1,false);
            }
        });
        view.vTap3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pMyReportsChartView==null){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(pMyReportsChartView==null){
                                    // The chart view receives a listener whose OnSelectChanged
                                    // only calls super, so selections get the base MyEvents
                                    // handling.
                                    pMyReportsChartView = new MyReportsChartView(context, view.pages[2],new MyEvents(){
                                        @Override
                                        public void OnSelectChanged(Object data) {
                                            super.OnSelectChanged(data);
                                        }
                                    });
                                    pMyReportsChartView.setFocusExt(null,false);
                                }
                            } catch (Exception e){};
                        }
                    }, 100);
                }else{
                    pMyReportsChartView.setFocusExt(null,false);
                }
                view.mViewPager.setCurrentItem(2,false);
            }
        });
        view.vTap4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapAppSetting() ;
            }
        });
    }

    @Override
    public void onReloadData() {
        // A locked "THUCHI" section stops the reload before the notes page is built.
        if(showWarringLocked("THUCHI"))return;

        // Creates the notes view on pages[0] synchronously, unlike the tab path, and shares the
        // field with it so only one instance exists.
        if(pMyNoteEditorView==null){
            pMyNoteEditorView = new MyMoneyKeyNotesView(context,view.pages[0]);
            pMyNoteEditorView.setFocusExt(null,false);
        }
    }

    @Override
    public void onTapAppSetting() {
        super.onTapAppSetting();
        // The systems view is created on pages[3] once; later calls refocus the same instance
        // before switching to page 3.
        if(pMySystemsView==null)
            pMySystemsView = new MySystemsView(context, view.pages[3]);
        pMySystemsView.setFocusExt(null,false);
        view.mViewPager.setCurrentItem(3,false);
    }

    /**
     * Inflates the money layout and looks up the tabs and pager. It installs four full-size pages
     * in order and attaches the enclosing view's mView to the screen before applying screen
     * sizing.
     */
    class MyMainMoneysNib{
        public ViewGroup vFooter ;
        public View vTapM,vTap1,vTap2,vTap3,vTap4;

        public ViewGroup[] pages = new ViewGroup[4];

        public MyViewPager mViewPager ;
        ViewPagerAdapter mPagerAdapter ;

        public MyMainMoneysNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.zapos_portrait_layout_main_moneys_nib,null);

            vFooter = (ViewGroup)mView.findViewById(R.id.vFooter);

            vTapM = mView.findViewById(R.id.vTapM);
            vTap1 = mView.findViewById(R.id.vTap1);
            vTap2 = mView.findViewById(R.id.vTap2);
            vTap3 = mView.findViewById(R.id.vTap3);
            vTap4 = mView.findViewById(R.id.vTap4);

            mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);

            // The pages handed to the view pager's adapter.
            RoundedCornerLayout page01 = new RoundedCornerLayout(context);
            page01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[0] = page01 ;

            RoundedCornerLayout page02 = new RoundedCornerLayout(context);
            page02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[1] = page02 ;

            RoundedCornerLayout page03 = new RoundedCornerLayout(context);
            page03.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[2] = page03 ;

            RoundedCornerLayout page04 = new RoundedCornerLayout(context);
            page04.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[3] = page04 ;

            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            // The pager opens on the notes page, matching the page that onReloadData fills.
            mViewPager.setCurrentItem(0,false);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(param);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
