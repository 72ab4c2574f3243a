/*
 * Shows four on/off switches for print behaviour and stores each in the default shared preferences
 * as the string "1" or "0". The inner Nib inflates the layout, adds it hidden to the given screen
 * and gives every switch a listener that commits its key as soon as it is toggled. The outer
 * constructor then sets the switches from the stored values. The static readers query the same
 * keys without building the view: "printpreview" and "closebillafterprint" default to "0", while
 * "lockmenuafterprint" and "printtemp" default to "1".
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

public class MyPrinterGenaralOptionsView extends BaseMainView {

    MyPrinterGenaralOptionsNib view;

    public MyPrinterGenaralOptionsView(final Activity context, ViewGroup screen) {
        super(context);

        view = new MyPrinterGenaralOptionsNib(context, screen);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // This runs after the Nib has attached its listeners. So any setChecked that changes a
        // switch's state also fires its listener and commits the value read here, and a key that
        // was never stored can end up saved with its default.
        view.swPrintPreview.setChecked(settings.getString("printpreview", "0").equals("1"));
        view.swCloseBillAfterPrint.setChecked(settings.getString("closebillafterprint", "0").equals("1"));
        view.swLockMenuAfterPrint.setChecked(settings.getString("lockmenuafterprint", "1").equals("1"));
        view.swPrintTemp.setChecked(settings.getString("printtemp", "1").equals("1"));
    }

    /**
     * Like the other two setters, this goes through the switch's listener, so the new value is
     * persisted as well as shown.
     */
    public void setCloseAfterPrint(boolean isCloseAfterPrint) {
        view.swCloseBillAfterPrint.setChecked(isCloseAfterPrint);
    }

    public void setLockAfterPrint(boolean isLockAfterPrint) {
        view.swLockMenuAfterPrint.setChecked(isLockAfterPrint);
    }

    public void setPrintTemp(boolean isPrintTemp) {
        view.swPrintTemp.setChecked(isPrintTemp);
    }

    /**
     * The print-preview switch is not touched here, so it stays usable whatever is passed. This
     * call can override the role-based enabling done in the Nib.
     */
    public void setEnabled(boolean isEnabled) {
        view.swCloseBillAfterPrint.setEnabled(isEnabled);
        view.swLockMenuAfterPrint.setEnabled(isEnabled);
        view.swPrintTemp.setEnabled(isEnabled);
    }

    /**
     * These defaults must match the ones used in the constructor, or an unset key would show one
     * state in the switch and act on another. Any stored value other than "1" reads as false.
     */
    public static boolean isPrintPreview(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("printpreview", "0").equals("1");
    }

    public static boolean isCloseAfterPrint(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("closebillafterprint", "0").equals("1");
    }

    public static boolean isLockAfterPrint(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("lockmenuafterprint", "1").equals("1");
    }

    public static boolean isPrintTemp(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("printtemp", "1").equals("1");
    }

    class MyPrinterGenaralOptionsNib {

        ViewGroup vMain;
        Switch swPrintPreview;
        Switch swCloseBillAfterPrint;
        Switch swLockMenuAfterPrint;
        Switch swPrintTemp;

        public MyPrinterGenaralOptionsNib(final Activity context, ViewGroup screen) {
            // Inflated without a parent, then given RelativeLayout match-parent params and added
            // to the screen by hand. It starts GONE, so adding it does not make it visible.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_printer_genaral_options_nib, null);
            mView.setVisibility(View.GONE);

            vMain = mView.findViewById(R.id.vMain);
            swPrintPreview = mView.findViewById(R.id.swPrintPreview);
            swPrintPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // commit() writes synchronously, so the new value is stored before the static
                    // getters can next read it.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("printpreview", b ? "1" : "0").commit();
                }
            });
            swCloseBillAfterPrint = mView.findViewById(R.id.swCloseBillAfterPrint);
            swCloseBillAfterPrint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("closebillafterprint", b ? "1" : "0").commit();
                }
            });
            swLockMenuAfterPrint = mView.findViewById(R.id.swLockMenuAfterPrint);
            swLockMenuAfterPrint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lockmenuafterprint", b ? "1" : "0").commit();
                }
            });
            swPrintTemp = mView.findViewById(R.id.swPrintTemp);
            swPrintTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("printtemp", b ? "1" : "0").commit();
                }
            });
            // Only users whose role is below 2 may change these three switches; print preview is
            // not gated. The login singleton must already hold a user when this view is built.
            swCloseBillAfterPrint.setEnabled(MyLogin.getInstance().user.role < 2);
            swLockMenuAfterPrint.setEnabled(MyLogin.getInstance().user.role < 2);
            swPrintTemp.setEnabled(MyLogin.getInstance().user.role < 2);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(relativeParams);
            // A clickable root consumes touches, so taps on its empty areas do not reach views
            // layered beneath it.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
