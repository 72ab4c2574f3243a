/*
 * Holds one shared list of wallets (accounts) for the logged-in company, along with their combined
 * balance and the first wallet of account type 3. The list is restored from a cache stored per
 * company by init() and refreshed from the server by load(). Listeners registered through
 * setEvent() are told through OnDataChanged whenever wallets are downloaded, saved, deleted or
 * updated. A status of -1 means no download has been started. Until then, the first listener or a
 * lookup on an empty list calls start(), which runs load() after 200 ms, and the isload flag keeps
 * downloads from overlapping.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.WALLETAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CWallets;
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

public class DataWallet  extends IClass{
    static DataWallet _instance;
    public static DataWallet getInstance() {
            // Created lazily from LoginActivity.getIntance(); all callers share the one instance
            // after that.
            if (_instance == null) _instance = new DataWallet(LoginActivity.getIntance());
            return _instance;
    }
    DataWallet(Context c) {
        super(c);
    }
    /**
     * Stays -1 until start() sets 0; setEvent() and the lookups check it to decide whether to
     * start a download.
     */
    @SerializedName("status")
    public int status=-1;
    @SerializedName("wallets")
    public List<CWallets> wallets = new ArrayList<>();

    /**
     * Timestamp text that is turned into synToTime by DBAsync.getDateTimeFromStringHHmmDDMMYYYY
     * each time it is restored or reset.
     */
    @SerializedName("iservertime")
    String iservertime="00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
    List<MyEvents> events  = new ArrayList<>();

    /**
     * Serialized into the "call" parameter of every download; after a non-empty response its from
     * field holds the response's server time.
     */
    WALLETAPI api = new WALLETAPI("");

    /**
     * Hand-built JSON that leaves out "DE" wallets, with a comma added only after a kept entry, so
     * wallets W1, W2("DE"), W3 produce [W1,W3].
     */
    public String toJSONString() {
        String rs = "{\"status\":" + status+ ",";
        rs = rs + "\"wallets\":[";
        String tmp="";
        if (wallets!=null) {
            for (int i = 0; i < wallets.size(); i++) {
                CWallets next = wallets.get(i);
                if (!next.status.equals("DE")) {
                    if (!tmp.equals("")) tmp = tmp + ",";
                    tmp = tmp + next.toJSONString();
                }
            }
        }
        rs = rs+tmp;
        rs = rs + "],";
        rs = rs + "\"iservertime\":\"" + iservertime+ "\"";
        rs = rs + "}";
        return rs;
    }

    /**
     * Resets the listener list and clears the cache entirely as soon as one wallet's companyid
     * differs from the current company's, setting status back to -1 so the next use reloads.
     * MyLogin's company must be set when wallets is non-empty.
     */
    public void init(Context c){
        context=c;
        events = new ArrayList<>();
        if (wallets != null) {
            // Cached wallets belonging to another company are discarded
            for (CWallets term : wallets) {
                if (term.companyid != MyLogin.getInstance().company.companyid) {
                    status = -1;
                    wallets = new ArrayList<>();
                    iservertime = "00:00 01/01/2000";
                    synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
                    return;
                }
            }
            // All wallets belong to the current company, so the cache and status survive.
            return;
        }
        status = -1;
        wallets = new ArrayList<>();
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return;
    }

    /**
     * Loads the cache saved under "dbfile/companyid", or companyid alone when dbfile is empty; for
     * example company 7 with dbfile "x" reads "x/7". It returns false, resetting only the
     * timestamp, when the context or company is missing or nothing is read.
     */
    public boolean init() {
        if (context != null && MyLogin.getInstance().company!=null) {
            String companyid = ""+MyLogin.getInstance().company.companyid;
            if (MyLogin.getInstance().company!=null) {
                String dbfile = MyLogin.getInstance().company.getDbfile();
                if (dbfile !=null  && !dbfile.equals("")) companyid = dbfile+"/"+companyid;
            }
            String js = Read(context, companyid, "DataWallet");
            if (js != "") {
                Gson g = IClass.gson();
                DataWallet ui = g.fromJson(js, DataWallet.class);
                this.wallets = ui.wallets;
                this.status = ui.status;
                this.iservertime = ui.iservertime;
                this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(ui.iservertime);
                return true;
            }
        }
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return false;
    }

    /**
     * Returns the first wallet in list order whose accounttype is 3, or null if none matches;
     * wallets must not be null here.
     */
    public CWallets getDefaultAccSale() {
        for (CWallets term : wallets) {
            if (term.accounttype==3) {
                return term;
            }
        }
        return null;
    }
    /**
     * Adds up totals over every wallet now in the list, so 100.5 and -20 give 80.5 and an empty
     * list gives 0.
     */
    public double getBalance() {
        double totals = 0;
        for (CWallets term : wallets) {
            totals = totals+term.totals;
        }
        return totals;
    }

    /**
     * Upserts by accountid with no notification: unknown wallets are appended, known ones are
     * overwritten through replaceBy, and status "DE" removes them. An unknown wallet already
     * marked "DE" is not added.
     */
    public void add(CWallets a) {
        CWallets i = get(a.accountid);
        if (i == null) {
            if (!a.status.equals("DE")) wallets.add(a);
        } else {
            if (!a.status.equals("DE")) i.replaceBy(a);
            else wallets.remove(i);
        }
    }
    /**
     * Notifies every listener with the removed stored wallet rather than the argument.
     */
    public void remove(CWallets a) {
        CWallets i = get(a.accountid);
        if (i == null) return;
        wallets.remove(i);
        for (MyEvents ev: events) {
            ev.OnDataChanged(i);
        }
    }
    public String getName(int accountid) {
        if (wallets != null) {
            for (CWallets term : wallets) {
                if (term.accountid == accountid) return term.getAccountname();
            }
            // An empty list that was never loaded triggers start(); the name arrives later through
            // listeners, and this call returns "".
            if (wallets.size()==0 && status==-1) start(context);
        }
        return "";
    }
    public CWallets get(int accountid) {
        if (wallets != null) {
            for (CWallets term : wallets) {
                if (term.accountid == accountid) return term;
            }
            if (wallets.size()==0 && status==-1) start(context);
        }
        return null;
    }
    /**
     * The wallet saves itself; on success update() merges the result before the caller's OnSaved
     * runs, and OnFail goes to the caller unchanged.
     */
    public void save(CWallets a, MyEvents event) {
        a.save(new MyEvents(){
            @Override
            public void OnSaved(Object I) {
                super.OnSaved(I);
                update((CWallets)I);
                if (event!=null) event.OnSaved(I);
            }

            @Override
            public void OnFail(Object error) {
                super.OnFail(error);
                if (event!=null) event.OnFail(error);
            }
        });
    }
    /**
     * The object returned on deletion is merged by update(), which drops it from the list when its
     * status is "DE".
     */
    public void delete(CWallets a, MyEvents event) {
        a.delete(new MyEvents(){
            @Override
            public void OnDeleted(Object I) {
                super.OnDeleted(I);
                update((CWallets)I);
                if (event!=null) event.OnDeleted(I);
            }

            @Override
            public void OnFail(Object error) {
                super.OnFail(error);
                if (event!=null) event.OnFail(error);
            }
        });
    }

    @Override
    public boolean Write(Context c) {
        return true;
    }

    /**
     * With null, listeners receive this whole object; a "DE" wallet is handed to remove(), which
     * notifies on its own; any other wallet is upserted and then announced.
     */
    public void update(CWallets I) {
        if (I!=null) {
            if (I.status.equals("DE")) remove(I);
            else {
                CWallets u = get(I.accountid);
                if (u==null) add(I);
                else u.replaceBy(I);
                for (MyEvents ev: events)
                    ev.OnDataChanged(I);
            }
        } else {
            for (MyEvents ev: events)
                ev.OnDataChanged(this);
        }
    }
    /**
     * Registration is skipped when an existing listener has the same call object; a null call
     * never counts as a duplicate. The first listener while status is -1 starts the download, and
     * any later one is given the current data immediately.
     */
    public void setEvent(Context context, MyEvents m) {
        this.context = context;
        for (MyEvents ev: events) {
            if (ev.call!=null && m.call==ev.call) return;
        }
        events.add(m);
        if (status==-1) start(context);
        else if (m!=null) m.OnDataChanged(this);
    }
    /**
     * Removes only the first match and stops at once, because continuing the for-each after
     * remove() would throw ConcurrentModificationException.
     */
    public void unEvent(Object call) {
        for (MyEvents ev: events)
            if (ev.call!=null && call==ev.call) {
                events.remove(ev);
                break;
            }
    }

    /**
     * Ignored before start(); afterwards it queues load() one second later on a Handler tied to
     * the calling thread's Looper.
     */
    public void startSynFromServer() {
        if (status==-1) return;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                load();
            }
        }, 1000);
    }
    /**
     * Resetting isload here makes sure the first queued load() actually runs.
     */
    void start(Context context) {
        status=0;
        isload=false;
        this.context=context;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 200);
    }
    boolean isload=false;
    /**
     * isload is set while a request is running and cleared in onFinish or onError, so calls made
     * meanwhile return at once.
     */
    void load() {
        if (isload) return;
        isload=true;
        String url = MyLogin.getInstance().getServer()+"?action=DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl d = new DoServerUrl(context, url, new EventDownload(){
            @Override
            public void onStart(String dataCatch) {}
            @Override
            public void onFinish(String data) {
                try {
                    if (data != null && data != "") {
                        if (data != null) {
                            Gson g = IClass.gson();
                            WALLETAPI na = g.fromJson(data, WALLETAPI.class);
                            // Every downloaded wallet is merged through add(), so server entries
                            // marked "DE" remove local ones.
                            for (CWallets i : na.wallets) {
                                add(i);
                            }
                            // api.from only moves forward, and listeners are only told, when at
                            // least one wallet came back.
                            if (na.wallets!=null && na.wallets.size()>0) {
                                api.from = na.getIservertime();
                                for (MyEvents ev: events)
                                    ev.OnDataChanged(DataWallet.this);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ;
                }
                // Runs after a swallowed exception too, so a malformed response does not stop
                // future downloads.
                isload=false;
            }
            @Override
            public void onError(String msg) {
                isload=false;
            }

        });
        d.addParaPost("key","wallets");
        d.addParaPost("call",api.toJSONAPI());
        MyLogin.getInstance().doPost(d);
    }
}
