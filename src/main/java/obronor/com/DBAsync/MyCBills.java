/*
 * Keeps one shared list of bills, loaded from a per-company cache file and kept current by save
 * and delete callbacks and by server downloads. A caller first supplies a context through
 * init(Context) or start(Context); init() then reads the cached JSON, and start tells registered
 * listeners when that read succeeds. save and delete hand the work to the bill itself and, when it
 * reports back, notify every listener in events before the caller's own listener.
 * startSynFromServer posts a delayed download of bills changed since iservertime, and the isload
 * flag keeps a single download running at a time.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import obronor.com.DBAsync.API.BILLAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCBills extends IClass {
    @SerializedName("status")
    public int status = -1;

    @SerializedName("bills")
    List<CBill> bills =  new ArrayList<>();
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    /**
     * Parsed once from the default string at construction; getSynToTime parses it again on each
     * call so it follows later changes to iservertime.
     */
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);

    Context context = null;

    List<MyEvents> events = new ArrayList<>();
    /**
     * Set by startSynFromServer and cleared in onFinish or onError; while it is true, further sync
     * requests return at once.
     */
    boolean isload = false;
    /**
     * Carries the page and the "from" timestamp that are sent as the "call" parameter of the
     * download.
     */
    BILLAPI api = new BILLAPI("");
    public List<CBill> getBills() {
        return bills;
    }

    public void setIservertime(String iservertime) {
        this.iservertime = iservertime;
    }

    public String getIservertime() {
        return iservertime;
    }

    /**
     * If iservertime is null, empty or fails to parse, the exception is swallowed and the
     * previously parsed date is returned.
     */
    public Date getSynToTime(){
        try {
            if(iservertime!=null && !iservertime.equals("")){
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
            }
        } catch (Exception e){

        }
        return synToTime;
    }

    static MyCBills _instance;
    public static MyCBills getInstance(){
        if(_instance==null){
            _instance = new MyCBills(LoginActivity.getIntance());
        }
        return _instance;
    }
    MyCBills(Context context) {
        super(context);
    }
    /**
     * Replaces events and bills with new empty lists, so any listeners registered earlier are
     * dropped and must register again.
     */
    public void init(Context context){
        this.context = context;
        iservertime = MyLogin.getInstance().getIservertime();
        this.events = new ArrayList<>();
        this.bills = new ArrayList<>();
    }

    /**
     * Needs a context and a logged-in company; the cache path is the company id, prefixed by the
     * dbfile folder when one is set. For example, dbfile "db1" with companyid 7 gives "db1/7".
     */
    public  boolean  init(){
        if(this.context==null || MyLogin.getInstance().company==null){
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
            return false;
        }
        String objPath  = MyLogin.getInstance().company.companyid + "";
        if(MyLogin.getInstance().company.getDbfile()!=null&&!MyLogin.getInstance().company.getDbfile().equals("")) {
            objPath = MyLogin.getInstance().company.getDbfile() +"/"+ objPath;
        }
        String ret = Read(this.context,objPath,"CBills");
        if(ret!=""){
            Gson gson = IClass.gson();
            MyCBills pro = gson.fromJson(ret,MyCBills.class);
            // Only bills and the timestamp are taken from the cache; status and listeners keep
            // their current values.
            this.bills = pro.bills;
            this.iservertime = pro.iservertime;
            this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(pro.iservertime);
            return true;
        }
        // Resetting to the 2000 default marks the list as never synced, and startSynFromServer
        // will not download in that state.
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        return false;
    }
    @Override
    public boolean  Write(Context context){
        return true;
    }

    /**
     * Builds the JSON by hand from each bill's own toJSONString, separated by commas; two bills A
     * and B give {"status":-1,"bills":[A,B],"iservertime":"..."}.
     */
    public String toJSONString(){
        String ret = "{\"status\":"+this.status+",";
        ret += "\"bills\":[";
        for(int i  = 0; i < this.bills.size();i++){
            CBill t = this.bills.get(i);
            ret+= t.toJSONString();
            if(i<this.bills.size()-1){
                ret+=",";
            }
        }
        ret +="],";
        ret += "\"iservertime\":\""+this.iservertime+"\"";
        ret +="}";
        return ret;
    }

    /**
     * On success the saved bill is merged into the list, listeners are told, and then e is told;
     * on failure only e.OnFail runs and the list is untouched. e may be null.
     */
    public void save(CBill b, MyEvents e) {
        b.save(new MyEvents(){


            @Override
            public void OnSaved(Object data) {
                super.OnSaved(data);
                // Assumes the save callback always delivers a CBill.
                add((CBill) data);
                for(MyEvents m: events){
                    m.OnDataChanged(data);
                }

                if(e!=null){
                    e.OnSaved(data);
                }
            }

            @Override
            public void OnFail(Object error) {
                super.OnFail(error);
                if(e!=null){
                    e.OnFail(error);
                }
            }
        });

    }

    /**
     * OnSaved and OnDeleted both notify listeners and forward to the matching method of e, but
     * neither removes the bill from the list.
     */
    public void delete(CBill b,MyEvents e){
        b.delete(new MyEvents(){
            @Override
            public void OnSaved(Object data) {
                super.OnSaved(data);
                for(MyEvents m: events){
                    m.OnDataChanged(data);
                }
                if(e!=null){
                    e.OnSaved(data);
                }
            }

            @Override
            public void OnDeleted(Object data) {
                super.OnDeleted(data);
                for(MyEvents m: events){
                    m.OnDataChanged(data);
                }
                if(e!=null){
                    e.OnDeleted(data);
                }
            }

            @Override
            public void OnFail(Object error) {
                super.OnFail(error);
                if(e!=null){
                    e.OnFail(error);
                }

            }
        });
    }

    /**
     * Only notifies listeners; the bill is not merged into the list.
     */
    public void update(CBill b){
        if(b!=null) {
            for(MyEvents m: events){
                m.OnDataChanged(b);
            }
        }
    }

    /**
     * Merges by billno: a bill already in the list is updated in place through replaceBy, and any
     * other bill is appended. b.proposalno must not be null.
     */
    public void add(CBill b){
        if(b!=null) {
            if(this.bills==null){
                this.bills = new ArrayList<>();
            }

            CBill a = this.getBillByID(b.billno);
            if(a!=null){
                a.replaceBy(b);
            } else {
                this.bills.add(b);
            }

            // A bill with a proposal number is also attached to the bill whose billno equals that
            // proposal number, if that bill is present.
            if(!b.proposalno.equals("")){
                CBill p = this.getBillByID(b.proposalno);
                if(p!=null){
                    p.add(b);
                }
            }
        }
    }

    /**
     * Linear search that returns the first match; it returns null when there is no match or when
     * bills is null.
     */
    public CBill getBillByID(String billno){
        if(this.bills!=null) {
            for (CBill b : this.bills) {
                if(b.billno.equals(billno)) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Listeners receive this object only when the cache read succeeds.
     */
    public void start(Context context){
        this.context = context;
        if(init()){
            for(MyEvents m: this.events){
                m.OnDataChanged(this);
            }
        }
    }

    /**
     * Listeners are identified by their call field: a listener whose call is the same object as
     * one already registered is ignored. A registered listener whose call is null never matches.
     */
    public void setEvent(Context context,MyEvents e){
        this.context = context;
        for(MyEvents m: this.events){
            if(m.call!=null && e.call == m.call){
                return;
            }
        }

        this.events.add(e);
    }

    public void unEvent(Object called){
        for(MyEvents m: this.events){
            if(m.call!=null && called == m.call){
                // The break right after remove stops the loop from iterating over the list it just
                // changed.
                this.events.remove(m);
                break;
            }
        }
    }

    public void startSynFromServer(){
        // A timestamp ending in "2000" means no real time has been loaded, so no download starts.
        // Paging restarts at 0 from the current timestamp.
        if(!iservertime.endsWith("2000")) {
            if(isload) return;
            isload = true;
            api.page = 0;
            api.from = iservertime;
            // new Handler() uses the calling thread's Looper, so this must run on a thread that
            // has one.
            new Handler().postDelayed(this.synFromServer, 250);
        }
    }

    /**
     * Posts key "bills" and the API JSON to the DOWNLOAD action of the logged-in server through
     * MyLogin.doPost.
     */
    Runnable synFromServer = new Runnable() {
        @Override
        public void run() {
            try {
                String urlf = MyLogin.getInstance().getServer()+"?action=DOWNLOAD&keycode="+MyLogin.getInstance().keycode;;
                DoServerUrl u = new DoServerUrl(context, urlf, new EventDownload() {
                    @Override
                    public void onStart(String dataCatch) {

                    }

                    @Override
                    public void onFinish(String api) {
                        try {
                            if (api != null && api != "") {
                                if (api != null) {
                                    Gson gson = IClass.gson();
                                    BILLAPI ret =  gson.fromJson(api,BILLAPI.class);
                                    // The timestamp advances only when at least one bill comes
                                    // back, so an empty reply keeps the old starting point for the
                                    // next sync.
                                    if(ret.getBills().size()>0) {
                                        MyCBills.this.iservertime = ret.getIservertime();
                                    }
                                    for(CBill b: ret.getBills()){
                                        update(b);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("ER", String.valueOf(ex.getMessage()), ex);
                        }
                        // Cleared after both success and a caught parse error, so later syncs can
                        // run.
                        isload = false;
                    }

                    @Override
                    public void onError(String order) {
                        isload = false;
                    }

                });
                u.addParaPost("key","bills");
                u.addParaPost("call",api.toJSONAPI());
                MyLogin.getInstance().doPost(u);
            }catch (Exception e){
            }

        }
    };
}
