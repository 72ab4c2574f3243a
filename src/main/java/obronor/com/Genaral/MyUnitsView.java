/*
 * Shows the units list screen and lets the user add or edit units. The constructor inflates the
 * layout into the given container and wires the back and add buttons. onReloadData builds the list
 * adapter on its first call and refreshes it on later calls. Both the add button and a row tap
 * open one shared MyUnitEditView, created on first use and given either a fresh CUnits or the
 * tapped row's unit. Its save and delete callbacks refresh the adapter so the list shows the edit.
 */
package obronor.com.Genaral;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyUnitEditView;
import obronor.com.zapos.common.MyAdapterUnits;

public class MyUnitsView extends BaseMainView {
    /**
     * Holds the inflated widgets; it is built before any listener is attached because the
     * listeners are set on its fields.
     */
    MyUnitsNib view;
    /**
     * Created only by the first onReloadData call and stays null until then.
     */
    MyAdapterUnits mMyAdapterUnits = null;
    /**
     * One editor serves both adding and editing; it is created on first use and keeps the
     * callbacks bound to this screen.
     */
    MyUnitEditView mMyUnitEditView = null;

    public MyUnitsView(Activity context, ViewGroup screen) {
        super(context);
        this.captionText = context.getResources().getString(R.string.zapos_units);
        // The caption is read from a string resource and upper-cased with the default locale.
        this.captionText = this.captionText.toUpperCase();
        view = new MyUnitsNib(context, screen);
        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFaceOut();
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A newly built CUnits is what puts the editor in add mode, as opposed to the
                // row's existing unit passed on a list tap.
                CUnits obj = new CUnits(context);
                if (mMyUnitEditView==null){
                    mMyUnitEditView = new MyUnitEditView(context, ZScreen.getInstance().getPopup(), new MyEvents(){

                        @Override
                        public void OnSaved(Object obj) {
                            super.OnSaved(obj);
                            mMyAdapterUnits.refresh();
                        }

                        @Override
                        public void OnDeleted(Object obj) {
                            super.OnDeleted(obj);
                            mMyAdapterUnits.refresh();
                        }
                    });
                }
                // Each tap passes its own unit, so the reused editor gets the current one before
                // setFocusExt is called with this screen.
                mMyUnitEditView.setUnit(obj);
                mMyUnitEditView.setFocusExt(MyUnitsView.this,false);
            }
        });
    }
    @Override
    public void onReloadData(){
        // The adapter and item listener are bound once; later reloads only refresh, so listeners
        // are never stacked on the ListView.
        if (mMyAdapterUnits==null){
            mMyAdapterUnits= new MyAdapterUnits(context);
            view.table.setAdapter(mMyAdapterUnits);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    // The cast expects every item the adapter returns to be a CUnits.
                    CUnits obj = (CUnits)(a.getItemAtPosition(i));
                    if (mMyUnitEditView==null){
                        mMyUnitEditView = new MyUnitEditView(context, ZScreen.getInstance().getPopup(), new MyEvents(){
                            @Override
                            public void OnSaved(Object obj) {
                                super.OnSaved(obj);
                                if (mMyAdapterUnits!=null) {
                                    mMyAdapterUnits.refresh();
                                }
                            }
                            @Override
                            public void OnDeleted(Object obj) {
                                super.OnDeleted(obj);
                                if (mMyAdapterUnits!=null) {
                                    mMyAdapterUnits.refresh();
                                }
                            }
                        });
                    }
                    mMyUnitEditView.setUnit(obj);
                    mMyUnitEditView.setFocusExt(MyUnitsView.this,false);
                }
            });
        }else{
            mMyAdapterUnits.refresh();
        }
    }

    /**
     * Inflates my_ui_common_nib, stores the root in the enclosing view's mView, looks up the
     * widgets and adds the root to the screen container.
     */
    class MyUnitsNib
    {
        public ViewGroup bLeft;
        public ViewGroup bAdd;

        public ListView table;
        public TextView lbCaptionText;
        public TextView lbHeaderText;
        public TextView lbListText;

        public MyUnitsNib(android.app.Activity context,ViewGroup screen)
        {
            LayoutInflater inflater =(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            mView = (ViewGroup)inflater.inflate(R.layout.my_ui_common_nib,null);
            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbListText = (TextView) mView.findViewById(R.id.lbListText);
            bLeft = (ViewGroup)mView.findViewById(R.id.bLeft);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);

            table = (ListView)mView.findViewById(R.id.table);
            // MATCH_PARENT on both axes makes the screen cover the whole container it is added to.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Making the root clickable lets it take taps on empty areas, so they do not fall
            // through to views underneath.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
