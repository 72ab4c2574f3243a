/*
 * Edits one bill that has a source store, a target store, a wallet, a date, a note and a list of
 * material lines. setBill keeps the caller's CBill in bill and puts every edit on a copy,
 * billCopy; the original changes only through replaceBy once MyCBills reports a save. Each edit
 * handler writes to billCopy and calls setEditChaged(true), which shows the Save button, and
 * setBill hides it again. MyBillExportNib inflates and holds the views, and MyAdapterBill lists
 * billCopy.details. setBill must run before any click, because every handler dereferences
 * billCopy.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.zapos.common.DialogChooseStoreView;
import obronor.com.zapos.stores.dialog.MyChooseMaterialsView;
import obronor.com.zapos.wallets.DialogChooseWalletsView;

public class MyBillExportView extends BaseMainView {
    /**
     * The caller's object. It is overwritten from billCopy after a successful save, and it is the
     * object handed to delegate.OnDeleted.
     */
    CBill bill = null;
    /**
     * Working copy that all edits go to. It is null until setBill runs.
     */
    CBill billCopy = null;
    /**
     * Only the delete path notifies this listener.
     */
    MyEvents delegate = null;
    /**
     * Editor for a single material line. It is created lazily, either by the Add flow or by a row
     * tap, whichever happens first, and both then share it.
     */
    MyAddMaterialToBillView pMyAddMaterialToBillView;
    MyBillExportNib view;
    MyChooseMaterialsView pMyChooseMaterialsView;
    /**
     * Created on the first setBill call; later calls only point it at the new billCopy.
     */
    MyAdapterBill pMyAdapterBill = null;

    public void setEvents(MyEvents event) {
        this.delegate = event;
    }

    /**
     * Inflates the layout into main and wires every control. The controls act on the billCopy
     * field at click time, so they follow whichever bill setBill loaded last.
     */
    public MyBillExportView(final Activity context, ViewGroup main) {
        super(context);
        this.captionText = context.getString(R.string.zapos_delivery_out).toUpperCase();
        view = new MyBillExportNib(context,main);
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving, which leaves the unsaved billCopy edits off the caller's
                // bill.
                setUnFocusExt();
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative billid skips both the confirmation and the delete call and just
                // closes the screen.
                if (billCopy.billid<0){
                    setUnFocusExt();
                    return;
                }
                String msg = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents o = new MyEvents(){
                    @Override
                    public void OnTap(Object sender, String keycode) {
                        // Only the "OK" key deletes; any other key leaves the bill as it is.
                        if (keycode.equals("OK")){
                            waitstart();
                            // The delete callback can arrive as OnSaved, OnDeleted or OnFail, and
                            // each of them calls waitstop to end the wait state started just
                            // above. Only OnDeleted tells the delegate, passing the original bill,
                            // not the copy.
                            MyCBills.getInstance().delete(billCopy, new MyEvents() {
                                @Override
                                public void OnSaved(Object sender) {
                                    super.OnSaved(sender);
                                    bill.replaceBy(billCopy);
                                    setUnFocusExt();
                                    waitstop();
                                }

                                @Override
                                public void OnDeleted(Object sender) {
                                    super.OnDeleted(sender);
                                    setUnFocusExt();
                                    if (delegate!=null)
                                        delegate.OnDeleted(bill);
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
                };
                dialog_messagebox dialog = new dialog_messagebox(context, msg, o);
                dialog.show();
            }
        });
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the source store is checked here. A storeid of -1 stops the save with a
                // toast and keeps the screen open.
                if (billCopy.storeid.intValue()==-1){
                    Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                    return;
                }
                waitstart();
                // On success, replaceBy copies the edited fields into the caller's bill before the
                // screen closes. On failure, the screen stays open with the edits intact.
                MyCBills.getInstance().save(billCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        bill.replaceBy(billCopy);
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
        });
        view.vTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is anchored at vScreen's top-left corner and sized to it. The keycode
                // it returns is stored unchanged as dateinout and shown as the label.
                Point p = convertToScreenPoint(new Point(0, 0), view.vScreen);
                DialogCustomDateTime dialog = new DialogCustomDateTime(context, billCopy.getDDMMYYYYTo(), billCopy.getHTo(), billCopy.getMTo(), p,
                        view.vScreen.getMeasuredWidth(), view.vScreen.getMeasuredHeight(), new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String keycode) {
                        billCopy.dateinout = keycode;
                        view.lbDayValue.setText(keycode);
                        view.setEditChaged(true);
                    }
                });
            }
        });

        view.vStoreOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point pOffset = convertToScreenPoint(new Point(0, 0), view.vStoreOut);
                // Places a 200dp-wide popup just below vStoreOut with its right edge aligned to
                // the row. For example, with x=100, a width of 500 and dp200=400px, the popup's x
                // is 100+500-400=200.
                Point pPosition = new Point(pOffset.x + view.vStoreOut.getMeasuredWidth() - (int) mView.getContext().getResources().getDimension(R.dimen.dp200), pOffset.y + view.vStoreOut.getMeasuredHeight());
                DialogChooseStoreView dialog = new DialogChooseStoreView(v.getContext(),
                        pPosition, (int) mView.getContext().getResources().getDimension(R.dimen.dp200), (int) mView.getContext().getResources().getDimension(R.dimen.dp40),
                        new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                CStores item = (CStores) sender;
                                // The edit is marked only when the id actually differs, but the
                                // label is refreshed on every selection.
                                if (billCopy.storeid.intValue() != item.storeid) {
                                    billCopy.storeid = item.storeid;
                                    view.setEditChaged(true);
                                }
                                view.lbStoreOutValue.setText(item.getStorename());
                            }
                        });
                dialog.show();
            }
        });

        view.vToStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point pOffset = convertToScreenPoint(new Point(0, 0), view.vToStore);
                // Unlike the source-store popup, this one is left-aligned with the row and as wide
                // as it.
                Point pPosition = new Point(pOffset.x, pOffset.y + view.vToStore.getMeasuredHeight());
                DialogChooseStoreView dialog = new DialogChooseStoreView(v.getContext(),
                        pPosition, view.vToStore.getMeasuredWidth(), (int) mView.getContext().getResources().getDimension(R.dimen.dp40),
                        new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                CStores item = (CStores) sender;
                                if (billCopy.tostoreid.intValue() != item.storeid) {
                                    billCopy.tostoreid = item.storeid;
                                    view.setEditChaged(true);
                                }
                                view.lbToStoreValue.setText(item.getStorename());
                            }
                        });
                dialog.show();
            }
        });

        view.vWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point pOffset = convertToScreenPoint(new Point(0, 0), view.vWallet);
                Point pPosition = new Point(pOffset.x, pOffset.y + view.vWallet.getMeasuredHeight());
                DialogChooseWalletsView dialog = new DialogChooseWalletsView(v.getContext(), "",
                        pPosition, view.vWallet.getMeasuredWidth(), (int) mView.getContext().getResources().getDimension(R.dimen.dp40),
                        new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                CWallets item = (CWallets) sender;
                                // The same rule as the stores applies: a changed accountid marks
                                // the edit, and the name is shown either way.
                                if (billCopy.accountid.intValue() != item.accountid){
                                    billCopy.accountid = item.accountid;
                                    view.setEditChaged(true);
                                }
                                view.lbAccountValue.setText(item.getAccountname());
                            }
                        });
                dialog.show();
            }
        });

        view.tfNote.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // setBill's setText also fires this watcher. The equality check stops that
                    // reload from counting as an edit, and any exception thrown here is silently
                    // dropped.
                    if (!billCopy.getDescriptions().equals(view.tfNote.getText().toString())){
                        billCopy.setDescriptions(view.tfNote.getText().toString());
                        view.setEditChaged(true);
                    }
                } catch (Exception e)
                {
                }
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is built once. Its callback reads the billCopy field each time it
                // runs, so it keeps working after setBill swaps in another bill.
                if (pMyChooseMaterialsView == null){
                    pMyChooseMaterialsView = new MyChooseMaterialsView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object sender) {
                            CMaterials item = (CMaterials)sender;
                            CDetailsBillMaterials dt = null;
                            // A material already in billCopy.details reuses that detail object.
                            // Otherwise a new detail is built from the material.
                            for (CDetailsBillMaterials o: billCopy.details){
                                if (o.materialid == item.materialid){
                                    dt = o;
                                    break;
                                }
                            }
                            // A new detail is not added to billCopy here; it joins only when the
                            // editor sends didSaveRequest.
                            if (dt == null)
                                dt = new CDetailsBillMaterials(item);
                            if (pMyAddMaterialToBillView == null){
                                pMyAddMaterialToBillView = new MyAddMaterialToBillView(context, (ViewGroup) mView.getParent(), new MyEvents() {

                                    @Override
                                    public void didDeleteRequet(Object sender) {
                                        super.didDeleteRequet(sender);
                                        // After removal, the list and the total are refreshed from
                                        // billCopy so both match the remaining lines.
                                        billCopy.remove((CDetailsBillMaterials) sender);
                                        pMyAdapterBill.notifyDataSetChanged();
                                        view.lbTotalsValue.setText(DBAsync.numberFormat(billCopy.getTotalMoney()));
                                        view.setEditChaged(true);
                                    }

                                    @Override
                                    public void didSaveRequest(Object sender) {
                                        super.didSaveRequest(sender);
                                        // The edited detail is passed to billCopy.add, then the
                                        // list and the total are refreshed.
                                        billCopy.add((CDetailsBillMaterials) sender);
                                        pMyAdapterBill.notifyDataSetChanged();
                                        view.lbTotalsValue.setText(DBAsync.numberFormat(billCopy.getTotalMoney()));
                                        view.setEditChaged(true);
                                    }
                                });
                            }
                            // When the material is already listed, the editor receives the very
                            // object stored in billCopy.details rather than a copy made here.
                            pMyAddMaterialToBillView.setItem(dt);
                            pMyAddMaterialToBillView.setFocusExt(MyBillExportView.this, true);
                        }
                    });
                }
                pMyChooseMaterialsView.setFocusExt(MyBillExportView.this, true);
            }
        });
    }
    /**
     * Loads a bill into the screen. It can be called again for a different bill and reuses the
     * adapter and the listeners.
     */
    public void setBill(final CBill item){
        this.bill = item;
        // Copy constructor, so edits stay off item until a save succeeds.
        billCopy = new CBill(item);
        view.lbDayValue.setText(billCopy.dateinout);
        view.tfNo.setText(billCopy.billno);
        view.tfNote.setText(billCopy.getDescriptions());
        // Places the cursor after the loaded note text.
        int pos = view.tfNote.getText().length();
        view.tfNote.setSelection(pos);
        CStores s = CStores.getByID(billCopy.storeid);
        // An id with no matching store shows a row of underscores as a placeholder.
        view.lbStoreOutValue.setText((s!=null)? s.getStorename() : "_________");
        s = CStores.getByID(billCopy.tostoreid);
        view.lbToStoreValue.setText((s!=null)? s.getStorename() : "_________");
        // The wallet name arrives through a callback and is set whenever that fires. A sender that
        // is not a CWallets shows the placeholder.
        CWallets.getByID(context, billCopy.accountid.intValue(), new MyEvents(){
            @Override
            public void OnSelectChanged(Object sender) {
                super.OnSelectChanged(sender);
                if (sender instanceof CWallets){
                    CWallets temp = (CWallets) sender;
                    view.lbAccountValue.setText(temp.getAccountname());
                }
                else
                    view.lbAccountValue.setText("_________");
            }
        });
        // Runs after the label and text updates above, so the Save button starts hidden for a
        // freshly loaded bill.
        view.setEditChaged(false);
        view.lbTotalsValue.setText(DBAsync.numberFormat(billCopy.getTotalMoney()));
        if (pMyAdapterBill == null) {
            pMyAdapterBill = new MyAdapterBill(context);
            view.table.setAdapter(pMyAdapterBill);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
                    // The tapped position indexes billCopy.details directly, the same list the
                    // adapter reads, so the row and the detail match.
                    CDetailsBillMaterials item = billCopy.details.get(postion);
                    if (pMyAddMaterialToBillView == null){
                        pMyAddMaterialToBillView = new MyAddMaterialToBillView(context, (ViewGroup) mView.getParent(), new MyEvents() {

                            @Override
                            public void didDeleteRequet(Object sender) {
                                super.didDeleteRequet(sender);
                                billCopy.remove((CDetailsBillMaterials) sender);
                                pMyAdapterBill.notifyDataSetChanged();
                                view.lbTotalsValue.setText(DBAsync.numberFormat(billCopy.getTotalMoney()));
                                view.setEditChaged(true);
                            }

                            @Override
                            public void didSaveRequest(Object sender) {
                                super.didSaveRequest(sender);
                                billCopy.add((CDetailsBillMaterials) sender);
                                pMyAdapterBill.notifyDataSetChanged();
                                view.lbTotalsValue.setText(DBAsync.numberFormat(billCopy.getTotalMoney()));
                                view.setEditChaged(true);
                            }
                        });
                    }
                    pMyAddMaterialToBillView.setItem(item);
                    pMyAddMaterialToBillView.setFocusExt(MyBillExportView.this, true);
                }
            });
        }
        // Points the list at the new copy and triggers a redraw.
        pMyAdapterBill.setBill(billCopy);
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        MyCBills.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
                if (sender instanceof  CBill){
                    CBill i = (CBill)sender;
                    if (bill.billno.equals(i.billno))
                        setBill(i);
                }
            }
        });
    }

    /**
     * Holds the inflated layout's views. The constructor stores the root in the outer mView field,
     * which the popups and sub-views use for positioning and as their parent.
     */
    class MyBillExportNib{
        public ViewGroup bBack;
        public ViewGroup bAdd, bSave, bPayment, bDel;
        public TextView lbCaptionText, lbHeaderText ;
        public TextView tfNo;
        public EditText tfNote;
        public ListView table;
        public ViewGroup vTime, vStoreOut, vToStore, vWallet, vScreen;
        public TextView  lbDayText , lbDayValue , lbToStoreText, lbToStoreValue;
        public TextView  lbStoreOutText , lbStoreOutValue , lbAccountText, lbAccountValue;
        public TextView lbListText ;
        public TextView lbTotalsText, lbTotalsValue ;
        public ImageView iDel;
        public MyBillExportNib(Activity context, ViewGroup main) {
            // The layout is inflated with no parent, so the layout params are set explicitly
            // further down before it is added to main.
            mView = (ViewGroup) ((LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_bill_export_nib, null);
            lbHeaderText = mView.findViewById(R.id.lbHeaderText);
            lbTotalsText = mView.findViewById(R.id.lbTotalsText);
            lbDayText = mView.findViewById(R.id.lbDayText);
            lbDayValue = mView.findViewById(R.id.lbDayValue);
            lbToStoreText = mView.findViewById(R.id.lbToStoreText);
            lbToStoreValue = mView.findViewById(R.id.lbToStoreValue);
            lbStoreOutText = mView.findViewById(R.id.lbStoreOutText);
            lbStoreOutValue = mView.findViewById(R.id.lbStoreOutValue);
            lbAccountText = mView.findViewById(R.id.lbAccountText);
            lbAccountValue = mView.findViewById(R.id.lbAccountValue);
            lbListText = mView.findViewById(R.id.lbListText);
            lbTotalsValue = mView.findViewById(R.id.lbTotalsValue);
            bBack = mView.findViewById(R.id.bBack);
            bAdd = mView.findViewById(R.id.bAdd);
            bSave = mView.findViewById(R.id.bSave);
            bPayment = mView.findViewById(R.id.bPayment);
            bDel = mView.findViewById(R.id.bDel);
            iDel = mView.findViewById(R.id.iDel);
            tfNo = mView.findViewById(R.id.tfNo);
            tfNote = mView.findViewById(R.id.tfNote);
            table = mView.findViewById(R.id.table);
            vScreen = mView.findViewById(R.id.vScreen);
            vTime = mView.findViewById(R.id.vTime);
            vStoreOut = mView.findViewById(R.id.vStoreOut);
            vToStore = mView.findViewById(R.id.vToStore);
            vWallet = mView.findViewById(R.id.vWallet);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            // A clickable root consumes touches, so taps do not reach the views beneath it in
            // main.
            mView.setClickable(true);
            main.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
        /**
         * Save's visibility is the only sign of unsaved edits: it is shown on change and gone
         * otherwise.
         */
        public void setEditChaged(boolean value){
            bSave.setVisibility((value)?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Rows come from the bill's details list, which is the live billCopy and not a snapshot.
     * Callers must call notifyDataSetChanged after changing it.
     */
    class MyAdapterBill extends BaseAdapter {
        private Context context;
        public CBill bill = null;
        public MyAdapterBill(Context c) {
            this.context = c;
        }
        public void setBill(CBill item){
            bill = item;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // With no bill set, the list is empty.
            if (bill== null) return 0;
            return bill.details.size();
        }
        @Override
        public Object getItem(int position) {
            if (bill== null) return null;
            return bill.details.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across removals.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reads bill.details directly, so getView is called only while getCount is non-zero,
            // which means a bill is set.
            CDetailsBillMaterials item = bill.details.get(position);
            // Recycled rows reuse their ViewHolder; only new rows are inflated and scaled with
            // ZScreen.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_item_material, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgQueue);
                holder.txtMaterialNo = (TextView) convertView.findViewById(R.id.txtMaterialNo);
                holder.txtMaterialName = (TextView) convertView.findViewById(R.id.txtMaterialName);
                holder.lbQuantity = (TextView) convertView.findViewById(R.id.lbQuantity);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
                holder.txtTotals = (TextView) convertView.findViewById(R.id.txtTotals);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtMaterialNo.setText(item.subcode);
            // The material name is looked up by id, and an unknown id shows underscores.
            CMaterials m = CMaterials.getByID(item.materialid);
            if (m!=null){
                holder.txtMaterialName.setText(m.getMaterialname());
            }
            else
                holder.txtMaterialName.setText("______");
            holder.lbQuantity.setText(""+DBAsync.numberFormat(item.quantity));
            holder.txtPrice.setText(""+DBAsync.numberFormat(item.price));
            // The line total is computed on display and never stored. For example, price 2.5 and
            // quantity 4 show 10, formatted by DBAsync.numberFormat.
            holder.txtTotals.setText(""+DBAsync.numberFormat(item.price * item.quantity));
            return convertView;
        }
        class ViewHolder {
            ImageView image;
            TextView txtMaterialNo, txtMaterialName, lbQuantity, txtPrice, txtTotals;
        }
    }
}
