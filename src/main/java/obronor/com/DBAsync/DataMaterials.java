/*
 * Keeps one shared cache of materials for the logged-in company, filled page by page from the
 * server and then kept current by time-based syncs. start sets page to 0 and, after a short delay,
 * tries stored data through init(). If nothing is stored, load fetches page after page through
 * addData until an empty page arrives, then records the server time. If stored data is found,
 * startSynFromServer later asks for changes since synToTime and merges them through update.
 * Listeners registered with setEvent get OnDataChanged(this) after each page and
 * OnDataChanged(null) when a full download ends. Per-material store totals are fetched separately
 * on demand.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CTotalsstores;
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

public class DataMaterials extends IClass {

    /**
     * Created on the first getInstance call, with the login activity as its context.
     */
    static  DataMaterials _instance = null;

    public static DataMaterials getInstance() {
        if (_instance == null) _instance = new DataMaterials(LoginActivity.getIntance());
        return _instance;
    }

    /**
     * -1 means not started. Otherwise it is the index of the next page load requests. setEvent and
     * synFromServer check it to decide whether loading has begun.
     */
    public int page = -1;
    @SerializedName("status")
    public int status = -1;
    @SerializedName("materials")
    public List<CMaterials> materials = new ArrayList<>();

    /**
     * Filled only from a "checkinstores" response; loadCheckInStore copies it onto the requested
     * material.
     */
    @SerializedName("checkinstores")
    public List<CTotalsstores> checkinstores = new ArrayList<>();
    /**
     * Stays at the year-2000 default until a full download finishes or stored data is read.
     * synFromServer refuses to run while it still ends in "2000".
     */
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    /**
     * Start of the next incremental sync; sent as "fromtime" and advanced to the server time of
     * each sync response.
     */
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

    List<MyEvents> events = new ArrayList<>();
    boolean isload=false;

    DataMaterials(Context c) {
        super(c);

    }

    /**
     * Writes status, the materials whose status is not "DE", and the server time. It omits page
     * and checkinstores.
     */
    public String toJSONString() {
        String s = "{";
        s += "\"status\":" + status + ",";
        s += "\"materials\":[";
        String s1 = "";
        if (materials != null) {
            for (int i = 0; i < materials.size(); i++) {
                CMaterials obj = materials.get(i);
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
     * Unlike the material-type cache, this clears the existing list in place and resets page
     * rather than status. A null list is left as it is.
     */
    public void init(Context context) {
        this.context=context;
        events=new ArrayList<>();
        // Reset cached data when it contains items of another company (or none, which may be another company's empty list)
        boolean updateNew=materials != null && materials.isEmpty();
        if (materials != null) {
            for (CMaterials obj : materials) {
                if (obj.companyid != MyLogin.getInstance().company.companyid) {
                    updateNew = true;
                    break;
                }
            }
            if (updateNew) {
                this.page = -1;
                this.materials.clear();
                this.iservertime = "00:00 01/01/2000";
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(this.iservertime);
            }
        }
    }

    /**
     * Same storage lookup as the material-type cache, keyed "DataMaterials". Its result lets start
     * choose between syncing stored data and a full download.
     */
    public boolean init() {
        if (context!=null&&MyLogin.getInstance().company != null) {
            String db = MyLogin.getInstance().company.companyid + "";
            String dbfile = MyLogin.getInstance().company.getDbfile();
            if(dbfile!=null&&!dbfile.equals("")) db=dbfile+"/"+db;
            String run = Read(context, db, "DataMaterials");
            if (run != "") {
                Gson gsonclient = IClass.gson();
                DataMaterials data = gsonclient.fromJson(run, DataMaterials.class);
                materials = data.materials;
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
     * Returns true without writing anything, although addData calls it after a full download.
     */
    @Override
    public boolean Write(Context context) {
        return true;
    }

    /**
     * Clearing both fields makes the next loadCheckInStore for each material fetch again, since it
     * only requests when checkintores is null.
     */
    public void resetDataCheckInstore(){
        if (materials!=null) {
            for (CMaterials a : materials) {
                a.checkintore=null;
                a.checkintores=null;
            }
        }
    }

    /**
     * Appends without looking for an existing id; update is the path that merges with existing
     * entries.
     */
    public void add(CMaterials c) {
        if (materials != null) {
            materials.add(c);
        }
    }

    /**
     * Looks up by materialid only, then removes the item and notifies listeners with it.
     */
    public void remove(CMaterials obj) {
        CMaterials data = get(obj.materialid);
        if(data!=null) {
            materials.remove(data);
            for (MyEvents e : events) {
                e.OnDataChanged(data);
            }
        }
    }

    /**
     * Linear search by id. Unlike the material-type cache, it never starts a download.
     */
    public CMaterials get(int id) {
        for (CMaterials a : materials) {
            if (a.materialid == id) return a;
        }
        return null;
    }

    /**
     * An empty subcode selects by id; otherwise only the material number is matched.
     */
    public CMaterials getBy(CDetailsBillMaterials m){
        if(m.subcode.equals("")) return get(m.materialid);
        return getByNo(m.subcode);
    }

    public CMaterials getByNo(String no) {
        if(materials!=null) {
            for (CMaterials a : materials) {
                if (a.getMaterialno().equals(no)) return a;
            }
        }
        return null;
    }

    /**
     * With an empty number it matches by id. Otherwise the first item in list order matching
     * either id or number wins: with [id 5 no "A", id 9 no "B"], a call with (9, "A") returns id
     * 5.
     */
    public CMaterials getByIDorNo(int id, String no) {
        if(no.equals("")) {
            for (CMaterials a : materials) {
                if (a.materialid == id) return a;
            }
        }else {
            for (CMaterials a : materials) {
                if (a.materialid == id || a.getMaterialno().equals(no)) return a;
            }
        }
        return null;
    }

    /**
     * Delegates to the item's save and merges the returned object through update before calling
     * the caller's event.
     */
    public void save(CMaterials g,final MyEvents event){
        g.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                update((CMaterials) obj);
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
     * The deleted object returned by the server goes through update, which removes it when its
     * status is "DE".
     */
    public void delete(CMaterials g,final MyEvents event){
        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                update((CMaterials) obj);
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
     * Merges by id or material number, so a returned item with a new id but a known number
     * replaces the existing entry instead of adding a second one.
     */
    public void update(CMaterials obj) {
        if (obj != null) {
            if(obj.status.equals("DE")){
                remove(obj);
            }else {
                CMaterials data = getByIDorNo(obj.materialid,obj.getMaterialno());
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
     * A listener whose call is already registered is notified with null and not added again. A new
     * listener starts loading when page is -1; otherwise it gets the current data at once.
     */
    public void setEvent(Context context,MyEvents e) {
        this.context=context;
        for (MyEvents ev:events) {
            if(ev.call!=null&&e.call==ev.call){
                ev.OnDataChanged(null);
                return;
            }
        }
        events.add(e);
        if(page==-1){
            start(context);
        }else{
            if(e!=null) e.OnDataChanged(this);
        }
    }

    /**
     * Returns after the removal because continuing the for-each on a changed list would throw
     * ConcurrentModificationException.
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
     * Drops the list and restarts. start still prefers stored data, so this reloads from storage
     * when a saved copy exists.
     */
    public void reset(Context context){
        this.context=context;
        page=-1;
        isload=false;
        materials=new ArrayList<>();
        start(context);
    }

    /**
     * Runs synFromServer after 10 seconds on the calling thread's Looper; the guards live in
     * synFromServer.
     */
    public void startSynFromServer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synFromServer();
            }
        }, 10000);
    }


    /**
     * Skips while a request is in flight, before start, or before any real server time is known.
     * It posts key "tblMaterials" with synToTime as "fromtime", and each returned material goes
     * through update, so "DE" entries are removed. It does not schedule itself again.
     */
    void synFromServer(){
        if(isload) return;
        if(page==-1) return;
        if(iservertime.endsWith("2000")) return;
        isload=true;
        String server = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl url = new DoServerUrl(context, server, new EventDownload() {
            @Override
            public void onStart(String str) {

            }
            @Override
            public void onFinish(String str) {
                try {
                    if (str != null && str != ""&&str!=null) {
                        Gson gsonclient = IClass.gson();
                        DataMaterials result = gsonclient.fromJson(str, DataMaterials.class);
                        if(result!=null){
                            if(result.materials!=null){
                                for(CMaterials c:result.materials){
                                    update(c);
                                }
                            }
                            // Only synToTime advances here; iservertime keeps the value from the
                            // last full download or stored copy.
                            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(result.iservertime);
                        }
                    }
                } catch (Exception e) {

                }
                isload=false;
            }
            @Override
            public void onError(String str) {
                isload=false;
            }
        });
        url.addParaPost("key","tblMaterials");
        url.addParaPost("fromtime",DBAsync.toDisplayDateTime(synToTime));
        MyLogin.getInstance().doPost(url);
    }

    /**
     * page becomes 0 at once, so setEvent calls during the 200 ms wait notify instead of starting
     * again.
     */
    void start(Context context) {
        this.page=0;
        isload=false;
        this.context=context;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!init()) {
                    load();
                } else {
                    startSynFromServer();
                }
            }
        }, 200);
    }

    /**
     * Requests the single page given by page. isload blocks overlapping requests and is cleared in
     * onFinish and onError.
     */
    void load() {
        if(isload) return;
        isload=true;
        String server = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl url = new DoServerUrl(context, server, new EventDownload() {
            @Override
            public void onStart(String str) {

            }
            @Override
            public void onFinish(String str) {
                try {
                    if (str != null && str != ""&&str!=null) {
                        Gson gsonclient = IClass.gson();
                        DataMaterials result = gsonclient.fromJson(str, DataMaterials.class);
                        addData(result);
                    }
                } catch (Exception e) {

                }
                isload=false;
            }
            @Override
            public void onError(String str) {
                isload=false;
            }
        });
        url.addParaPost("key","materials");
        url.addParaPost("page", ""+page);
        MyLogin.getInstance().doPost(url);
    }

    /**
     * Appends a page and notifies listeners. A non-empty page advances page and fetches the next.
     * An empty page ends the run: pages 0 and 1 with items and an empty page 2 leave page at 2,
     * store the server time, call Write and send null to listeners.
     */
    void addData(DataMaterials data){
        for(CMaterials c:data.materials){
            add(c);
        }
        for (MyEvents e : events) {
            e.OnDataChanged(this);
        }
        if(data.materials.size()>0){
            page+=1;
            // Posting instead of calling load directly lets onFinish clear isload first; a direct
            // call here would return at the isload check.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, 10);
        }else{
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(data.iservertime);
            this.iservertime=data.iservertime;
            Write(context);
            for (MyEvents e : events) {
                e.OnDataChanged(null);
            }
        }
    }

    /**
     * Fetches only when the material has no totals yet and a store is given. An empty list is set
     * first, so repeat calls during the request send nothing. A failure sets it back to null so a
     * later call retries.
     */
    public void loadCheckInStore(Context context, final CMaterials m, int storeid, final MyEvents event){
        if(m.checkintores==null&&storeid!=-1) {
            m.checkintores=new ArrayList<>();
            String server = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
            DoServerUrl url = new DoServerUrl(context, server, new EventDownload() {
                @Override
                public void onStart(String str) {

                }

                @Override
                public void onFinish(String str) {
                    try {
                        if (str != null && str != "" && str != null) {
                            Gson gsonclient = IClass.gson();
                            DataMaterials result = gsonclient.fromJson(str, DataMaterials.class);
                            // resetDataCheckInstore sets the field to null, so a reset while the
                            // request is in flight discards this response.
                            if(m.checkintores!=null) {
                                m.checkintores = result.checkinstores;
                                if(event!=null) event.OnDataChanged(m);
                            }
                        }
                    } catch (Exception e) {
                        m.checkintores = null;
                        if (event != null) event.OnFail(m);
                    }
                }

                @Override
                public void onError(String str) {
                    m.checkintores = null;
                    if (event != null) event.OnFail(m);
                }
            });
            url.addParaPost("key", "checkinstores");
            url.addParaPost("materialid", "" + m.materialid);
            url.addParaPost("storeid", "" + storeid);
            MyLogin.getInstance().doPost(url);
        }
    }
}
