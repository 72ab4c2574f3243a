/*
 * Caches the logged-in company's parts, each holding its own workers list, with lookups by part
 * id, part plus company, and worker accountid. Like the partner cache, status -1 marks "never
 * started", and a miss or setEvent in that state calls start. Here start tells listeners
 * OnStartConnectToServer and calls synFromServer at once, with no delay. A download merges parts
 * through add, which also merges each part's workers, then stores the server time in api.from and
 * notifies listeners. Transport or parse failures reach listeners as OnFail. Saving or deleting a
 * part or worker goes through the object itself, then patches the cache and notifies listeners.
 */
package obronor.com.DBAsync;

import android.content.Context;

import obronor.com.DBAsync.API.PARTAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.Class.CWorkers;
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

public class DataParts extends IClass {
    /**
     * Shared instance, created by the first getInstance call.
     */
    static DataParts _instance;

    public static DataParts getInstance() {
        if (_instance == null)
            _instance = new DataParts(LoginActivity.getIntance());

        return _instance;
    }

    DataParts(Context context) {
        super(context);
    }

    /**
     * -1 until start runs, after which it is 0. Unlike the partner cache, init() does not restore
     * it from the file.
     */
    @SerializedName("status")
    public int status = -1;
    @SerializedName("parts")
    public List<CParts> parts = new ArrayList<CParts>();

    /**
     * Returns the live list that the cache edits, not a copy.
     */
    public List<CParts> getParts() {
        return this.parts;
    }

    @SerializedName("workers")
    public List<CWorkers> workers = null;
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

    /**
     * Only the first part's companyid is checked. An empty or null list always resets, and
     * listeners are replaced only on a reset. Example: parts of company 5 while company 5 is
     * logged in keep the data and the listeners, and only the context changes.
     */
    public void init(Context context) {
        this.context = context;
        if (parts == null || parts.size() <= 0 || parts.get(0).companyid != MyLogin.getInstance().company.companyid) {
            this.status = -1;
            this.iservertime = "00:00 01/01/2000";
            this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            this.parts = new ArrayList<CParts>();
            this.events = new ArrayList<MyEvents>();
        }
    }

    /**
     * Reads the file "MyParts" from the same folder rule as the partner cache: the companyid,
     * prefixed by dbfile and "/" when dbfile is set. Only parts and the sync time are copied.
     */
    public boolean init() {
        if (context == null || MyLogin.getInstance().company == null) {
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            return false;
        }
        String folder = "" + MyLogin.getInstance().company.companyid;
        String dbfile = MyLogin.getInstance().company.getDbfile();
        if (dbfile != null && !dbfile.equals(""))
            folder = dbfile + "/" + folder;

        String json = this.Read(context, folder, "MyParts");
        if (json == "") {
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            return false;
        }

        Gson gson = IClass.gson();
        DataParts _class = gson.fromJson(json, DataParts.class);
        this.parts = _class.parts;
        iservertime = _class.iservertime;
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_class.iservertime);
        return true;
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }

    /**
     * Writes every part, including "DE" ones. The comma goes by index, between entries only.
     */
    public String toJSONString() {
        String s = "{";
        s += "\"status\":" + this.status + ",";
        s += "\"parts\":[";
        for (int i = 0; i < this.parts.size(); i++) {
            CParts part = this.parts.get(i);
            s += part.toJSONString();
            if (i < this.parts.size() - 1)
                s += ",";
        }
        s += "],";
        s += "\"iservertime\":\"" + this.iservertime + "\"";
        s += "}";
        return s;
    }

    /**
     * The status check sits inside the null test, so a null list never starts a download.
     */
    public CParts getPartByID(int partid) {
        if (parts != null) {
            for (CParts p : parts) {
                if (p.partid == partid)
                    return p;
            }
            if (this.status == -1) start(context);
        }
        return null;
    }

    /**
     * Matches on both partid and companyid, because a worker names its part by the pair.
     */
    public CParts getPartBy(CWorkers w) {
        if (parts != null) {
            for (CParts p : parts) {
                if (p.partid == w.partid && p.companyid == w.companyid)
                    return p;
            }
            if (this.status == -1) start(context);
        }
        return null;
    }

    /**
     * Searches the workers of every part. Returns "___" when no accountid matches.
     */
    public String getWorkerName(int accountid) {
        if (parts != null) {
            for (CParts p : parts) {
                List<CWorkers> ws = p.workers;
                for (CWorkers w : ws) {
                    if (w.accountid == accountid)
                        return w.fullname;
                }
            }
            if (this.status == -1) start(context);
        }
        return "___";
    }

    /**
     * Same search as getWorkerName, but returns the worker's email.
     */
    public String getUserNameByID(int accountid) {
        if (parts != null) {
            for (CParts p : parts) {
                List<CWorkers> ws = p.workers;
                for (CWorkers w : ws) {
                    if (w.accountid == accountid)
                        return w.email;
                }
            }
            if (this.status == -1) start(context);
        }
        return "___";
    }

    public CWorkers getWorkerByID(int accountid) {
        if (parts != null) {
            for (CParts p : parts) {
                List<CWorkers> ws = p.workers;
                for (CWorkers w : ws) {
                    if (w.accountid == accountid)
                        return w;
                }
            }
            if (this.status == -1) start(context);
        }
        return null;
    }

    /**
     * Merges the part by partid and companyid: append if new and not "DE", replace in place, or
     * remove on "DE". Then each of its workers is merged into whichever cached part matches; a
     * worker with no matching part is dropped by add(CWorkers).
     */
    public void add(CParts contact) {
        CParts c = get(contact);
        if (c == null) {
            if (!contact.status.equals("DE"))
                this.parts.add(contact);
        } else {
            if (!contact.status.equals("DE"))
                c.replaceBy(contact);
            else
                this.parts.remove(c);
        }
        for (CWorkers w : contact.workers) {
            add(w);
        }
    }

    /**
     * Skips the worker when no part matches or the list already contains it. A worker with the
     * same accountid and companyid is updated in place; otherwise the worker is appended. The part
     * lookup may itself start a download while status is -1.
     */
    void add(CWorkers contact) {
        CParts c = getPartBy(contact);
        if (c == null) return;
        if (c.workers.indexOf(contact) >= 0) return;
        for (CWorkers w : c.workers) {
            if (w.accountid == contact.accountid && w.companyid == contact.companyid) {
                w.replaceBy(contact);
                return;
            }
        }
        c.workers.add(contact);
    }

    /**
     * Asks every part to drop the worker and returns true whatever happened.
     */
    public boolean remove(CWorkers contact) {
        for (int i = 0; i < parts.size(); i++) {
            CParts c = parts.get(i);
            c.remove(contact);
        }
        return true;
    }

    public CParts get(int partid) {
        if (parts != null) {
            for (CParts swap : parts) {
                if (swap.partid != partid) continue;
                return swap;
            }
            if (this.status == -1) start(context);
        }
        return null;
    }

    public CParts get(CParts swap) {
        if (parts != null) {
            for (CParts s : parts) {
                if (s.partid == swap.partid && s.companyid == swap.companyid)
                    return s;
            }
            if (this.status == -1) start(context);
        }
        return null;
    }

    /**
     * On success the saved part replaces the match from CParts.getByID in place, or is appended.
     * add is not used, so its workers are not merged here. The caller is told first, then every
     * listener.
     */
    public void save(CParts swap, MyEvents event) {
        swap.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                if (parts != null) {
                    CParts part = (CParts) obj;
                    CParts old = CParts.getByID(part.partid);
                    if (old != null)
                        old.replaceBy(part);
                    else
                        parts.add((CParts) obj);
                }
                if (event != null)
                    event.OnSaved(obj);
                for (MyEvents e : events) {
                    e.OnDataChanged(obj);
                }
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
     * Removes the match found by CParts.getByID, then tells the caller and each listener.
     */
    public void delete(CParts swap, MyEvents event) {
        swap.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                if (parts != null) {
                    CParts old = CParts.getByID(((CParts) obj).partid);
                    if (old != null)
                        parts.remove(old);
                }
                if (event != null)
                    event.OnDeleted(obj);
                for (MyEvents e : events) {
                    e.OnDataChanged(obj);
                }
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
     * Workers save with this class's context. The saved worker is merged into its part through
     * add(CWorkers) before anyone is notified.
     */
    public void save(CWorkers worker, MyEvents event) {
        worker.save(context, new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                add((CWorkers) obj);
                if (event != null)
                    event.OnSaved(obj);
                for (MyEvents e : events) {
                    e.OnDataChanged(obj);
                }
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
     * A deleted worker is dropped from every part before the caller and listeners are told.
     */
    public void delete(CWorkers worker, MyEvents event) {
        worker.delete(context, new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                remove((CWorkers) obj);
                if (event != null)
                    event.OnDeleted(obj);
                for (MyEvents e : events) {
                    e.OnDataChanged(obj);
                }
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
     * Starts null whatever the constructor got. init(Context), setEvent or start must set it
     * before init() can read storage or a download can run.
     */
    Context context = null;
    /**
     * Its JSON form is posted as "call", and its from field takes the server time after each
     * non-empty download.
     */
    PARTAPI api = new PARTAPI("");
    List<MyEvents> events = new ArrayList<MyEvents>();

    /**
     * A listener with a non-null call that is the same object as a registered one is ignored.
     * Otherwise it is added, and it either starts the first download or is told at once.
     */
    public void setEvent(Context context, MyEvents event) {
        this.context = context;
        for (MyEvents e : events) {
            if (e.call != null && event.call == e.call)
                return;
        }
        events.add(event);
        if (status == -1)
            start(context);
        else {
            if (event != null)
                event.OnDataChanged(this);
        }
    }

    /**
     * Removes the first listener whose call is the same object, then stops before the for-each
     * would continue over the changed list.
     */
    public void unEvent(Object called) {
        for (MyEvents event : events) {
            if (event.call != null && called == event.call) {
                events.remove(event);
                break;
            }
        }
    }

    /**
     * Clearing isload lets the call below run even if an earlier request never finished.
     */
    void start(Context context) {
        status = 0;
        this.context = context;
        isload = false;
        for (MyEvents e : events) {
            e.OnStartConnectToServer(this);
        }
        synFromServer();
    }

    boolean isload = false;

    /**
     * Resets the sync time to the default and restarts whatever the current status, so listeners
     * see OnStartConnectToServer again.
     */
    public void refresh() {
        this.iservertime = "00:00 01/01/2000";
        this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

        start(context);
    }

    /**
     * Does nothing before the first start. After that, it runs synFromServer one second later on
     * the calling thread's Looper.
     */
    public void startSynFromServer() {
        if (status == -1)
            return;
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        synFromServer();
                    }
                },
                1000);
    }

    /**
     * Posts key=parts with the api JSON. An exception while handling the reply is reported to
     * listeners as OnFail, and isload is cleared in every path.
     */
    void synFromServer() {
        if (isload) return;
        isload = true;
        String font = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl get = new DoServerUrl(context, font, new EventDownload() {
            @Override
            public void onError(String msg) {
                // A transport error reports OnFail. An empty response just clears isload.
                isload = false;
                for (MyEvents e : events) {
                    e.OnFail(DataParts.this);
                }
            }

            public void onFinish(String msg) {
                try {
                    if (msg == null || msg == "" || msg == null) {
                        isload = false;
                        return;
                    }
                    Gson gson = IClass.gson();
                    PARTAPI dv = gson.fromJson(msg, PARTAPI.class);
                    for (CParts c : dv.parts) {
                        add(c);
                    }
                    // Listeners get OnDataChanged only when the reply held at least one part.
                    if (dv.parts != null && dv.parts.size() > 0) {
                        api.from = dv.getIservertime();
                        for (MyEvents e : events) {
                            e.OnDataChanged(DataParts.this);
                        }
                    }
                } catch (Exception e) {
                    for (MyEvents ev : events) {
                        ev.OnFail(DataParts.this);
                    }

                }
                isload = false;
            }

            public void onStart(String msg) {

            }
        });
        get.addParaPost("key", "parts");
        get.addParaPost("call", this.api.toJSONAPI());
        MyLogin.getInstance().doPost(get);
    }
}
