/*
 * Shows a full-screen form, hidden at first, for registering a new company and linking it as a
 * sub-company. The form collects name, address, phone, website, email and password, plus a
 * currency and a business type from drop-down dialogs. register checks the fields in order, stops
 * at the first failure with a toast, and then posts everything to RES_SIGNUP5. On a status 0
 * reply, the email and password are saved as a CompanySub. Once that save completes, the delegate
 * receives the CompanySub through OnDataChanged and the form closes. Both bLogin and bClose only
 * close the form.
 */
package obronor.com.zapos.overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CompanySub;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseResTypes;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.common.DialogChooseCurrencyView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyRegisterLinkCompanyView extends BaseMainView {
    /**
     * Inflated layout and its controls; it assigns the outer mView and adds it to the screen as
     * GONE, so the form starts out invisible.
     */
    class MyRegisterLinkCompanyNib{
        public ViewGroup vMain;
        public ViewGroup vLogin;
        public ViewGroup bLogin;
        public ViewGroup bClose;
        public ViewGroup bRegister;
        public ViewGroup vType;
        public ViewGroup vCurrency;
        public ViewGroup vLanguage;
        public ViewGroup bSwitchScreen;
        public TextView lbTextLanguage;
        public TextView lbCurrencyValue;
        public TextView lbTypeValue;
        public ImageView iLang;
        public EditText tfCompanyName;
        public EditText tfAddress;
        public EditText tfTelephone;
        public EditText tfWebsite;
        public EditText tfEmail;
        public EditText tfPassword;

        public MyRegisterLinkCompanyNib(Activity context, ViewGroup screen){
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_add_newlink_company_nib, null);
            mView.setVisibility(View.GONE);

            bLogin=mView.findViewById(R.id.bLogin);
            bClose=mView.findViewById(R.id.bClose);
            vMain=mView.findViewById(R.id.vMain);
            vLogin=mView.findViewById(R.id.vLogin);
            bRegister=mView.findViewById(R.id.bRegister);
            vType=mView.findViewById(R.id.vType);
            vCurrency=mView.findViewById(R.id.vCurrency);
            vLanguage=mView.findViewById(R.id.vLanguage);
            bSwitchScreen=mView.findViewById(R.id.bSwitchScreen);
            lbTextLanguage=mView.findViewById(R.id.lbTextLanguage);
            lbCurrencyValue=mView.findViewById(R.id.lbCurrencyValue);
            lbTypeValue=mView.findViewById(R.id.lbTypeValue);
            iLang=mView.findViewById(R.id.iLang);
            tfCompanyName=mView.findViewById(R.id.tfCompanyName);
            tfAddress=mView.findViewById(R.id.tfAddress);
            tfTelephone=mView.findViewById(R.id.tfTelephone);
            tfWebsite=mView.findViewById(R.id.tfWebsite);
            tfEmail=mView.findViewById(R.id.tfEmail);
            tfPassword=mView.findViewById(R.id.tfPassword);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
    MyRegisterLinkCompanyNib view;
    MyEvents delegate;
    /**
     * Business type picked in the type dialog; it stays -1 and is sent as '-1' if the user never
     * picks one.
     */
    int typeid=-1;
    /**
     * Chosen currency, which is null until one is picked; register then falls back to '$' and
     * '???'.
     */
    CCurrencys currency;

    @SuppressLint("ClickableViewAccessibility")
    public MyRegisterLinkCompanyView(Activity context, ViewGroup screen, MyEvents _delegate) {
        super(context);
        this.delegate = _delegate;
        view = new MyRegisterLinkCompanyNib(context, screen);

        // Returning true consumes every touch on the form, so nothing behind the overlay receives
        // it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        view.bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        view.bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.vCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places the currency list directly below vCurrency at the row's width; a row at
                // y=200 with height 50 opens the list at y=250.
                Point gtPoint = convertToScreenPoint(new Point(0, 0), view.vCurrency);
                DialogChooseCurrencyView dialog = new DialogChooseCurrencyView(context,new Point(gtPoint.x,gtPoint.y + view.vCurrency.getMeasuredHeight()),view.vCurrency.getMeasuredWidth(),new MyEvents(){
                    @Override
                    public void  OnSelectChanged(Object obj)
                    {
                        // The picked currency is kept for register, and its name is shown in the
                        // row.
                        currency =(CCurrencys)obj;
                        view.lbCurrencyValue.setText(currency.getCurrencyname());
                    }
                });
                dialog.show();
            }
        });
        view.vType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point gtPoint = convertToScreenPoint(new Point(0, 0), view.vType);
                // Same placement as the currency list; the int cast truncates the dp45 dimension
                // to whole pixels.
                DialogChooseResTypes dialog = new DialogChooseResTypes(context,new Point(gtPoint.x,gtPoint.y + view.vType.getMeasuredHeight()),view.vType.getMeasuredWidth(), (int)context.getResources().getDimension(R.dimen.dp45), new MyEvents(){
                    @Override
                    public void  OnSelectChanged(Object obj)
                    {
                        ItemView item =(ItemView)obj;
                        // The item's id becomes typeid; its text is used only for display.
                        typeid = item.id;
                        view.lbTypeValue.setText(item.text);
                    }
                });
                dialog.show();
            }
        });
    }
    /**
     * Validates input and posts the signup; only one toast is shown, for the first check that
     * fails.
     */
    void register(){
        if(view.tfCompanyName.getText().toString().equals("")){
            Toast.makeText(context, context.getString(R.string.zapos_invalid_name), Toast.LENGTH_LONG).show();
            return;
        }
        if(view.tfAddress.getText().toString().equals("")){
            Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
            return;
        }

        // Telephone needs at least 10 characters, so a 9-character number is rejected; the
        // characters themselves are not checked.
        if(view.tfTelephone.getText().toString().length()<10){
            Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
            return;
        }
        // Email only has to be non-empty and contain an '@'.
        if(view.tfEmail.getText().toString().equals("") || view.tfEmail.getText().toString().indexOf("@")<0){
            Toast.makeText(context, context.getString(R.string.zapos_invalid_email), Toast.LENGTH_LONG).show();
            return;
        }
        // Password must be at least 6 characters long.
        if(view.tfPassword.getText().toString().length()<6){
            Toast.makeText(context, context.getString(R.string.zapos_invalid_password), Toast.LENGTH_LONG).show();
            return;
        }

        // Signup endpoint, with the version fixed in the query string.
        String url = MyLogin.getInstance().getServer() + "?action=RES_SIGNUP5&version=ANDROID2";
        DoServerUrl pDo = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String sender) {

            }

            @Override
            public void onError(String error) {
                // Transport errors show the raw error text.
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }

            public void onFinish(String jsonString) {
                // A null or empty reply does nothing, and the form stays open.
                if (jsonString != null && !jsonString.isEmpty()) {
                    try {
                        Gson gsonBuilder = IClass.gson();
                        MyReturn mr = gsonBuilder.fromJson(jsonString, MyReturn.class);
                        // Status 0 means success; the typed email and password are then saved
                        // locally as a new CompanySub.
                        if (mr.status == 0) {
                            final CompanySub com = new CompanySub(context);
                            com.subemail = view.tfEmail.getText().toString();
                            com.subpassword = view.tfPassword.getText().toString();
                            //save database
                            com.updateAsync(context, new MyEvents(){
                                @Override
                                public void  OnSaved(Object obj)
                                {
                                    super.OnSaved(obj);
                                    // The delegate hears of the new sub-company only after the
                                    // local save completes, and then the form closes.
                                    if(delegate!=null)
                                        delegate.OnDataChanged(com);
                                    setUnFocusExt();
                                }
                            });
                        } else if (mr.mess != null && mr.mess != "") {
                            // Otherwise the server's message is shown when mess is not null.
                            Toast.makeText(context, mr.mess, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exp) {
                        // Bad JSON or any other error while handling the reply is logged and
                        // reported as invalid data.
                        Log.d("ERROR", String.valueOf(exp.getMessage()));
                        Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        pDo.addParaPost("companyname", view.tfCompanyName.getText().toString());
        pDo.addParaPost("address", view.tfAddress.getText().toString());
        pDo.addParaPost("telephone", view.tfTelephone.getText().toString());
        // The fax field reuses the telephone value.
        pDo.addParaPost("fax", view.tfTelephone.getText().toString());
        pDo.addParaPost("website", view.tfWebsite.getText().toString());
        pDo.addParaPost("email", view.tfEmail.getText().toString());
        pDo.addParaPost("password", view.tfPassword.getText().toString());
        // Without a chosen currency, '$' is sent as the symbol and '???' as the name.
        pDo.addParaPost("currency", currency!=null ? currency.currencysymbol : "$");
        // versionname SMALL is sent for every app package except the one named here.
        if( !context.getPackageName().equals("obronor.com.zaposvn"))
            pDo.addParaPost("versionname", "SMALL");
        pDo.addParaPost("currencyname", currency!=null ? currency.getCurrencyname() : "???");
        pDo.addParaPost("typeid", typeid + "");
        // The inviter value comes from MyLogin, not from the form.
        pDo.addParaPost("inviteby", MyLogin.getInstance().get_inviteby(context));

        Calendar c = Calendar.getInstance();
        // Device local time in 'HH:mm dd/MM/yyyy' form, such as '14:05' followed by day, month and
        // year, sent as localtime.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());
        pDo.addParaPost("localtime",formattedDate);

        // Sends the request; the form stays open unless the success path closes it.
        MyLogin.getInstance().doPost(pDo);
    }
}
