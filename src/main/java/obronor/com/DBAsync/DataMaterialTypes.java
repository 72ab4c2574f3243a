/*
 * Keeps one shared, in-memory cache of material types for the logged-in company and downloads it
 * from the server when first needed. A lookup, or a new listener arriving while status is still
 * -1, calls start, which sets status to 0 and schedules load. load posts the request, and each
 * downloaded item is merged through add. Listeners registered with setEvent then get
 * OnDataChanged. save, delete and update route single-item changes through the same list, so the
 * cache and its listeners stay in step.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.MATAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CMaterialTypes;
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

public class DataMaterialTypes extends IClass {

    /**
     * Created on the first getInstance call, with the login activity as its context, and reused
     * after that.
     */
    static  DataMaterialTypes _instance = null;

    public static DataMaterialTypes getInstance() {
        if (_instance == null) _instance = new DataMaterialTypes(LoginActivity.getIntance());
        return _instance;
    }

    /**
     * -1 means no download has been started; start sets it to 0. While it stays -1, an empty
     * lookup in get or getName, or a new listener, starts the download.
     */
    @SerializedName("status")
    public int status = -1;
    @SerializedName("groups")
    public List<CMaterialTypes> groups = new ArrayList<>();
    /**
     * Default server time; synToTime holds the same moment parsed by DBAsync.
     */
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

    /**
     * Listeners notified through OnDataChanged; init(Context) replaces this list with an empty
     * one.
     */
    List<MyEvents> events = new ArrayList<>();
    /**
     * Set while a load request is in flight, so a second load returns at once instead of posting
     * again.
     */
    boolean isload=false;
    /**
     * Request description sent by load through toJSONAPI; after a download that returned groups,
     * load copies the server time into its from field for later requests.
     */
    MATAPI api = new MATAPI("");

    DataMaterialTypes(Context c) {
        super(c);

    }

    /**
     * Builds the JSON by hand from status, the groups whose status is not "DE", and the server
     * time. For three groups with the middle one at "DE", the result is "groups":[a,c], with
     * commas only between the included items.
     */
    public String toJSONString() {
        String s = "{";
        s += "\"status\":" + status + ",";
        s += "\"groups\":[";
        String s1 = "";
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                CMaterialTypes obj = groups.get(i);
                if (!obj.status.equals("DE")) {
                    if (!s1.equals("")) s1 += ",";
                    s1 += obj.toJSONString();
                }
            }
        }

        s += s1 + "],";
        s += "\"iservertime\":\"" + iservertime + "\"";
        s += "}";
        return s;
    }

    /**
     * Stores the context and drops all listeners. It then clears the cache when groups is null,
     * when it is empty, or when any item has a companyid other than the logged-in company's, so
     * data from another company is not reused.
     */
    public void init(Context context) {
        this.context=context;
        events=new ArrayList<>();
        // Reset cached data when it contains items of another company (or none, which may be another company's empty list)
        boolean updateNew=groups != null && groups.isEmpty();
        if (groups != null) {
            for (CMaterialTypes obj : groups) {
                if (obj.companyid != MyLogin.getInstance().company.companyid) {
                    updateNew = true;
                    break;
                }
            }
            if (updateNew) {
                this.status = -1;
                this.groups = new ArrayList<>();
                this.iservertime = "00:00 01/01/2000";
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(this.iservertime);
            }
        } else {
            this.status = -1;
            this.groups = new ArrayList<>();
            this.iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(this.iservertime);
        }
    }

    /**
     * Reads saved JSON under a name built from the company id, prefixed by the company's dbfile
     * folder when one is set (id 7 with folder "x" gives "x/7"). On a hit it takes the groups,
     * status and server time and returns true. Otherwise it only resets the server time and
     * returns false.
     */
    public boolean init() {
        if (context!=null&&MyLogin.getInstance().company != null) {
            String db = MyLogin.getInstance().company.companyid + "";
            String dbfile = MyLogin.getInstance().company.getDbfile();
            if(dbfile!=null&&!dbfile.equals("")) db=dbfile+"/"+db;
            String run = Read(context, db, "DataMaterialTypes");
            if (run != "") {
                Gson gsonclient = IClass.gson();
                DataMaterialTypes data = gsonclient.fromJson(run, DataMaterialTypes.class);
                groups = data.groups;
                this.status = data.status;
                this.iservertime = data.iservertime;
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(data.iservertime);
                return true;
            }
        }
        this.iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(this.iservertime);
        return false;
    }

    /**
     * Returns true without writing anything in this class.
     */
    @Override
    public boolean Write(Context context) {

        return true;
    }

    /**
     * Merges by materialtypeid. A new item is appended unless its status is "DE". An existing item
     * is updated in place with replaceBy, or removed when the incoming status is "DE". No listener
     * is notified here.
     */
    public void add(CMaterialTypes c) {
        CMaterialTypes data = get(c.materialtypeid);
        if (data == null) {
            if (!c.status.equals("DE")) groups.add(c);
        } else {
            if (!c.status.equals("DE")) data.replaceBy(c);
            else groups.remove(data);
        }
    }

    /**
     * Removes by id and notifies listeners with the removed item; nothing happens if the id is not
     * cached.
     */
    public void remove(CMaterialTypes obj) {
        CMaterialTypes data = get(obj.materialtypeid);
        if(data!=null) {
            groups.remove(data);
            for (MyEvents e : events) {
                e.OnDataChanged(data);
            }
        }
    }

    /**
     * Linear search by id that returns "" when nothing matches. An empty cache that was never
     * started also triggers the download, so early calls return "" until data arrive.
     */
    public String getName(int id) {
        if (groups!=null) {
            for (CMaterialTypes a : groups) {
                if (a.materialtypeid == id) return a.getMaterialtypename();
            }
            if(groups.size()==0&&status==-1){
                start(context);
            }
        }
        return "";
    }

    /**
     * Same search and download trigger as getName, returning the item itself, or null.
     */
    public CMaterialTypes get(int id) {
        if (groups!=null) {
            for (CMaterialTypes a : groups) {
                if (a.materialtypeid == id) return a;
            }
            if(groups.size()==0&&status==-1){
                start(context);
            }
        }
        return null;
    }

    /**
     * Delegates to the item's own save. On success the returned object goes through update first,
     * so the cache and listeners change before the caller's event runs.
     */
    public void save(CMaterialTypes g,final MyEvents event){
        g.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                update((CMaterialTypes) obj);
                if(event!=null) event.OnSaved(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(event!=null) event.OnFail(obj);
            }
        });
    }

    /**
     * On success the returned object goes through update, which removes it from the cache when its
     * status is "DE".
     */
    public void delete(CMaterialTypes g,final MyEvents event){
        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                update((CMaterialTypes) obj);
                if(event!=null) event.OnDeleted(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(event!=null) event.OnFail(obj);
            }
        });
    }

    /**
     * With null, listeners get the whole cache. A "DE" item is removed. Anything else is inserted
     * or replaced, and listeners get that item.
     */
    public void update(CMaterialTypes obj) {
        if (obj != null) {
            if(obj.status.equals("DE")){
                remove(obj);
            }else {
                CMaterialTypes data = get(obj.materialtypeid);
                if (data == null) {
                    add(obj);
                } else {
                    data.replaceBy(obj);
                }
                for (MyEvents e : events) {
                    e.OnDataChanged(obj);
                }
            }
        } else {
            for (MyEvents e : events) {
                e.OnDataChanged(this);
            }
        }
    }

    /**
     * A listener whose call matches one already registered is ignored. A new one starts the
     * download if none has begun; otherwise it is told about the current data at once.
     */
    public void setEvent(Context context,MyEvents e) {
        this.context=context;
        for (MyEvents ev:events) {
            if(ev.call!=null&&e.call==ev.call){
                return;
            }
        }
        events.add(e);
        if(status==-1){
            start(context);
        }else{
            if(e!=null) e.OnDataChanged(this);
        }
    }

    /**
     * Returns right after removing because continuing a for-each after changing the list would
     * throw ConcurrentModificationException.
     */
    public void unEvent(Object o){
        for (MyEvents ev:events) {
            if(ev.call!=null&&o==ev.call){
                events.remove(ev);
                return;
            }
        }
    }

    /**
     * Does nothing until start has run. The no-argument Handler binds to the calling thread's
     * Looper, so this must run on a Looper thread.
     */
    public void startSynFromServer() {
        if(status==-1) return;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 1000);
    }

    /**
     * Sets status to 0 before the delayed load, so lookups made during the 200 ms wait do not
     * schedule a second start.
     */
    void start(Context context) {
        this.status=0;
        isload=false;
        this.context=context;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 200);
    }

    /**
     * Posts key "mgroups" with the serialized api; isload is cleared in both onFinish and onError
     * so later loads are not blocked.
     */
    void load() {
        if(isload) return;
        isload=true;
        String server = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl url = new DoServerUrl(context, server, new EventDownload() {
            @Override
            public void onStart(String str) {

            }
            @Override
            public void onFinish(String str) {
                try {
                    if (str != null && str != ""&&str!=null) {
                        Gson gsonclient = IClass.gson();
                        MATAPI result = gsonclient.fromJson(str, MATAPI.class);
                        for (CMaterialTypes c : result.groups) {
                            add(c);
                        }
                        // Listeners are told only when the response carried at least one group.
                        if (result.groups != null && result.groups.size()>0) {
                            api.from = result.getIservertime();
                            for (MyEvents e : events) {
                                e.OnDataChanged(DataMaterialTypes.this);
                            }
                        }
                     }
                } catch (Exception e) {
                }
                // Cleared after the try so a response that fails to parse still allows the next
                // load.
                isload=false;
            }
            @Override
            public void onError(String str) {
                isload=false;
            }
        });
        url.addParaPost("key", "mgroups");
        url.addParaPost("call", api.toJSONAPI());
        MyLogin.getInstance().doPost(url);
    }
}
