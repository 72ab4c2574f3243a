/*
 * Shows a full-screen form that edits one material detail: the material (picked through a lazily
 * created MyChooseMaterialsView), a quantity set by text or by the +/- buttons, and an optional
 * price guarded by a switch. setItem loads a detail into item and builds itemCopy from it. Every
 * listener writes into itemCopy, so setItem must run before the fields or Apply are used, because
 * Apply reads itemCopy directly. Apply rejects a materialid of -1, stores -1 as the price when the
 * switch is off, and passes itemCopy to didSaveRequest. Delete passes item to didDeleteRequet.
 * Both then call hideFaceOut.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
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

public class MyAddMaterialToBillProposalFormView extends BaseMainView
{
    /**
     * The detail last passed to setItem. Delete reports this object, and picking a material
     * through Search replaces it with the newly built detail.
     */
    CDetailsBillMaterials item = null;
    /**
     * The working detail built by setItem. All field watchers and the +/- buttons write here
     * rather than to item, and Apply sends this object.
     */
    CDetailsBillMaterials itemCopy = null;
    
    MyAddMaterialToBillProposalForm view;
    
    /**
     * Created on the first Search tap and reused afterwards, so the selection callback below is
     * bound only once.
     */
    MyChooseMaterialsView pMyChooseMaterialsView;
    
    MyEvents delegate;
    
    public MyAddMaterialToBillProposalFormView(final Activity context, ViewGroup main, MyEvents event)
    {
        super(context);
        
        delegate = event;
        
        captionText = context.getString(R.string.zapos_add).toUpperCase();
        
        // ----------- Init View 
        
        view = new MyAddMaterialToBillProposalForm(context, main);

        // ----------- Init Event Listener
        
        view.vMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping the form's background hides the soft keyboard left open by the quantity
                // or price fields.
                hideKeyboard();
            }
        });
        
        view.bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) 
            {
                if (pMyChooseMaterialsView == null)
                {
                    // The picker is attached to the same container as this form (mView's parent).
                    // Its callback turns the chosen material into a fresh detail.
                    pMyChooseMaterialsView = new MyChooseMaterialsView(context, (ViewGroup)mView.getParent(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object object)
                        {
                            CMaterials vMaterial = (CMaterials)object;
                            
                            CDetailsBillMaterials vDetails = new CDetailsBillMaterials(vMaterial);
                            // Starts at price 0, then inherits the price and quantity already on
                            // the form, so changing material keeps the typed figures. For example,
                            // quantity 3 and price 12.5 carry over, and so does a price of -1.
                            vDetails.price = 0.0;
                            
                            if (itemCopy != null)
                            {
                                vDetails.price = itemCopy.price;
                                vDetails.quantity = itemCopy.quantity;
                            }
                            
                            // setItem swaps both item and itemCopy for this new detail and
                            // refreshes every field from it.
                            setItem(vDetails);
                        }
                    });
                }
                
                pMyChooseMaterialsView.setFocusExt(MyAddMaterialToBillProposalFormView.this, true);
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
        
        // The listener returns true, so it consumes the whole touch stream and acts only once, on
        // ACTION_UP.
        view.bDel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (delegate != null)
                        delegate.didDeleteRequet(item);
                    
                    hideFaceOut();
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
                    // A materialid of -1 is rejected with a toast. The form stays open and the
                    // delegate is not called.
                    if (itemCopy.materialid == -1) 
                    {
                        Until.showToast(context, context.getString(R.string.zapos_invalid_name));
                        return true;
                    }
                    
                    // Price -1 is the marker setItem reads to turn the switch off. It has to be
                    // written back here because the price field's watcher stores 0 whenever that
                    // field shows "0".
                    if (view.switchTK.isChecked() == false)
                        itemCopy.price = -1.0;
                    
                    if (delegate != null)
                        delegate.didSaveRequest(itemCopy);
                    
                    hideFaceOut();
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
                    // Also runs for the setText calls in setItem, incClicked and decClicked. Empty
                    // text counts as quantity 1. Text that does not parse as a double throws
                    // inside the try and leaves the quantity unchanged: "2." gives 2.0, but "-"
                    // changes nothing.
                    if (!s.toString().equals(""))
                        itemCopy.setQuantity(Double.parseDouble(s.toString()));
                    else
                        itemCopy.setQuantity(1);
                } catch (Exception e) { }
            }
        });
        
        view.switchTK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // The price field is editable only while the switch is on, with a white background
                // when on and light gray when off.
                view.tfQtyStart.setEnabled(b);
                
                view.tfQtyStart.setBackground(b ?
                        context.getResources().getDrawable(R.drawable.za_rounded_corner_all_white) :
                        context.getResources().getDrawable(R.drawable.za_rounded_corner_all_lgray));
            }
        });
        
        view.tfQtyStart.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    // Empty price text stores 0. Unparsable text, such as a lone ".", leaves the
                    // previous price in place.
                    if (!s.toString().equals(""))
                        itemCopy.setPrice(Double.parseDouble(s.toString()));
                    else
                        itemCopy.setPrice(0);
                } catch (Exception e) { }
            }
        });
        
        view.bBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    hideFaceOut();
                
                return true;
            }
        });
        
    }
    
    public void setItem(CDetailsBillMaterials item)
    {
        this.item = item;
        
        if (item != null)
        {
            // itemCopy is replaced before any setText below, because each of those calls fires a
            // watcher that writes into itemCopy.
            itemCopy = new CDetailsBillMaterials(item);
            
            // Labels change only when the id resolves to a material. Otherwise the previous
            // material's number, name and unit stay on screen.
            CMaterials vMaterial = CMaterials.getByID(itemCopy.materialid);
            if (vMaterial != null)
            {
                view.lbNo.setText(vMaterial.getMaterialno());
                view.lbNameValue.setText(vMaterial.getMaterialname());
                view.lbDvtValue.setText(DataUnits.getInstance().getUnitName(vMaterial.unitid));
            }
            
            view.tfQty.setText("" + itemCopy.quantity);
            // setChecked fires the switch listener only when the state actually changes, so the
            // enabled state and background are also set directly below.
            view.switchTK.setChecked(itemCopy.price != -1);
            view.tfQtyStart.setEnabled(itemCopy.price != -1);
            
            view.tfQtyStart.setBackground(itemCopy.price != -1 ?
                    context.getResources().getDrawable(R.drawable.za_rounded_corner_all_white) :
                    context.getResources().getDrawable(R.drawable.za_rounded_corner_all_lgray));
            
            // A -1 price is shown as "0", and the price watcher then stores 0 in itemCopy. Apply
            // restores -1 if the switch is still off at that point.
            view.tfQtyStart.setText(itemCopy.price != -1 ? "" + itemCopy.price : "0");
        }
    }
    
    void decClicked(View sender)
    {
        if (itemCopy != null)
        {
            // Only quantities above 1 are decremented, so 2.0 becomes 1.0 and 1.0 stays. The
            // setText then runs the quantity watcher, which parses the same value back.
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
            // No upper bound applies: 4.0 becomes 5.0, and the quantity watcher re-reads it.
            itemCopy.quantity += 1;
            view.tfQty.setText("" + itemCopy.quantity);
        }        
    }
    
// -------------------- (Start) Class Form View -----------------------------

    class MyAddMaterialToBillProposalForm
    {
        public ViewGroup vMain;

        public TextView lbCaptionText;

        public TextView lbNo;

        public TextView lbNameText;

        public TextView lbNameValue;

        public TextView lbDvtValue;

        public TextView lbPriceText;

        public ViewGroup bAdd;

        public ViewGroup bDec;

        public EditText tfQty;

        public EditText tfQtyStart;

        public ViewGroup bDel;

        public ViewGroup bSearch;

        public ViewGroup bApply;

        public ViewGroup bBack;

        public Switch switchTK;
        
        public MyAddMaterialToBillProposalForm(Activity context, ViewGroup screen)
        {
            LayoutInflater inflator = (LayoutInflater) context
                  .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the XML root's layout params are dropped and are set
            // explicitly below. The form starts GONE.
            mView = (ViewGroup)inflator.inflate(R.layout.zapos_add_material_to_bill_proposalform_nib, null);
            mView.setVisibility(View.GONE);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);

            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);

            lbNo = (TextView) mView.findViewById(R.id.lbNo);

            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);

            lbNameValue = (TextView) mView.findViewById(R.id.lbNameValue);

            lbDvtValue = (TextView) mView.findViewById(R.id.lbDvtValue);

            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);

            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);

            bDec = (ViewGroup) mView.findViewById(R.id.bDec);

            tfQty = (EditText) mView.findViewById(R.id.tfQty);

            tfQtyStart = (EditText) mView.findViewById(R.id.tfQtyStart);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);

            bSearch = (ViewGroup) mView.findViewById(R.id.bSearch);

            bApply = (ViewGroup) mView.findViewById(R.id.bApply);

            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            
            switchTK = (Switch)mView.findViewById(R.id.switchTK);
            
            RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root consumes touches on the form's background, so they do not reach
            // views underneath it in the shared container.
            mView.setClickable(true);
            // Added to the container given to the outer constructor. That container becomes
            // mView's parent, which Search hands to the picker.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

// -------------------- (End) Class Form View -----------------------------
}
