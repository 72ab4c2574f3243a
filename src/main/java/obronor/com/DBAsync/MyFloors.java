/*
 * Keeps one shared set of floors with their tables, filled from a per-company cache or from the
 * server, and passes changes on to listeners. When status is still -1, registering a listener
 * through setEvent(Context, MyEvents) calls start, which sets status to 0, tells listeners a
 * connection is starting and runs synFromServer. Each downloaded floor is merged through add,
 * which also merges its tables into the floor with the matching floorid. The sync then advances
 * api.from and notifies listeners. isload lets only one request run at a time, and
 * startSynFromServer schedules later syncs one second after start has run.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.FLOAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CFloors;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.CTables;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEventTableView;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyFloors extends IClass {
    @SerializedName("status")
    public int status = -1;

    @SerializedName("floors")
    List<CFloors> floors =  new ArrayList<>();
    @SerializedName("tables")
    List<CTables> tables =  new ArrayList<>();
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
    Context context = null;
    boolean isload = false;
    FLOAPI api = new FLOAPI("");
    public List<CFloors> getFloors() {
        return floors;
    }
    public List<CTables> getTables() {    return tables;  }

    static MyFloors _instance;
    public static MyFloors getInstance(){
        if(_instance==null){
            _instance = new MyFloors(LoginActivity.getIntance());
        }
        return _instance;
    }
    MyFloors(Context context) {
        super(context);
    }

    /**
     * Clears each floor's views. Data is kept when the first floor belongs to the logged-in
     * company; otherwise status, timestamp, floors, tables and listeners are reset, so the next
     * setEvent starts a fresh download.
     */
    public void init(Context context){
        this.context = context;
        if(floors!=null
                && floors.size()>0){
            for(CFloors f : this.floors) {
                f.clearView();
            }
            CFloors fnew = this.floors.get(0);
            if(fnew.companyid == MyLogin.getInstance().company.companyid){
                return;
            }
        }
        status = -1;
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        this.floors =  new ArrayList<>();
        this.tables =  new ArrayList<>();
        this.events = new ArrayList<>();
    }
    /**
     * Reads the "MyFloors" cache under the same company path rule used for bills. Only floors and
     * the timestamp are taken from it; tables and status are left as they are.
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
        String ret = Read(this.context,objPath,"MyFloors");
        if(ret!=""){
            Gson gson = IClass.gson();
            MyFloors pro = gson.fromJson(ret,MyFloors.class);
            this.floors = pro.floors;
            this.iservertime = pro.iservertime;
            this.synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(pro.iservertime);
            return true;
        }
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        return false;
    }
    /**
     * Writes status, floors and iservertime; the top-level tables list is not included.
     */
    public String toJSONString(){
        String ret = "{\"status\":"+this.status+",";
        ret += "\"floors\":[";
        for(int i  = 0; i < this.floors.size();i++){
            CFloors t = this.floors.get(i);
            ret+= t.toJSONString();
            if(i<this.floors.size()-1){
                ret+=",";
            }
        }
        ret +="],";
        ret += "\"iservertime\":\""+this.iservertime+"\"";
        ret +="}";
        return ret;
    }

    public CFloors getFloorByID(int floorno){
        if(floors!=null) {
            for (CFloors t : floors) {
                if(t.getFloorid()==floorno) {
                    return t;
                }
            }
        }
        return null;
    }
    /**
     * Searches the tables nested inside each floor, not the top-level tables field, and returns
     * the first id match.
     */
    public CTables getTableByID(int tableno){
        if(floors!=null) {
            for (CFloors f : floors) {
                for (CTables t : f.getTables()) {
                    if(t.getTableid()==tableno) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    public void applyOrderHold(COrders o){
        for(int i =0 ;i <floors.size();i++){
            floors.get(i).applyOrderHold(o);
        }
    }

    /**
     * A status of "DE" marks a deleted floor: a new floor with that status is ignored and an
     * existing one is removed. Any other floor is appended or replaced in place. f.status must not
     * be null.
     */
    public void add(CFloors f){

        // get can start a download as a side effect when the list is empty and status is -1.
        CFloors a = this.get(f.getFloorid());
        if(a == null){
            if(!f.status.equals("DE"))
                floors.add(f);
        } else {
            if(!f.status.equals("DE"))
                a.replaceBy(f);
            else
                floors.remove(a);
        }
        // Known tables are updated in place. A new table is added to the floor whose id equals its
        // floorid, and it is dropped when no such floor exists, for example after that floor was
        // just removed.
        for(CTables t: f.getTables()){
            CTables tbl = this.getTableByID(t.getTableid());
            if(tbl == null) {
                CFloors fl = getFloorByID(t.floorid);
                if(fl!=null)
                    fl.getTables().add(t);
            } else {
                tbl.replaceBy(t);
            }
        }
    }

    /**
     * Asks every floor to remove the table and returns true in every case.
     */
    public boolean remove(CTables t) {
        for(int i =0 ;i <floors.size();i++){
            floors.get(i).remove(t);
        }
        return true;

    }

    public CFloors get(int floorid){
        if(this.floors!=null){
            for(CFloors f: this.floors){
                if(f.getFloorid()== floorid){
                    return f;
                }
            }
            // Lookup on an empty, unstarted list starts a download and still returns null for this
            // call.
            if(this.floors.size()==0){
                if(status==-1){
                    start(this.context);
                }
            }
        }
        return null;
    }

    /**
     * True when any floor holds a table with id t.
     */
    public boolean checkVisibleTable(int t) {
        for(CFloors f: this.floors){
            for(CTables tbl: f.getTables()){
                if(tbl.getTableid()==t){
                    return true;
                }
            }
        }
        return false;
    }

    void start(Context context){
        // A status of 0 marks the set as started, and clearing isload keeps an earlier flag from
        // blocking this request.
        status = 0;
        this.context = context;
        isload = false;
        for(MyEvents m: this.events){
            m.OnStartConnectToServer(this);
        }
        synFromServer();
    }

    List<MyEvents> events = new ArrayList<>();
    /**
     * These table-view listeners are handed to each floor and are not stored in events.
     */
    public void setEvent(MyEventTableView e){
        for(int i =0 ;i <floors.size();i++){
            floors.get(i).setEvent(e);
        }
    }

    /**
     * A duplicate listener returns before anything else runs. The first registration while status
     * is -1 starts the download; later ones get the current data at once through OnDataChanged.
     */
    public void setEvent(Context context,MyEvents e){
        this.context = context;
        for(MyEvents m: this.events){
            if(m.call!=null && e.call == m.call){
                return;
            }
        }
        this.events.add(e);
        if(status == -1){
            start(context);
        } else {
            if(e!=null)
                e.OnDataChanged(this);
        }
    }

    public void unEvent(Object called){
        for(MyEvents m: this.events){
            if(m.call!=null && called == m.call){
                this.events.remove(m);
                break;
            }
        }
    }

    public void startSynFromServer(){
        // Does nothing until start has set status away from -1.
        if(status==-1) return;
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                synFromServer();
            }

        }, 1000);
    }

    /**
     * Xử lý luồng đòng bộ app
     */
    void synFromServer() {
        if(isload) return;
        isload = true;
        String urlf = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;

        DoServerUrl u = new DoServerUrl(this.context, urlf, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {

            }

            @Override
            public void onFinish(String api) {
                try {

                    if (api != null && api != "") {
                        if (api != null) {
                            Gson gson = IClass.gson();
                            FLOAPI ret =  gson.fromJson(api,FLOAPI.class);
                            for(CFloors f: ret.floors){
                                MyFloors.this.add(f);
                            }

                            if(ret.floors!=null&&ret.floors.size()>0){
                                // The next request starts from the server's timestamp, but only
                                // when the reply held at least one floor.
                                MyFloors.this.api.from = ret.getIservertime();
                                //send update
                                for(MyEvents m: events){
                                    m.OnDataChanged(MyFloors.this);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Listeners are told the download could not be applied.
                    for(MyEvents m: events){
                        m.OnFail(MyFloors.this);
                    }

                }
                // Reset even after an exception, so syncing can continue.
                isload = false;
            }

            @Override
            public void onError(String order) {
                isload = false;
                for(MyEvents m: events){
                    m.OnFail(MyFloors.this);
                }
            }

        });
        // key "floors" selects the floor data at the DOWNLOAD action, with paging and the starting
        // time taken from api.
        u.addParaPost("key", "floors");
        u.addParaPost("call", api.toJSONAPI());
        MyLogin.getInstance().doPost(u);
    }

    @Override
    public boolean  Write(Context context){
        return true;
    }

}
