/*
 * Holds one shared, in-memory list of currency records for the logged-in company, with listeners
 * that are told when the list changes. The list can be restored from stored JSON through init(),
 * or downloaded from the server through start and load, which merge each received record through
 * add. Records whose status is "DE" count as deleted: add and update drop them, and toJSONString
 * leaves them out. Lookups that miss on an empty list whose status is still -1 start a download as
 * a side effect, so callers get results later through OnDataChanged.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.CUAPI;
import obronor.com.DBAsync.API.PARAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CCurrencys;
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

public class DataCurrencys extends IClass {
    static DataCurrencys _instance;
    /**
     * The first call creates the instance with the login activity as its context, and every later
     * call returns that same object.
     */
    public static DataCurrencys getInstance(){
        if (_instance == null){
            _instance = new DataCurrencys(LoginActivity.getIntance());
        }
        return _instance;
    }
    DataCurrencys(Context contextx) {
        super(contextx);
    }

    /**
     * Builds the JSON text by hand: the status, the non-deleted records each written by their own
     * toJSONString, and iservertime. For example, with two records where one has status "DE", the
     * array holds a single entry and no stray comma.
     */
    public String toJSONString() {
        String json = "{\"status\":" + status + ",";
        json += "\"currencys\":[";
        String txt = "";
        if (this.currencys != null)
            for (int i = 0; i < this.currencys.size(); i++) {
                CCurrencys g = this.currencys.get(i);
                if (!g.status.equals("DE")) {
                    // A comma goes in only when txt already holds an entry, so only the second and
                    // later kept records get one.
                    if (!txt.equals(""))
                        txt += ",";
                    txt += g.toJSONString();
                }
            }
        json += txt;
        json += "],";

        json += "\"iservertime\":\"" + this.iservertime + "\"";

        json += "}";
        return json;
    }

    @SerializedName("status")
    public int status = -1;
    @SerializedName("currencys")
    public List<CCurrencys> currencys = new ArrayList<>();
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    /**
     * Parsed form of iservertime; init() and init(Context) always set the two together.
     */
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

    /**
     * Listeners that receive OnDataChanged; setEvent adds to it and init(Context) empties it.
     */
    List<MyEvents> events = new ArrayList<>();

    /**
     * Replaces the context and drops every listener, even when the cached records are kept.
     */
    public void init(Context context){
        this.context = context;
        events = new ArrayList<>();
        // Keep the cached list only if it belongs to the current company
        if (this.currencys != null) {
            for (CCurrencys g : this.currencys) {
                if (g.companyid == MyLogin.getInstance().company.companyid) {
                    return;
                }
            }
        }
        // Reached when the list is null, empty or holds only other companies' records; status -1
        // makes the next lookup or setEvent download afresh.
        iservertime = "00:00 01/01/2000";
        status = -1;
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        currencys = new ArrayList<>();
    }

    /**
     * The storage key is the company id, prefixed by the company's db file when one is set, so
     * dbfile "a.db" and company 7 give "a.db/7". Returns true only when stored JSON was found;
     * otherwise only the time fields are reset, and the list and status stay as they were.
     */
    public boolean init() {
        if (this.context != null && MyLogin.getInstance().company != null) {
            String key = "" + MyLogin.getInstance().company.companyid;
            String dbfile = MyLogin.getInstance().company.getDbfile();
            if (dbfile != null && !dbfile.equals("")) {
                key = dbfile + "/" + key;
            }
            String json = this.Read(this.context, key, "DataCurrencys");
            if (json != "") {
                // Parses into a temporary object and copies fields across, so this shared instance
                // keeps its listeners and context.
                DataCurrencys d = IClass.gson().fromJson(json, DataCurrencys.class);
                this.currencys = d.currencys;
                this.status = d.status;
                this.iservertime = d.iservertime;
                this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(d.iservertime);
                return true;
            }
        }
        this.iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return false;
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }

    /**
     * Divides by the rate of the first currency whose symbol matches case-insensitively and whose
     * rate is non-zero: 100 at rate 25 gives 4. Returns 0 when nothing matches.
     */
    public double convertCurrency(double money, String currencysymbol) {
        for (CCurrencys g : currencys) {
            if (g.currencysymbol.toLowerCase().equals(currencysymbol.toLowerCase()) && g.exchangerate != 0) {
                return money / g.exchangerate;
            }
        }
        return 0;
    }

    /**
     * Matches records by currencyunitid: it appends a new one, updates an existing one in place,
     * or removes an existing one when the incoming status is "DE". It notifies no listener, so
     * load and update send the notices themselves.
     */
    public void add(CCurrencys c) {
        CCurrencys g = this.get(c.currencyunitid);
        if (g == null) {

            if (!c.status.equals("DE")) {
                this.currencys.add(c);
            }
        } else if (!c.status.equals("DE")) {
            g.replaceBy(c);
        } else {
            this.currencys.remove(g);
        }
    }

    public void remove(CCurrencys g) {
        // Looks the record up again by id so the object actually held in the list is the one
        // removed; listeners hear only of a real removal.
        g = this.get(g.currencyunitid);
        if (g != null) {
            this.currencys.remove(g);
            for (MyEvents v : this.events) {
                v.OnDataChanged(g);
            }
        }
    }


    /**
     * Returns "" on a miss; with an empty, never-started list it also starts a download, whose
     * result arrives only through listeners.
     */
    public String getName(int currencyid) {
        if (this.currencys != null) {
            for (CCurrencys x : this.currencys)
                if (x.currencyunitid == currencyid) {
                    return x.getCurrencyname();
                }
            if (this.currencys.size() == 0) {
                if (this.status == -1) {
                    this.start(this.context);
                }
            }
        }
        return "";
    }

    /**
     * Returns null on a miss, with the same download side effect as getName.
     */
    public CCurrencys get(int currencyid) {
        if (this.currencys != null) {
            for (CCurrencys x : this.currencys)
                if (x.currencyunitid == currencyid) {
                    return x;
                }
            if (this.currencys.size() == 0) {
                if (this.status == -1) {
                    this.start(this.context);
                }
            }
        }
        return null;
    }

    /**
     * On success, the saved object is merged through update, which notifies every registered
     * listener before the caller's own OnSaved runs. A failure is only passed on, and event may be
     * null.
     */
    public void save(CCurrencys g, MyEvents event){
        g.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                update((CCurrencys) obj);
                if( event != null) event.OnSaved(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if( event != null)  event.OnFail(obj);
            }
        });
    }

    /**
     * The object reported as deleted goes through update, which removes it when its status is
     * "DE".
     */
    public void delete(CCurrencys g, MyEvents event){
        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                update((CCurrencys) obj);
                if( event != null) event.OnDeleted(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if( event != null) event.OnFail(obj);
            }
        });
    }

    /**
     * A null argument notifies every listener with the whole collection instead of a single
     * record.
     */
    public void update(CCurrencys g) {
        if (g != null) {
            if (g.status.equals("DE")) {
                this.remove(g);
            } else {
                CCurrencys c = this.get(g.currencyunitid);
                if (c == null) {
                    this.add(g);
                } else {
                    c.replaceBy(g);
                }
                for (MyEvents v : this.events) {
                    v.OnDataChanged(g);
                }
            }
        } else
            for (MyEvents v : this.events) {
                v.OnDataChanged(this);
            }
    }

    /**
     * Returns at once, with no callback, if a listener with the same non-null call is already
     * registered. Otherwise an unstarted list starts a download, and loaded data is handed to the
     * new listener straight away.
     */
    public void setEvent(Context cx, MyEvents event) {
        this.context = cx;
       for (MyEvents v : this.events) {
           if (v.call != null && event.call == v.call){
               return;
           }
       }
        this.events.add(event);
        if (this.status == -1) {
            start(this.context);
        } else {
            if (event != null)
                event.OnDataChanged(this);
        }
    }

    /**
     * Reloads after one second, but only once data has been started or restored; the Handler is
     * bound to the calling thread's Looper.
     */
    public void startSynFromServer() {
        if (status == -1) {
            return;
        }

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 1000);
    }

    /**
     * Clears isload so the delayed load is not skipped, and waits 200 ms before the request.
     */
    void start(Context cx) {
        status = 0;
        isload = false;
        this.context = cx;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 200);
    }

    /**
     * Stops overlapping load calls from sending duplicate requests; onFinish and onError both
     * clear it.
     */
    boolean isload = false;
    /**
     * Sent as the call parameter on each load; its from field moves to the server time that comes
     * with a non-empty batch.
     */
    PARAPI api = new PARAPI("");

    void load() {

        if (isload) return;

        isload = true;
        String url = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doUrl = new DoServerUrl(this.context, url, new EventDownload() {
            @Override public void onStart(String dataCatch) { }
            // An empty response changes nothing. Parse errors are swallowed, so records merged
            // before the error stay, and isload is cleared in every case.
            @Override public void onFinish(String output) {
                try {
                    if (output == null || output == "" || output == null) {
                    } else {
                        String json = output;
                        CUAPI o = IClass.gson().fromJson(json, CUAPI.class);
                        for (CCurrencys g : o.currencys) {
                            add(g);
                        }
                        // After an empty batch, api.from stays unchanged and no listener is
                        // notified.
                        if (o.currencys != null && o.currencys.size() > 0) {
                            api.from = o.getIservertime();
                            for (MyEvents v : events) {
                                v.OnDataChanged(DataCurrencys.this);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                isload = false;
            }

            @Override
            public void onError(String output) {
                isload = false;
            }
        });

        doUrl.addParaPost("key", "currencys");
        doUrl.addParaPost("call", api.toJSONAPI());
        MyLogin.getInstance().doPost(doUrl);
    }


}
