/*
 * Shows an editor for a company's profile and saves it. The nib inflates the layout into mView,
 * adds it to the screen and binds widgets. setCompany then fills them from a CCompany and keeps
 * that object as _company. Text watchers and pickers write each change straight into that same
 * object, so when Save is tapped it already holds every edit, and updateAsync only has to send it.
 * Back and a successful save both leave through setUnFocusExt. A QR image stored on the device can
 * be shared, and a help view opens from the renewal banner.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCompany;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.events.MyEvents;
import obronor.com.landscape.MyMainIpadView;
import obronor.com.restaurant.R;
import obronor.com.server.untils.SDCardSave;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogChooseSales;
import obronor.com.view.popup.items.ItemView;
import obronor.com.view.register.MyQuickHelpView;
import obronor.com.zapos.common.DialogChooseCurrencyView;

import java.util.ArrayList;
import java.util.List;

public class MyCompanyEditorView extends BaseMainView {
    MyCompanyEditorNib view;
    MyQuickHelpView pMyBuyHelpView;

    /**
     * The com object passed in is the one edited in place and saved; the hour picker writes to it
     * directly, and after setCompany it is also the nib's _company.
     */
    public MyCompanyEditorView(final Activity context, final CCompany com, ViewGroup screen) {
        super(context);
        // Must come before any listener wiring, because the nib's constructor is what finds every
        // widget used below.
        view = new MyCompanyEditorNib(context, screen);
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.vPageGiaHanTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built lazily on first tap and kept for reuse.
                if (pMyBuyHelpView == null) {
                    pMyBuyHelpView = new MyQuickHelpView(context, ZScreen.getInstance().getPopup());
                }
                pMyBuyHelpView.setFocusExt(MyCompanyEditorView.this, true);
            }
        });

        view.vHourStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> listStrings = new ArrayList<>();
                // Builds the 24 labels "00" to "23"; hours below 10 get a leading zero, e.g. 7
                // becomes "07" and 15 stays "15".
                for (int i = 0; i < 24; i++) {
                    listStrings.add((i < 10 ? "0" : "") + i);
                }

                Point point = convertToScreenPoint(new Point(0, 0), view.vHourStart);
                int DetailMenuW = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp65));

                // The popup's x is shifted so its right edge lines up with the hour row's right
                // edge. E.g. row at x=100 with width 300 and a menu 130 wide gives x=270, ending
                // at 400. Its y sits just under the row.
                DialogChooseMenuPopup dDialogMenuView = new DialogChooseMenuPopup(
                        context,
                        listStrings,
                        new Point(
                                point.x + view.vHourStart.getMeasuredWidth() - DetailMenuW,
                                point.y + view.vHourStart.getMeasuredHeight()),
                        DetailMenuW,
                        (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45)),
                        5,
                        new MyEvents() {
                            @Override
                            public void OnTap(Object sender, String key) {
                                ItemView obj = (ItemView) sender;
                                // The tapped item's id becomes the start hour, and its label text
                                // is shown as is.
                                com.hourbegin = obj.id;
                                view.lbHourValue.setText(key);
                            }
                        });
                dDialogMenuView.show();
            }
        });
        view.bShareQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is looked up under a folder named after the company id, e.g. id 42
                // gives folder "42" and file "QRCOM42.png". Nothing is shared if it is absent, and
                // any exception ends the tap quietly.
                try {
                    // lấy hình
                    if (SDCardSave.CheckFileSdcard(context, com.companyid + "", "QRCOM" + com.companyid + ".png")) {
                        Uri photoUri = SDCardSave.getPathUri(context, com.companyid + "", "QRCOM" + com.companyid + ".png");
                        if (photoUri != null) {
                            shareImageUri(photoUri);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        // Runs after the nib exists so its widgets are ready. Filling the text fields here also
        // fires their watchers, which write the same values back into com.
        view.setCompany(com);
        // Save button
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the wait indicator started before the async save.
                // Each callback stops the indicator again.
                hideKeyboard();
                waitstart();
                view._company.updateAsync(context, new MyEvents() {
                    @Override
                    public void OnSaved(Object sen) {
                        // The editor closes and the main landscape view, if one exists, refreshes
                        // to show the saved data.
                        setUnFocusExt();
                        if (MyMainIpadView.getIntance() != null) {
                            MyMainIpadView.getIntance().update();
                        }
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object sen) {
                        // The editor stays open. The in-memory company keeps the unsaved edits, so
                        // tapping Save again retries with them.
                        waitstop();
                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    // Share hinh anh ra thế giới bên ngoài
    private void shareImageUri(Uri uri) {
        // Sends the image to whatever app the user picks. The read-permission flag lets the
        // receiving app open the content URI.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        context.startActivity(intent);
    }

    /**
     * Reloading only dismisses the keyboard; the fields are not refilled from the company.
     */
    @Override
    public void onReloadData() {

        hideKeyboard();
    }

    /**
     * Holds the editor's widgets and the company being edited, and wires the pickers and text
     * fields so every change lands in _company at once.
     */
    class MyCompanyEditorNib {
        public TextView lbHeaderText;
        public TextView lbTaxValue;
        public TextView lbCurrencyValue;
        public TextView lbLicenceValue;
        public TextView lbHourValue;

        public ViewGroup bShareQR;
        public ViewGroup bBack;
        public ViewGroup bSave;
        public ViewGroup vHourStart;
        public ViewGroup vTax;
        public ViewGroup vCurrency;
        public ViewGroup vPageGiaHanTop;
        public ViewGroup vFreeLicence;
        public ViewGroup vLicence;

        public EditText tfName;
        public EditText tfAddress;
        public EditText tfTelephone;
        public EditText tfEmail;
        public EditText tfWebsite;

        public ImageView photoView;

        public MyCompanyEditorNib(final Activity context, ViewGroup screen) {
            // Inflate view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Assigns the outer view's mView, which the lookups below and the later addView depend
            // on.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_editor_company, null);
            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbTaxValue = (TextView) mView.findViewById(R.id.lbTaxValue);
            lbCurrencyValue = (TextView) mView.findViewById(R.id.lbCurrencyValue);
            lbLicenceValue = (TextView) mView.findViewById(R.id.lbLicenceValue);
            lbHourValue = (TextView) mView.findViewById(R.id.lbHourValue);

            bShareQR = (ViewGroup) mView.findViewById(R.id.bShareQR);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            vHourStart = (ViewGroup) mView.findViewById(R.id.vHourStart);
            vTax = (ViewGroup) mView.findViewById(R.id.vTax);
            vCurrency = (ViewGroup) mView.findViewById(R.id.vCurrency);
            vPageGiaHanTop = (ViewGroup) mView.findViewById(R.id.vPageGiaHanTop);
            vFreeLicence = (ViewGroup) mView.findViewById(R.id.vFreeLicence);
            vLicence = (ViewGroup) mView.findViewById(R.id.vLicence);

            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfAddress = (EditText) mView.findViewById(R.id.tfAddress);
            tfTelephone = (EditText) mView.findViewById(R.id.tfTelephone);
            tfEmail = (EditText) mView.findViewById(R.id.tfEmail);
            tfWebsite = (EditText) mView.findViewById(R.id.tfWebsite);

            photoView = (ImageView) mView.findViewById(R.id.photo);

            // Listen
            tfName.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Each keystroke copies the whole field text into the company. Before setCompany
                // has run, _company is null and edits are dropped.
                public void afterTextChanged(Editable editable) {
                    try {
                        if (_company != null) {
                            _company.setCompanyname(editable.toString());
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            tfAddress.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    try {
                        if (_company != null) {
                            _company.setAddress(editable.toString());
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            tfTelephone.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    try {
                        if (_company != null) {
                            _company.setTelephone(editable.toString());
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            tfEmail.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    try {
                        if (_company != null) {
                            _company.setEmail(editable.toString());
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            tfWebsite.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    try {
                        if (_company != null) {
                            // Stored as typed. setCompany shows the decoded form, so after
                            // loading, this field holds the decoded text rather than the stored
                            // encoded value.
                            _company.website = (editable.toString());
                        }
                    } catch (Exception ex) {

                    }
                }
            });

            vCurrency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // A click can only happen after construction, so the outer view field used
                    // here is already assigned.
                    Point point = convertToScreenPoint(new Point(0, 0), view.vCurrency);
                    DialogChooseCurrencyView dWifiPasswords = new DialogChooseCurrencyView(
                            context,
                            new Point(point.x, point.y + view.vCurrency.getMeasuredHeight()),
                            view.vCurrency.getMeasuredWidth(),
                            new MyEvents() {
                                @Override
                                public void OnSelectChanged(Object sender) {
                                    CCurrencys currencysObject = (CCurrencys) sender;
                                    // Only the currency id is kept on the company; the symbol is
                                    // shown for display.
                                    _company.currencyunitid = currencysObject.currencyunitid;
                                    lbCurrencyValue.setText(currencysObject.currencysymbol);
                                }
                            }
                    );
                    dWifiPasswords.show();
                }
            });

            vTax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point point = convertToScreenPoint(new Point(0, 0), vTax);
                    String title = context.getResources().getString(R.string.zapos_do_not_apply);
                    Point posOfRoot = new Point(point.x, point.y + vTax.getMeasuredHeight());
                    int DetailMenuW = vTax.getMeasuredWidth();
                    int DetailMenuH = (int) context.getResources().getDimension(R.dimen.dp45);
                    MyEvents mListener = new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object sender) {
                            // A null selection is ignored. Otherwise the tax id and its label
                            // change only when a different entry is picked.
                            if (sender == null) return;
                            CSales mSale = (CSales) sender;
                            if (_company.taxid != mSale.saleid) {
                                _company.taxid = mSale.saleid;
                                lbTaxValue.setText(mSale.getSalename());
                            }
                        }
                    };
                    DialogChooseSales dDialogMenuView = new DialogChooseSales(context, title, true, posOfRoot, DetailMenuW, DetailMenuH, mListener);
                    dDialogMenuView.show();
                }
            });

            int dayofrenew = MyLogin.getInstance().company.dayofrenew;
            // The renewal banner starts hidden and is shown only for a free licence. In that case
            // the free-licence row replaces the regular licence row.
            vPageGiaHanTop.setVisibility(View.GONE);
            if (MyLogin.getInstance().isFree(context)) {
                vFreeLicence.setVisibility(View.VISIBLE);
                vLicence.setVisibility(View.GONE);
                vPageGiaHanTop.setVisibility(View.VISIBLE);
            } else {
                vFreeLicence.setVisibility(View.GONE);
                vLicence.setVisibility(View.VISIBLE);
            }
            // Licence details come from the logged-in company, not from the company being edited.
            // Only a "PRO" version shows the expiration date; any other version shows the generic
            // licence text.
            if (!"PRO".equals(MyLogin.getInstance().company.versionname)) {
                lbLicenceValue.setText(context.getString(R.string.zapos_license));
            } else {
                lbLicenceValue.setText(MyLogin.getInstance().company.expirationdate);
            }
            // Add to masterView
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Clickable so taps on empty parts of the editor do not reach views beneath it.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        // Work
        CCompany _company;

        public CCompany getCompany() {
            return _company;
        }

        /**
         * With null, _company becomes null and the widgets keep their old contents.
         */
        public void setCompany(CCompany com) {
            // Assigned before the fields are filled, so the watchers fired by setText already
            // write into this company.
            _company = com;
            if (_company != null) {
                tfName.setText(com.getCompanyname());
                tfAddress.setText(com.getAddress());
                tfTelephone.setText(com.getTelephone());
                tfEmail.setText(com.getEmail());
                tfWebsite.setText(CCompany.DeEncodeUrl(com.website));
                // A currency id that DataCurrencys does not know shows the "none" text instead of
                // a symbol.
                CCurrencys currencys = DataCurrencys.getInstance().get(com.currencyunitid);
                if (currencys != null) {
                    lbCurrencyValue.setText(currencys.currencysymbol);
                } else {
                    lbCurrencyValue.setText(context.getString(R.string.zapos_none));
                }
                // A tax id with no matching sale entry shows "..." as a placeholder.
                CSales mSales = CSales.getByID(com.taxid);
                if (mSales != null) {
                    lbTaxValue.setText(mSales.getSalename());
                } else {
                    lbTaxValue.setText("...");
                }
                // Padded like the picker's labels, e.g. 9 shows "09" and 14 shows "14".
                lbHourValue.setText((com.hourbegin < 10 ? "0" : "") + com.hourbegin + "");
                // A failure to load the QR image leaves the photo view unchanged and does not stop
                // the rest of the editor.
                try {
                    com.loadQRPhoto(photoView);
                } catch (Exception exc) {
                }
            }
        }
    }
}
