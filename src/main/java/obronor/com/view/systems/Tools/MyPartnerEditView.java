/*
 * Provides an edit form for one partner record, built from an inflated layout that starts hidden.
 * setPartner keeps the caller's object in item and loads a fresh CPartners copy into the fields,
 * and every text field writes its edits back into that copy as the user types. The wallet picker,
 * Save and Delete all work on the copy, so the original item is untouched until the save succeeds.
 * setPartner must run before any typing or button tap, because every listener dereferences
 * itemCopy, which is null until then. The MyEvents delegate is told of a successful save or
 * delete.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataPartners;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.wallets.DialogChooseWalletsView;

public class MyPartnerEditView extends BaseMainView {

    /**
     * Holds the inflated layout and its child views; the constructor creates it before wiring any
     * listeners to its views.
     */
    MyPartnerEditNib view;
    /**
     * The object passed to setPartner; it is not edited, and it is the object handed to the
     * delegate after a delete.
     */
    CPartners item = null;
    /**
     * Working copy that all field watchers and the wallet picker change, and the object that is
     * saved or deleted.
     */
    CPartners itemCopy = null;
    /**
     * Optional listener; each callback to it is guarded by a null check, so a null delegate is
     * allowed.
     */
    MyEvents delegate = null;

    public MyPartnerEditView(final Activity activity, ViewGroup parent, MyEvents events) {
        super(activity);
        this.delegate = events;
        view =  new MyPartnerEditNib(activity, parent);

        view.vTaskAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anchors the wallet dropdown just under the account row, with the same width; if
                // the row's point comes back as (20, 300) and the row is 45 high, the dialog is
                // placed at (20, 345).
                Point pt = convertToScreenPoint(new Point(0, 0), MyPartnerEditView.this.view.vTaskAccounts);
                DialogChooseWalletsView dialog = new DialogChooseWalletsView(activity, "", new Point(pt.x, pt.y + MyPartnerEditView.this.view.vTaskAccounts.getMeasuredHeight()), MyPartnerEditView.this.view.vTaskAccounts.getMeasuredWidth(), (int)activity.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        CWallets item = (CWallets) sender;
                        // An accountid of -1 marks an unusable wallet, so it only shows a toast
                        // and leaves the copy and the label unchanged.
                        if (item.accountid != -1){
                            // Only the copy is changed here; the choice is kept only if the user
                            // then taps Save.
                            itemCopy.accountid = item.accountid;
                            MyPartnerEditView.this.view.lbAccountValue.setText(item.getAccountname());
                        }else {
                            Until.showToast(activity, activity.getString(R.string.zapos_this_account_is_invalid));
                        }
                    }
                });
                dialog.show();
            }
        });

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFaceOut();
            }
        });

        // Sends the edited copy to DataPartners. On success the form closes and the delegate gets
        // the copy. On failure a toast asks the user to retry, and the form stays open with the
        // edits still in place.
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitstart();
                DataPartners.getInstance().save(itemCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        hideFaceOut();
                        if (delegate != null) {
                            delegate.OnSaved(itemCopy);
                        }
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object sender) {
                        waitstop();
                        Until.showToast(activity, activity.getString(R.string.zapos_failure__please_do_it_again));
                    }
                });
            }
        });

        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A partnerid of -1 is treated as a record that has no stored row yet, so the form
                // just closes, with no confirmation and no delete call.
                if (itemCopy.partnerid == -1) {
                    hideFaceOut();
                    return;
                }

                String ms = activity.getString(R.string.zapos_are_you_sure_to_delete_this_item);

                MyEvents events = new MyEvents() {
                    @Override
                    public void OnTap(Object sender,String key) {
                        // Only the "OK" key starts the delete; any other key closes the message
                        // box without changing anything.
                        if (key.equals("OK")) {
                            waitstart();
                            DataPartners.getInstance().delete(itemCopy, new MyEvents() {
                                @Override
                                public void OnDeleted(Object sender) {
                                    super.OnDeleted(sender);
                                    hideFaceOut();
                                    if (delegate != null) {
                                        // The delegate receives the original item rather than the
                                        // copy, so the caller can match it against the object it
                                        // passed to setPartner.
                                        delegate.OnDeleted(item);
                                    }
                                    waitstop();
                                }

                                @Override
                                public void OnFail(Object sender) {
                                    super.OnFail(sender);
                                    // On failure the wait state ends, but no message is shown and
                                    // the form stays open.
                                    waitstop();
                                }
                            });
                        }
                    }
                };

                dialog_messagebox dialog = new dialog_messagebox(activity, ms, events);
                dialog.show();
            }
        });
    }

    /**
     * Fills the form from a new copy of item. itemCopy is assigned before any setText call, so the
     * text watchers that fire during filling write the same values back into the copy, not into
     * null.
     */
    public void setPartner(CPartners item) {
        this.item = item;
        this.itemCopy = new CPartners(item);
        if (itemCopy == null) return;

        // Each field is filled and its cursor is then moved to the end of the text; for a value
        // "abcd" the length is 4, so setSelection(4) puts the cursor after the last character.
        view.tfNo.setText(itemCopy.getPartnerno());
        int l = view.tfNo.getText().length();
        view.tfNo.setSelection(l);

        view.tfName.setText(itemCopy.getPartnername());
        l = view.tfName.getText().length();
        view.tfName.setSelection(l);

        view.tfAddress.setText(itemCopy.getAddress());
        l = view.tfAddress.getText().length();
        view.tfAddress.setSelection(l);

        view.tfTelephone.setText(itemCopy.getTelephone());
        l = view.tfTelephone.getText().length();
        view.tfTelephone.setSelection(l);

        view.tfEmail.setText(itemCopy.getEmail());
        l = view.tfEmail.getText().length();
        view.tfEmail.setSelection(l);

        view.tfWebsite.setText(itemCopy.getWebsite());
        l = view.tfWebsite.getText().length();
        view.tfWebsite.setSelection(l);

        view.tfBankNo.setText(itemCopy.getBankno());
        l = view.tfBankNo.getText().length();
        view.tfBankNo.setSelection(l);

        view.tfBankName.setText(itemCopy.getBankname());
        l = view.tfBankName.getText().length();
        view.tfBankName.setSelection(l);
        // Looks up the wallet name for display. Both an accountid of -1 and an id with no matching
        // wallet show the same underscore placeholder.
        if (itemCopy.accountid != -1) {
            CWallets a = CWallets.getByID(itemCopy.accountid);
            if (a != null) {
                view.lbAccountValue.setText(a.getAccountname());
            } else {
                view.lbAccountValue.setText("___________");
            }
        } else {
            view.lbAccountValue.setText("___________");
        }
    }

    /**
     * Inflates zapos_partner_edit_nib, looks up its child views and adds the result to the parent.
     * Each text watcher pushes the new field text into the enclosing view's itemCopy.
     */
    class MyPartnerEditNib {
        public TextView lbHeaderText;
        public TextView lbNameText;
        public TextView lbSymbolText;
        public ViewGroup bDel;
        public ViewGroup bSave;
        public ViewGroup bBack;
        public EditText tfNo;
        public EditText tfName;
        public EditText tfAddress;
        public EditText tfTelephone;
        public EditText tfEmail;
        public EditText tfWebsite;
        public EditText tfBankNo;
        public EditText tfBankName;
        public TextView lbAccountValue;
        public ViewGroup vTaskAccounts;

        public MyPartnerEditNib(final Activity activity, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root gives the view no layout params from a parent, which is
            // why MATCH_PARENT RelativeLayout params are set on it explicitly before it is added.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_partner_edit_nib, null);
            // Starts hidden, so adding it to the parent does not show the form.
            mView.setVisibility(View.GONE);

            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbSymbolText = (TextView) mView.findViewById(R.id.lbSymbolText);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            tfNo = (EditText) mView.findViewById(R.id.tfNo);
            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfAddress = (EditText) mView.findViewById(R.id.tfAddress);
            tfTelephone = (EditText) mView.findViewById(R.id.tfTelephone);
            tfEmail = (EditText) mView.findViewById(R.id.tfEmail);
            tfWebsite = (EditText) mView.findViewById(R.id.tfWebsite);
            tfBankNo = (EditText) mView.findViewById(R.id.tfBankNo);
            tfBankName = (EditText) mView.findViewById(R.id.tfBankName);

            // afterTextChanged fires on every edit and on the setText calls in setPartner, so it
            // keeps the copy's partner number in step with the field.
            tfNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    itemCopy.setPartnerno(s.toString());
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    itemCopy.setPartnername(s.toString());
                }
            });

            tfAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Exceptions thrown by the setter are caught and discarded, so typing never
                    // crashes the form. The same pattern is used by the remaining field watchers
                    // below.
                    try {
                        itemCopy.setAddress(s.toString());
                    }catch (Exception ex){

                    }
                }
            });


            tfTelephone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setTelephone(s.toString());
                    }catch (Exception ex){

                    }
                }
            });



            tfEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setEmail(s.toString());
                    }catch (Exception ex){

                    }
                }
            });


            tfWebsite.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setWebsite(s.toString());
                    }catch (Exception ex){

                    }
                }
            });


            tfBankNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setBankno(s.toString());
                    }catch (Exception ex){
                        
                    }
                }
            });


            tfBankName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setBankname(s.toString());
                    }catch (Exception ex){
                        
                    }
                }
            });


            lbAccountValue = (TextView) mView.findViewById(R.id.lbAccountValue);
            vTaskAccounts = (ViewGroup) mView.findViewById(R.id.vTaskAccounts);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            // Making the full-screen overlay clickable makes it consume taps, so they do not reach
            // the views underneath it.
            mView.setClickable(true);
            // Adds the view to the parent passed to the constructor; it is created only once,
            // here.
            parent.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
