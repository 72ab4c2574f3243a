/*
 * Builds the system tools screen by inflating a layout into the given container, then wiring each
 * row to open a child screen in the shared popup area. The inner nib class inflates and attaches
 * the view and sets the inherited mView, so it must run before any lookup in the constructor. Each
 * child screen is cached in a field, created on its first tap and reused afterwards. After wiring,
 * the login's user role and licence state decide which rows and sections stay visible, and the
 * licence label shows either the expiry date or a fixed license text.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.Genaral.MyPartnerView;
import obronor.com.Genaral.MySalesOfView;
import obronor.com.Genaral.MyStoresView;
import obronor.com.Genaral.MyUnitsView;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.moneys.MyManagerTaskView;
import obronor.com.view.register.MyQuickHelpView;
import obronor.com.zapos.common.MyCurrencysView;

public class MySystemToolsView extends BaseMainView {

    /**
     * Each of these fields caches one child screen: its handler builds it on the first tap and
     * reuses the same instance later, so anything left in a child screen is still there on the
     * next visit.
     */
    MySalesOfView pMySalesOfView = null;
    MyManagerTaskView pMyManagerTaskInView=null;
    MyUnitsView mMyUnitsView = null;
    MyCurrencysView pMyCurrencysView = null;
    MyStoresView pMyManagerStoresView = null;
    MyPartnerView pMyPartnerView = null;
    MyCompanyEditorView pMyCompanyEditorView = null;
    MyManagerAccView mMyManagerAccView =null;
    /**
     * Shared by the terms, help and app store rows, which is why each of those handlers calls
     * setUrl before showing it.
     */
    MyHelpWebView pMyHelpWebView  = null;
    MyQuickHelpView pMyQuickHelpView   = null;
    MyQuickHelpView pMyTermPartnerHelpView  = null;
    /**
     * Shared by both renewal rows, so either row opens the same cached instance.
     */
    MyQuickHelpView pMyBuyHelpView  = null;
    MyUserEditView pMyAccoutEditorView   = null;
    MyAboutView pMyAboutView = null;

    /**
     * Built once in the constructor; creating it is what fills mView.
     */
    MySystemToolsNib view;
    public MySystemToolsView(final Activity context, ViewGroup screen) {
        super(context);
        captionText = context.getString(R.string.zapos_system).toUpperCase();
        isDialog=false;

        // Must come before the findViewById calls below, because the nib constructor is what
        // assigns mView; without it every lookup would run on a null view.
        view = new MySystemToolsNib(context, screen);

        TextView txtCompanyName = (TextView)mView.findViewById(R.id.txtCompanyName);
        txtCompanyName.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());

        //giahan
        ViewGroup vPageGiaHan = (ViewGroup)mView.findViewById(R.id.vPageGiaHan);
        vPageGiaHan.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pMyBuyHelpView==null)
                    pMyBuyHelpView= new MyQuickHelpView(context, ZScreen.getInstance().getPopup());
                // Child screens opened here are hosted in the popup container with true, unlike
                // the tabs of the systems view, which use its main area and false.
                pMyBuyHelpView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        TextView lbLicenceValue = (TextView)mView.findViewById(R.id.lbLicenceValue);
        // The constant is compared first, so a null versionname falls to the else branch instead
        // of throwing; for example, "PRO" shows expirationdate, while "FREE" or null shows the
        // license string.
        if ("PRO".equals(MyLogin.getInstance().company.versionname)) {
            lbLicenceValue.setText(MyLogin.getInstance().company.expirationdate);
        } else {
            lbLicenceValue.setText(context.getString(R.string.zapos_license));
        }

        //dieu khoan
        TextView txtDieuKhoan = (TextView)mView.findViewById(R.id.txtDieuKhoan);
        txtDieuKhoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pMyHelpWebView==null)
                    pMyHelpWebView= new MyHelpWebView(context, ZScreen.getInstance().getPopup(), "http://www.vendor-site.example/irestaurant_privacypolicy.htm", context.getString(R.string.zapos_termapp) );
                // Runs on every tap, the first included, because the shared instance may last have
                // shown the help or app store page; the title passed here is a fixed text rather
                // than the one given to the constructor.
                pMyHelpWebView.setUrl("http://www.vendor-site.example/irestaurant_privacypolicy.htm", "Terms App, Privacy Policy");
                pMyHelpWebView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        //profile
        ViewGroup vPageCompanyProfile = (ViewGroup)mView.findViewById(R.id.vPageCompanyProfile);
        vPageCompanyProfile.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyCompanyEditorView==null)
                    pMyCompanyEditorView= new MyCompanyEditorView(context, MyLogin.getInstance().company, ZScreen.getInstance().getPopup());
                pMyCompanyEditorView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        //Gia han nhieu dong
        ViewGroup vPageGiaHanTop = (ViewGroup)mView.findViewById(R.id.vPageGiaHanTop);
        vPageGiaHanTop.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pMyBuyHelpView==null)
                    pMyBuyHelpView= new MyQuickHelpView(context, ZScreen.getInstance().getPopup());
                pMyBuyHelpView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        int dayofrenew = MyLogin.getInstance().company.dayofrenew;
            // Hidden here for every user; only the free-licence branch at the end of the
            // constructor makes this row visible again.
            vPageGiaHanTop.setVisibility(View.GONE);
        //QA
        ViewGroup vPageQA = (ViewGroup)mView.findViewById(R.id.vPageQA);
        vPageQA.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pMyQuickHelpView==null)
                    pMyQuickHelpView= new MyQuickHelpView(context, ZScreen.getInstance().getPopup());
                pMyQuickHelpView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        //help
        ViewGroup vPageHelp = (ViewGroup)mView.findViewById(R.id.vPageHelp);
        vPageHelp.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyHelpWebView==null)
                    pMyHelpWebView= new MyHelpWebView(context, ZScreen.getInstance().getPopup(), context.getString(R.string.zapos_help) );
                // The URL is set before showing because the same web view may still hold the terms
                // or app store page.
                pMyHelpWebView.setUrl("http://www.vendor-site.example/help_all_vi.htm", context.getString(R.string.zapos_help));
                pMyHelpWebView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        //About
        ViewGroup vPageAbout = (ViewGroup)mView.findViewById(R.id.vPageAbout);
        vPageAbout.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyAboutView==null)
                    pMyAboutView= new MyAboutView(context, ZScreen.getInstance().getPopup());
                pMyAboutView.setFocusExt(MySystemToolsView.this, true);
            }
        });

        //salesoff
        ViewGroup vPageSaleoff = (ViewGroup)mView.findViewById(R.id.vPageSaleoff);
        vPageSaleoff.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMySalesOfView==null)
                    pMySalesOfView= new MySalesOfView(context, ZScreen.getInstance().getPopup());
                pMySalesOfView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //currency
        ViewGroup vPageCurrency = (ViewGroup)mView.findViewById(R.id.vPageCurrency);
        vPageCurrency.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyCurrencysView==null)
                    pMyCurrencysView= new MyCurrencysView(context, ZScreen.getInstance().getPopup());
                pMyCurrencysView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //unit systems
        ViewGroup vPageUnit = (ViewGroup)mView.findViewById(R.id.vPageUnit);
        vPageUnit.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mMyUnitsView==null)
                    mMyUnitsView= new MyUnitsView(context, ZScreen.getInstance().getPopup());
                mMyUnitsView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //tasks in
        ViewGroup vPageTask = (ViewGroup)mView.findViewById(R.id.vPageTask);
        vPageTask.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyManagerTaskInView==null)
                    pMyManagerTaskInView= new MyManagerTaskView(context, ZScreen.getInstance().getPopup());
                pMyManagerTaskInView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //Storages
        ViewGroup vPageStores = (ViewGroup)mView.findViewById(R.id.vPageStores);
        vPageStores.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyManagerStoresView==null)
                    pMyManagerStoresView= new MyStoresView(context, ZScreen.getInstance().getPopup());
                pMyManagerStoresView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //Partners
        ViewGroup vPagePartners = (ViewGroup)mView.findViewById(R.id.vPagePartners);
        vPagePartners.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyPartnerView==null)
                    pMyPartnerView= new MyPartnerView(context, ZScreen.getInstance().getPopup());
                pMyPartnerView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //dieu khoan cho doi tac
        ViewGroup vPageForPartner = (ViewGroup)mView.findViewById(R.id.vPageForPartner);
        vPageForPartner.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyTermPartnerHelpView==null)
                    pMyTermPartnerHelpView= new MyQuickHelpView(context, ZScreen.getInstance().getPopup());
                pMyTermPartnerHelpView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //applistore
        ViewGroup vPageAppStore = (ViewGroup)mView.findViewById(R.id.vPageAppStore);
        vPageAppStore.setOnClickListener(new AdapterView.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pMyHelpWebView==null)
                    pMyHelpWebView= new MyHelpWebView(context, ZScreen.getInstance().getPopup(), context.getString(R.string.zapos_help) );
                pMyHelpWebView.setUrl("http://www.vendor-site.example/help_azappstore.htm", context.getString(R.string.zapos_help));
                pMyHelpWebView.setFocusExt(MySystemToolsView.this, true);
            }
        });
        //account
        ViewGroup zApoUserManager = (ViewGroup)mView.findViewById(R.id.vQuanLyTaiKhoan);
        zApoUserManager.setOnClickListener(new AdapterView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Roles below 2 (for example 0 or 1) get the account manager list, while role 2
                // and above only get an editor for their own account.
                if (MyLogin.getInstance().user.role < 2) {
                    if(mMyManagerAccView ==null)
                        mMyManagerAccView = new MyManagerAccView(context, ZScreen.getInstance().getPopup());
                    mMyManagerAccView.setFocusExt(MySystemToolsView.this, true);
                } else {
                    if(pMyAccoutEditorView ==null)
                        pMyAccoutEditorView = new MyUserEditView(context, ZScreen.getInstance().getPopup(), new MyEvents(){
                            @Override
                            public void OnDeleted(Object obj) {
                                super.OnDeleted(obj);
                            }

                            @Override
                            public void OnSaved(Object obj) {
                                super.OnSaved(obj);
                            }
                        });
                    // The user is set on every tap, not only when the editor is created, so a
                    // reused editor always shows the current login user.
                    pMyAccoutEditorView.setUser(MyLogin.getInstance().user);
                    pMyAccoutEditorView.setFocusExt(MySystemToolsView.this, true);
                }
            }
        });

        //role
        if (MyLogin.getInstance().user.role >= 2) {
            // Runs only for role 2 and above, the same users who get the own-account editor, and
            // hides the profile and data sections from them.
            ViewGroup vProfile = (ViewGroup)mView.findViewById(R.id.vProfile);
            vProfile.setVisibility(View.GONE);
            ViewGroup vData = (ViewGroup)mView.findViewById(R.id.vData);
            vData.setVisibility(View.GONE);
        }

        // The help row is hidden for every user regardless of role or licence, though its click
        // handler stays attached.
        vPageHelp.setVisibility(View.GONE);

        ViewGroup vFreeLicence = (ViewGroup)mView.findViewById(R.id.vFreeLicence);
        ViewGroup vLicence = (ViewGroup)mView.findViewById(R.id.vLicence);
        // A free licence swaps the licence panel for the free panel, shows the top renewal row
        // instead of the inline one, and hides the partner terms, stores, tasks and partners rows;
        // otherwise only the two licence panels are switched, and the other rows keep their
        // role-based visibility.
        if(MyLogin.getInstance().isFree(context)) {
            vFreeLicence.setVisibility(View.VISIBLE);
            vLicence.setVisibility(View.GONE);
            vPageGiaHan.setVisibility(View.GONE);
            vPageGiaHanTop.setVisibility(View.VISIBLE);
            vPageForPartner.setVisibility(View.GONE);
            vPageStores.setVisibility(View.GONE);
            vPageTask.setVisibility(View.GONE);
            vPagePartners.setVisibility(View.GONE);
        } else {
            vFreeLicence.setVisibility(View.GONE);
            vLicence.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the tools layout, stores it in the outer mView and attaches it to the given
     * container.
     */
    class MySystemToolsNib{
        public MySystemToolsNib(Activity context, ViewGroup screen){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout params from the XML root are not applied; the
            // next line supplies full-size params instead.
            mView = (ViewGroup)inflater.inflate(R.layout.abires_main_systems, null);
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lparam);
            // Being clickable lets this view take taps on its empty areas, so they don't reach
            // views beneath it in the same container.
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
}
