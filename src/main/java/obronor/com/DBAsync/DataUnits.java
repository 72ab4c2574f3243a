/*
 * Keeps a single shared list of units for the logged-in company and lets screens listen for
 * changes to it. init() restores the list from a cache stored per company, and load() merges a
 * server download into it. Listeners added through setEvent() get OnDataChanged after downloads,
 * saves, deletes and updates. A status of -1 means no load has begun, and the first listener or a
 * lookup on an empty list calls start(). start() then runs load() on a Handler after 200 ms, and
 * the isload flag stops two downloads from running at once.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.UNITAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CUnits;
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

public class DataUnits  extends IClass{
    static DataUnits _instance;
    public static DataUnits getInstance() {
        // Created on first call with the context from LoginActivity.getIntance(); every later call
        // returns that same object.
        if (_instance == null) _instance = new DataUnits(LoginActivity.getIntance());
        return _instance;
    }
    DataUnits(Context c) {
        super(c);
    }
    /**
     * -1 until start() sets it to 0; lookups and setEvent() use -1 to decide whether a download
     * still has to begin.
     */
    @SerializedName("status")
    public int status=-1;
    @SerializedName("units")
    public List<CUnits> units = new ArrayList<>();

    /**
     * Server timestamp text, parsed by DBAsync.getDateTimeFromStringHHmmDDMMYYYY into synToTime
     * whenever it is restored or reset.
     */
    @SerializedName("iservertime")
    String iservertime="00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
    List<MyEvents> events  = new ArrayList<>();

    /**
     * Sent as the "call" post parameter; its from field is set to the server time after each
     * non-empty download, and later requests reuse this same object.
     */
    UNITAPI api = new UNITAPI("");

    /**
     * Builds the JSON by hand and leaves out units whose status is "DE". A comma goes in only when
     * an earlier unit was kept, so for A, B("DE"), C the array is [A,C] with no empty slot.
     */
    public String toJSONString() {
        String rs = "{\"status\":" + status+ ",";
        rs = rs + "\"units\":[";
        String tmp="";
        if (units!=null) {
            for (int i = 0; i < units.size(); i++) {
                CUnits next = units.get(i);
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
     * Drops all listeners, then wipes the whole cache if any one unit's companyid differs from the
     * current company, so the next access downloads again. Needs MyLogin's company to be non-null
     * whenever the list has entries.
     */
    public void init(Context c){
        context=c;
        events = new ArrayList<>();
        if (units != null) {
            // Cached units belonging to another company are discarded
            for (CUnits term : units) {
                if (term.companyid != MyLogin.getInstance().company.companyid) {
                    status = -1;
                    units = new ArrayList<>();
                    iservertime = "00:00 01/01/2000";
                    synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
                    return;
                }
            }
            // Every unit matched the company, so the cached list and status are kept as they are.
            return;
        }
        status = -1;
        units = new ArrayList<>();
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return;
    }

    /**
     * Restores units, status and iservertime from the cache key "dbfile/companyid", or just
     * companyid when dbfile is empty; for dbfile "abc" and company 12 the key is "abc/12". Returns
     * false when there is no context, no company or nothing to read, and then only the timestamp
     * is reset.
     */
    public boolean init() {
        if (context != null && MyLogin.getInstance().company!=null) {
            String companyid = ""+MyLogin.getInstance().company.companyid;
            if (MyLogin.getInstance().company!=null) {
                String dbfile = MyLogin.getInstance().company.getDbfile();
                if (dbfile !=null  && !dbfile.equals("")) companyid = dbfile+"/"+companyid;
            }
            String js = Read(context, companyid, "DataUnits");
            if (js != "") {
                Gson g = IClass.gson();
                DataUnits ui = g.fromJson(js, DataUnits.class);
                this.units = ui.units;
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
     * Merges by unitid without firing events: a new unit is appended, an existing one is
     * overwritten in place through replaceBy, and status "DE" removes it. A new unit that is
     * already "DE" is ignored.
     */
    public void add(CUnits a) {
        CUnits i = get(a.unitid);
        if (i == null) {
            if (!a.status.equals("DE"))units.add(a);
        } else {
            if (!a.status.equals("DE")) i.replaceBy(a);
            else units.remove(i);
        }
    }
    /**
     * Listeners receive the stored instance that was removed, not the argument passed in.
     */
    public void remove(CUnits a) {
        CUnits i = get(a.unitid);
        if (i == null) return;
        units.remove(i);
        for (MyEvents ev: events) {
            ev.OnDataChanged(i);
        }
    }
    public String getUnitName(int unitid) {
        if (units != null) {
            for (CUnits term : units) {
                if (term.unitid == unitid) return term.getUnitname();
            }
            // A miss on an empty, never-loaded list starts a download; this call still returns "",
            // and listeners get the data later.
            if (units.size()==0 && status==-1) start(context);
        }
        return "";
    }
    public CUnits get(int unitid) {
        if (units != null) {
            for (CUnits term : units) {
                if (term.unitid == unitid) return term;
            }
            if (units.size()==0 && status==-1) start(context);
        }
        return null;
    }
    /**
     * Once the unit saves itself, update() merges the returned object before the caller's OnSaved
     * runs, so the caller already sees the new list; failures are passed straight through.
     */
    public void save(CUnits a, MyEvents event) {
        a.save(new MyEvents(){
            @Override
            public void OnSaved(Object I) {
                super.OnSaved(I);
                update((CUnits)I);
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
     * The deleted object goes through update(), which removes it from the list when its status is
     * "DE".
     */
    public void delete(CUnits a, MyEvents event) {
        a.delete(new MyEvents(){
            @Override
            public void OnDeleted(Object I) {
                super.OnDeleted(I);
                update((CUnits)I);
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
     * A null argument means the whole set changed, so listeners receive this object; a "DE" item
     * is removed through remove(), which sends its own notification.
     */
    public void update(CUnits I) {
        if (I!=null) {
            if (I.status.equals("DE")) remove(I);
            else {
                CUnits u = get(I.unitid);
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
     * Skips a listener whose call is the same object as one already registered; listeners with a
     * null call are never treated as duplicates. The first listener before any load starts a
     * download, and later ones get the current data at once.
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
     * The break stops the for-each right after the removal, since going on over the changed list
     * would throw ConcurrentModificationException.
     */
    public void unEvent(Object call) {
        for (MyEvents ev: events)
            if (ev.call!=null && call==ev.call) {
                events.remove(ev);
                break;
            }
    }

    /**
     * Does nothing until start() has run; otherwise it reloads after one second on a Handler bound
     * to the calling thread's Looper.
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
     * Clears isload so a flag left over from earlier cannot block this first download.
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
     * isload stays true while a request is running and is cleared in both onFinish and onError.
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
                            UNITAPI na = g.fromJson(data, UNITAPI.class);
                            // Each downloaded unit goes through add(), so "DE" entries delete the
                            // local copy.
                            for (CUnits i : na.units) {
                                add(i);
                            }
                            // Listeners are told once for the whole batch, and only when the
                            // response held at least one unit.
                            if (na.units!=null && na.units.size()>0) {
                                api.from = na.getIservertime();
                                for (MyEvents ev: events)
                                    ev.OnDataChanged(DataUnits.this);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ;
                }
                // Also reached after a parse exception, so one bad response does not block later
                // loads.
                isload=false;
            }
            @Override
            public void onError(String msg) {
                isload=false;
            }

        });
        d.addParaPost("key","units");
        d.addParaPost("call",api.toJSONAPI());
        MyLogin.getInstance().doPost(d);
    }
}
