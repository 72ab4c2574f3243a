/*
 * Shows a full-screen form that edits one material detail: the material (picked through a lazily
 * created MyChooseMaterialsView), the quantity, the unit price and the line total. TextWatchers
 * keep these three fields in step. Changing the quantity recomputes the total, and writing the
 * total derives the unit price as total divided by quantity. setItem loads a detail into item and
 * builds itemCopy, which every listener edits, so it must run before the fields or Apply are used.
 * Apply rejects a materialid of -1 and passes itemCopy to didSaveRequest. Delete passes item to
 * didDeleteRequet. Delete, Apply and Back all end with setUnFocusExt.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.stores.dialog.MyChooseMaterialsView;

public class MyAddMaterialToBillView extends BaseMainView
{
    /**
     * The detail last given to setItem. Delete reports it, and a Search pick replaces it with the
     * newly built detail.
     */
    CDetailsBillMaterials item = null;
    /**
     * The working detail that the quantity, price and total fields and the +/- buttons all write
     * into. Apply sends it.
     */
    CDetailsBillMaterials itemCopy = null;
    
    MyAddMaterialToBillNib view;
    
    /**
     * Built on the first Search tap and reused afterwards, so the selection callback is bound
     * once.
     */
    MyChooseMaterialsView pMyChooseMaterialsView;
    
    MyEvents delegate;
    
    public MyAddMaterialToBillView(final Activity context, ViewGroup main, MyEvents event)
    {
        super(context);
        
        delegate = event;
        
        captionText = context.getString(R.string.zapos_add).toUpperCase();
        
        // ----------- Init View 
        
        view = new MyAddMaterialToBillNib(context, main);

        // ----------- Init Event Listener
        
        view.vMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        
        view.bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) 
            {
                if (pMyChooseMaterialsView == null)
                {
                    pMyChooseMaterialsView = new MyChooseMaterialsView(context, (ViewGroup)mView.getParent(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object object)
                        {
                            CMaterials vMaterial = (CMaterials)object;
                            
                            // Only the quantity carries over to the new material. The price comes
                            // from the detail built from the material.
                            CDetailsBillMaterials vDetails = new CDetailsBillMaterials(vMaterial);
                            
                            if (itemCopy != null)
                            {
                                vDetails.quantity = itemCopy.quantity;
                            }
                            
                            // setItem replaces item and itemCopy and re-fills every field, which
                            // also recomputes the total.
                            setItem(vDetails);
                        }
                    });
                }
                
                pMyChooseMaterialsView.setFocusExt(MyAddMaterialToBillView.this, true);
            }
        });

        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incClicked(view);
            }
        });
        
        view.bDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decClicked(view);
            }
        });
        
        view.bDel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (delegate != null)
                        delegate.didDeleteRequet(item);
                    
                    // Closing hands the focus back to the bill this form was opened from, so
                    // scanned codes reach that bill again.
                    setUnFocusExt();
                }
                return true;
            }
        });
        
        view.bApply.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A materialid of -1 gets a toast. The form stays open and nothing is saved.
                    if (itemCopy.materialid == -1) 
                    {
                        Until.showToast(context, context.getString(R.string.zapos_invalid_name));
                        return true;
                    }
                    
                    if (delegate != null)
                        delegate.didSaveRequest(itemCopy);
                    
                    setUnFocusExt();
                }
                return true;
            }
        });
        
        view.tfQty.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    // Empty text means quantity 1. Unparsable text throws before the total line,
                    // so both the quantity and the total keep their old values.
                    if (!s.toString().equals(""))
                        itemCopy.setQuantity(Double.parseDouble(s.toString()));
                    else
                        itemCopy.setQuantity(1);
                    
                    // Writing the total fires the totals watcher, which divides it back by the
                    // quantity and rewrites the price. For example, quantity 3 at price 5.0 writes
                    // "15.0", which gives price 5.0 again.
                    view.tfTotals.setText("" + (itemCopy.quantity * itemCopy.price));
                } catch (Exception e) { }
            }
        });
        
        view.tfPrice.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    // Empty text stores price 0, and unparsable text changes nothing. This watcher
                    // only stores the price; the total field is refreshed when the quantity or the
                    // total itself changes.
                    if (!s.toString().equals(""))
                        itemCopy.setPrice(Double.parseDouble(s.toString()));
                    else
                        itemCopy.setPrice(0);
                } catch (Exception e) { }
            }
        });
        
        view.tfTotals.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    // Derive the unit price from the entered total
                    if (!s.toString().equals("") && itemCopy.quantity != 0.0)
                        itemCopy.price = Double.parseDouble(s.toString()) / itemCopy.quantity;
                    
                    // Runs even when the total is empty or the quantity is 0; the field then just
                    // shows the current price. Total 30 over quantity 4 gives 7.5, while 10 over 3
                    // shows 3.3333333333333335. This write fires the price watcher, which stores
                    // the parsed value.
                    view.tfPrice.setText("" + itemCopy.price);
                } catch (Exception e) { }
            }
        });
        
        view.bBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    setUnFocusExt();
                
                return true;
            }
        });
        
    }
    
    public void setItem(CDetailsBillMaterials item)
    {
        this.item = item;
        
        if (item != null)
        {
            // itemCopy is replaced before the setText calls below, because each one fires a
            // watcher that writes into itemCopy.
            itemCopy = new CDetailsBillMaterials(item);
            
            // Labels update only when the id resolves to a material. Otherwise the previous
            // material's number, name and unit remain.
            CMaterials vMaterial = CMaterials.getByID(itemCopy.materialid);
            if (vMaterial != null)
            {
                view.lbNo.setText(vMaterial.getMaterialno());
                view.lbNameValue.setText(vMaterial.getMaterialname());
                view.lbDvtValue.setText(DataUnits.getInstance().getUnitName(vMaterial.unitid));
            }
            
            view.tfQty.setText("" + itemCopy.quantity);
            // Each setText here runs its field's watcher, so the quantity line has already driven
            // the total-to-price chain once. These two lines repeat it with the same figures.
            view.tfPrice.setText("" + itemCopy.price);
            
            view.tfTotals.setText("" + (itemCopy.quantity * itemCopy.price));
        }
    }
    
    void decClicked(View sender)
    {
        if (itemCopy != null)
        {
            // Only quantities above 1 are decremented: at price 5.0, quantity 3 becomes 2 and the
            // total drops from 15.0 to 10.0 through the quantity watcher. A quantity of 1 stays 1.
            if (itemCopy.quantity > 1)
            {
                itemCopy.quantity -= 1;
                view.tfQty.setText("" + itemCopy.quantity);
            }
        }
    }
    
    void incClicked(View sender) 
    {
        if (itemCopy != null)
        {
            // No upper limit applies. The setText runs the quantity watcher, so quantity 2 at
            // price 5.0 becomes 3 with total 15.0.
            itemCopy.quantity += 1;
            view.tfQty.setText("" + itemCopy.quantity);
        }        
    }
    
// -------------------- (Start) Class Form View -----------------------------

    class MyAddMaterialToBillNib
    {
        public ViewGroup vMain;

        public TextView lbCaptionText;

        public TextView lbNo;

        public TextView lbNameText;

        public TextView lbNameValue;

        public TextView lbDvtValue;

        public TextView lbPriceText;

        public TextView lbTotalsText;

        public ViewGroup bAdd;

        public ViewGroup bDec;

        public EditText tfQty;

        public EditText tfPrice;
        
        public EditText tfTotals;

        public ViewGroup bDel;

        public ViewGroup bSearch;

        public ViewGroup bApply;

        public ViewGroup bBack;

        public MyAddMaterialToBillNib(Activity context, ViewGroup screen)
        {
            LayoutInflater inflator = (LayoutInflater) context
            		.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params are set by hand below. The form
            // stays GONE until it is shown.
            mView = (ViewGroup)inflator.inflate(R.layout.zapos_add_material_to_bill_nib, null);
            mView.setVisibility(View.GONE);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);

            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);

            lbNo = (TextView) mView.findViewById(R.id.lbNo);

            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);

            lbNameValue = (TextView) mView.findViewById(R.id.lbNameValue);

            lbDvtValue = (TextView) mView.findViewById(R.id.lbDvtValue);

            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);

            lbTotalsText = (TextView) mView.findViewById(R.id.lbTotalsText);

            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);

            bDec = (ViewGroup) mView.findViewById(R.id.bDec);

            tfQty = (EditText) mView.findViewById(R.id.tfQty);

            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);

            tfTotals = (EditText) mView.findViewById(R.id.tfTotals);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);

            bSearch = (ViewGroup) mView.findViewById(R.id.bSearch);

            bApply = (ViewGroup) mView.findViewById(R.id.bApply);

            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            
            RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root swallows taps on the form's background, so they do not fall through
            // to views beneath it.
            mView.setClickable(true);
            // Attached to the container passed to the constructor. That container becomes mView's
            // parent, where the picker is later placed.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

// -------------------- (End) Class Form View -----------------------------
}
