/*
 * Builds a full-screen menu overlay that starts hidden and is toggled by setFocus. Tapping an
 * entry hides the menu and reports a string key such as "OVERVIEW", "POS" or "EXIT" through the
 * MyEvents passed in, which leaves navigation to the caller. Each module entry is disabled while
 * the current activity is that module's own activity. For users whose role is above 0, an entry is
 * also disabled when checkRoleExt rejects its key, and disabled entries get grey text. The
 * language row opens a chooser under itself, saves the pick under the "lang" preference and
 * applies it through LoginActivity.
 */
package obronor.com.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseLanguageView;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zaposvn.LoginActivity;
import obronor.com.zaposvn.ZaPOSMCUSActivity;
import obronor.com.zaposvn.ZaPOSMOVERActivity;
import obronor.com.zaposvn.ZaPOSMPOSActivity;
import obronor.com.zaposvn.ZaPOSMStoresActivity;
import obronor.com.zaposvn.ZaPOSMWALLETActivity;

public class iMMenuView extends BaseMainView {
    iMMenuViewNib view;
    /**
     * The click handlers read the constructor parameter of the same name, which hides this field
     * inside the constructor.
     */
    MyEvents event = null;
    public iMMenuView(final Activity context, ViewGroup screen,MyEvents event) {
        super(context);
        this.event = event;
        view = new iMMenuViewNib(context, screen);
        // Touches reaching the overlay root are all consumed, so nothing behind it reacts; lifting
        // the finger closes the menu.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    setUnFocus();
                }
                return true;
            }
        });
        mView.setVisibility(View.GONE);//BẮT ĐẦU LÀ CHƯA XUẤT HIỆN
        view.mnuOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no event listener, a tap does nothing and the menu stays open.
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"OVERVIEW");
                }
            }
        });
        //K CHO VAO KO XET LUON
        view.mnuOverview.setEnabled(!(context instanceof ZaPOSMOVERActivity));
        // Users with role 0 skip the permission checks, so for them only the activity check can
        // disable an entry. For role 2 without "OVERVIEW" rights, this entry is disabled even
        // outside ZaPOSMOVERActivity.
        if(MyLogin.getInstance().user.role>0){
            if (!MyLogin.getInstance().user.checkRoleExt("OVERVIEW")){
                view.mnuOverview.setEnabled(false);
            }
        }
        // The grey text is applied whichever check disabled the entry, since it reads only the
        // final enabled state.
        if (!view.mnuOverview.isEnabled()){
            TextView t = (TextView) mView.findViewById(R.id.txtOverview);
            t.setTextColor(Color.GRAY);
        }
        view.mnuCustomers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"KHACHHANG");
                }
            }
        });
        // Example: inside ZaPOSMCUSActivity the customers entry is disabled, so the user cannot
        // reopen the screen already shown.
        view.mnuCustomers.setEnabled(!(context instanceof ZaPOSMCUSActivity));
        if(MyLogin.getInstance().user.role>0){
            if (!MyLogin.getInstance().user.checkRoleExt("KHACHHANG")){
                view.mnuCustomers.setEnabled(false);
            }
        }
        if (!view.mnuCustomers.isEnabled()){
            TextView t = (TextView) mView.findViewById(R.id.txtCustomers);
            t.setTextColor(Color.GRAY);
        }
        view.mnuStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"QLKHO");
                }
            }
        });
        view.mnuStores.setEnabled(!(context instanceof ZaPOSMStoresActivity));
        // Same pattern as the entries above, using the "QLKHO" key.
        if(MyLogin.getInstance().user.role>0){
            if (!MyLogin.getInstance().user.checkRoleExt("QLKHO")){
                view.mnuStores.setEnabled(false);
            }
        }
        if (!view.mnuStores.isEnabled()){
            TextView t = (TextView) mView.findViewById(R.id.txtStores);
            t.setTextColor(Color.GRAY);
        }
        view.mnuWallets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"THUCHI");
                }
            }
        });
        view.mnuWallets.setEnabled(!(context instanceof ZaPOSMWALLETActivity));
        if(MyLogin.getInstance().user.role>0){
            if (!MyLogin.getInstance().user.checkRoleExt("THUCHI")){
                view.mnuWallets.setEnabled(false);
            }
        }
        if (!view.mnuWallets.isEnabled()){
            TextView t = (TextView) mView.findViewById(R.id.txtWallets);
            t.setTextColor(Color.GRAY);
        }
        view.mnuPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"POS");
                }
            }
        });
        // The POS entry has no role check; only being inside ZaPOSMPOSActivity disables it.
        view.mnuPos.setEnabled(!(context instanceof ZaPOSMPOSActivity));
        if (!view.mnuPos.isEnabled()){
            TextView t = (TextView) mView.findViewById(R.id.txtPos);
            t.setTextColor(Color.GRAY);
        }
        // Settings, exit and language are never disabled here.
        view.vSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"SETTING");
                }
            }
        });
        view.vExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event!=null){
                    setUnFocus();
                    event.OnTap(iMMenuView.this,"EXIT");
                }
            }
        });
        view.vLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewGroup t = (ViewGroup) mView.findViewById(R.id.vLanguage);
                // The row's origin is converted to screen coordinates so the chooser opens just
                // below the row and matches its width. For example, a row at screen y=300 with a
                // measured height of 90 gives the chooser y=390.
                Point p = new Point(0, 0);
                p = convertToScreenPoint(p, t);
                new DialogChooseLanguageView(context,
                        new Point(p.x, p.y + t.getMeasuredHeight()),
                        t.getMeasuredWidth(),
                        (int) context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object obj) {
                                ItemView item = (ItemView) obj;

                                // commit() writes the preference synchronously, so the choice is
                                // stored before setLocale runs.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lang", item.name).commit();
                                LoginActivity.getIntance().setLocale(context, item.name);
                            }
                        }).show();
            }
        });
        //khởi tạo
        TextView btn = (TextView) mView.findViewById(R.id.btnChange);
        // The label and flag come from LoginActivity's current lang and are set once, when the
        // menu is built.
        btn.setText(DialogChooseLanguageView.getLanguageText(context, LoginActivity.getIntance().lang));
        ImageView i = (ImageView) mView.findViewById(R.id.iLang);
        i.setImageResource(DialogChooseLanguageView.getFlagResID(LoginActivity.getIntance().lang));
    }

    @Override
    public void setFocus() {
        // Acts as a toggle: a hidden menu is shown, and a visible one is hidden.
        if (mView.getVisibility()==View.GONE){
            mView.setVisibility(View.VISIBLE);
            // bringToFront puts the overlay above its siblings in the screen container before it
            // fades in.
            mView.bringToFront();
            mView.setAlpha(0f);
            // Fades in over 400 ms from alpha 0. The null listener clears any listener left on the
            // view's shared animator by an earlier animation.
            mView.animate().alpha(1f).setDuration(400).setListener(null);
            //ANI
            view.mnuPos.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
            view.mnuWallets.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
            view.mnuStores.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
            view.mnuCustomers.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
            view.mnuOverview.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
        }else{
            setUnFocus();
        }
    }
    @Override
    public void setUnFocus() {
        // Hiding only changes visibility; the overlay stays attached and is reused the next time
        // it is shown.
        mView.setVisibility(View.GONE);
    }

    /**
     * Inflates aaires_imenu_main into the enclosing view's mView, looks up the menu rows and adds
     * the root full-size to the screen container.
     */
    class iMMenuViewNib
    {
        ViewGroup main;
        ViewGroup mnuOverview;
        ViewGroup mnuCustomers;
        ViewGroup mnuStores;
        ViewGroup mnuWallets;
        ViewGroup mnuPos;
        ViewGroup vSetting;
        ViewGroup vExit;
        ViewGroup vLanguage;


        public iMMenuViewNib(android.app.Activity context,ViewGroup screen)
        {
            LayoutInflater inflater =(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            mView = (ViewGroup)inflater.inflate(R.layout.aaires_imenu_main,null);
            main = (ViewGroup) mView.findViewById(R.id.main);
            mnuOverview = (ViewGroup)mView.findViewById(R.id.mnuOverview);
            mnuCustomers = (ViewGroup)mView.findViewById(R.id.mnuCustomers);
            mnuStores = (ViewGroup)mView.findViewById(R.id.mnuStores);
            mnuWallets = (ViewGroup)mView.findViewById(R.id.mnuWallets);
            mnuPos = (ViewGroup)mView.findViewById(R.id.mnuPos);
            vSetting = (ViewGroup)mView.findViewById(R.id.vSetting);
            vExit = (ViewGroup)mView.findViewById(R.id.vExit);
            vLanguage = (ViewGroup)mView.findViewById(R.id.vLanguage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root is needed so the overlay's touch listener receives taps on the
            // backdrop.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }


    }
}
