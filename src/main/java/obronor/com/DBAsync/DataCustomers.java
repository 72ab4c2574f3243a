/*
 * Keeps one shared in-memory cache of the logged-in company's customers and customer groups, and
 * keeps it filled from local storage or from the server. Registering a listener with setEvent
 * while page is -1 calls start, which reads the stored JSON through init. If that read fails, load
 * fetches the "contacts" key page by page, with addData chaining the pages until one comes back
 * empty. If the read succeeds, a single delayed synFromServer asks only for changes since
 * synToTime. Save and delete calls go through the item's own asynchronous methods, update the
 * lists, then notify the caller and every registered listener with OnDataChanged.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataCustomers extends IClass {
    @SerializedName("status")
    public int status = -1;
    @SerializedName("customers")
	public List<CCustomers> customers = new ArrayList<>();
    @SerializedName("groups")
    public List<CCustomerGroups> groups = null;
    /**
     * Server time of the last completed download, in the same hour-minute day/month/year shape as
     * the default. It is written out by toJSONString and becomes synToTime, which synFromServer
     * sends as fromtime.
     */
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
    /**
     * Re-parses iservertime on every call. If the string is null or empty, or parsing throws, the
     * previous synToTime is returned unchanged.
     */
    public Date getSynToTime(){
        try{
            if (iservertime!=null && !iservertime.equals(""))
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        }catch (Exception e){}
        return synToTime;
    }

    public DataCustomers(Context context) {
        super(context);
    }
    static DataCustomers _instance;
    /**
     * Created lazily on the first call, using the login activity as its context. Later callers
     * share this one instance and its listeners.
     */
    public static DataCustomers getInstance(){
        if (_instance==null)
            _instance = new DataCustomers(LoginActivity.getIntance());
        return _instance;
    }

    // Clears the cached data unless it already holds customers of the current company
	public void init(Context context){
	    this.context = context;
	    // Listeners are dropped on every call, even when the cached data is kept.
	    events = new ArrayList<>();
	    // The loop returns as soon as any cached customer belongs to the current company. An empty
	    // list finds no match and falls through to the same reset as null. After the reset, page
	    // is -1, so the next setEvent starts a fresh load.
	    if (this.customers!=null) {
            for (CCustomers item: this.customers){
                if  (item.companyid==MyLogin.getInstance().company.companyid)
                    return;
            }
            status = -1;
            customers = new ArrayList<>();
            groups = null;
            page = -1;
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        }
        else{
            status = -1;
            customers = new ArrayList<>();
            groups = null;
            page = -1;
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        }
    }

    /**
     * Looks for the stored data in a directory named after the company id, prefixed by the
     * company's db folder when one is set. For example, companyid 12 with folder "db" gives
     * "db/12". Returns true only when stored JSON was read and applied; start then skips the paged
     * download.
     */
    boolean init(){
	    if (this.context!=null && MyLogin.getInstance().company !=null) {
            String dir = "" + MyLogin.getInstance().company.companyid;
            String fld = MyLogin.getInstance().company.getDbfile();
            if (fld != null && !fld.equals("")) {
                dir = fld + "/" + dir;
            }

            String data = this.Read(context, dir, "MyCustomers");
            if (data != "") {
                Gson gson = IClass.gson();
                DataCustomers _data = gson.fromJson(data, DataCustomers.class);
                this.status = _data.status;
                this.groups = _data.groups;
                this.customers = _data.customers;
                this.status = _data.status;
                this.iservertime = _data.iservertime;
                this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_data.iservertime);
                return true;
            }
        }
        // Every path that applies no stored data resets the sync time to the default, so a later
        // sync asks for everything since then.
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
	    return false;
    }

    // Nothing is persisted here; always reports success
    @Override
    public boolean Write(Context context) {
        return true;
    }

	/**
	 * Builds the JSON by hand in the order status, groups, customers, iservertime, and leaves out
	 * items whose status is "DE". The ITEM check puts commas only between kept items; for example,
	 * groups [A with "DE", B] becomes "groups":[B]. Any exception shows a toast and returns an
	 * empty string.
	 */
	public String toJSONString() {
        try {
            String js = "{\"status\":" + status + ",";
            js += "\"groups\":[";
            String ITEM = "";
            if (this.groups != null)
                for (int i = 0; i < this.groups.size(); i++) {
                    CCustomerGroups item = this.groups.get(i);
                    if (!item.status.equals("DE")) {
                        if (!ITEM.equals(""))
                            ITEM += ",";
                        ITEM += item.toJSONString();
                    }
                }
            js += ITEM;
            js += "],";
            js += "\"customers\":[";
            ITEM = "";
            if (this.customers != null)
                for (int i = 0; i < this.customers.size(); i++) {
                    CCustomers item = this.customers.get(i);
                    if (!item.status.equals("DE")) {
                        if (!ITEM.equals(""))
                            ITEM += ",";
                        ITEM += item.toJSONString();
                    }
                }
            js += ITEM;
            js += "],";
            js+="\"iservertime\":\""+iservertime+"\"";
            return js += "}";
        }catch (Exception e){
            Until.showToast(context,e.getMessage());
            return "";
        }
	}

	/**
	 * Matches on the customer's groupid. Returns null when groups is null or no group matches.
	 */
	public CCustomerGroups getGroup(CCustomers item){
        if (groups!=null)
            for(CCustomerGroups _g:groups)
                if (_g.customergroupid==item.groupid)
                    return _g;
        return null;
    }

    /**
     * Upsert by customerid. A known id keeps the existing instance and updates it in place, so its
     * position in the list stays the same.
     */
    void add(CCustomers obj) {
	    CCustomers _old = getCustomer(obj.customerid);
        if (_old==null){
            this.customers.add(obj);
        }else{
            _old.replaceBy(obj);
        }
    }

    /**
     * Matches by id, not by instance, so a different object carrying the same customerid still
     * removes the cached one.
     */
    void remove(CCustomers obj) {
        CCustomers _old = getCustomer(obj.customerid);
        if (_old!=null){
            this.customers.remove(_old);
        }
    }

    void remove(CCustomerGroups obj) {
        CCustomerGroups _old = getGroup(obj.customergroupid);
        if (_old!=null && this.groups!=null){
            this.groups.remove(_old);
        }
    }


    /**
     * A new id is appended, so groups must already be a list. A known id is updated in place
     * through replaceBy.
     */
    void add(CCustomerGroups obj) {
        CCustomerGroups _old = getGroup(obj.customergroupid);
        if (_old==null){
            this.groups.add(obj);
        }else{
            _old.replaceBy(obj);
        }
    }


    /**
     * Linear scan that returns the first customer with the id, or null when there is none or the
     * list is null.
     */
    public CCustomers getCustomer(long customerid){
	    if(customers!=null)
        for(CCustomers item: customers){
            if (item.customerid==customerid){
                return item;
            }
        }
        return null;
    }

    /**
     * -1 means no load has started. From 0 upward, it is the next server page to request; start
     * sets it to 0 and addData advances it after each non-empty page.
     */
    int page = -1;
    /**
     * With data already started, this reports a matching cached customer through OnSelectChanged,
     * and stays silent if there is none. Otherwise it registers a listener that repeats the lookup
     * on every data change, so event can fire once per arriving page. Nothing happens when
     * customers is null.
     */
    public void find(Context context,long customerid, final MyEvents event){
        if (customers!=null){
            if (page!=-1){
                for (CCustomers item:
                     customers) {
                    if(item.customerid==customerid){
                        if (event!=null)
                            event.OnSelectChanged(item);
                        return;
                    }
                }
            }
            else {
                setEvent(context, new MyEvents() {
                    @Override
                    public void OnDataChanged(Object obj) {
                        super.OnDataChanged(obj);
                        CCustomers item = getCustomer(customerid);
                        if (item!=null && event!=null)
                            event.OnSelectChanged(item);
                    }
                });
            }
        }
    }

    /**
     * Null entries in the list are skipped.
     */
    public CCustomerGroups getGroup(int groupid) {
        if (groups!=null)
            for (CCustomerGroups item:
                 groups) {
                if (item!=null && item.customergroupid==groupid)
                    return item;
            }
        return null;
    }
    /**
     * A parentgroupid of -1 marks a top-level group. "Retail" under top-level "North" shows as
     * "Retail [North]". Under a parent that itself has a parent, such as "Zone", it shows as
     * "Retail [.../Zone]". An unknown parent gives just "Retail".
     */
    public String getDisplayName(CCustomerGroups item){
        if (item.parentgroupid==-1){
            return item.groupname;
        }else{
            CCustomerGroups mygroup = getGroup(item.parentgroupid);
            if (mygroup!=null && mygroup.parentgroupid==-1)
                return item.groupname+ " [" +mygroup.groupname+"]";
            else if (mygroup!=null && mygroup.parentgroupid!=-1){
                return item.groupname+ " ["+ ".../"+mygroup.groupname+"]";
            }
        }
        return item.groupname;
    }

    /**
     * The server save runs first. Only its OnSaved callback touches the cache, then informs the
     * caller, then every listener. If groups is null, the cache is left alone but the callbacks
     * still fire. A failure reaches only the caller.
     */
    public void save(Context context, CCustomerGroups obj, final MyEvents event) {
        obj.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                if (groups!=null){
                    CCustomerGroups obj2 = (CCustomerGroups) obj;
                    CCustomerGroups _old = getGroup(obj2.customergroupid);
                    if (_old == null)
                        groups.add(obj2);
                    else
                        _old.replaceBy(obj2);
                    // Each customer in the saved group gets locked set to whether partid equals
                    // -2, so both locking and unlocking spread to the group's customers.
                    for (CCustomers _c:customers){
                        if (_c.groupid==obj2.customergroupid)
                            _c.locked = (obj2.partid==-2);
                    }
                }
                if (event!=null)
                    event.OnSaved(obj);
                for (MyEvents ev: events)
                    ev.OnDataChanged(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event!=null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * After a successful save, the returned customer is upserted by id before the caller and the
     * listeners hear about it.
     */
    public void save(Context context, CCustomers obj, final MyEvents event) {
        obj.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                add((CCustomers) obj);
                if (event!=null)
                    event.OnSaved(obj);
                for (MyEvents ev: events)
                    ev.OnDataChanged(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event!=null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * Removal matches by group id. Customers that still point at the deleted group keep their
     * groupid.
     */
    public void delete(Context context, CCustomerGroups obj, final MyEvents event) {
        obj.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                remove((CCustomerGroups)obj);
                if (event!=null)
                    event.OnDeleted(obj);
                for (MyEvents ev: events)
                    ev.OnDataChanged(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event!=null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * Local-only save. The group is appended only when the list has no equal object, which is an
     * indexOf check rather than the id match add uses. The customers of that group then get their
     * locked flag recomputed. Returns false when obj is null or its own write fails.
     */
    public boolean save_bo(Context context, CCustomerGroups obj) {
	    if (obj!=null && obj.Write(context)){
            if (groups!=null && groups.indexOf(obj)<0){
                groups.add(obj);
            }
            for (CCustomers _c:customers){
                if (_c.groupid==obj.customergroupid)
                    _c.locked = (obj.partid==-2);
            }
            return true;
        }
        return false;
    }

    /**
     * The customer is written first, then upserted into the list, and only then is this cache
     * written.
     */
    public boolean save_bo(Context context, CCustomers obj) {
        if (obj!=null && obj.Write(context)){
            add(obj);
            this.Write(context);
            return true;
        }
        return false;
    }

    /**
     * The status is set to "DE" before the item writes itself, so its stored record carries the
     * deleted mark. If the cache write fails afterwards, the customer is put back. On any false
     * return, the original status is restored.
     */
    public boolean delete_bo(Context context, CCustomers obj) {
        String status = obj.status;
        obj.status = "DE";
        if (obj!=null && obj.Write(context)){
            remove(obj);
            if (this.Write(context))
                return true;
            add(obj);
        }
        obj.status = status;
        return false;
    }

    /**
     * Removal here uses indexOf, so it depends on the returned object being equal to a cached
     * entry, not just on a matching id.
     */
    public void delete(Context context, CCustomers obj, final MyEvents event) {
        obj.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                if (customers!=null && customers.indexOf(obj)>=0){
                    customers.remove((CCustomers)obj);
                }
                if (event!=null)
                    event.OnDeleted(obj);
                for (MyEvents ev: events)
                    ev.OnDataChanged(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event!=null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * groups is set to null so the next addData takes the server's groups, and a full reload
     * starts for the registered listeners.
     */
    public void renewData(Context context) {
	    this.context = context;
        this.groups = null;
        this.customers = new ArrayList<>();
        // Customers were emptied just above, so the pages that start re-filling the list carry no
        // leftover entries.
        start();
    }

    /**
     * Schedules one sync, not a repeating one, ten seconds later on the calling thread's Looper.
     */
    public void startSynFromServer(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synFromServer();
            }
        }, 10000);
    }

    /**
     * Shared by load and synFromServer, so that only one download runs at a time. It is cleared in
     * both onError and onFinish.
     */
    boolean isload = false;
    /**
     * Sends fromtime taken from synToTime, so the reply holds only changes since the last sync.
     * Groups are merged before customers, so each customer's locked flag uses the updated groups.
     * An error is not retried, and parse exceptions are ignored.
     */
    void synFromServer(){
        if (!isload)
        {
            isload = true;
            String tUrl = MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+ MyLogin.getInstance().keycode;
            DoServerUrl doget = new DoServerUrl(context,tUrl, new EventDownload() {
                @Override
                public void onError(String msg) {
                    isload = false;
                }

                @Override
                public void onStart(String dataCatch) {
                }

                @Override
                public void onFinish(String result) {
                    try {
                        if (result != null && result != "" && result!=null){
                            DataCustomers _new = IClass.gson().fromJson(result,DataCustomers.class);
                            if (_new!=null) {
                                if (_new.groups != null)
                                    for (CCustomerGroups _g : _new.groups)
                                        add(_g);
                                if (_new.customers != null){
                                    for (CCustomers _c: _new.customers ) {
                                        CCustomerGroups _g = getGroup(_c.groupid);
                                        if (_g!=null)
                                        {
                                            _c.locked = (_g.partid == -2);
                                        }
                                        add(_c);
                                    }
                                }
                                // && binds tighter than ||, so this reads as: groups non-empty, or
                                // customers non-empty. The sync time moves forward and the cache
                                // is written only when something arrived.
                                if (_new.groups!=null && _new.groups.size()>0 || _new.customers!=null && _new.customers.size()>0){
                                    iservertime = _new.iservertime;
                                    synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_new.iservertime);
                                    Write(context);
                                }
                            }
                        }
                    }catch (Exception e){
                    }
                    isload = false;
                }
            });
            doget.addParaPost("key", "contacts");
            doget.addParaPost("fromtime", DBAsync.toDisplayDateTime(synToTime));
            MyLogin.getInstance().doPost(doget);
        }
    }

    /**
     * Setting page to 0 at once stops setEvent from calling start again during the 200 ms wait. A
     * hit in stored data leads only to the incremental sync; a miss begins the paged download.
     */
    void start() {
        page = 0;
        isload = false;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!init())
                    load();
                else{
                    startSynFromServer();
                }
            }
        }, 200);
    }

    /**
     * Registered listeners. Each gets OnDataChanged after every page, save and delete.
     */
    List<MyEvents> events = new ArrayList<>();
    /**
     * A listener is skipped when an existing one has the same non-null call reference. Listeners
     * with a null call are always added. Before any load has started, this calls start; otherwise
     * the new listener gets the current data at once.
     */
    public void setEvent(Context context, MyEvents _event) {
        this.context = context;
        for(MyEvents ev: events){
            if (ev.call!=null && _event.call==ev.call)
                return;
        }
        events.add(_event);
        if(page==-1){
            start();
        }else if (_event!=null)
            _event.OnDataChanged(this);
    }

    /**
     * Requests the page held in page, and does nothing without a context or while another download
     * runs. On error, it tries again after 30 seconds.
     */
    void load(){
        if (!isload && context!=null)
        {
            isload = true;
            String tUrl = MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+ MyLogin.getInstance().keycode;
            DoServerUrl doget = new DoServerUrl(context,tUrl, new EventDownload() {
                @Override
                public void onError(String msg) {
                    isload = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, 30000);
                }

                @Override
                public void onStart(String dataCatch) {
                }

                @Override
                public void onFinish(String result) {
                    try {
                        if (result != null && result != "" && result!=null){
                            DataCustomers _new = IClass.gson().fromJson(result,DataCustomers.class);
                            // A malformed reply throws here or inside addData. The catch below
                            // then sends it down the same 30-second retry as a network error.
                            addData(_new);
                        }
                    }catch (Exception e){
                        // An unreadable page is retried like a failed one.
                        onError(e.getMessage());
                    }
                    isload = false;
                }
            });
            doget.addParaPost("key", "contacts");
            doget.addParaPost("page", ""+page);
            MyLogin.getInstance().doPost(doget);
        }
    }

    /**
     * Groups are taken from the first page only while groups is null, which is the state renewData
     * sets up. Listeners hear about every page. For example, non-empty pages 0 and 1 followed by
     * an empty page 2 make three requests and leave page at 2.
     */
    void addData(DataCustomers data){
        if (this.groups==null)
            this.groups = data.groups;
        for (CCustomers t: data.customers) {
            CCustomerGroups _g = getGroup(t.groupid);
            if (_g!=null)
                t.locked = (_g.partid==-2);
            add(t);
        }
        for (MyEvents ev:
                events) {
            ev.OnDataChanged(this);
        }
        if (data.customers.size()>0) {
            page++;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed post lets onFinish reset isload before the next load runs. A
                    // direct call here would find isload still true and return without requesting
                    // anything.
                    load();
                }
            }, 200);
        }else{
            // The empty page ends the download. Only iservertime is updated here, and getSynToTime
            // derives the Date from it later.
            String _t = data.iservertime;
            if (_t!=null)
                this.iservertime = _t;
            Write(context);
        }
    }
}
