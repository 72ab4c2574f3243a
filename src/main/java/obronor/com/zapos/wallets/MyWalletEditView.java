/*
 * Builds and drives an editing screen for one wallet account (CWallets): the constructor inflates
 * the layout through MyWalletEditNib and wires its buttons, and set fills the fields from an
 * account and keeps it in item. The account-type and currency pickers write their choice straight
 * into item and the labels, while save copies name and note from the text fields, validates them
 * and hands item to DataWallet. Delete and save both call waitstart before the DataWallet call and
 * waitstop in both the success and fail callbacks, calling setUnFocusExt only on success. set must
 * run before save, delete or the pickers, since each of them dereferences item.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseAccTypes;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.common.DialogChooseCurrencyView;

/**
 * Keeps the edited account in item and the inflated views in view; mView is assigned inside
 * MyWalletEditNib, so every findViewById in this class depends on view having been built first.
 */
public class MyWalletEditView extends BaseMainView{
    public MyWalletEditView(final Activity context, ViewGroup screen){
        super(context);

        captionText = context.getString(R.string.zapos_account_manager).toUpperCase();

        // MyWalletEditNib assigns mView and adds it to screen, so this has to run before any
        // listener below or set looks up a view.
        view = new MyWalletEditNib(context, screen);

        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative accountid skips both the confirmation box and the DataWallet delete;
                // setUnFocusExt is called directly.
                if (item.accountid<0) {
                    setUnFocusExt();
                    return;
                }
                String message = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents eventOK = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String keycode) {
                        // Only the OK key starts the delete; any other keycode from the message
                        // box leaves the account untouched.
                        if (keycode.equals("OK")) {
                            waitstart();
                            // waitstop runs on both OnDeleted and OnFail, but setUnFocusExt only
                            // after a successful delete, so a failure keeps this screen shown.
                            DataWallet.getInstance().delete(item, new MyEvents() {
                                @Override
                                public void OnDeleted(Object objfrom) {
                                    super.OnDeleted(objfrom);
                                    setUnFocusExt();
                                    waitstop();
                                }

                                @Override
                                public void OnFail(Object objfrom) {
                                    super.OnFail(objfrom);
                                    waitstop();
                                }
                            });
                        }
                    }
                };
                dialog_messagebox dlg=new dialog_messagebox(context,message,eventOK);
                dlg.show();
            }
        });

        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  save();
            }
        });

        view.vTaskTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup vTaskTypes = mView.findViewById(R.id.vTaskTypes);
                Point p = convertToScreenPoint(new Point(0, 0), vTaskTypes);
                // The popup is anchored at the horizontal centre of the row's bottom edge and gets
                // half the row width, e.g. a row at screen (0, 300) sized 1080 by 120 gives anchor
                // (540, 420) and width 540.
                Point pp = new Point(p.x + vTaskTypes.getMeasuredWidth() / 2, p.y + vTaskTypes.getMeasuredHeight());

                DialogChooseAccTypes popupCont = new DialogChooseAccTypes(context, pp, vTaskTypes.getMeasuredWidth() / 2,  (int)context.getResources().getDimension(R.dimen.dp40), new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String keycode) {
                        // The tapped ItemView's id becomes accounttype and its keycode becomes the
                        // label text; setT is not called here, so the icon and label colour stay
                        // as they were.
                        ItemView item = (ItemView) obj;
                        TextView txtAccType =mView.findViewById(R.id.txtAccType);
                        txtAccType.setText(keycode);
                        MyWalletEditView.this.item.accounttype=item.id;
                    }
                });
                popupCont.show();
            }
        });

        view.vTaskCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup vTaskTypes = mView.findViewById(R.id.vTaskCurrency);
                Point p = convertToScreenPoint(new Point(0, 0), vTaskTypes);
                // The x position is the row's screen x plus the row width minus the dp200 popup width,
                // e.g. x 0, width 1080 and dp200 resolving to 600 px gives x = 480.
                Point pp = new Point(p.x + vTaskTypes.getMeasuredWidth() - (int)context.getResources().getDimension(R.dimen.dp200), p.y + vTaskTypes.getMeasuredHeight());

                DialogChooseCurrencyView popupCont = new DialogChooseCurrencyView(context, pp, (int)context.getResources().getDimension(R.dimen.dp200), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        // The chosen currency id is written into item at once, before any save,
                        // and lbCurrency shows its currencysymbol.
                        CCurrencys item = (CCurrencys)obj;
                        MyWalletEditView.this.item.currencyunitid=item.currencyunitid;
                        TextView txtAccType =mView.findViewById(R.id.txtCurrencyName);
                        txtAccType.setText(item.getCurrencyname());
                        TextView lbCurrency =mView.findViewById(R.id.lbCurrency);
                        lbCurrency.setText(item.currencysymbol);
                    }
                });
                popupCont.show();
            }
        });
   }


    void save()
    {
        // The name check compares with the empty string only, so a name of spaces passes; checks
        // run name, type, currency in that order, and each failure shows the same toast and
        // returns before item is changed.
        EditText lbName =mView.findViewById(R.id.lbName);
        if (lbName.getText().toString().equals("")) {
            Toast.makeText(context,context.getString(R.string.zapos_this_account_is_invalid),Toast.LENGTH_LONG).show();
            return;
        }
        if (item.accounttype==-1)
        {
            Toast.makeText(context,context.getString(R.string.zapos_this_account_is_invalid),Toast.LENGTH_LONG).show();
            return;
        }
        if (item.currencyunitid==-1)
        {
            Toast.makeText(context,context.getString(R.string.zapos_this_account_is_invalid),Toast.LENGTH_LONG).show();
            return;
        }
        // Name and note are copied into item only after all three checks pass; type and currency
        // were already written by the pickers.
        item.setAccountname(lbName.getText().toString());
        EditText txtNote =mView.findViewById(R.id.txtNote);
        item.setDescriptions(txtNote.getText().toString());

        waitstart();
        // Same pattern as delete: waitstop on both outcomes, setUnFocusExt only after OnSaved.
        DataWallet.getInstance().save(item, new MyEvents() {
            @Override
            public void OnSaved(Object objfrom) {
                super.OnSaved(objfrom);
                setUnFocusExt();
                waitstop();
            }

            @Override
            public void OnFail(Object objfrom) {
                super.OnFail(objfrom);
                waitstop();
            }
        });
    }

    /**
     * Inflates the account layout and caches the clickable rows and buttons; it writes the outer
     * mView rather than keeping its own root.
     */
    class MyWalletEditNib {
        public ViewGroup bLeft;
        public ViewGroup bDel;
        public ViewGroup vTaskTypes;
        public ViewGroup vTaskCurrency;

        public EditText tfSearchText;
        public ViewGroup bSave;

        public MyWalletEditNib(Activity context, ViewGroup screen) {

            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent leaves the root without layout params, so MATCH_PARENT
            // params are set explicitly before it is added to screen.
            mView = (ViewGroup) inflator.inflate(R.layout.zapos_money_accounts, null);

            bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            vTaskTypes = (ViewGroup) mView.findViewById(R.id.vTaskTypes);
            vTaskCurrency = (ViewGroup) mView.findViewById(R.id.vTaskCurrency);
            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root consumes taps on its empty areas, so they do not reach views lying
            // behind it in screen.
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
    CWallets item = null;
    MyWalletEditNib view;
    /**
     * Binds an account to the screen: balance and starting amount are shown through
     * DBAsync.numberFormat, and the delete button and type picker depend on the user's role and
     * the accounttype.
     */
    public void set(CWallets item) {
        this.item=item;
        TextView lbBalance =mView.findViewById(R.id.lbBalance);
        lbBalance.setText(DBAsync.numberFormat(item.totals));
        EditText lbName =mView.findViewById(R.id.lbName);
        lbName.setText(item.getAccountname());
        EditText txtStart =mView.findViewById(R.id.txtStart);
        txtStart.setText(DBAsync.numberFormat(item.start));

        // Only role 0 may delete, and sales accounts (type 3) can't be deleted
        ViewGroup bDel =mView.findViewById(R.id.bDel);
        bDel.setVisibility(MyLogin.getInstance().user.role == 0
                && item.accounttype != 3?View.VISIBLE:View.GONE);

        ViewGroup vTaskTypes =mView.findViewById(R.id.vTaskTypes);
        // A disabled row does not call its OnClickListener, so type 3 accounts cannot open the
        // type picker.
        vTaskTypes.setEnabled(this.item.accounttype!= 3);
        EditText txtNote =mView.findViewById(R.id.txtNote);
        txtNote.setText(item.getDescriptions());

        TextView txtCurrencyName =mView.findViewById(R.id.txtCurrencyName);
        txtCurrencyName.setText(CCurrencys.getNameByID(item.currencyunitid));
        TextView lbCurrency =mView.findViewById(R.id.lbCurrency);
        lbCurrency.setText(CCurrencys.getNameByID(item.currencyunitid));
        // setT runs last so fillIcon works on the item that was just stored.
        setT(item.accounttype);
    }

    /**
     * The label colour is reset first so the gray set for type 3 does not carry over when another
     * account is bound later; fillIcon draws the item's icon before the label text is chosen.
     */
    private void setT(int accType) {
        TextView txtAccType = mView.findViewById(R.id.txtAccType);
        txtAccType.setTextColor(context.getResources().getColor(R.color.text_title));
        ImageView imgIcon = mView.findViewById(androidx.media.R.id.icon);
        item.fillIcon(imgIcon);
        // Types 0 to 6 each map to one string; any other value leaves the previous label text in
        // place.
        switch (accType) {
            case 0:
                txtAccType.setText(context.getString( R.string.zapos_bank_payment_account));
                break;
            case 1:
                txtAccType.setText(context.getString( R.string.zapos_cash_payment_account));
                break;
            case 2:
                txtAccType.setText(context.getString( R.string.zapos_customer_debit_account));
                break;
            case 3:
                txtAccType.setTextColor( context.getResources().getColor(R.color.text_color_gray));
                txtAccType.setText(context.getString( R.string.zapos_sales_account));
                break;
            case 4:
                txtAccType.setText(context.getString( R.string.zapos_saving_account));
                break;
            case 5:
                txtAccType.setText(context.getString( R.string.zapos_provider_debit_account));
                break;
            case 6:
                txtAccType.setText(context.getString( R.string.zapos_other_accounts));
                break;
        }
    }

}
