/*
 * Shows one incoming delivery bill in a full-screen form and lets the user edit it, save it,
 * approve it, or delete it. setBill stores the given bill and builds a working copy, billCopy.
 * Every store, partner, date, note and line-item edit goes into billCopy and calls
 * setEditChaged(true), which shows Save and hides Payment. After the server confirms a save, the
 * original is overwritten with the copy and setBill rebuilds both the copy and the form.
 * MyAdapterBill lists billCopy's lines, and MyBillInputExtNib inflates the layout and holds its
 * widgets.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.scaner.ScanActivity;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.zapos.common.DialogChooseStoreView;
import obronor.com.zapos.stores.dialog.MyChooseMaterialsView;
import obronor.com.zapos.stores.dialog.MyChoosePartnerView;

public class MyBillInputExtView extends BaseMainView {
    /**
     * Holds the inflated layout; its constructor also sets mView and attaches it to the screen
     * group.
     */
    MyBillInputExtNib view;

    //Data global/class
    CBill bill = null;

    /**
     * Working copy that every edit changes; rebuilt from bill on each setBill, so unsaved edits
     * are dropped whenever setBill runs.
     */
    CBill billCopy = null;

    /**
     * Created on the first setBill and reused, so the list keeps one adapter and one item-click
     * listener.
     */
    MyAdapterBill pMyAdapterBill = null;

    //Add sub Class
    MyChoosePartnerView myChoosePartnerView;
    MyChooseMaterialsView pMyChooseMaterialsView;
    /**
     * Created lazily by open or by a row click, whichever runs first; that first caller fixes its
     * parent group and callbacks.
     */
    MyAddMaterialToBillView pMyAddMaterialToBillView;

    public MyBillInputExtView(final Activity context, ViewGroup screen) {
        super(context);

        this.captionText = context.getString(R.string.zapos_delivery_in).toUpperCase();

        view = new MyBillInputExtNib(context, screen);

        //init event
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // Approve shows a confirmation box; only the OK key saves, with status "ON" and the
        // logged-in account as approver.
        view.bApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new dialog_messagebox(context, "Ha\u0303y ki\u00ea\u0309m tra th\u00f4ng tin tr\u01b0\u01a1\u0301c khi th\u01b0\u0323c hi\u00ea\u0323n! Sau khi \u0111\u00f4\u0300ng y\u0301 ba\u0323n se\u0303 kh\u00f4ng \u0111\u01b0\u01a1\u0323c phe\u0301p thay \u0111\u00f4\u0309i.", new MyEvents() {
                    @Override
                    public void OnTap(Object item, String keycode) {
                        if(keycode.equals("OK")){
                            waitstart();
                            billCopy.status = "ON";
                            billCopy.approveid = MyLogin.getInstance().user.accountid;
                            MyCBills.getInstance().save(billCopy, new MyEvents() {
                                @Override
                                public void OnSaved(Object item) {
                                    super.OnSaved(item);
                                    // Runs only on a successful save, so a failed save leaves the
                                    // original bill untouched and keeps the unsaved edits in
                                    // billCopy.
                                    bill.replaceBy(billCopy);
                                    setBill(bill);
                                    waitstop();
                                }
                                @Override
                                public void OnFail(Object item) {
                                    super.OnFail(item);
                                    waitstop();
                                }
                            });
                        }
                    }
                }).show();
            }
        });
        // Does nothing unless the copy reports it is ready for payment, then follows the same
        // confirm, stamp and save path as Approve.
        view.bPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(billCopy.isReadyPayment()) {
                    new dialog_messagebox(context, "Ha\u0303y ki\u00ea\u0309m tra th\u00f4ng tin tr\u01b0\u01a1\u0301c khi th\u01b0\u0323c hi\u00ea\u0323n! Sau khi \u0111\u00f4\u0300ng y\u0301 ba\u0323n se\u0303 kh\u00f4ng \u0111\u01b0\u01a1\u0323c phe\u0301p thay \u0111\u00f4\u0309i.", new MyEvents() {
                        @Override
                        public void OnTap(Object item, String keycode) {
                            if(keycode.equals("OK")){
                                waitstart();
                                billCopy.status = "ON";
                                billCopy.approveid = MyLogin.getInstance().user.accountid;
                                MyCBills.getInstance().save(billCopy, new MyEvents() {
                                    @Override
                                    public void OnSaved(Object item) {
                                        super.OnSaved(item);
                                        bill.replaceBy(billCopy);
                                        setBill(bill);
                                        waitstop();
                                    }
                                    @Override
                                    public void OnFail(Object item) {
                                        super.OnFail(item);
                                        waitstop();
                                    }
                                });
                            }
                        }
                    }).show();
                }
            }
        });
        // Saves the copy without changing its status; on success setBill resets the edit flag, so
        // Save hides and Payment shows again.
        view.bSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                waitstart();
                MyCBills.getInstance().save(billCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object item) {
                        super.OnSaved(item);
                        bill.replaceBy(billCopy);
                        setBill(bill);

                        waitstop();
                    }
                    @Override
                    public void OnFail(Object item) {
                        super.OnFail(item);
                        waitstop();
                    }
                });
            }
        });
        // Opens the store picker just below the store field, with its right edge lined up with the
        // field's right edge.
        view.vStoreIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point point = convertToScreenPoint(new Point(0, 0), view.vStoreIn);
                int width = (int) mView.getContext().getResources().getDimension(R.dimen.dp200);
                int height = (int) mView.getContext().getResources().getDimension(R.dimen.dp40);
                // Example: field at x=100 measured 500 wide and a dialog 300 wide gives x = 100 +
                // 500 - 300 = 300, so the dialog spans 300 to 600.
                new DialogChooseStoreView(context, new Point(point.x + view.vStoreIn.getMeasuredWidth() - width, point.y + view.vStoreIn.getMeasuredHeight()), width, height, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object item) {
                        CStores store = (CStores) item;
                        // The edit flag is set only when the id really changes, but the label is
                        // refreshed on every pick.
                        if(billCopy.storeid != store.storeid) {
                            billCopy.storeid = store.storeid;
                            view.setEditChaged(true);
                        }
                        view.lbStoreValue.setText(store.getStorename());
                    }
                }).show();
            }
        });
        view.vPartner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the copy, so a bill reopened in billCopy allows changing the partner.
                if(!billCopy.status.equals("ON"))
                    return;
                // The partner picker is built once, in the screen's popup group, and reused on
                // later taps.
                if(myChoosePartnerView == null) {
                    myChoosePartnerView = new MyChoosePartnerView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object item) {
                            CPartners partner = (CPartners) item;
                            if(billCopy.partnerid != partner.partnerid) {
                                billCopy.partnerid = partner.partnerid;
                                view.setEditChaged(true);
                            }
                            view.lbPartnerValue.setText(partner.getPartnername());
                        }
                    });
                }
                myChoosePartnerView.setFocusExt(MyBillInputExtView.this, true);
            }
        });
        // Only editable bills open the date picker, which is sized and placed to cover vScreen.
        view.vTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(billCopy.allowEditBill()) {
                    Point point = convertToScreenPoint(new Point(0, 0), view.vScreen);
                    new DialogCustomDateTime(context, billCopy.getDDMMYYYYTo(), billCopy.getHTo(), billCopy.getMTo(), point,
                            view.vScreen.getMeasuredWidth(), view.vScreen.getMeasuredHeight(), new MyEvents() {
                        @Override
                        public void OnTap(Object item, String keycode) {
                            // The picker returns the chosen date text through keycode, which is
                            // stored as is and marks the bill as edited even if the value is
                            // unchanged.
                            billCopy.dateinout = keycode;
                            view.lbDayValue.setText(keycode);
                            view.setEditChaged(true);
                        }
                    });
                }
            }
        });
        view.tfNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Comparing first means setBill's own setText, which fires this watcher with
                    // the same text, does not mark the bill as edited. Any exception, for example
                    // when billCopy is still null before the first setBill, is ignored.
                    if(!billCopy.getDescriptions().equals(view.tfNote.getText().toString())) {
                        billCopy.setDescriptions(view.tfNote.getText().toString());
                        view.setEditChaged(true);
                    }
                } catch (Exception e) {}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The material picker is created once, in this view's popup group, and reused.
                if(pMyChooseMaterialsView == null) {
                    pMyChooseMaterialsView = new MyChooseMaterialsView(context, getPopup(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object item) {
                            CMaterials material = (CMaterials) item;
                            CDetailsBillMaterials mI = null;
                            // Looks up the line in the working copy's details by materialid, so
                            // lines added since the last save are matched too.
                            for(CDetailsBillMaterials ci: billCopy.details){
                                if(ci.materialid == material.materialid){
                                    mI = ci;
                                    break;
                                }
                            }
                            // An existing line is edited in place; otherwise a new line is built
                            // from the material and is added to billCopy only if the editor's save
                            // callback fires.
                            open(mI != null ? mI : new CDetailsBillMaterials(material));
                        }
                    });
                }
                pMyChooseMaterialsView.setFocusExt(MyBillInputExtView.this, true);
            }
        });
        // Marks the screen as waiting before starting the scanner activity; the result comes back
        // to the activity with request code 100.
        view.bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZScreen.STATE_WAITING = true;
                Intent intent = new Intent(context, ScanActivity.class);
                context.startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Deletes or simply closes, depending on whether the shown bill has a server id yet.
     */
    void cancel(){
        if(bill.billid  < 0) {
            // bill not yet stored on the server: just close
            setUnFocusExt();
        }
        else {
            new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {
                @Override
                public void OnTap(Object item, String keycode) {
                    if(keycode.equals("OK")){
                        waitstart();
                        // Deletes the original bill, not the copy; the form closes only after the
                        // server confirms, and on failure it stays open.
                        MyCBills.getInstance().delete(bill, new MyEvents() {
                            @Override
                            public void OnDeleted(Object item) {
                                super.OnDeleted(item);
                                setUnFocusExt();
                                waitstop();
                            }
                            @Override
                            public void OnFail(Object item) {
                                super.OnFail(item);
                                waitstop();
                            }
                        });
                    }
                }
            }).show();
        }
    }

    /**
     * Opens the line editor for mi; the editor's delete and save callbacks change billCopy,
     * refresh the list and mark the bill as edited.
     */
    void open(CDetailsBillMaterials mi){
        if(pMyAddMaterialToBillView == null) {
            pMyAddMaterialToBillView = new MyAddMaterialToBillView(context, getPopup(), new MyEvents(){
                @Override
                public void didDeleteRequet(Object item) {
                    super.didDeleteRequet(item);

                    // Removal and addition go through CBill's own methods, so the list just
                    // redraws from billCopy.details afterwards.
                    billCopy.remove((CDetailsBillMaterials)item);

                    pMyAdapterBill.notifyDataSetChanged();
                    view.setEditChaged(true);
                }
                @Override
                public void didSaveRequest(Object item) {
                    super.didSaveRequest(item);

                    billCopy.add((CDetailsBillMaterials)item);

                    pMyAdapterBill.notifyDataSetChanged();
                    view.setEditChaged(true);
                }
            });
        }
        // The item is set before the editor is shown, so the shared editor never displays the
        // previous line.
        pMyAddMaterialToBillView.setItem(mi);
        pMyAddMaterialToBillView.setFocusExt(this, true);
    }

    /**
     * Must run before any button handler, since they all dereference bill and billCopy. Fills
     * every field from a fresh copy, then sets permissions, the footer, the payment colours, the
     * status text, and finally the list.
     */
    public void setBill(CBill bill){
        this.bill = bill;
        // The form shows and edits only this copy; bill changes only through replaceBy after a
        // successful save.
        billCopy = new CBill(bill);

        view.lbDayValue.setText(billCopy.dateinout);
        view.tfNo.setText(billCopy.billno);
        view.tfNote.setText(billCopy.getDescriptions());

        // move the cursor to the end of the note
        int pos=  view.tfNote.getText().length();
        view.tfNote.setSelection(pos);

        // Store and partner names are resolved from their ids, not read from the bill.
        view.lbStoreValue.setText(CStores.getNameByID(billCopy.storeid));
        view.lbPartnerValue.setText(CPartners.getNameByID(billCopy.partnerid));

        // an 'OF' bill without a payment account is reopened as 'ON'
        if(billCopy.accountid == -1 && billCopy.status.equals("OF"))
            billCopy.status =  "ON";

        //permission edit
        view.bAdd.setVisibility(billCopy.allowEditBill() ? View.VISIBLE : View.GONE);
        // These permission checks run after the status adjustment above, so they see the reopened
        // status.
        view.vStoreIn.setEnabled(billCopy.allowEditBill() );
        view.vTime.setEnabled(billCopy.allowEditBill() );

        view.bDel.setEnabled(billCopy.allowRemoveBill());
        // The delete icon follows the button's enabled state: a remove icon when allowed, a lock
        // otherwise.
        view.iDel.setImageResource(view.bDel.isEnabled() ? R.drawable.za_icon_remove : R.drawable.za_icon_lock);

        //fill Bottom form
        view.vFooterApply.setVisibility(View.GONE);

        //disable/enable button  payment
        if(billCopy.isReadyPayment()){
            // A bill ready for payment gets white text and an orange Payment button; otherwise the
            // button is disabled with grey text and background.
            view.bPayment.setEnabled(true);
            view.lbTotalsText.setTextColor(Color.WHITE);
            view.lbStatus.setTextColor(Color.WHITE);
            view.bPayment.setBackgroundResource(R.drawable.za_rounded_corner_all_orange);
        }
        else{
            view.bPayment.setEnabled(false);
            view.lbTotalsText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
            view.lbStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            view.bPayment.setBackgroundResource(R.drawable.za_rounded_corner_all_lgray);
        }

        // "ON" shows the payment caption and total. "OF" shows the payment account's name and
        // total. "DE" shows the approver and a fixed cancelled text. Any other status leaves both
        // labels as the previous bill left them.
        switch(billCopy.status){
            case "ON":
                view.lbTotalsText.setText(context.getString(R.string.zapos_payment));
                view.lbStatus.setText(DBAsync.numberFormat(billCopy.getTotalMoney(),-1));
                break;
            case "OF":
                // look up the name of the payment account
                CWallets.getByID(context, billCopy.accountid , new MyEvents(){
                    @Override
                    public void OnSelectChanged(Object item) {
                        super.OnSelectChanged(item);
                        if(item instanceof CWallets){
                            CWallets wallet = (CWallets) item;
                            view.lbTotalsText.setText(wallet.getAccountname());
                        }
                        else{
                            view.lbTotalsText.setText("_________");
                        }
                    }
                });

                view.lbStatus.setText(DBAsync.numberFormat(billCopy.getTotalMoney(),-1));
                break;
            // Uses bill.approveid rather than the copy's; they are equal here because the copy was
            // just built from bill.
            case "DE":
                view.lbTotalsText.setText(CWorkers.getWorkerName(bill.approveid));
                view.lbStatus.setText("\u0110a\u0303 hu\u0309y");
                break;
            default:
                break;
        }

        //fill table
        view.setEditChaged(false);
        // The adapter and its row-click listener are attached only once; later calls just swap in
        // the new copy at the end.
        if(pMyAdapterBill == null){
            pMyAdapterBill = new MyAdapterBill(context);
            view.table.setAdapter(pMyAdapterBill);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Rows for non-editable bills are disabled in getView, so taps on them are
                    // ignored here.
                    if(itemView.isEnabled()) {
                        // position indexes billCopy.details directly, which is valid because the
                        // adapter is always given billCopy.
                        CDetailsBillMaterials mi = billCopy.details.get(position);
                        if (pMyAddMaterialToBillView == null) {
                            // If the editor does not exist yet, it is created here in this view's
                            // parent group, with the same callbacks as in open.
                            pMyAddMaterialToBillView = new MyAddMaterialToBillView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                                @Override
                                public void didDeleteRequet(Object item) {
                                    super.didDeleteRequet(item);

                                    billCopy.remove((CDetailsBillMaterials) item);

                                    pMyAdapterBill.notifyDataSetChanged();
                                    view.setEditChaged(true);
                                }

                                @Override
                                public void didSaveRequest(Object item) {
                                    super.didSaveRequest(item);

                                    billCopy.add((CDetailsBillMaterials) item);

                                    pMyAdapterBill.notifyDataSetChanged();
                                    view.setEditChaged(true);
                                }
                            });
                        }

                        pMyAddMaterialToBillView.setItem(mi);
                        pMyAddMaterialToBillView.setFocusExt(MyBillInputExtView.this, true);
                    }
                }
            });
        }
        // Last step: the adapter stores the new copy and redraws, so the list matches the fields
        // filled above.
        pMyAdapterBill.setBill(billCopy);
    }

    //Event Key Barcode
    @Override
    public void onKeyEnter(String code) {
        // Handles a code entered by the barcode reader the same way as picking a material from the
        // list.
        super.onKeyEnter(code);
        // Looks the material up with an id of -1 and the scanned code.
        CMaterials item = DataMaterials.getInstance().getByIDorNo(-1, code);
        // An unknown code shows a toast and opens nothing.
        if(item == null) {
            Until.showToast(context, "Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
            return;
        }
        //else open item
        CDetailsBillMaterials mI = null;
        for(CDetailsBillMaterials ci: billCopy.details){
            if(ci.materialid == item.materialid){
                mI = ci;
                break;
            }
        }
        // Same in-place-or-new choice as the material picker, so scanning an item already on the
        // bill edits its existing line.
        open(mI != null ? mI : new CDetailsBillMaterials(item));
    }

    //view show ext
    @Override
    public void setFocusExt(BaseView baseView, boolean animation){
        // Each time the view is shown it registers a listener keyed by this view, so material data
        // changes redraw the list and its names, units and price colours are recomputed.
        super.setFocusExt(baseView, animation);
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object item) {
                super.OnDataChanged(item);
                if(pMyAdapterBill != null)
                    pMyAdapterBill.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setUnFocusExt() {
        super.setUnFocusExt();
        // Removes the listener registered in setFocusExt under the same key; the Back button and a
        // successful delete both close through here.
        DataMaterials.getInstance().unEvent(this);
    }

    ///////////////////////////////
    //Class Adapter
    /////////////////////////////////
    class MyAdapterBill extends BaseAdapter {
        /**
         * Set to billCopy by setBill; while it is null the list reports no rows.
         */
        public CBill bill = null;
        private Context context;

        public MyAdapterBill(Context context){
            this.context = context;
        }
        /**
         * Replacing the bill redraws the list at once.
         */
        public void setBill(CBill bill){
            this.bill = bill;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // Counts the bill's detail lines, or 0 before any bill is set, so getView is never
            // called without a bill.
            return  bill == null ? 0 :  bill.details.size();
        }
        @Override
        public Object getItem(int position) {
            return  bill == null ? null : bill.details.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            // No null check is needed here, since rows exist only when getCount found a bill.
            CDetailsBillMaterials item = bill.details.get(position);

            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder kept in the row's tag, so views are
            // found and scaled only once per row.
            if (convertView == null){
                LayoutInflater  inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                holder = new ViewHolder();

                // Inflated without a parent; screen scaling is applied only to new rows, because
                // recycled rows were already scaled.
                rowView = inflater.inflate(R.layout.zapos_item_material_in_bill,null);
                holder.image = (ImageView) rowView.findViewById(R.id.imgQueue);
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                holder.lbMaterialNo = (TextView) rowView.findViewById(R.id.lbMaterialNo);
                holder.lbMaterialName = (TextView) rowView.findViewById(R.id.lbMaterialName);
                holder.lbQty = (TextView) rowView.findViewById(R.id.lbQty);
                holder.lbPrice = (TextView) rowView.findViewById(R.id.lbPrice);
                holder.lbUnitName = (TextView) rowView.findViewById(R.id.lbUnitName);

                rowView.setTag(holder);

                ZScreen.applyScreenSize(rowView);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            holder.lbMaterialNo.setText(item.subcode);
            // The catalog material may be missing; then the name shows underscores and the unit is
            // blank.
            CMaterials material = DataMaterials.getInstance().getBy(item);

            // When the material is unknown, the unit text is cleared.
            if(material != null)
                holder.lbUnitName.setText(DataUnits.getInstance().getUnitName(material.unitid));
            else
                holder.lbUnitName.setText("");

            holder.lbMaterialName.setText(material != null ? material.getMaterialname() : "_______");
            holder.lbPrice.setText("" + DBAsync.numberFormat(item.price));
            // Quantities are shown with a leading plus sign.
            holder.lbQty.setText("+"  + DBAsync.numberFormat(item.quantity));

            if (material !=  null && material.price < item.price )
                holder.lbPrice.setBackgroundColor(context.getResources().getColor(R.color.red));
            else {
                if(material != null && material.price > item.price)
                    holder.lbPrice.setBackgroundColor(context.getResources().getColor(R.color.ZA_BG_COLOR_C1));
                else
                    holder.lbPrice.setBackgroundColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
            }

            // On an editable "ON" bill the icon shows the line's own state: warning for "ON" or an
            // unknown status, saved for "OF", edit for "NA". Every other case shows a lock.
            if(this.bill.allowEditBill()){
                switch(bill.status){
                    case "ON":
                        switch(item.status){
                            case "ON":
                                holder.icon.setImageResource(R.drawable.za_icon_warning);
                                break;
                            case "OF":
                                holder.icon.setImageResource(R.drawable.za_icon_saved_ok);
                                break;
                            case "NA":
                                holder.icon.setImageResource(R.drawable.za_icon_edit);
                                break;
                            default:
                                holder.icon.setImageResource(R.drawable.za_icon_warning);
                                break;
                        }
                        break;
                    case "OF":
                    default:
                        holder.icon.setImageResource(R.drawable.za_icon_lock);
                        break;
                }
            }
            else {
                holder.icon.setImageResource(R.drawable.za_icon_lock);
            }
            // The enabled flag is what the list's item-click listener checks before opening the
            // line editor.
            rowView.setEnabled(this.bill.allowEditBill());
            return rowView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder{
            ImageView image;
            ImageView icon;
            TextView lbMaterialNo;
            TextView lbMaterialName;
            TextView lbQty;
            TextView lbPrice;
            TextView lbUnitName;
        }
    }

    //////////////////////////////////////
    //Design class MyBillInputExtNib
    /////////////////////////////////////
    class MyBillInputExtNib {
        /**
         * Fields are filled once in the constructor from the inflated layout, and the outer view's
         * listeners are attached to them.
         */
        public TextView lbHeaderText;
        public TextView lbTotalsText;
        public TextView lbStoreValue;
        public TextView lbDayText;
        public TextView lbDayValue;
        public TextView lbPartnerValue;
        public TextView lbListText;
        public TextView lbStatus;

        public ViewGroup bBack;
        public ViewGroup bAdd;
        public ViewGroup bSave;
        public ViewGroup bPayment;
        public ViewGroup bDel;
        public ImageView iDel;
        public ViewGroup bScan;

        public TextView tfNo;
        public EditText tfNote;
        public ListView table;

        public ViewGroup vScreen;

        public ViewGroup main;
        public ViewGroup vStoreIn;
        public ViewGroup vPartner;
        public ViewGroup vTime;

        public ViewGroup vFooterApply;
        public ViewGroup bApply;
        public ViewGroup bCancel;

        public TextView lbCaptionText;

        /**
         * Inflates the form, stores it as the enclosing view's mView, looks up every widget, then
         * attaches and scales the root.
         */
        public MyBillInputExtNib(Activity context, ViewGroup superview) {
            // Inflating with a null root drops the layout's root layout parameters, so they are
            // set by hand below.
            mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_bill_input_ext_nib, null);

            lbHeaderText = (TextView)mView.findViewById(R.id.lbHeaderText);
            lbTotalsText = (TextView)mView.findViewById(R.id.lbTotalsText);
            lbStoreValue = (TextView)mView.findViewById(R.id.lbStoreValue);
            lbDayText = (TextView)mView.findViewById(R.id.lbDayText);
            lbDayValue = (TextView)mView.findViewById(R.id.lbDayValue);
            lbPartnerValue = (TextView)mView.findViewById(R.id.lbPartnerValue);
            lbListText = (TextView)mView.findViewById(R.id.lbListText);
            lbStatus = (TextView)mView.findViewById(R.id.lbStatus);

            bBack = (ViewGroup)mView.findViewById(R.id.bBack);
            bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
            bSave = (ViewGroup)mView.findViewById(R.id.bSave);
            bPayment  = (ViewGroup)mView.findViewById(R.id.bPayment);
            bDel= (ViewGroup)mView.findViewById(R.id.bDel);
            iDel= (ImageView)mView.findViewById(R.id.iDel);
            bScan= (ViewGroup)mView.findViewById(R.id.bScan);

            tfNo = (TextView)mView. findViewById(R.id.tfNo);
            tfNote = (EditText)mView. findViewById(R.id.tfNote);

            table= (ListView)mView. findViewById(R.id.table);
            vScreen = (ViewGroup)mView. findViewById(R.id.vScreen);
            main = (ViewGroup)mView. findViewById(R.id.main);
            vStoreIn= (ViewGroup)mView. findViewById(R.id.vStoreIn);
            vPartner= (ViewGroup)mView. findViewById(R.id.vPartner);
            vTime = (ViewGroup)mView. findViewById(R.id.vTime);
            vFooterApply = (ViewGroup)mView. findViewById(R.id.vFooterApply);
            bApply = (ViewGroup)mView. findViewById(R.id.bApply);
            bCancel = (ViewGroup)mView. findViewById(R.id.bCancel);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            // A clickable root takes the touches, so taps do not reach views underneath the form.
            mView.setClickable(true);

            // The form is added to the given group before scaling, at construction time, so it is
            // on screen before any bill is set.
            superview.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
        /**
         * Save and Payment are never shown together: unsaved edits show Save, and a clean form
         * shows Payment.
         */
        public void setEditChaged(boolean isEditChanged){
            bSave.setVisibility(isEditChanged ? View.VISIBLE : View.GONE);
            bPayment.setVisibility(isEditChanged ? View.GONE : View.VISIBLE);
        }
    }
}
