/*
 * Builds a full-screen editor panel for one material-to-menu entry, showing its name, unit,
 * quantity and store. The nested holder inflates the layout, keeps it hidden and adds it to the
 * given container, and the outer class then attaches the button handlers to the holder's views.
 * setItem or setMenu stores the result of clone() in the item field and fills the labels. The
 * handlers read and change that field, and Apply or Delete passes it to the MyEvents delegate's
 * save or delete callback.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialMenuItem;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.DialogChooseStoreView;

public class MyAddMaterialToMenulView extends BaseMainView {

    MyAddMaterialToMenulNib view;
    MyEvents delegate;
    /**
     * Set only by setItem or setMenu. Every handler below reads or writes this field, so one of
     * those setters is expected to run before the panel is used.
     */
    CMaterialMenuItem item = null;

    public MyAddMaterialToMenulView(final Activity context,ViewGroup main,MyEvents event){
        super(context);
        captionText = context.getString(R.string.zapos_add).toUpperCase();
        view = new MyAddMaterialToMenulNib(context,main);
        delegate = event;

        view.vStoreIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens directly below the store row: it takes the row's on-screen
                // top-left corner, adds the row's measured height to y, and uses the row's width
                // and dp45 rows. For example, a row at (20,300) with height 90 places the dialog
                // at (20,390).
                Point mPoint = convertToScreenPoint(new Point(0,0),view.vStoreIn);

                (new DialogChooseStoreView(context, new Point(mPoint.x, mPoint.y + view.vStoreIn.getMeasuredHeight()), view.vStoreIn.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object item) {
                        // Only the chosen store's id goes into the item; its name is used for the
                        // label alone.
                        CStores mStore = (CStores) item;
                        MyAddMaterialToMenulView.this.item.storeid = mStore.storeid;
                        view.lbStoreInValue.setText(mStore.getStorename());
                    }
                })).show();
                hideKeyboard();
            }
        });

        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                incClicked(view);
            }
        });

        view.bDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                decClicked(view);
            }
        });

        // A touch listener acts on ACTION_UP only and returns true, so the whole gesture is
        // consumed and only the finger lift triggers the delete request.
        view.bDel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (delegate != null)
                    {
                        delegate.didDeleteRequet(item);
                        hideKeyboard();
                    }
                }
                return true;
            }
        });

        view.bApply.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A value of -1 in materialid or storeid means nothing has been chosen. Either
                    // case shows the same toast and stops the save.
                    if(item.materialid == -1)
                        Until.showToast(context, context.getString(R.string.zapos_invalid_name));
                    else if(item.storeid == -1)
                        Until.showToast(context,context.getString(R.string.zapos_invalid_name));
                    else
                    {
                        // An empty field saves quantity 0, and "2.5" saves 2.5. Text that fails to
                        // parse, such as "abc", shows a toast and returns early, so the previous
                        // quantity stays and the panel remains open.
                        if(!view.tfQty.getText().toString().equals(""))
                        {
                            try {
                                item.quantity = Double.parseDouble(view.tfQty.getText().toString());
                            } catch (NumberFormatException e) {
                                Until.showToast(context, context.getString(R.string.zapos_invalid_name));
                                return true;
                            }
                        }
                        else
                            item.quantity = 0;

                        // The panel hides only after a save request has actually been passed to a
                        // delegate.
                        if (delegate != null) {
                            delegate.didSaveRequest(item);
                            hideFaceOut();
                        }
                    }
                }
                return true;
            }
        });

        view.bBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Back only hides the panel. Changes to the item are not sent anywhere.
                    hideFaceOut();
                }
                return true;
            }
        });
    }

    /**
     * The quantity drops by 1 only while it is above 1, so pressing minus never lowers it from 1
     * or below. For example, 3 becomes 2 and 1 stays 1, while 1.5 becomes 0.5.
     */
    void decClicked(View sender)
    {
        if(item!= null)
        {
            if(item.quantity > 1)
            {
                item.quantity -= 1;
                // Concatenating a double with "" gives text like "2.0", so the field always shows
                // a decimal point after a button press.
                view.tfQty.setText(""+item.quantity);
            }
        }
        else{

            if(item.quantity > 1)
            {
                item.quantity -= 1;
                view.tfQty.setText(""+item.quantity);
            }
        }
    }

    /**
     * Works from item.quantity rather than the field's text. If the user typed 5 but the stored
     * quantity is 2, pressing plus shows 3.0 and drops the typed value, because the field is
     * parsed only on Apply.
     */
    void incClicked(View sender)
    {

        if(item!= null)
        {
            item.quantity += 1;
            view.tfQty.setText(""+item.quantity);
        }
        else
        {
            item.quantity += 1;
            view.tfQty.setText(""+item.quantity);
        }
    }

    public void setItem(CMaterialMenuItem mItem) {
        item = mItem.clone();

        if(mItem != null)
        {
            // If the material lookup fails, the name and unit labels keep whatever text they
            // already had.
            CMaterials mMater = CMaterials.getByID(mItem.materialid);

            if(mMater != null) {
                view.lbNameValue.setText(mMater.getMaterialname());
                view.lbDvtValue.setText(DataUnits.getInstance().getUnitName(mMater.unitid));
            }

            view.tfQty.setText(""+mItem.quantity);

            CStores mStore = CStores.getByID(mItem.storeid);
            if(mStore != null)
                view.lbStoreInValue.setText(mStore.getStorename());
            else
                view.lbStoreInValue.setText("___________");
        }
    }

    /**
     * Like setItem, but the name comes from the menu item and the unit from the material. The unit
     * is updated only when both lookups succeed.
     */
    public void setMenu(CMaterialMenuItem mItem){
        item = mItem.clone();

        if(mItem != null)
        {
            CMenuItems mMater = CMenuItems.getByID(mItem.menuitemid);

            if(mMater != null) {
                view.lbNameValue.setText(mMater.getMenuname());
                CMaterials m = CMaterials.getByID(mItem.materialid);
                if (m != null) {
                    view.lbDvtValue.setText(DataUnits.getInstance().getUnitName(m.unitid));
                }
            }

            view.tfQty.setText(""+mItem.quantity);

            CStores mStore = CStores.getByID(mItem.storeid);
            if(mStore != null)
                view.lbStoreInValue.setText(mStore.getStorename());
            else
                view.lbStoreInValue.setText("___________");
        }

        // This fixed caption is not reset by setItem, so it stays after a later setItem call on
        // the same panel.
        view.lbNameText.setText("Sản phẩm");
    }
    /**
     * Holds references to the inflated panel's child views so the outer class can reach them by
     * field.
     */
    class MyAddMaterialToMenulNib {

        public ViewGroup vScreen;
        public TextView lbCaptionText;
        public TextView lbNameText;
        public TextView lbPriceText;
        public ViewGroup bAdd;
        public ViewGroup bDec;
        public EditText tfQty;
        public ViewGroup vStoreIn;
        public TextView lbStoreInValue;
        public ViewGroup bDel;
        public ViewGroup bApply;
        public ViewGroup bBack;
        public TextView lbNameValue;
        public TextView lbDvtValue;

        public MyAddMaterialToMenulNib(Activity context,ViewGroup screen){
            // Inflated with no parent, so the XML root's layout parameters are ignored. The
            // MATCH_PARENT parameters set below make the panel fill the container. It starts as
            // GONE until shown.
            mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_add_materials_to_menu_nib,null);
            mView.setVisibility(View.GONE);

            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbNameValue = (TextView)mView.findViewById(R.id.lbNameValue);
            lbDvtValue = (TextView) mView.findViewById(R.id.lbDvtValue);
            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bDec = (ViewGroup) mView.findViewById(R.id.bDec);
            tfQty = (EditText)mView.findViewById(R.id.tfQty);
            vStoreIn = (ViewGroup) mView.findViewById(R.id.vStoreIn);
            lbStoreInValue = (TextView) mView.findViewById(R.id.lbStoreInValue);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Making the panel clickable lets it take touches on its empty areas, so they do not
            // reach the views underneath.
            mView.setClickable(true);
            screen.addView(mView);

            // Runs after the panel has been added to the container.
            ZScreen.applyScreenSize(mView);
        }
    }
}
