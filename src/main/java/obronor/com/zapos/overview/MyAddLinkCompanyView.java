/*
 * Builds a full-screen panel, hidden at first, where the user types an email and password to link
 * a sub-company account, and passes the result to the caller's MyEvents delegate. The constructor
 * creates the inner holder, which inflates the layout, assigns the inherited mView and adds it to
 * the given screen, and then wires the three buttons. Login saves a new CompanySub asynchronously
 * and forwards it once it is saved. Register lazily builds a registration panel in the popup layer
 * and forwards its data change the same way. Both paths, like Back, end by calling setUnFocusExt.
 * setCompany pre-fills the two text fields.
 */
package obronor.com.zapos.overview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CompanySub;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

public class MyAddLinkCompanyView extends BaseMainView {

    /**
     * Holder for the inflated views; it must be created before mView is touched, because its
     * constructor is what assigns mView.
     */
    MyAddLinkCompanyNib view;

    /**
     * Receives OnDataChanged after a login save or a registration; may be null, so every use is
     * checked first.
     */
    MyEvents delegate;

    /**
     * Created on the first Register tap and then reused, so later taps reopen the same panel and
     * keep its forwarding callback.
     */
    MyRegisterLinkCompanyView pMyRegisterLinkCompanyView;


    CompanySub company = null;

    public MyAddLinkCompanyView(final Activity context, ViewGroup screen, MyEvents event) {
        super(context);
        this.delegate = event;
        view = new MyAddLinkCompanyNib(context, screen);
        // Returning true consumes every touch on the panel, so touches do not reach the views
        // behind it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        view.bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; there is no trim, so a single space still passes
                // the check.
                if (MyAddLinkCompanyView.this.view.tfUsername.getText().toString().equals("") || MyAddLinkCompanyView.this.view.tfPassword.getText().toString().equals("")) {
                    Toast.makeText(context, context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                    return;
                }
                // A fresh CompanySub is built on each tap and carries only the typed email and
                // password, not the object stored by setCompany.
                final CompanySub com = new CompanySub(context);
                com.subemail = MyAddLinkCompanyView.this.view.tfUsername.getText().toString();
                com.subpassword = MyAddLinkCompanyView.this.view.tfPassword.getText().toString();
                // Only OnSaved is overridden, so the delegate and setUnFocusExt run only when
                // updateAsync reports OnSaved; the delegate receives com, not dataCatch.
                com.updateAsync(context, new MyEvents() {
                    @Override
                    public void OnSaved(Object dataCatch) {
                        super.OnSaved(dataCatch);
                        if (MyAddLinkCompanyView.this.delegate != null) {
                            MyAddLinkCompanyView.this.delegate.OnDataChanged(com);
                        }
                        setUnFocusExt();
                    }
                });

            }
        });

        view.bGoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback captures this panel, so a registration is forwarded to this panel's
                // delegate exactly as a login is.
                if (pMyRegisterLinkCompanyView == null) {
                    pMyRegisterLinkCompanyView = new MyRegisterLinkCompanyView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                        @Override
                        public void OnDataChanged(Object dataCatch) {
                            super.OnDataChanged(dataCatch);
                            if (MyAddLinkCompanyView.this.delegate != null) {
                                MyAddLinkCompanyView.this.delegate.OnDataChanged(dataCatch);
                            }
                            setUnFocusExt();
                        }
                    });
                }
                // Runs on every tap, whether or not the register view was just created.
                pMyRegisterLinkCompanyView.setFocusExt(MyAddLinkCompanyView.this, false);
            }
        });

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });

    }

    /**
     * company must be non-null, since its fields are read directly and a null would throw a
     * NullPointerException.
     */
    public void setCompany(CompanySub company) {
        this.company = company;
        view.tfUsername.setText(company.subemail);
        view.tfPassword.setText(company.subpassword);
    }

    /**
     * Inflates the layout and binds the views. As a side effect it sets the outer mView, which the
     * outer constructor then uses.
     */
    class MyAddLinkCompanyNib {
        public ViewGroup vMain;
        public ViewGroup topView;
        public ViewGroup headerView;
        public TextView lbCaptionText;
        public TextView lbNameText;
        public ViewGroup bIcon;
        public ViewGroup bBack;
        public EditText tfName;
        public EditText tfEmail;
        public TextView lbText;
        public EditText tfAddress;
        public ViewGroup bLogin;
        public ViewGroup bGoRegister;
        public EditText tfUsername;
        public EditText tfPassword;
        public TextView lbListText;

        public MyAddLinkCompanyNib(Activity context, ViewGroup screen) {
            LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the root layout params, so MATCH_PARENT params
            // are set explicitly further down.
            mView = (ViewGroup) infalter.inflate(R.layout.zapos_add_link_company_nib, null);

            // Starts GONE, so the panel stays hidden until another caller shows it.
            mView.setVisibility(View.GONE);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            topView = (ViewGroup) mView.findViewById(R.id.topView);
            headerView = (ViewGroup) mView.findViewById(R.id.headerView);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            bIcon = (ViewGroup) mView.findViewById(R.id.bIcon);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);

            // Only the views looked up here get assigned; the other declared fields such as tfName
            // or lbListText stay null.
            bLogin = (ViewGroup) mView.findViewById(R.id.bLogin);
            bGoRegister = (ViewGroup) mView.findViewById(R.id.bGoRegister);
            tfUsername = (EditText) mView.findViewById(R.id.tfUsername);
            tfPassword = (EditText) mView.findViewById(R.id.tfPassword);


            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
