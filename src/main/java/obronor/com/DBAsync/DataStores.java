/*
 * Keeps one process-wide list of CStores records loaded from a per-company local file and merged
 * with store records downloaded from the server. A status of "DE" marks a record for removal, so
 * it is never inserted or serialized. Registered MyEvents listeners get OnDataChanged after
 * merges, saves and deletes. The status field starts at -1; any lookup, or setEvent, made while it
 * is -1 calls start, which sets it to 0 and schedules a delayed load.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.STOAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CStores;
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

public class DataStores extends IClass {

    /**
     * Created lazily by getInstance with the login activity as context.
     */
    static DataStores _instance =  null;
    /**
     * -1 means no download has started; lookups use it to decide whether to call start, and
     * startSynFromServer ignores requests while it holds.
     */
    @SerializedName("status")
    public int status=-1;
    @SerializedName("stores")
    public List<CStores> stores = new ArrayList<CStores>();
    @SerializedName("iservertime")
    String iservertime="00:00 01/01/2000";

    /**
     * Kept in step with iservertime by both init methods.
     */
    Date synToTime= DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
    /**
     * Listeners receiving OnDataChanged; duplicates are detected by their non-null call field.
     */
    List<MyEvents> events= new ArrayList<MyEvents>();
    /**
     * Guards load against overlapping requests until the response or the error arrives.
     */
    boolean isload=false;
    /**
     * Its JSON form is the "call" POST parameter; load stores each non-empty response's server
     * time in from.
     */
    STOAPI api=new STOAPI("");

    public static DataStores getInstance(){
        if(_instance==null){
            _instance=new DataStores(LoginActivity.getIntance());
        }
        return _instance;
    }

    DataStores(Context _c){
        super(_c);
    }

    /**
     * Serializes the status, the non-"DE" stores and the sync time. The separator logic puts
     * commas only between kept entries, even when the first entries are skipped.
     */
    public String toJSONString(){
        String json="{\"status\":" + status + ",";
        json = json + "\"stores\":[";
        String cStr="";
        if(stores!=null){
            for(int i=0;i<stores.size();i++){
                CStores c=stores.get(i);
                if(c.status.equals("DE")){//da bi do vi sv khong co
                    continue;
                }
                if(!cStr.equals("")){
                    cStr=cStr+",";
                }
                cStr=cStr+c.toJSONString();
            }
        }
        json=json+cStr+"]";
        json = json + ",\"iservertime\":\"" + iservertime + "\"";
        json = json + "}";
        return json;
    }
    /**
     * Drops listeners and keeps the list only when it is non-empty and every store belongs to the
     * logged-in company. An empty list, unlike in DataSales, always falls through to the reset, so
     * status returns to -1.
     */
    public void init(Context _c){
        context =_c;
        events = new ArrayList<MyEvents>();
        if(stores!=null && stores.size()>0){
            // giu du lieu neu tat ca thuoc cong ty hien tai
            boolean same=true;
            for(CStores b:stores){
                if(b.companyid!=MyLogin.getInstance().company.companyid){
                    same=false;
                    break;
                }
            }
            if(same){
                return;
            }
        }

        status = -1;
        stores = new ArrayList<CStores>();
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
    }
    /**
     * The file path is the company id, prefixed by dbfile and "/" when dbfile is non-empty.
     * Successful reads copy list, status and time from a parsed temporary instance; a miss resets
     * only the time.
     */
    public boolean init(){
        if(context!=null && MyLogin.getInstance().company!=null){
            String filename= "" + MyLogin.getInstance().company.companyid;
            String dbfile= MyLogin.getInstance().company.getDbfile();
            if(dbfile!=null && !dbfile.equals("")){
                filename=dbfile+"/"+filename;
            }
            String jsonString = Read(context, filename, "DataStores");
            if (jsonString!="") {
                DataStores w = IClass.gson().fromJson(jsonString, DataStores.class);
                stores = w.stores;
                status = w.status;
                iservertime=w.iservertime;
                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
                return true;
            }
        }
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
        return false;
    }

    /**
     * Returns true without writing; persistence of this cache does not happen here.
     */
    @Override
    public boolean Write(Context context) {
        return true;
    }
    /**
     * Upserts by storeid. "DE" removes an existing match and is ignored when there is none; no
     * listener is notified.
     */
    public void add(CStores c){
        CStores p =   get(c.storeid);
        if(p==null){//them moi vao neu khong xoa
            if(!c.status.equals("DE")){
              this.stores.add(c);
            }
        }else{
            if(!c.status.equals("DE")) {
                p.replaceBy(c);
            }else{//remove phan tu
                this.stores.remove(p);
            }
        }
    }
    /**
     * Looks up by storeid and removes the cached copy, then hands that copy to each listener.
     */
    public void remove(CStores obj){
        CStores w = get(obj.storeid);
        if(w!=null) {
            this.stores.remove(w);
            for(MyEvents e:events){ e.OnDataChanged(w); }
        }
    }

    /**
     * Returns "___" for an unknown id. Unlike DataSales, the download starts whenever status is
     * -1, even if the list is non-empty.
     */
    public String getNameByID(int storesid){
        if(stores!=null){
           for(CStores w:stores){
               if(w.storeid ==storesid ) return w.getStorename();
           }
        }
        if(status ==-1) start(context);
        return "___";
    }
    /**
     * Like getNameByID, a lookup made before the first start also starts the download.
     */
    public CStores get(int storesid){
        if(stores!=null){
            for(CStores w:stores){
                if(w.storeid ==storesid ) return w;
            }
        }
        if(status ==-1) start(context);
        return null;
    }

    /**
     * On success the cache takes the saved object first, so listeners and then the caller see the
     * same state.
     */
    public void save(CStores g, MyEvents event){
        g.save(new MyEvents(){

            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                DataStores.this.update((CStores)obj);
                if(event!=null){
                    event.OnSaved(obj);
                }
            }
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(event!=null){
                    event.OnFail(obj);
                }
            }
        });
    }
    /**
     * The result of the delete passes through update; a "DE" status removes the entry from the
     * cache.
     */
    public void delete(CStores g,MyEvents event){
        g.delete(new MyEvents(){
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                DataStores.this.update((CStores)obj);
                if(event!=null){
                    event.OnDeleted(obj);
                }
            }
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(event!=null){
                    event.OnFail(obj);
                }
            }
        });
    }
    /**
     * With null, listeners get the whole cache. "DE" routes to remove, and other records are
     * merged and then broadcast to every listener.
     */
    public void update(CStores obj){
        if(obj!=null) {
            if(obj.status.equals("DE")){
                remove(obj);
            }else{
                CStores w = get(obj.storeid);
                if(w==null){
                    add(obj);
                }else{
                    w.replaceBy(obj);
                }
                for(MyEvents e:events){ e.OnDataChanged(obj); }
            }
        }else{//danh dau la da ghi update
            for(MyEvents e:events){ e.OnDataChanged(this); }
        }
    }

    /**
     * Adds the listener unless another with the same non-null call is registered. The first
     * registration triggers the download, and later ones get the current data at once.
     */
    public void setEvent(Context c, MyEvents event) {
        context =c;
        for(MyEvents e:events){
            if(e.call!=null&&event.call==e.call){
                return;
            }
        }
        events.add(event);
        if(status ==-1) {
            start(c);
        }else{
            if(event!=null) event.OnDataChanged(this);
        }
    }

    /**
     * Only the first listener whose call matches is removed; breaking out avoids continuing a
     * for-each over a list that has just changed.
     */
    public void unEvent(Object _c) {
        for(MyEvents e:events){
            if(e.call!=null&&_c==e.call){
                events.remove(e);
                break;
            }
        }
    }


    /**
     * Has no effect before start has run; otherwise load runs one second later through a Handler
     * bound to the caller's Looper.
     */
    public void startSynFromServer(){
        if (status == -1) {

        }else{
            final Handler hand=new Handler();
            hand.postDelayed(new Runnable() {
                public void run() {
                    load();
                }
            },1000);
        }
    }

    /**
     * The 200 ms delay returns control to the caller before the request is built.
     */
    void start(Context c){
        status =0;
        isload=false;
        context =c;
        final Handler hand=new Handler();
        hand.postDelayed(new Runnable() {
            public void run() {
                load();
            }
        },200);
    }

    /**
     * Downloads with key "stores" and merges each returned store. An empty result leaves api.from
     * and listeners untouched, and exceptions are caught silently so isload is still reset.
     */
    void load(){
        if(isload) return;
        isload=true;
        String url=  MyLogin.getInstance().getServer()+"?action=DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl send =new DoServerUrl(context,url, new EventDownload() {
            public void onFinish(String data) {
                try {
                    if(data!=null&&data!=""&&data!=null){
                        STOAPI api =IClass.gson().fromJson(data,STOAPI.class);
                        for(CStores w:api.stores){
                            DataStores.this.add(w);
                        }
                        if(api.stores !=null&&api.stores.size()>0) {
                            DataStores.this.api.from = api.getIservertime();
                            for(MyEvents e:events){ e.OnDataChanged(DataStores.this); }
                        }
                    }
                }catch (Exception ex){
                    // ko log code loi cho nay
                }
                isload=false;
            }
            public void onError(String error) {
                isload=false;
            }
            public void onStart(String dataCatch) {

            }
        });
        send.addParaPost("key","stores");
        send.addParaPost("call",api.toJSONAPI());
        MyLogin.getInstance().doPost(send);
    }
}
