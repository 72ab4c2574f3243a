/*
 * Builds a sign-up form and handles what it submits. The inner holder inflates the form layout,
 * looks up its widgets and adds the form to the given screen container. The outer constructor then
 * gives each widget its click handler. The currency, company-type and language pickers open just
 * below the view that was tapped. They write the choice into the fields currency and typeid, or
 * into saved preferences. Register checks the inputs, posts them to the server and, if the reply's
 * status is zero, logs in with the same email and password.
 */
package obronor.com.view.register;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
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
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseCompanyTypes;
import obronor.com.view.popup.DialogChooseLanguageView;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.common.DialogChooseCurrencyView;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyRegisterView extends BaseMainView {
    /**
     * Created first in the constructor, so every listener set up below can reach these widgets
     * when it is clicked.
     */
    MyRegisterNib view;

    /**
     * Created on the first help tap and reused on later taps, so the help view is only built once.
     */
    MyQuickHelpView pMyQuickHelpView;

    /**
     * The listeners read currency, typeid and the text fields when they are clicked, not when they
     * are built, so a later choice always replaces an earlier one.
     */
    public MyRegisterView(final Activity context, ViewGroup screen) {
        super(context);
        view = new MyRegisterNib(context, screen);
        view.bSwitchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored orientation: a missing or empty value, or "PORTRAIT", becomes
                // "LANDSCAPE", and any other value becomes "PORTRAIT". The value is saved before
                // restart is called, so it is already stored when the activity restarts.
                String screen = MySaveLocal.get(context, "screen");
                if (screen == null || screen.isEmpty() || screen.equals("PORTRAIT")) {
                    screen = "LANDSCAPE";
                } else {
                    screen = "PORTRAIT";
                }
                MySaveLocal.Save(context, "screen", screen);
                LoginActivity login = LoginActivity.getIntance();
                login.restart();
            }
        });
        view.bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.getIntance().setLogin();
            }
        });
        view.vCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gets the picker's screen position from the anchor's top-left corner, moved down
                // by the anchor's height. For example, an anchor at (40, 300) that is 60 px tall
                // opens the popup at (40, 360), as wide as the anchor.
                Point point = convertToScreenPoint(new Point(0, 0), view.vCurrency);
                new DialogChooseCurrencyView(context, new Point(point.x, point.y + view.vCurrency.getMeasuredHeight()), view.vCurrency.getMeasuredWidth(), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        currency = (CCurrencys) obj;
                        view.lbCurrencyValue.setText(currency.getCurrencyname());
                    }
                }).show();
            }
        });
        view.vType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point point = convertToScreenPoint(new Point(0, 0), view.vType);
                // Lines up the right edge of the dp200-wide popup with vType's right edge. For
                // example, with x 500, width 300 and dp200 resolving to 400 px, x = 500 + 300 -
                // 400 = 400.
                new DialogChooseCompanyTypes(context, new Point(point.x + view.vType.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), point.y + view.vType.getMeasuredHeight()),
                        (int) context.getResources().getDimension(R.dimen.dp200), new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String keycode) {
                        super.OnTap(obj, keycode);
                        // The picker passes the type id as an Integer and the label text as
                        // keycode. If no type is chosen, typeid stays -1 and is sent to the server
                        // as "-1".
                        typeid = (Integer) obj;
                        view.lbTypeValue.setText(keycode);
                    }
                }).show();
            }
        });
        // Sets the same label and flag the holder constructor already set, from the current
        // language of the login activity.
        view.lbTextLanguage.setText(DialogChooseLanguageView.getLanguageText(context, LoginActivity.getIntance().lang));
        view.iLang.setImageResource(DialogChooseLanguageView.getFlagResID(LoginActivity.getIntance().lang));
        view.vLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point point = convertToScreenPoint(new Point(0, 0), view.vLanguage);
                new DialogChooseLanguageView(context, new Point(point.x, point.y + view.vLanguage.getMeasuredHeight()),
                        view.vLanguage.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        // Stores the chosen name under "lang" with commit, which writes at once,
                        // before setLocale applies it.
                        ItemView lang = (ItemView) obj;
                        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor ed = pre.edit();
                        ed.putString("lang", lang.name);
                        ed.commit();

                        LoginActivity.getIntance().setLocale(context, lang.name);
                    }
                }).show();
            }
        });
        view.bHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent of mView is the screen container the holder added the form to, so
                // help is shown in that same container.
                if (pMyQuickHelpView == null)
                    pMyQuickHelpView = new MyQuickHelpView(context, (ViewGroup) mView.getParent());
                pMyQuickHelpView.showFaceIn();
            }
        });
        view.bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Stays null until a currency is picked; register then sends "$" and "???" in its place.
     */
    CCurrencys currency;
    int typeid = -1;

    /**
     * Checks run in order, and the first failure shows a toast and returns without contacting the
     * server. The phone number only needs 10 or more characters of any kind, and the email only
     * has to be non-empty and contain "@". For example, "a@" passes. The password needs at least 6
     * characters.
     */
    void register() {
        if (view.tfCompanyName.getText().toString().equals("")) {
            Toast.makeText(context, context.getString(R.string.zapos_invalid_name), Toast.LENGTH_LONG).show();
            return;
        }
        if (view.tfAddress.getText().toString().equals("")) {
            Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
            return;
        }
        if (view.tfTelephone.getText().toString().length() < 10) {
            Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
            return;
        }
        if (view.tfEmail.getText().toString().equals("") || view.tfEmail.getText().toString().indexOf("@") < 0) {
            Toast.makeText(context, context.getString(R.string.zapos_invalid_email), Toast.LENGTH_LONG).show();
            return;
        }

        if (view.tfPassword.getText().toString().length() < 6) {
            Toast.makeText(context, context.getString(R.string.zapos_invalid_password), Toast.LENGTH_LONG).show();
            return;
        }

        // A null or empty reply is ignored without any message. A reply parsed with status 0 leads
        // to login. Any other status shows the server's message, but only if it is not empty. A
        // parse failure is logged and shown as an invalid-data toast.
        final DoServerUrl url = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_SIGNUP5&version=ANDROID2", new EventDownload() {
            @Override
            public void onFinish(String result) {
                // Returns here without any toast, so the user gets no feedback for an empty reply.
                if (result == null || result.isEmpty())
                    return;
                try {
                    MyReturn mr = new Gson().fromJson(result, MyReturn.class);
                    if (mr.status == 0) {
                        login();
                    } else {
                        if (mr.mess != null && !mr.mess.isEmpty())
                            Toast.makeText(context, mr.mess, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.d("ERROR", "register reply", e);
                    Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onStart(String result) {
            }

            @Override
            public void onError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
        url.addParaPost("companyname", view.tfCompanyName.getText().toString());
        url.addParaPost("address", view.tfAddress.getText().toString());
        url.addParaPost("telephone", view.tfTelephone.getText().toString());
        url.addParaPost("fax", view.tfTelephone.getText().toString());
        url.addParaPost("website", view.tfWebsite.getText().toString());
        url.addParaPost("email", view.tfEmail.getText().toString());
        url.addParaPost("password", view.tfPassword.getText().toString());
        // When no currency is chosen, the symbol and name use the fallbacks, so the request always
        // has both parameters.
        url.addParaPost("currency", currency != null ? currency.currencysymbol : "$");
        // The versionname parameter is only added when the app runs under this package name.
        if (context.getPackageName().equals("obronor.com.zaposvn")) {
            url.addParaPost("versionname", "SMALL");
        }
        url.addParaPost("currencyname", currency != null ? currency.getCurrencyname() : "???");
        url.addParaPost("typeid", typeid + "");
        url.addParaPost("inviteby", MyLogin.getInstance().get_inviteby(context));

        // Formats the device's current local time as hours and minutes, then day, month and
        // four-digit year.
        Calendar cal = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");

        url.addParaPost("localtime", dateFormat.format(cal.getTime()));

        // Nothing is sent until doPost runs; the callback above handles the reply when it arrives.
        MyLogin.getInstance().doPost(url);
    }

    /**
     * waitstart is paired with waitstop in both callbacks, so whether login succeeds or fails the
     * wait state ends. The email and password are read from the fields again here, not copied from
     * the request.
     */
    void login() {
        waitstart();
        MyLogin.getInstance().login(context, getEmail(), getPassword(), new MyEvents() {
            @Override
            public void OnStartConnectToServer(Object obj) {
                super.OnStartConnectToServer(obj);
                // Saves the credentials locally before the login activity starts, which happens on
                // the start-connect event.
                MySaveLocal.Save(context, "emaillogin", getEmail());
                MySaveLocal.Save(context, "password", getPassword());
                LoginActivity.getIntance().start();
                waitstop();
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                waitstop();
            }
        });
    }

    /**
     * Reads the live field text on each call, so login and the saved values match whatever the
     * field holds at that moment.
     */
    String getEmail() {
        return view.tfEmail.getText().toString();
    }

    String getPassword() {
        return view.tfPassword.getText().toString();
    }


    /**
     * An inner, non-static class, so its constructor can assign the outer mView as well as hold
     * the widget references.
     */
    class MyRegisterNib {
        public TextView bLogin;
        public TextView bHelp;

        public ViewGroup vLogin;

        public TextView bRegister;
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


        public MyRegisterNib(Activity context, ViewGroup screen) {
            // The layout is inflated without a parent, so layout params that fill the container
            // are set on it before it is added to screen.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.zapos_layout_register_nib, null);
            bLogin = (TextView) mView.findViewById(R.id.bLogin);
            bHelp = (TextView) mView.findViewById(R.id.bHelp);
            vLogin = (ViewGroup) mView.findViewById(R.id.vLogin);
            bRegister = (TextView) mView.findViewById(R.id.bRegister);
            vType = (ViewGroup) mView.findViewById(R.id.vType);
            vCurrency = (ViewGroup) mView.findViewById(R.id.vCurrency);
            vLanguage = (ViewGroup) mView.findViewById(R.id.vLanguage);
            bSwitchScreen = (ViewGroup) mView.findViewById(R.id.bSwitchScreen);

            lbTextLanguage = (TextView) mView.findViewById(R.id.lbTextLanguage);
            lbCurrencyValue = (TextView) mView.findViewById(R.id.lbCurrencyValue);
            lbTypeValue = (TextView) mView.findViewById(R.id.lbTypeValue);
            iLang = (ImageView) mView.findViewById(R.id.iLang);

            tfCompanyName = (EditText) mView.findViewById(R.id.tfCompanyName);
            tfAddress = (EditText) mView.findViewById(R.id.tfAddress);
            tfTelephone = (EditText) mView.findViewById(R.id.tfTelephone);
            tfWebsite = (EditText) mView.findViewById(R.id.tfWebsite);
            tfEmail = (EditText) mView.findViewById(R.id.tfEmail);
            tfPassword = (EditText) mView.findViewById(R.id.tfPassword);

            lbTextLanguage.setText(DialogChooseLanguageView.getLanguageText(context, LoginActivity.getIntance().lang));
            iLang.setImageResource(DialogChooseLanguageView.getFlagResID(LoginActivity.getIntance().lang));
            // The orientation switch is only shown when the login activity reports a tablet;
            // otherwise it is removed from layout.
            bSwitchScreen.setVisibility((LoginActivity.getIntance().isTablet() ? View.VISIBLE : View.GONE));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Being clickable, the form takes touches on its empty areas instead of letting them
            // reach views beneath it in screen.
            mView.setClickable(true);
            screen.addView(mView);

            // Applied after the form has been added to the container.
            ZScreen.applyScreenSize(mView);
        }

    }
}
