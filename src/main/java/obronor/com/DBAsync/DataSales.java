/*
 * Keeps one process-wide list of CSales records that is read from a per-company local file and
 * merged with records downloaded from the server. Entries whose status is "DE" are treated as
 * removals: they are not inserted, they remove any matching entry, and toJSONString leaves them
 * out. Listeners register through setEvent and are keyed by their call object. They receive
 * OnDataChanged after downloads, saves, deletes and updates. The status field drives loading: -1
 * means no download has started, and start moves it to 0 before it schedules load. A lookup on an
 * empty list that has never loaded also triggers start.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.API.PARAPI;
import obronor.com.DBAsync.API.SAAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CSales;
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

public class DataSales extends IClass {

    /**
     * Built lazily by getInstance with the login activity as its context.
     */
    static DataSales _instance =  null;
    /**
     * -1 until start runs; after that start, getUnitName, get and setEvent no longer trigger a
     * download, and startSynFromServer begins to work.
     */
    @SerializedName("status")
    public int status=-1;
    @SerializedName("sales")
    public List<CSales> sales = new ArrayList<CSales>();
    @SerializedName("iservertime")
    String iservertime="00:00 01/01/2000";

    /**
     * Computed once from the default time string; init(Context) and init() recompute it whenever
     * they change iservertime.
     */
    Date synToTime= DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
    /**
     * Listeners notified through OnDataChanged; setEvent refuses a second listener with the same
     * non-null call.
     */
    List<MyEvents> events= new ArrayList<MyEvents>();
    /**
     * Set while a download is running, so a second load call returns at once instead of sending
     * another request.
     */
    boolean isload=false;
    /**
     * Request descriptor whose JSON form becomes the "call" POST parameter; load writes the server
     * time of each non-empty response into its from field.
     */
    PARAPI api=new PARAPI("");

    public static DataSales getInstance(){
        if(_instance==null){
            _instance=new DataSales(LoginActivity.getIntance());
        }
        return _instance;
    }

    DataSales(Context _c){
        super(_c);
    }

    /**
     * Builds the JSON by hand and skips "DE" entries. For example, three sales with the middle one
     * "DE" give {"status":s,"sales":[a,c],"iservertime":"..."}. The comma is added only once cStr
     * is non-empty, so no leading comma appears.
     */
    public String toJSONString(){
        String json="{\"status\":" + status + ",";
        json = json + "\"sales\":[";
        String cStr="";
        if(sales!=null){
            for(int i=0;i<sales.size();i++){
                CSales c=sales.get(i);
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
     * Replaces the context and drops every listener. Cached data is kept only if every sale
     * belongs to the logged-in company. An empty but non-null list passes that check and keeps its
     * status; otherwise the cache resets to status -1 and the default time.
     */
    public void init(Context _c){
        context =_c;
        events = new ArrayList<MyEvents>();
        if(sales!=null){
            // giu du lieu neu tat ca thuoc cong ty hien tai
            boolean same=true;
            for(CSales b:sales){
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
        sales = new ArrayList<CSales>();
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
    }
    /**
     * Loads the cache from the file named by the company id, under the company's dbfile folder
     * when one is set (e.g. "db/12"). It returns true only when Read returns text; otherwise it
     * resets just the sync time and leaves the list unchanged.
     */
    public boolean init(){
        if(context!=null && MyLogin.getInstance().company!=null){
            String filename= "" + MyLogin.getInstance().company.companyid;
            String dbfile= MyLogin.getInstance().company.getDbfile();
            if(dbfile!=null && !dbfile.equals("")){
                filename=dbfile+"/"+filename;
            }
            String jsonString = Read(context, filename, "DataSales");
            if (jsonString!="") {
                // The fields are copied from a temporary instance, so listeners and the context on
                // the singleton are kept.
                DataSales w = IClass.gson().fromJson(jsonString, DataSales.class);
                sales = w.sales;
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
     * Reports success without writing anything, so the cache is never saved to the file by this
     * method.
     */
    @Override
    public boolean Write(Context context) {
        return true;
    }
    /**
     * Merges one record by saleid: a new non-"DE" record is appended, an existing one is updated
     * in place through replaceBy, and "DE" removes it. Listeners are not notified here. Because
     * get may call start, adding into an empty cache that has never loaded schedules a download.
     */
    public void add(CSales c){
        CSales p =   get(c.saleid);
        if(p==null){//them moi vao neu khong xoa
            if(!c.status.equals("DE")){
              this.sales.add(c);
            }
        }else{
            if(!c.status.equals("DE")) {
                p.replaceBy(c);
            }else{//remove phan tu
                this.sales.remove(p);
            }
        }
    }
    /**
     * Removes the cached instance that has the same saleid, not the argument itself, and passes
     * that removed instance to listeners.
     */
    public void remove(CSales obj){
        CSales w = get(obj.saleid);
        if(w!=null) {
            this.sales.remove(w);
            for(MyEvents e:events){ e.OnDataChanged(w); }
        }
    }

    /**
     * Returns "" when the id is not found. It also kicks off the first download if nothing has
     * been loaded yet.
     */
    public String getUnitName(int saleid){
        if(sales!=null){
           for(CSales w:sales){
               if(w.saleid ==saleid ) return w.getSalename();
           }
            if(sales.size()==0&&status==-1){
                start(context);
            }
        }
        return "";
    }
    public CSales get(int saleid){
        if(sales!=null){
            for(CSales w:sales){
                if(w.saleid ==saleid ) return w;
            }
            if(sales.size()==0&&status==-1){
                start(context);
            }
        }
        return null;
    }

    /**
     * The cache is updated from the saved object before the caller's event hears OnSaved, so the
     * caller already sees the new data in the list.
     */
    public void save(CSales g, MyEvents event){
        g.save(new MyEvents(){

            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                DataSales.this.update((CSales)obj);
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
     * A deleted record comes back through update, which removes it when its status is "DE".
     */
    public void delete(CSales g,MyEvents event){
        g.delete(new MyEvents(){
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                DataSales.this.update((CSales)obj);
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
     * A null argument only tells listeners, with the whole cache as payload, that data changed.
     * "DE" goes through remove, which notifies with the removed entry. Any other record is added
     * or replaced and then sent to listeners.
     */
    public void update(CSales obj){
        if(obj!=null) {
            if(obj.status.equals("DE")){
                remove(obj);
            }else{
                CSales w = get(obj.saleid);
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
     * A listener with a null call is never matched, so it is added again on each call. A newly
     * added listener either starts the first download or at once receives the current cache.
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
     * The loop stops after the first match because removing from the list while a for-each
     * continues over it would throw ConcurrentModificationException.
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
     * Does nothing before the first start. Afterwards it schedules load one second later on the
     * calling thread's Handler, so it must be called from a thread with a Looper.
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
     * Marks loading as started and clears isload so the load 200 ms later is not blocked by an
     * earlier run.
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
     * Posts key "sales" to the login server. On success each returned record is merged through
     * add. Only a non-empty response advances api.from and notifies listeners. Parse errors are
     * swallowed, and isload is cleared on both finish and error.
     */
    void load(){
        if(isload) return;
        isload=true;
        String url=  MyLogin.getInstance().getServer()+"?action=DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl send =new DoServerUrl(context,url, new EventDownload() {
            public void onFinish(String data) {
                try {
                    if(data!=null&&data!=""&&data!=null){
                        SAAPI api =IClass.gson().fromJson(data,SAAPI.class);
                        for(CSales w:api.sales){
                            DataSales.this.add(w);
                        }
                        if(api.sales !=null&&api.sales.size()>0) {
                            DataSales.this.api.from = api.getIservertime();
                            for(MyEvents e:events){ e.OnDataChanged(DataSales.this); }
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
        send.addParaPost("key","sales");
        send.addParaPost("call",api.toJSONAPI());
        MyLogin.getInstance().doPost(send);
    }
}
