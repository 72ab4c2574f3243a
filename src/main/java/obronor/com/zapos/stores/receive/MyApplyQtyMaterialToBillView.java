/*
 * Shows a full-screen panel for changing the quantity of one material line on a receipt. setItem
 * keeps the passed line and builds a separate editable object from it, then fills number, name,
 * unit, quantity and price from lookups. The plus and minus buttons and typing in the quantity
 * field change only that copy. Apply hands the copy to the delegate's save request, Delete hands
 * over the original line, and every button that closes the panel calls setUnFocusExt. setItem has
 * to run before Apply is pressed, because that handler reads itemCopy without a null check.
 */
package obronor.com.zapos.stores.receive;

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

public class MyApplyQtyMaterialToBillView extends BaseMainView {

    /**
     * Holds the widgets of the inflated layout; its constructor also builds and attaches the
     * panel's root view.
     */
    class MyApplyQtyMaterialToBillNib {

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
        public EditText tfPrice;

        public ViewGroup bDel;
        public ViewGroup bApply;
        public ViewGroup bBack;

        public MyApplyQtyMaterialToBillNib(Activity context, ViewGroup screen) {

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, so its layout params are set by hand further
            // down before it is added to the screen.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_apply_qty_material_to_bill_nib, null);
            // The panel starts hidden, and its root fills the parent. Being clickable, the root
            // takes taps that would otherwise reach the views underneath.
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
            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);

            // price is shown read-only
            tfPrice.setEnabled(false);
            tfPrice.setBackground(context.getResources().getDrawable( R.drawable.za_rounded_corner_all_lgray));

            final RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp1);
            mView.setClickable(true);

            screen.addView(mView);
            ZScreen.applyScreenSize(mView);

        }
    }

    MyEvents delegate;
    MyApplyQtyMaterialToBillNib view;

    public MyApplyQtyMaterialToBillView( Activity context, ViewGroup main, MyEvents event) {

        super(context);

        delegate = event;
        captionText = context.getString(R.string.zapos_add).toUpperCase();

        view = new MyApplyQtyMaterialToBillNib(context, main);
        // Tapping an empty part of the panel closes the soft keyboard.
        view.vMain.setOnClickListener(new  View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                incClicked(v);
            }
        });
        view.bDec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decClicked(v);
            }
        });
        // Acts only on ACTION_UP and returns true, so the whole gesture is consumed and the action
        // fires once per tap.
        view.bDel.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    if( delegate != null) {
                        delegate.didDeleteRequet(item);
                    }
                    // The panel closes whether or not a delegate is set, handing the focus back to
                    // the receipt it was opened from, so scanned codes reach that receipt again.
                    setUnFocusExt();
                }
                return true;
            }
        });
        // Unlike Delete, Apply sends the edited copy, so quantity changes reach the receipt only
        // through the delegate.
        view.bApply.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    // no material selected
                    if( itemCopy.materialid == -1) {
                        Until.showToast(context, context.getString(R.string.zapos_invalid_name));
                        return true;
                    }
                    if( delegate != null) {
                        delegate.didSaveRequest(itemCopy);
                    }
                    setUnFocusExt();
                }
                return true;
            }
        });
        // Also fires when setItem or the plus and minus buttons set the text, so "3.0" written
        // there is parsed back to the same 3.0.
        view.tfQty.addTextChangedListener( new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty field counts as quantity 1.0. Text that fails to parse, such as a
                    // lone ".", throws and is ignored, so the last valid quantity stays.
                    if (!s.toString().equals("")) {
                        double value = Double.parseDouble(s.toString());
                        itemCopy.setQuantity(value);
                    } else {
                        itemCopy.setQuantity(1.0);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        // Back closes without calling the delegate, so edits held in itemCopy are dropped.
        view.bBack.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    setUnFocusExt();
                }
                return true;
            }
        });
    }

    /**
     * item is the line as passed in and is what Delete reports; itemCopy receives every edit and
     * is what Apply reports.
     */
    CDetailsBillMaterials item = null;
    CDetailsBillMaterials itemCopy = null;

    public void setItem( CDetailsBillMaterials i) {

        item = i;

        // A null argument still sets item to null, but itemCopy and the shown fields stay as the
        // previous call left them.
        if( i != null) {

            itemCopy = new CDetailsBillMaterials(item);
            CMaterials material = CMaterials.getByID(itemCopy.materialid);

            // If the material lookup finds nothing, the number, name and unit labels keep their
            // earlier text.
            if( material != null) {
                view.lbNo.setText( material.getMaterialno());
                view.lbNameValue.setText(material.getMaterialname());
                String dvt = DataUnits.getInstance().getUnitName(material.unitid);
                view.lbDvtValue.setText( dvt);
            }

            // Concatenating a double gives text such as "2.0", which the quantity watcher then
            // parses back.
            view.tfQty.setText("" + itemCopy.quantity);
            view.tfPrice.setText("" + itemCopy.price);
        }
    }

    /**
     * Called from the minus button; does nothing until setItem has produced a copy.
     */
    void decClicked( View sender) {

        if( itemCopy != null) {
            // Only a quantity of at least 2 is lowered, in whole steps: 3.0 becomes 2.0, while 1.0
            // stays.
            if( itemCopy.quantity >= 2) { // keep at least one
                itemCopy.quantity -= 1;
                view.tfQty.setText("" + itemCopy.quantity);
            }
        }
    }
    /**
     * Called from the plus button; adds one with no upper bound, so 2.0 becomes 3.0, and 2.5 typed
     * by hand becomes 3.5.
     */
    void incClicked( View sender) {

        if( itemCopy != null) {
            itemCopy.quantity += 1;
            view.tfQty.setText("" + itemCopy.quantity);
        }
    }
}
