/*
 * Caches task groups, each holding its own task list, for the logged-in company behind a lazily
 * created singleton, and syncs them with the server. A first lookup on an empty, never-started
 * cache, or the first setEvent, calls start. start tells listeners a connection is starting and
 * runs synFromServer at once. The reply is merged group by group through add(CGroupTasks), which
 * also merges each group's tasks. Saves and deletes of groups or single tasks go through the
 * object's own call, then patch the cache and tell the caller before every listener.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.GTASKAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CTasks;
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

public class DataGTasks extends IClass {
    static DataGTasks _instance = null;

    @SerializedName("status")
    public int status = -1;// chua khoi dong

    @SerializedName("gtasks")
    public List<CGroupTasks> gtasks = new ArrayList<>();

    @SerializedName("workers")
    public List<CTasks> workers = null;

    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);

    public static DataGTasks getInstance() {
        if (_instance == null)
            _instance = new DataGTasks(LoginActivity.getIntance());
        return _instance;
    }


    DataGTasks(Context context) {
        super(context);
    }

    /**
     * This class's own context field. Its null initializer runs after super(context), so it stays
     * null until init(Context), setEvent or start assigns it, and until then init() reads nothing.
     */
    Context context = null;

    public List<CGroupTasks> getParts() {
        return gtasks;
    }

    /**
     * Keeps everything when the first cached group belongs to the logged-in company; only that
     * first group is checked. Otherwise status, time and groups are reset and every listener is
     * dropped.
     */
    public void init(Context context) {
        this.context = context;
        if (gtasks != null && gtasks.size() > 0) {
            if (gtasks.get(0).companyid == MyLogin.getInstance().company.companyid) {
                return;
            }
        }
        status = -1;
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        gtasks = new ArrayList<>();
        events = new ArrayList<>();
    }

    public boolean init() {
        if (context != null && MyLogin.getInstance().company != null) {
            String pathID = "" + MyLogin.getInstance().company.companyid;
            String rat = MyLogin.getInstance().company.getDbfile();
            if (rat != null && rat.equals("") == false)
                pathID = rat + "/" + pathID;
            // Same path rule as the customer cache, with file name "DataGTasks". status is not taken
            // from the file and keeps its current value.
            String reads = Read(context, pathID, "DataGTasks");
            if (reads != "") {
                DataGTasks _gps = IClass.gson().fromJson(reads, DataGTasks.class);
                gtasks = _gps.gtasks;
                iservertime = _gps.iservertime;
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_gps.iservertime);
                // Keeps api's from value equal to the cached time for the next request.
                api.from = iservertime;
                return true;
            }
        }
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        return false;
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }

    /**
     * Unlike the customer cache, groups marked "DE" are written too, and workers is left out. A
     * comma follows every entry but the last, so three groups give [a,b,c].
     */
    public String toJSONString() {
        String ret;
        ret = "{\"status\":" + status + ",";
        ret += "\"gtasks\":[";
        for (int i = 0; i < gtasks.size(); i++) {
            ret += gtasks.get(i).toJSONString();
            if (i < gtasks.size() - 1)
                ret += ",";
        }


        ret += "],";

        ret += "\"iservertime\":\"" + iservertime + "\"";
        ret += "}";
        return ret;
    }

    public CGroupTasks getPartByID(int id) {
        if (gtasks != null) {
            for (CGroupTasks gt : gtasks) {
                if (gt.groupid == id)
                    return gt;
            }
        }
        return null;

    }

    /**
     * Searches every group's task list and returns the first task with that id; unlike getByID, it
     * never starts a load.
     */
    public CTasks getWorkerByID(int id) {
        if (gtasks != null) {
            for (CGroupTasks gt : gtasks) {
                for (CTasks c : gt.tasks) {
                    if (c.taskid == id)
                        return c;
                }
            }
        }
        return null;
    }

    public void add(CGroupTasks c) {
        // The group itself is merged by groupid with the customer cache's "DE" rules: append if
        // new, replace in place if known, remove if known and "DE", ignore if new and "DE".
        CGroupTasks pp = getByID(c.groupid);
        if (pp == null) {
            if (c.status.equals("DE") == false)
                gtasks.add(c);
        } else {
            if (c.status.equals("DE") == false)
                pp.replaceBy(c);
            else
                gtasks.remove(pp);
        }
        // Each task of c is then merged by taskid. A known task is replaced, and a new one is
        // appended to the cached group with its groupid; one whose group is not cached is dropped.
        // When c was just appended, its tasks are already reachable through c, so each is found
        // and replaced by itself.
        for (CTasks _c : c.tasks) {
            CTasks _us = getWorkerByID(_c.taskid);
            if (_us == null) {
                CGroupTasks p = getPartByID(_c.groupid);
                if (p != null)
                    p.tasks.add(_c);
            } else
                _us.replaceBy(_c);
        }
    }

    /**
     * Puts one task into the cached group named by its groupid, replacing a task with the same id
     * or appending it; a task whose group is not cached is dropped.
     */
    void add(CTasks obj) {
        CGroupTasks p = getPartByID(obj.groupid);
        if (p != null) {
            // da ton tai
            for (CTasks us : p.tasks) {
                if (us.taskid == obj.taskid) {
                    us.replaceBy(obj);
                    return;
                }
            }
            // add
            p.tasks.add(obj);
        }
    }

    public String getTaskName(int id) {
        if (gtasks != null) {
            for (CGroupTasks gt : gtasks) {
                for (CTasks c : gt.tasks) {
                    if (c.taskid == id)
                        return c.getTaskname();
                }
            }
        }
        return "";
    }

    /**
     * Asks every group to drop the task and returns true whatever happened.
     */
    public boolean remove(CTasks t) {
        for (int i = 0; i < gtasks.size(); i++)
            gtasks.get(i).remove(t);
        return true;
    }

    /**
     * Linear search that starts the first load when the list is empty and status is -1, returning
     * null meanwhile.
     */
    public CGroupTasks getByID(int gtaskid) {
        if (gtasks != null) {
            for (CGroupTasks g : gtasks) {
                if (g.groupid == gtaskid)
                    return g;
            }
            if (gtasks.size() == 0 && status == -1)
                start(context);
        }
        return null;
    }

    /**
     * Same start rule as getByID; returns "___" when no group matches.
     */
    public String getNameByID(int gtaskid) {
        if (gtasks != null) {
            for (CGroupTasks g : gtasks) {
                if (g.groupid == gtaskid)
                    return g.getGroupname();
            }
            if (gtasks.size() == 0 && status == -1)
                start(context);

        }
        return "___";
    }


    /**
     * On success the saved group replaces the instance that the static CGroupTasks.getByID finds,
     * or is appended. Then the caller's OnSaved runs before every listener gets OnDataChanged.
     * Failures reach only the caller.
     */
    public void save(CGroupTasks group, MyEvents event) {
        group.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);

                if (gtasks != null) {
                    CGroupTasks g = (CGroupTasks) obj;
                    CGroupTasks _g = CGroupTasks.getByID(g.groupid);
                    if (_g != null)
                        _g.replaceBy(g);
                    else
                        gtasks.add(g);
                }
                if (event != null)
                    event.OnSaved(obj);
                for (MyEvents ev : events)
                    ev.OnDataChanged(obj);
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
     * Removes the instance that the static CGroupTasks.getByID finds for the deleted id, then
     * tells the caller and every listener, in that order.
     */
    public void delete(CGroupTasks obj, MyEvents event) {
        obj.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                if (gtasks != null) {
                    CGroupTasks g = CGroupTasks.getByID(((CGroupTasks) obj).groupid);
                    if (g != null)
                        gtasks.remove(g);
                }

                if (event != null)
                    event.OnDeleted(obj);
                for (MyEvents ev : events)
                    ev.OnDataChanged(obj);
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
     * Merges the saved task into its group through add(CTasks) before telling the caller and the
     * listeners.
     */
    public void save(CTasks c, MyEvents event) {
        c.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                CTasks m = (CTasks) obj;
                add(m);
                if (event != null)
                    event.OnSaved(obj);
                for (MyEvents ev : events)
                    ev.OnDataChanged(obj);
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
     * Drops the task from every group before telling the caller and the listeners.
     */
    public void delete(CTasks c, MyEvents event) {
        c.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                CTasks m = (CTasks) obj;
                remove(m);

                if (event != null)
                    event.OnDeleted(obj);
                for (MyEvents ev : events)
                    ev.OnDataChanged(obj);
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
     * Unlike the customer cache, runs the download at once without a Handler delay, after each
     * listener gets OnStartConnectToServer. Clearing isload first lets this request go out even if
     * an earlier one never finished.
     */
    void start(Context context) {
        status = 0;
        this.context = context;
        isload = false;
        for (MyEvents ev : events)
            ev.OnStartConnectToServer(this);
        synFromServer();
    }

    // ========= [EVENT SYNCDATA START]
    boolean isload = false;
    List<MyEvents> events = new ArrayList<>();

    /**
     * Same rule as the customer cache: a listener whose call is the same object as a registered
     * one's is ignored. The first listener on a never-started cache triggers start, and a later
     * one gets the current cache at once.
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
                    // Returning right after the removal stops the for-each loop before it would
                    // throw ConcurrentModificationException on the changed list.
                    events.remove(ev);
                    return;
                }
            }

        }
    }

    /**
     * Schedules synFromServer one second later on the calling thread's Looper, but only after
     * start has run.
     */
    public void startSynFromServer() {
        if (status == -1)// chua load
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synFromServer();
            }
        }, 1000);
    }

    /**
     * Request descriptor posted as the call parameter; its from field follows the cached server
     * time, set by init() and by each non-empty reply.
     */
    GTASKAPI api = new GTASKAPI("");

    /**
     * Posts key "gtasks" and api as JSON to the server's DOWNLOAD action with the session keycode.
     * A reply with groups updates iservertime, synToTime and api.from together and tells every
     * listener. An empty group list changes no time and tells no one.
     */
    void synFromServer() {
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
                        GTASKAPI gparts = IClass.gson().fromJson(data, GTASKAPI.class);
                        // Any exception while parsing or merging is reported to listeners through
                        // OnFail, leaving the cache partly merged at worst, and isload is still cleared.
                        for (CGroupTasks p : gparts.gtasks)
                            add(p);
                        if (gparts.gtasks != null && gparts.gtasks.size() > 0) {
                            iservertime = gparts.getIservertime();
                            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
                            api.from = iservertime;
                            for (MyEvents event : events)
                                event.OnDataChanged(DataGTasks.this);
                        }
                    }
                } catch (Exception e) {
                    for (MyEvents event : events)
                        event.OnFail(DataGTasks.this);
                }

                isload = false;

            }

            @Override
            public void onError(String msg) {
                isload = false;
                // A network error reaches every listener as OnFail with this cache, after isload
                // is cleared so a later sync can run.
                for (MyEvents event : events)
                    event.OnFail(DataGTasks.this);
            }
        });
        selectgroup.addParaPost("key", "gtasks");
        selectgroup.addParaPost("call", api.toJSONAPI());
        MyLogin.getInstance().doPost(selectgroup);
    }
}
