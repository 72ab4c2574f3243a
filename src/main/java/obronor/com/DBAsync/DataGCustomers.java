/*
 * Keeps a per-company cache of customer groups behind a lazily created singleton and keeps it in
 * step with the server. The first get, getName or setEvent on an empty, never-started cache calls
 * start, which posts load on a Handler. load merges each group the server returns through add.
 * save and delete send one group through its own call and fold the result back in with update,
 * which tells the listeners. status, isload, api and the listener list are shared by these paths.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.GCUSAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CCustomerGroups;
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

public class DataGCustomers extends IClass {

    @SerializedName("status")
    public int status = -1;// chua khoi dong
    @SerializedName("groups")
    public List<CCustomerGroups> groups = new ArrayList<>();

    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    /**
     * Must stay declared after iservertime, because field initializers run in textual order and
     * this one parses iservertime's value.
     */
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);

    List<MyEvents> events = new ArrayList<>();
    /**
     * Set while a download is in flight so that load returns early; both download callbacks clear
     * it.
     */
    boolean isload = false;
    static DataGCustomers _instance = null;

    public static DataGCustomers getInstance() {
        if (_instance == null)
            _instance = new DataGCustomers(LoginActivity.getIntance());
        return _instance;
    }

    DataGCustomers(Context context) {
        super(context);
    }

    /**
     * Groups marked "DE" are skipped, and a comma goes only between written entries, so groups A,
     * B (DE), C give "groups":[A,C]; a null list gives "groups":[].
     */
    public String toJSONString() {
        String ret;
        ret = "{\"status\":" + status + ",";
        ret += "\"groups\":[";
        String groupsStr = "";
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                CCustomerGroups c = groups.get(i);
                if (c.status.equals("DE"))
                    continue;
                if (groupsStr.equals("") == false)
                    groupsStr += ",";
                groupsStr += c.toJSONString();
            }
        }
        ret += groupsStr;
        ret += "],";

        ret += "\"iservertime\":\"" + iservertime + "\"";
        ret += "}";
        return ret;
    }


    //======= [INIT & READ & WRITE START]
    public void init(Context context) {
        // Stores the context for later loads and drops every registered listener.
        this.context = context;
        events = new ArrayList<>();
        if (groups != null) {
            // reset when any cached group belongs to another company
            for (CCustomerGroups c : groups) {
                if (c.companyid == MyLogin.getInstance().company.companyid == false) {
                    status = -1;
                    this.groups = new ArrayList<>();
                    iservertime = "00:00 01/01/2000";
                    synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
                    // Only this reset branch replaces api, so it no longer holds the from value
                    // set by an earlier load.
                    api = new GCUSAPI("");
                    return;
                }
            }

        } else {
            status = -1;
            this.groups = new ArrayList<>();
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);

        }
    }

    /**
     * Reads the cached copy from a file named "DataGCustomers" under dbfile/companyid, or under
     * companyid alone when dbfile is empty; dbfile "db1" and company 42 give "db1/42". Needs a
     * context and a logged-in company, and returns true only when the file yields data.
     */
    public boolean init() {
        if (context != null && MyLogin.getInstance().company != null) {
            String pathID = "" + MyLogin.getInstance().company.companyid;
            String rat = MyLogin.getInstance().company.getDbfile();
            if (rat != null && rat.equals("") == false)
                pathID = rat + "/" + pathID;
            String reads = Read(context, pathID, "DataGCustomers");
            if (reads != "") {
                DataGCustomers _gps = IClass.gson().fromJson(reads, DataGCustomers.class);
                groups = _gps.groups;
                status = _gps.status;
                iservertime = _gps.iservertime;
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_gps.iservertime);
                return true;
            }
        }
        // On a miss only the time is reset; groups and status keep their current values.
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        return false;
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }
    //======= [INIT & READ & WRITE END]

    public void add(CCustomerGroups c) {
        // Merges by customergroupid: a new group is appended unless marked "DE", a known one is
        // replaced in place or removed when "DE", and a new "DE" one is ignored. No listener is
        // told. Because get may call start, adding into an empty never-started cache also begins a
        // download.
        CCustomerGroups pp = get(c.customergroupid);
        if (pp == null) {
            if (c.status.equals("DE") == false)
                groups.add(c);
        } else {
            if (c.status.equals("DE") == false)
                pp.replaceBy(c);
            else
                groups.remove(pp);
        }
    }

    /**
     * Listeners receive the cached instance, not obj; an unknown id changes nothing.
     */
    public void remove(CCustomerGroups obj) {
        CCustomerGroups c = get(obj.customergroupid);
        if (c != null) {
            groups.remove(c);
            for (MyEvents event : events)
                event.OnDataChanged(c);
        }
    }


    // get group name
    public String getName(int customergroupid) {
        // Returns "" when absent. An empty list with status -1 means no load has begun, so the
        // lookup starts one; get follows the same rule. The data then reaches listeners, not this
        // caller.
        if (groups != null) {
            for (CCustomerGroups c : groups) {
                if (c.customergroupid == customergroupid)
                    return c.groupname;
            }
            if (groups.size() == 0 && status == -1)
                start(context);

        }
        return "";
    }

    // get group by id
    public CCustomerGroups get(int customergroupid) {
        if (groups != null) {
            for (CCustomerGroups c : groups) {
                if (c.customergroupid == customergroupid)
                    return c;
            }
            if (groups.size() == 0 && status == -1)
                start(context);
        }
        return null;
    }

    /**
     * The cache is patched through update, which notifies listeners, before the caller's OnSaved
     * runs; failures reach only the caller.
     */
    public void save(CCustomerGroups g, MyEvents event) {
        g.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                update((CCustomerGroups) obj);
                if (event != null)
                    event.OnSaved(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event != null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * Goes through update too, so the group leaves the cache only when the returned object has
     * status "DE"; otherwise it is treated as an edit.
     */
    public void delete(CCustomerGroups g, MyEvents event) {
        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                update((CCustomerGroups) obj);
                if (event != null)
                    event.OnDeleted(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event != null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * A "DE" object goes to remove, which notifies listeners itself; otherwise the group is added
     * or replaced and each listener gets obj. A null obj sends the whole cache to each listener.
     */
    public void update(CCustomerGroups obj) {
        if (obj != null) {
            if (obj.status.equals("DE"))
                remove(obj);
            else {
                CCustomerGroups g = get(obj.customergroupid);
                if (g == null)
                    add(obj);
                else
                    g.replaceBy(obj);
                for (MyEvents ev : events)
                    ev.OnDataChanged(obj);
            }
        } else {
            for (MyEvents ev : events)
                ev.OnDataChanged(this);
        }
    }

    /**
     * Ignores a listener whose non-null call is the same object as a registered one's. The first
     * listener on a never-started cache starts the download; otherwise the new one gets the
     * current cache at once.
     */
    public void setEvent(Context context, MyEvents event) {
        this.context = context;
        for (MyEvents ev : events)
            if (ev.call != null) {
                if (event.call == ev.call)
                    return;
            }
        events.add(event);
        if (status == -1)
            start(context);
        else {
            if (event != null)
                event.OnDataChanged(this); // ban su kien len ui

        }
    }

    public void unEvent(Object called) {
        for (MyEvents ev : events) {
            if (ev.call != null) {
                if (called == ev.call) {
                    // Returning right after the removal keeps the for-each loop from throwing
                    // ConcurrentModificationException.
                    events.remove(ev);
                    return;
                }
            }

        }
    }

    /**
     * Schedules load one second later on the calling thread's Looper, but only after start has
     * run.
     */
    public void startSynFromServer() {
        if (status == -1)// chua load
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 1000);
    }

    void start(Context context) {

        // Status 0 keeps later empty lookups from starting again; clearing isload lets this load
        // go out even if an earlier one never finished.
        status = 0;
        isload = false;
        this.context = context;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 200);
    }

    GCUSAPI api = new GCUSAPI("");

    /**
     * Posts key "cgroups" and api as JSON to the server's DOWNLOAD action with the session
     * keycode, then merges each returned group through add. Listeners are told only when at least
     * one group arrived. The reply's time goes into api.from only, not iservertime. Exceptions in
     * parsing or merging are dropped, and isload is cleared either way.
     */
    void load() {
        if (isload)
            return;
        isload = true;
        String url = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl selectgroup = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onFinish(String data) {
                try {
                    if (data != null && data != "") {
                        GCUSAPI gparts = IClass.gson().fromJson(data, GCUSAPI.class);
                        for (CCustomerGroups p : gparts.groups)
                            add(p);
                        if (gparts.groups != null && gparts.groups.size() > 0) {
                            api.from = gparts.getIservertime();

                            for (MyEvents event : events)
                                event.OnDataChanged(DataGCustomers.this);
                        }
                    }
                } catch (Exception e) {
                }
                isload = false;
            }

            @Override
            public void onError(String msg) {
                isload = false;
            }
        });
        selectgroup.addParaPost("key", "cgroups");
        selectgroup.addParaPost("call", api.toJSONAPI());
        MyLogin.getInstance().doPost( selectgroup);
    }
}
