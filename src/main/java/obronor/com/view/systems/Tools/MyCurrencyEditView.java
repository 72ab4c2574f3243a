/*
 * Modal editor for one currency's name, symbol and exchange rate. setCurrency keeps the record
 * passed in and a second CCurrencys built from it, then fills the fields; from then on each text
 * watcher writes edits straight into that second object. Apply sends it to DataCurrencys.save. On
 * success it closes the editor, applies the edits to the original with replaceBy and reports the
 * original to the MyEvents delegate. Delete asks for confirmation and removes the original through
 * DataCurrencys.delete. The backdrop, Close and Cancel only hide the editor and leave the original
 * untouched.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;

public class MyCurrencyEditView extends BaseMainView {
    /**
     * The record the caller supplied; it is changed only after a successful save.
     */
    CCurrencys item=null;
    /**
     * Working object that the field watchers edit. setCurrency must run before any field change or
     * button tap, since those dereference it.
     */
    CCurrencys itemCopy=null;
    MyEvents delegate = null;
    MyCurrencyEditNib view = null;

    public MyCurrencyEditView(final Activity context, ViewGroup _view,
                                    MyEvents event) {
        super(context);
        delegate = event;
        view = new MyCurrencyEditNib(context, _view);
        view.vScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Callback passed to save; only OnSaved and OnFail are overridden.
                MyEvents pMyEvent = new MyEvents() {
                    @Override
                    public void OnSaved(Object data) {
                        // The editor closes before item is updated and the delegate is told, so
                        // the delegate receives the record already holding the saved values.
                        setUnFocusExt();
                        item.replaceBy(itemCopy);
                        if (delegate != null)
                            delegate.OnSaved(item);
                    }

                    @Override
                    public void OnFail(Object data) {
                        // On failure the editor stays open with the edits still in itemCopy, so
                        // Apply can be tapped again.
                        Until.showToast(context,context.getString(R.string.zapos_failure__please_do_it_again));
                    }
                };
                DataCurrencys.getInstance().save(itemCopy, pMyEvent);

            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an id of -1 the editor closes without any delete call.
                if (itemCopy.currencyunitid == -1) {
                    setUnFocusExt();
                } else {
                    MyEvents confirm = new MyEvents() {
                        @Override
                        public void OnTap(Object data, String btn) {
                            // Only the OK button of the confirmation proceeds; any other label
                            // leaves everything as it is.
                            if (btn.equals("OK")) {
                                MyEvents pMyEvent = new MyEvents() {

                                    @Override
                                    public void OnFail(Object data) {
                                        Until.showToast(
                                                context,
                                                context.getString(R.string.zapos_failure__please_do_it_again));
                                    }

                                    @Override
                                    public void OnDeleted(Object data) {
                                        setUnFocusExt();
                                        if (delegate != null)
                                            delegate.OnDeleted(item);

                                    }
                                };
                                // The original item, not the edited copy, is passed for deletion.
                                DataCurrencys.getInstance().delete(item, pMyEvent);
                            }
                        }
                    };
                    new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), confirm).show();
                }
            }
        });

    }

    public void setCurrency(CCurrencys _item) {
        item = _item;
        // itemCopy is assigned before the setText calls because each setText fires a watcher that
        // writes the field back into itemCopy; in the other order the watchers would edit the
        // previous object.
        this.itemCopy=new CCurrencys(_item);
        if (itemCopy != null) {
            view.tfName.setText(itemCopy.getCurrencyname());
            view.tfName.setSelection(view.tfName.getText().length());

            view.tfSymbol.setText(itemCopy.currencysymbol);

            // The label appends the logged-in company's currency symbol in parentheses.
            view.lbExchangerateText.setText(context.getResources().getText(R.string.zapos_extra_money)+"("+ MyLogin.getInstance().company.getCurrencysymbol()+")");

            view.tfExchangerate.setText(itemCopy.exchangerate + "");
            // Delete is hidden when this currency's unit id equals the company's own currency unit
            // id, so that currency cannot be removed from here.
            view.bDel.setVisibility(itemCopy.currencyunitid != MyLogin.getInstance().company.currencyunitid ? View.VISIBLE
                    : View.GONE);

        }
    }

    /**
     * Inflates the editor layout, looks up its widgets and wires the field watchers; the view
     * starts hidden.
     */
    class MyCurrencyEditNib {
        public ViewGroup vScreen, vMain, bDel, bApply, bCancel, bClose;
        public TextView lbCaptionText, lbNameText, lbSymbolText, lbExchangerateText;
        public EditText tfName, tfSymbol, tfExchangerate;

        public MyCurrencyEditNib(Activity context, ViewGroup _view) {
            // Assigns the outer BaseMainView mView, so this root is the view the outer class shows
            // and hides.
            mView = (ViewGroup) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.my_currency_edit_nib, null);
            mView.setVisibility(View.GONE);
            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbSymbolText = (TextView) mView.findViewById(R.id.lbSymbolText);
            lbExchangerateText=(TextView) mView.findViewById(R.id.lbExchangerateText);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bCancel = (ViewGroup) mView.findViewById(R.id.bCancel);
            bClose = (ViewGroup) mView.findViewById(R.id.bClose);
            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfSymbol = (EditText) mView.findViewById(R.id.tfSymbol);
            tfExchangerate = (EditText) mView.findViewById(R.id.tfExchangerate);
            tfName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    itemCopy.setCurrencyname(s.toString());
                }
            });
            tfExchangerate.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // An empty field sets the rate to 1; text that does not parse, such as
                        // "1.2.3", leaves the previous rate in itemCopy.
                        if (s.toString().equals(""))
                            itemCopy.exchangerate = 1;
                        else
                            itemCopy.exchangerate = Double.parseDouble(s.toString());
                    } catch (Exception err) {
                    }
                }
            });
            tfSymbol.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.currencysymbol = s.toString();
                    } catch (Exception err) {
                    }
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            // Making the root clickable keeps taps on it from reaching views behind the editor.
            mView.setClickable(true);
            _view.addView(mView);
            // applyScreenSize runs after the view has been added to its parent.
            ZScreen.applyScreenSize(mView);
        }
    }
}
