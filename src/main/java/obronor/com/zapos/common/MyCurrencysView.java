/*
 * Builds the currency settings screen on BaseMainView. MyCurrencysNib inflates the layout into the
 * given container and exposes its widgets. The constructor wires a currency picker, a back button
 * and an add button. Picking a different currency changes the logged-in company's currency id and
 * symbol in memory, then saves them asynchronously, restoring the old values if the save fails.
 * open lazily creates one MyCurrencyEditView and reuses it. Its saved and deleted events, the
 * data-changed listener set in onReloadData, and refresh all call bindData. bindData sets up the
 * adapter and click handler once, refreshes the adapter on later calls, and shows the company's
 * symbol.
 */
package obronor.com.zapos.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyCurrencyEditView;

public class MyCurrencysView extends BaseMainView{
    public MyCurrencysView(Activity context, ViewGroup screen) {
        super(context);
        // The caption is the localized currency string in upper case, copied onto the caption
        // label right after the nib is built.
        this.captionText = context.getResources().getString(R.string.zapos_currency).toUpperCase();
        view=new MyCurrencysNib(context,screen);
        view.lbCaptionText.setText(captionText);
        view.vTaskCurrencys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is anchored just below the task view. If its top-left maps to screen
                // point (40,120) and it measures 48 high, the dialog opens at (40,168) with the
                // task view's width.
                Point p=convertToScreenPoint(new Point(0,0),view.vTaskCurrencys);
                new DialogChooseCurrencyView(context,new Point(p.x,p.y+view.vTaskCurrencys.getMeasuredHeight()),view.vTaskCurrencys.getMeasuredWidth(),new MyEvents(){
                    @Override
                    public void OnSelectChanged(Object value) {
                        CCurrencys a = (CCurrencys)value;
                        // The label first shows the picked currency's name. On failure it is reset
                        // to the old symbol, which is also what bindData displays.
                        view.lbCurrencyName.setText(a.getCurrencyname());
                        // Reselecting the company's current currency only updates the label and
                        // skips the save.
                        if (MyLogin.getInstance().company.currencyunitid!=a.currencyunitid){
                            // The old values are captured before being overwritten, so the failure
                            // callback can put them back.
                            final int oldCurrencyunitid = MyLogin.getInstance().company.currencyunitid;
                            final String oldCurrencysymbol = MyLogin.getInstance().company.getCurrencysymbol();
                            MyLogin.getInstance().company.setCurrencysymbol(a.currencysymbol);
                            MyLogin.getInstance().company.currencyunitid=a.currencyunitid;
                            // A failed save restores the previous currency on the company and label.
                            MyLogin.getInstance().company.updateAsync(context,new MyEvents(){

                                @Override
                                public void OnSaved(Object value) {
                                    super.OnSaved(value);
                                }
                                @Override
                                public void OnFail(Object value) {
                                    super.OnFail(value);
                                    MyLogin.getInstance().company.setCurrencysymbol(oldCurrencysymbol);
                                    MyLogin.getInstance().company.currencyunitid = oldCurrencyunitid;
                                    view.lbCurrencyName.setText(oldCurrencysymbol);
                                }
                            });
                        }
                    }
                }).show();
            }
        });
        // The back button only calls setUnFocusExt. It does not save or reload anything.
        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add and onTapM both open the editor on a newly constructed currency.
                CCurrencys a= new CCurrencys(context);
                MyCurrencysView.this.open(a);
            }
        });
    }
    /**
     * A single editor instance is created on the first open and reused for every later currency.
     */
    MyCurrencyEditView mMyCurrencyEditView=null;
    void open(CCurrencys acc){
        if(mMyCurrencyEditView==null) {
            // The editor lives in the ZScreen popup container. Its save and delete callbacks
            // rebind the list so the change shows at once.
            mMyCurrencyEditView = new MyCurrencyEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                @Override
                public void OnSaved(Object value) {
                    super.OnSaved(value);
                    bindData();
                }
                @Override
                public void OnDeleted(Object value) {
                    super.OnDeleted(value);
                    bindData();
                }
            });
        }
        // Each call, including on the reused editor, re-attaches the editor to this view first and
        // only then loads the given currency.
        mMyCurrencyEditView.setFocusExt(MyCurrencysView.this,false);
        mMyCurrencyEditView.setCurrency(acc);
    }
    @Override
    public void onTapM() {
        super.onTapM();
        open(new CCurrencys(context));
    }

    @Override
    public void onReloadData() {
        // Each reload registers a listener keyed by this view that rebinds the list whenever
        // DataCurrencys reports a change.
        DataCurrencys.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object a) {
                super.OnDataChanged(a);
                bindData();
            }
        });
    }
    MyAdapterCurrencys mMyAdapterCurrencys=null;

    @Override
    public void refresh() {
        // The parent refresh runs first, and then the list and the symbol label are rebound.
        super.refresh();
        bindData();
    }

    void bindData(){
        // The adapter and the item click listener are created only on the first bind. Later binds
        // just refresh the adapter, so only one listener is ever attached.
        if(mMyAdapterCurrencys==null){
            mMyAdapterCurrencys=new MyAdapterCurrencys(this.context);
            view.table.setAdapter(mMyAdapterCurrencys);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int postion, long id){
                    // The tapped row is read from the adapter's listfilter by position, so it
                    // matches whatever list the adapter is currently showing.
                    CCurrencys a=mMyAdapterCurrencys.listfilter.get(postion);
                    open(a);
                }
            });
        }else {
            mMyAdapterCurrencys.refresh();
        }
        // After every bind the label shows the company's currency symbol, replacing any currency
        // name set by the picker.
        view.lbCurrencyName.setText(MyLogin.getInstance().company.getCurrencysymbol());
    }

    MyCurrencysNib view;
    /**
     * Inflates my_currencys_nib and keeps direct references to the widgets the outer view wires
     * up.
     */
    class MyCurrencysNib {
        public ListView table;
        public ViewGroup topView;
        public TextView lbHeaderText,lbCaptionText,lbListText,lbCurrencyName;
        public ViewGroup bAdd,bLeft;
        public ImageView logo;
        public ViewGroup line;
        public ViewGroup vTaskCurrencys;
        public MyCurrencysNib(Activity context,ViewGroup screen){
            //inflate layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root means layout params are not taken from the parent. They
            // are set explicitly below.
            mView = (ViewGroup) inflater.inflate(R.layout.my_currencys_nib, null);
            lbHeaderText=(TextView) mView.findViewById(R.id.lbHeaderText);
            lbCaptionText=(TextView) mView.findViewById(R.id.lbCaptionText);
            lbListText=(TextView) mView.findViewById(R.id.lbListText);
            lbCurrencyName=(TextView) mView.findViewById(R.id.lbCurrencyName);
            bAdd=(ViewGroup) mView.findViewById(R.id.bAdd);
            bLeft=(ViewGroup) mView.findViewById(R.id.bLeft);
            table=(ListView) mView.findViewById(R.id.table);

            vTaskCurrencys=(ViewGroup) mView.findViewById(R.id.vTaskCurrencys);
            logo=(ImageView) mView.findViewById(R.id.logo);

            // attach view into parent
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            // A clickable root consumes touches, so taps do not fall through to views underneath
            // this screen.
            mView.setClickable(true);
            screen.addView(mView);
            // Screen-size scaling is applied after the view is attached to the container.
            ZScreen.applyScreenSize(mView);
        }
    }
}
