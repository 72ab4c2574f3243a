/*
 * Shows a receive slip (a CBill) and lets the user edit it, mainly by scanning item codes that are
 * checked against a second, source bill. setBill must run before the buttons or list are used; it
 * stores the source bill in called and the shown bill in bill, and makes billCopy, the working
 * copy that every edit changes. Save sends billCopy to MyCBills and, on success, adds it to the
 * source bill. onReloadData subscribes to material and bill changes so the screen redraws, and
 * setUnFocusExt unsubscribes. MyBillReceiveExtNib holds the inflated widgets, and MyAdapterBill
 * lists billCopy's details.
 */
package obronor.com.zapos.stores.receive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class MyBillReceiveExtView extends BaseMainView {
    /**
     * Widget holder built once in the constructor; its save/payment toggle is the screen's "has
     * unsaved edits" flag.
     */
    MyBillReceiveExtNib view;

    /**
     * Source bill the scans are checked against: scanByCode finds the line and countItemIN gives
     * how much has already been received.
     */
    CBill called = null;
    CBill bill = null;
    /**
     * Working copy made in setBill; all edits go here so bill keeps the state as loaded or as last
     * pushed by MyCBills.
     */
    CBill billCopy = null;
    /**
     * Created lazily by the first setBill and then reused; later bills only call
     * notifyDataSetChanged, since the adapter reads billCopy on each call.
     */
    MyAdapterBill pMyAdapterBill = null;
    MyApplyQtyMaterialToBillView pMyApplyQtyMaterialToBillView;

    public MyBillReceiveExtView(final Activity context, ViewGroup pMain) {
        super(context);
        captionText = "Phi\u00ea\u0301u nh\u00e2\u0323n ha\u0300ng".toUpperCase();

        view = new MyBillReceiveExtNib(context, pMain);
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        // Delete either closes an unsaved slip or asks before deleting a stored one; see cancel.
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty slip is refused before any save is sent, so the source bill never gets
                // a receipt with no lines.
                if (billCopy.details.size() <= 0) {
                    Until.showToast(context, "Phi\u00ea\u0301u nh\u00e2\u0323n ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra la\u0323i!");
                    return;
                }
                // The wait indicator must be stopped on both the saved and failed paths, or the
                // screen stays blocked.
                waitstart();
                MyCBills.getInstance().save(billCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        // Only after a successful save is the working copy added to the source
                        // bill, so the next countItemIN check counts these quantities.
                        called.add(billCopy);
                        // Hides save and shows payment again, marking the slip as having no
                        // pending edits.
                        view.setEditChaged(false);
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object sender) {
                        super.OnFail(sender);
                        waitstop();
                    }
                });
            }
        });
        view.tfNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Compares first so the text that setBill writes, which equals the stored
                    // description, does not flag an edit; exceptions are swallowed so a note typed
                    // at an odd moment cannot crash the screen.
                    if (!billCopy.getDescriptions().equals(view.tfNote.getText().toString())) {
                        billCopy.setDescriptions(view.tfNote.getText().toString());
                        view.setEditChaged(true);
                    }
                } catch (Exception ex) {

                }
            }
        });
        view.bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The waiting flag is raised before the scanner activity starts; request code 100
                // is the code its result comes back with.
                ZScreen.STATE_WAITING = true;
                Intent intent = new Intent(context, ScanActivity.class);
                context.startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    public void onKeyEnter(String scancode) {
        super.onKeyEnter(scancode);
        // The scanned code is looked up in the source bill, not in the slip, so only items on the
        // source bill can be received.
        CDetailsBillMaterials item = called.scanByCode(scancode);
        if (item == null) {
            Until.showToast(context, "Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
            return;
        }
        // Stops a scan once the received count already reaches the ordered quantity; for example
        // an ordered 5 with 5 counted is refused.
        if (item.quantity <= called.countItemIN(item)) {
            Until.showToast(context, "Ma\u0303 ha\u0300ng '" + scancode + "' \u0111a\u0303 nh\u00e2\u0323n \u0111u\u0309 s\u00f4\u0301 l\u01b0\u01a1\u0323ng, xin vui lo\u0300ng ki\u00ea\u0309m tra la\u0323i!");
            return;
        }
        // The new line copies the source line and only its quantity and status are set here.
        CDetailsBillMaterials reg = new CDetailsBillMaterials(item);
        // An exact subcode match is a plain item scan: it adds one unit and gets status "NA",
        // which is the only status the list lets the user edit.
        if (item.subcode.equals(scancode)) {
            reg.status = "NA";
            reg.quantity = 1;
        } else {
            // Starting at zero means any code that fails to parse falls through to the
            // invalid-scan toast below.
            reg.quantity = 0;
            // Codes of 6 characters or fewer that are not an exact subcode add nothing.
            if (scancode.length() > 6) {
                // Quantity is encoded after the subcode (in thousandths), last digit excluded
                String price = scancode.substring(reg.subcode.length(), scancode.length() - 1);
                try {
                    // Leading zeros are stripped before parsing; e.g. subcode "12345" and code
                    // "12345015008" give "01500", then "1500", then 1500 / 1000 = 1.5.
                    while (price.startsWith("0") && price.length() > 0)
                        price = price.substring(1);
                    // After zero stripping, a middle part that still starts with the subcode is
                    // treated as a bad code and rejected.
                    if (price.startsWith(reg.subcode)) {
                        Until.showToast(context, "Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
                        return;
                    }
                    if (price.length() > 0) {
                        double __value = Double.parseDouble(price) / 1000D;
                        // A quantity read from the code gets status "ON", so the list shows it
                        // locked and a tap does not open the quantity editor.
                        reg.status = "ON";
                        reg.quantity = __value;
                    }
                } catch (NumberFormatException ex) {
                    // A non-numeric middle part shows the raw code, the extracted text and the
                    // parser message; quantity stays 0.
                    Until.showToast(context, scancode + "=>" + price + " :" + ex.getMessage());
                }
            }
        }
        if (reg.quantity > 0) {
            // A negative billid means the slip is not stored yet, so the line is appended to the
            // working copy and the slip is flagged edited.
            if (billCopy.billid < 0) {
                billCopy.add(reg);
                if (pMyAdapterBill != null)
                    pMyAdapterBill.notifyDataSetChanged();
                view.setEditChaged(true);
            } else {
                // Once the slip is stored it is no longer added to; a fresh "IN" slip is built
                // that takes the source bill's company, store and partner, with the source bill
                // number as proposalno, and setBill switches the screen to it.
                CBill _bill = new CBill(context, "IN");
                _bill.companyid = called.companyid;
                _bill.storeid = called.storeid;
                _bill.partnerid = called.partnerid;
                _bill.proposalno = called.billno;
                _bill.add(reg);
                setBill(called, _bill);
            }
        } else
            Until.showToast(context, "Ma\u0303 que\u0301t kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra la\u0323i!");
    }

    @Override
    public void setUnFocusExt() {
        super.setUnFocusExt();
        // Removes the listeners registered in onReloadData so the hidden screen stops redrawing on
        // data changes.
        DataMaterials.getInstance().unEvent(this);
        MyCBills.getInstance().unEvent(this);
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        // Any material change redraws the list, because names and units are looked up at draw
        // time.
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
                if (pMyAdapterBill != null)
                    pMyAdapterBill.notifyDataSetChanged();
            }
        });
        // Only CBill senders matter: a change to the shown slip reloads it, while a change to the
        // source bill keeps the current working copy as the shown bill.
        MyCBills.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
                if (sender instanceof CBill) {
                    CBill _bill = (CBill) sender;
                    if (_bill.billno.equals(bill.billno))
                        setBill(called, _bill);
                    else if (_bill.billno.equals(called.billno))
                        setBill(_bill, billCopy);
                }
            }
        });
    }

    /**
     * Writes the given barcode into the note field, which fires the note watcher like typing
     * would.
     */
    public void setBarcode(final String barcode) {
        view.tfNote.setText(barcode);
    }

    void cancel() {
        // A slip that was never stored has nothing to delete on the server, so the screen just
        // closes.
        if (bill.billid < 0) {
            hideFaceOut();
            return;
        }
        dialog_messagebox pOption = new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item),
                new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String keycode) {
                        // Only the "OK" key deletes; any other key leaves the slip as it is.
                        if (keycode.equals("OK")) {
                            waitstart();
                            MyCBills.getInstance().delete(bill, new MyEvents() {
                                @Override
                                public void OnDeleted(Object sender) {
                                    super.OnDeleted(sender);
                                    // Leaving the screen after deletion also drops the change
                                    // listeners.
                                    setUnFocusExt();
                                    waitstop();
                                }

                                @Override
                                public void OnFail(Object sender) {
                                    super.OnFail(sender);
                                    waitstop();
                                }
                            });
                        }
                    }
                });
        pOption.show();
    }

    /**
     * Replaces all three bill references, so any earlier working copy and its unsaved edits are
     * dropped.
     */
    public void setBill(CBill _bill, CBill _billInput) {
        called = _bill;
        bill = _billInput;
        billCopy = new CBill(bill);
        view.lbDayValue.setText(billCopy.dateinout);
        view.tfNo.setText(billCopy.billno);
        view.tfNote.setText(billCopy.getDescriptions());

        // Puts the cursor at the end of the note so typing continues after the loaded text.
        int mLen = view.tfNote.getText().length();
        view.tfNote.setSelection(mLen);

        CStores pStore = CStores.getByID(billCopy.storeid);
        view.lbStoreValue.setText(pStore != null ? pStore.getStorename() : "_________");
        CPartners pPartner = CPartners.getByID(billCopy.partnerid);
        view.lbPartnerValue.setText(pPartner != null ? pPartner.getPartnername() : "_________");

        // A slip with status "OF" but no account (-1) is shown as "ON" in the working copy, so it
        // takes the payment branch below.
        if (billCopy.accountid == -1 && billCopy.status.equals("OF"))
            billCopy.status = "ON";

        view.vStoreIn.setEnabled(billCopy.allowEditBill());
        view.vTime.setEnabled(billCopy.allowEditBill());
        view.bDel.setEnabled(billCopy.allowRemoveBill());
        // The delete icon follows the button state: the remove icon when enabled, the lock icon
        // otherwise.
        view.iDel.setImageResource(view.bDel.isEnabled() ? R.drawable.za_icon_remove : R.drawable.za_icon_lock);

        switch (billCopy.status) {
            case "OF":
                // The account name comes back through a callback, so the label fills in after the
                // lookup ends and falls back to blanks when the sender is not a CWallets.
                CWallets.getByID(context, billCopy.accountid, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        super.OnSelectChanged(sender);
                        if (sender instanceof CWallets) {
                            CWallets pWallet = (CWallets) sender;
                            view.lbTotalsText.setText(pWallet.getAccountname());
                        } else
                            view.lbTotalsText.setText("_________");
                    }
                });

                view.lbStatus.setText(DBAsync.numberFormat(billCopy.getTotalMoney(), -1));
                break;
            case "ON":
                view.lbTotalsText.setText(context.getString(R.string.zapos_payment));
                view.lbStatus.setText(DBAsync.numberFormat(billCopy.getTotalMoney(), -1));
                break;
            // A "DE" slip shows the approving worker's name and the cancelled text instead of a
            // total.
            case "DE":
                view.lbTotalsText.setText(CWorkers.getWorkerName(bill.approveid));
                view.lbStatus.setText("\u0110a\u0303 hu\u0309y");
                break;
        }
        // Save is offered right away only for an unsaved slip that already has lines, such as the
        // fresh slip built by onKeyEnter.
        view.setEditChaged(bill.billid < 0 && bill.details.size() > 0);
        // Scanning stays open for unsaved slips and for stored slips with no lines; otherwise the
        // scan button shows a lock.
        view.bScan.setEnabled((bill.billid < 0 || bill.details.size() == 0));
        view.iScan.setImageResource(view.bScan.isEnabled() ? R.drawable.za_icon_scan : R.drawable.za_icon_lock);

        if (pMyAdapterBill == null) {
            pMyAdapterBill = new MyAdapterBill(context);
            view.table.setAdapter(pMyAdapterBill);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                    // The listener reads billCopy when the click happens, so it keeps working
                    // after setBill swaps in a new copy.
                    CDetailsBillMaterials pItem = billCopy.details.get(i);
                    // Only scanned single units ("NA") on an unsaved slip can be edited; other
                    // taps do nothing.
                    if (pItem.status.equals("NA") && billCopy.billid < 0) {
                        if (pMyApplyQtyMaterialToBillView == null) {
                            // The quantity popup is built once and reused; its callbacks edit
                            // whichever billCopy is current at that moment.
                            pMyApplyQtyMaterialToBillView = new MyApplyQtyMaterialToBillView(context, ZScreen.getInstance().getPopup(),
                                    new MyEvents() {
                                        @Override
                                        public void didDeleteRequet(Object sender) {
                                            super.didDeleteRequet(sender);
                                            billCopy.remove((CDetailsBillMaterials) sender);
                                            pMyAdapterBill.notifyDataSetChanged();
                                            view.setEditChaged(true);
                                        }

                                        @Override
                                        public void didSaveRequest(Object sender) {
                                            super.didSaveRequest(sender);
                                            billCopy.add((CDetailsBillMaterials) sender);
                                            pMyAdapterBill.notifyDataSetChanged();
                                            view.setEditChaged(true);
                                        }
                                    });
                        }
                        pMyApplyQtyMaterialToBillView.setItem(pItem);
                        pMyApplyQtyMaterialToBillView.setFocusExt(MyBillReceiveExtView.this, true);
                    }
                }
            });
        }
        pMyAdapterBill.notifyDataSetChanged();
    }

    class MyAdapterBill extends BaseAdapter {
        private Context context;

        public MyAdapterBill(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 until setBill has made a working copy, so the list can be attached before
            // any bill exists.
            return billCopy == null ? 0 : billCopy.details.size();
        }

        @Override
        public Object getItem(int i) {
            return billCopy == null ? null : billCopy.details.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            CDetailsBillMaterials pItem = billCopy.details.get(i);
            ViewHolder pHolder;
            View view = contentView;
            // Rows are inflated once and reused; the ViewHolder tag saves repeated findViewById
            // calls on recycled rows.
            if (contentView == null) {
                pHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.zapos_item_material_in_bill_receive, null);
                pHolder.image = (ImageView) view.findViewById(R.id.imgQueue);
                pHolder.icon = (ImageView) view.findViewById(R.id.icon);
                pHolder.lbMaterialNo = (TextView) view.findViewById(R.id.lbMaterialNo);
                pHolder.lbMaterialName = (TextView) view.findViewById(R.id.lbMaterialName);
                pHolder.lbQty = (TextView) view.findViewById(R.id.lbQty);
                pHolder.lbUnitName = (TextView) view.findViewById(R.id.lbUnitName);

                view.setTag(pHolder);
                ZScreen.applyScreenSize(view);
            } else {
                pHolder = (ViewHolder) view.getTag();
            }

            CMaterials pMater = DataMaterials.getInstance().getBy(pItem);
            // A line whose material is not found shows "???" as its unit and the delete string as
            // its name instead of failing.
            String unitname = pMater != null ? DataUnits.getInstance().getUnitName(pMater.unitid) : "???";
            pHolder.lbMaterialNo.setText(pItem.subcode);
            pHolder.lbMaterialName.setText(pMater != null ? pMater.getMaterialname() : context.getString(R.string.zapos_delete));
            // Quantities always show with a leading "+", since every line on a receive slip adds
            // stock.
            pHolder.lbQty.setText("+" + DBAsync.numberFormat(pItem.quantity));
            pHolder.lbUnitName.setText(unitname);
            // The edit icon marks the same rows that the item-click handler lets the user edit;
            // all other rows show a lock.
            pHolder.icon.setImageResource(bill.billid < 0 && pItem.status.equals("NA") ? R.drawable.za_icon_edit : R.drawable.za_icon_lock);

            return view;
        }

        class ViewHolder {
            ImageView image;
            ImageView icon;
            TextView lbMaterialNo;
            TextView lbMaterialName;
            TextView lbUnitName;
            TextView lbQty;
        }
    }

    class MyBillReceiveExtNib {
        public TextView lbHeaderText;
        public TextView lbTotalsText;
        public TextView lbStoreValue;
        public TextView lbDayText;
        public TextView lbDayValue;
        public TextView lbListText;
        public TextView lbStatus;
        public TextView lbPartnerValue;
        public TextView lbCaptionText;
        public TextView tfNo;
        public ViewGroup bScan;
        public ViewGroup vScreen;
        public ViewGroup bBack;
        public ViewGroup bSave;
        public ViewGroup bPayment;
        public ViewGroup bDel;
        public ListView table;
        public ImageView iDel;
        public ImageView iScan;
        public EditText tfNote;

        public ViewGroup main;
        public ViewGroup vStoreIn;
        public ViewGroup vPartner;
        public ViewGroup vTime;
        /**
         * Inflates the layout, binds every widget by id, then adds the root to pMain filling the
         * parent.
         */
        public MyBillReceiveExtNib(Activity context, ViewGroup pMain) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_bill_receive_ext_nib, null);
            lbHeaderText = mView.findViewById(R.id.lbHeaderText);
            lbTotalsText = mView.findViewById(R.id.lbTotalsText);
            lbStoreValue = mView.findViewById(R.id.lbStoreValue);
            lbDayText = mView.findViewById(R.id.lbDayText);
            lbDayValue = mView.findViewById(R.id.lbDayValue);
            lbPartnerValue = mView.findViewById(R.id.lbPartnerValue);
            lbListText = mView.findViewById(R.id.lbListText);
            lbStatus = mView.findViewById(R.id.lbStatus);
            bScan = mView.findViewById(R.id.bScan);
            iDel = mView.findViewById(R.id.iDel);
            bBack = mView.findViewById(R.id.bBack);
            bSave = mView.findViewById(R.id.bSave);
            bPayment = mView.findViewById(R.id.bPayment);
            bDel = mView.findViewById(R.id.bDel);
            iScan = mView.findViewById(R.id.iScan);
            tfNo = mView.findViewById(R.id.tfNo);
            tfNote = mView.findViewById(R.id.tfNote);
            table = mView.findViewById(R.id.table);
            vScreen = mView.findViewById(R.id.vScreen);
            main =  mView.findViewById(R.id.main);
            vStoreIn =  mView.findViewById(R.id.vStoreIn);
            vPartner =  mView.findViewById(R.id.vPartner);
            vTime =  mView.findViewById(R.id.vTime);

            RelativeLayout.LayoutParams mLayer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(mLayer);
            // A clickable root takes in taps so they do not reach views lying under this screen in
            // pMain.
            mView.setClickable(true);

            pMain.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        /**
         * Save and payment are shown one at a time: true shows save and hides payment, false does
         * the reverse.
         */
        public void setEditChaged(boolean isAllow) {
            bSave.setVisibility(isAllow ? View.VISIBLE : View.GONE);
            bPayment.setVisibility(isAllow ? View.GONE : View.VISIBLE);
        }
    }
}
