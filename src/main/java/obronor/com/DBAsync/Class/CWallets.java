/*
 * Represents a money account with a type, currency, opening amount and balance. It is shown as
 * list rows and posted to the tblAccountsMoney table through MyLogin's doPost. Name and
 * description are stored URL-encoded and read back decoded. Static helpers look wallets up in the
 * shared DataWallet list; the asynchronous lookup waits for DataWallet to report data when the
 * list is still empty. getView builds one cached row whose clicks go to the listener set by
 * setEvents. getItemView builds a fresh row on each call with its own listener.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataWallet;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MyConvertFont;

import com.google.gson.annotations.SerializedName;

public class CWallets extends IClass {
    /**
     * toJSONString does not read this field; it writes the logged-in company's id instead.
     */
    @SerializedName("companyid")
    public int companyid= -1;
    @SerializedName("accountid")
    public int accountid=-1;
    @SerializedName("accountname")
    String accountname ="";
    /**
     * Selects the icon in fillIcon. Type 3 also switches the text colours in both row views.
     */
    @SerializedName("accounttype")
    public int accounttype =-1;
    @SerializedName("currencyunitid")
    public int currencyunitid=-1;
    @SerializedName("start")
    public double start=0;

    /**
     * Shown as the balance in getItemView; toJSONString does not send it.
     */
    @SerializedName("totals")
    public double totals=0;
    @SerializedName("descriptions")
    String descriptions="";
    @SerializedName("status")
    public String status="ON";
    public String nameEn = "";

    public CWallets(Context context) {
        super(context);

    }

    public String getAccountname() {
        return DeEncodeUrl(accountname);
    }

    public void setAccountname(String accountname) {
        this.accountname = EncodeUrl(accountname);
    }

    public String getDescriptions() {
        return DeEncodeUrl(descriptions);
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = EncodeUrl(descriptions);

    }

    /**
     * Computed once from the decoded accountname and then cached. Later name changes do
     * not refresh it.
     */
    public String getNameEn(){
        if ((nameEn=="") || (nameEn == null)) nameEn =MyConvertFont.VNo(this.getAccountname());
            return nameEn;



    }


    @Override
    public CWallets clone() {
        CWallets mClone = new CWallets(this.context);
        mClone.replaceBy(this);
        return mClone;
    }

    /**
     * The companyid and nameEn fields are not copied.
     */
    public void replaceBy(CWallets item) {
        this.accountid = item.accountid;
        this.accountname = item.accountname;
        this.accounttype = item.accounttype;
        this.currencyunitid = item.currencyunitid;
        this.start = item.start;
        this.totals = item.totals;
        this.descriptions =item.descriptions;
        this.status =item.status;
    }

    /**
     * Any exception thrown while building, for example from reading the logged-in company, yields
     * an empty string instead of JSON.
     */
    public String toJSONString() {
        try {
            String tk = "{";
            tk += "\"companyid\":" + obronor.com.DBAsync.Base.MyLogin.getInstance().company.companyid + ",";
            tk += "\"accountid\":" + this.accountid + ",";
            tk += "\"accountname\":\"" + EncodeUrl(this.accountname) + "\",";
            tk += "\"accounttype\":" + this.accounttype + ",";
            tk += "\"currencyunitid\":" + this.currencyunitid + ",";
            // start is appended in Java's double-to-string form, for example 0.0 or 1500.0.
            tk += "\"start\":" +  this.start + ",";
            tk += "\"descriptions\":\"" +EncodeUrl(this.descriptions )+ "\",";
            tk += "\"status\":\"" + this.status + "\"";
            tk += "}";
            return tk;
        }catch (Exception d){
            return "";
        }
    }

    /**
     * Delegates to DataWallet's own lookup by id.
     */
    static public CWallets getByID(int iid){
        return DataWallet.getInstance().get(iid);
    }
    /**
     * Linear search over the loaded wallets. Returns the decoded name of the first match, or an
     * empty string when none matches or the list is null.
     */
    static  public String getNameByID(int iid){
            if (DataWallet.getInstance().wallets!=null)
            for(CWallets wl : DataWallet.getInstance().wallets){
                if (wl.accountid == iid){
                    return wl.getAccountname();
                }
            }
        return "";
    }

    static public void getByID(Context context, final int iid, final MyEvents e){
        // When wallets are present, OnSelectChanged fires at once for each wallet with that id,
        // and not at all if none matches. An empty but non-null list also takes the deferred path.
        if ((DataWallet.getInstance().wallets !=null) && (DataWallet.getInstance().wallets.size() > 0)){
            for(CWallets wl : DataWallet.getInstance().wallets){
                if (wl.accountid == iid){
                    if (e!=null) e.OnSelectChanged(wl);
                }
            }
        }else{
            // Wallets not loaded yet: look up once the data arrives
            DataWallet.getInstance().setEvent(context, new MyEvents(){
                @Override
                public void OnDataChanged(Object obj) {
                    // The same search runs again inside OnDataChanged, after DataWallet has
                    // delivered data.
                    super.OnDataChanged(obj);
                    if (DataWallet.getInstance().wallets !=null)
                        for(CWallets wl : DataWallet.getInstance().wallets){
                            if (wl.accountid == iid){
                                if (e!=null) e.OnSelectChanged(wl);
                            }
                        }
                }
            });

        }
    }

    /**
     * Types 2 and 5 share the target icon. Any type outside 0–5 falls back to the same money icon
     * as type 1.
     */
    public void fillIcon(ImageView icon){
        switch (this.accounttype){
            case 0:
                icon.setImageResource(R.drawable.za_icon_bank);
                break;
            case 1:
                icon.setImageResource(R.drawable.za_icon_money);
                break;
            case 2:
            case 5:
                icon.setImageResource(R.drawable.za_icon_target);
                break;
            case 3:
                icon.setImageResource(R.drawable.za_icon_moneyin);
                break;
            case 4:
                icon.setImageResource(R.drawable.za_icon_moneybag);
                break;
            default:
                icon.setImageResource(R.drawable.za_icon_money);
        }
    }
    /**
     * Read at click time, so a listener set after getView has built the row still receives its
     * taps.
     */
    MyEvents _event = null;
    public void setEvents(MyEvents event){
        _event = event;
    }
    /**
     * The row built by the first getView call is returned by every later call, whatever context is
     * passed.
     */
    ViewGroup view = null;
    public ViewGroup getView(final Context context) {

    if (view == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This local view hides the field until it is stored below; the return at the end reads
        // the field.
        View view = inflater.inflate(R.layout.res_item_money_account, null);
            fillIcon((ImageView) view.findViewById(R.id.imgQueue));
        TextView lbName =  (TextView) view.findViewById(R.id.lbName);
        lbName.setText(this.getAccountname());
        if (this.accounttype == 3){
            // Type 3 rows get the title colour for the name and the top colour for the balance.
            lbName.setTextColor(context.getResources().getColor(R.color.text_title));
        }
        // The balance text itself is not filled in by this view.
        TextView lbBalance = (TextView) view.findViewById(R.id.lbBalance);
        if (this.accounttype == 3){
            lbBalance.setTextColor(context.getResources().getColor(R.color.top_color));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_event != null) {
                    // The row sends TAP and the inner edit button sends EDIT, both carrying this
                    // wallet.
                    _event.OnTap(CWallets.this,"TAP");
                }
            }
        });
        // Stored so that later calls return this same row.
        this.view = (ViewGroup) view;
        ViewGroup btnEdit = (ViewGroup) view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_event != null) {
                    _event.OnTap(CWallets.this,"EDIT");
                }
            }
        });

    }

        return view;
    }


    public void delete(final MyEvents events) {
        final String tmpStatus = this.status;
        // Set before toJSONString so the posted record carries DE; onError restores the old value.
        this.status ="DE";
        MyLogin.getInstance().doPost("tblAccountsMoney", "",this.toJSONString(), new CallBack(){
            @Override
            public void onFinish(Object call) {
                if (events!=null) events.OnDeleted(CWallets.this);
            }
            @Override
            public void onError(Object call, String er) {
                CWallets.this.status = tmpStatus;
                if (events!=null) events.OnFail (CWallets.this);
            }
        });
    }


    public void save(final MyEvents events) {
        // A new id comes from DBAsync.InitID only when accountid is negative, and it is set before
        // the JSON is built.
        if (this.accountid < 0)  this.accountid = DBAsync.InitID();
        MyLogin.getInstance().doPost("tblAccountsMoney","",this.toJSONString(), new CallBack(){
            @Override
            public void onFinish(Object call) {
                if (events!=null) events.OnSaved(CWallets.this);
            }
            @Override
            public void onError(Object call, String er) {
                if (events!=null) events.OnFail(CWallets.this);

            }
        });

    }


    /**
     * Inflates a different layout on every call and caches nothing. Taps go to ievent, not to the
     * listener from setEvents.
     */
    public ViewGroup getItemView(final Context context, final MyEvents ievent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.zapos_item_money_account,null);
        TextView lbName = (TextView) view.findViewById(R.id.lbName);
        TextView lbBalance = (TextView)  view.findViewById(R.id.lbBalance);
        ImageView imgQueue = (ImageView)  view.findViewById(R.id.imgQueue);
        fillIcon(imgQueue);
        // Both branches set a colour, so a reused style cannot carry over between type 3 and other
        // types.
        if (this.accounttype == 3){
            lbName.setTextColor(context.getResources().getColor(R.color.text_title));
        }else {
            lbName.setTextColor(context.getResources().getColor(R.color.black));
        }
        lbName.setText(this.getAccountname());
        // The balance text is the formatted totals followed by the currency name that CCurrencys
        // finds for currencyunitid.
        lbBalance.setText(DBAsync.numberFormat( this.totals )+ " " + CCurrencys.getNameByID(currencyunitid));
        if (this.accounttype == 3){
            lbBalance.setTextColor(context.getResources().getColor(R.color.top_color));
        }else {
            lbBalance.setTextColor(context.getResources().getColor( R.color.text_color_blue ));
        }
        // Acts on ACTION_UP and returns true for every event, so the view's click handling never
        // runs. The tap passes the decoded accountname.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ievent != null) ievent.OnTap(CWallets.this,CWallets.this.getAccountname());
                }
                return true;
            }
        });
        return (ViewGroup) view;
    }




}
