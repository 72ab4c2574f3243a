/*
 * Keeps a single shared in-memory menu of categories, groups and menu items. setEvent registers
 * listeners and, the first time (page -1), start schedules paged downloads from the server. load
 * requests each page, and addData merges it through add and remove. Pages keep coming until one
 * has no menu items, and then iservertime becomes the sync point for synFromServer. The save and
 * delete methods hand the object to its own save or delete with a callback that updates these
 * lists, calls Write and notifies every listener. Groups and items live both in the flat lists and
 * in their parent's child list, so add and remove keep both in step.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyMenus extends IClass {

    /**
     * Lazily created by getInstance and shared by all callers.
     */
    static MyMenus _instance;
   @SerializedName("status")
    public int status=-1;
    @SerializedName("categories")
    public List<CCategories> categories=null;
    @SerializedName("groups")
    public List<CMenuGroups> groups=null;
    @SerializedName("menus")
    public List<CMenuItems> menus=new ArrayList<CMenuItems>();
    @SerializedName("iservertime")
    String iservertime ="00:00 01/01/2000";
    /**
     * Parsed form of iservertime, sent as the fromtime parameter of an incremental sync.
     */
    Date synToTime =DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
    MyMenus(Context _context) {
        super(_context);
    }
    /**
     * Re-parses iservertime on every call; if parsing throws, the previously stored date is
     * returned unchanged.
     */
    public Date getSynToTime()
    {
        try {
            if(iservertime!=null&&!iservertime.equals(""))
            {
                synToTime =DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime);
            }
        } catch (Exception e) {}
        return synToTime;
    }
    /**
     * Writes only status, the categories whose status is not "DE", and iservertime; groups and
     * menus are not written. Requires categories to be non-null.
     */
    public String toJSONString()
    {

        String s= "{\"status\":"+status+",";
        s+= "\"categories\":[";
        String sitem="";
        for(int i=0;i<categories.size();i++)
        {
            CCategories o=categories.get(i);
            if(o.status.equals("DE"))continue;
            // A comma is added only before a second or later kept entry, so a skipped first entry
            // leaves no leading comma: statuses A, DE, A give "a,c".
            if(!sitem.equals(""))sitem+=",";
            sitem+=o.toJSONString();
        }
        s+= sitem+"],";
        s+= "\"iservertime\":\""+iservertime+"\"";
        s+="}";
        return s;
    }
    /**
     * Last context passed in; load and synFromServer build their requests with it.
     */
    Context context;
    public void init(Context _context)
    {
        context =_context;
        // Listeners are cleared here, so every listener must register again through setEvent after
        // this call.
        events =new ArrayList<>();
        if(categories!=null)
        {
            // Drop cached data as soon as any category belongs to another company
            boolean isfake=false;
            for(CCategories obj:categories)
            {
                // One category from a company other than the logged-in one is enough to discard
                // the whole cached menu.
                if(obj.companyid!=MyLogin.getInstance().company.companyid)
                {
                    isfake=true;
                    break;
                }
            }
            if(isfake)
            {
                // page -1 makes the next setEvent call run start and download everything again.
                page =-1;
                categories=null;
                groups=null;
                menus=new ArrayList<CMenuItems>();
                iservertime ="00:00 01/01/2000";
                synToTime =DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            }
        }
    }
    /**
     * Always resets the sync point and returns false, so start's runnable always calls load, and
     * load's onError always schedules a retry.
     */
    public boolean init()
    {
        iservertime ="00:00 01/01/2000";
        synToTime =DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return false;
    }
    /**
     * The instance is built with the login activity as its context.
     */
    public static MyMenus getInstance()
    {
        if(_instance ==null)
        {
            _instance =new MyMenus(LoginActivity.getIntance());
        }
        return _instance;
    }

    /**
     * An existing category is updated in place with replaceBy, so references to it held in other
     * lists stay valid.
     */
    public void add(CCategories c)
    {
        CCategories g=getCategories(c.getCategoriesid());
        if(g==null)
        {
            if(categories==null)
            {
                categories =new ArrayList<CCategories>();
            }
            categories.add(c);
        }
        else
        {
            g.replaceBy(c);
        }
    }
    /**
     * A new group is kept only if its category is already known and is silently dropped otherwise;
     * it inherits the category's locked state.
     */
    public void add(CMenuGroups c)
    {
        CMenuGroups g=getGroup(c.menugroupid);
        if(g==null)
        {
            CCategories Categories = getCategories(c);
            if(Categories!=null)
            {
                if(Categories.groups==null)
                {
                    Categories.groups =new ArrayList<CMenuGroups>();
                }
                c.locked=Categories.locked();
                // Appends only when indexOf finds no equal entry, so merging the same group twice
                // does not duplicate it.
                if(Categories.groups.indexOf(c)<0)
                {
                    Categories.groups.add(c);
                }
                // While groups is null the new group reaches only its category's list, and
                // getGroup will not find it.
                if(groups!=null&&groups.indexOf(c)<0)
                {
                    groups.add(c);
                }
            }
        }
        else
        {
            // A group moved to another category also moves between the categories' group lists.
            CCategories from=getCategories(g), to=getCategories(c);
            if(from!=to&&from!=null&&from.groups!=null) from.groups.remove(g);
            if(from!=to&&to!=null&&to.groups!=null) to.groups.add(g);
            g.replaceBy(c);
        }
    }
    /**
     * A new item is kept only if its group is known; it goes into both menus and the group's
     * menuitems and takes the group's locked flag.
     */
    public void add(CMenuItems c)
    {
        CMenuItems g=getMenu(c.menuitemid);
        if(g==null)
        {
            CMenuGroups Groups = getGroup(c.menugroupid);
            if(Groups!=null)
            {
                if(menus!=null)
                {
                    menus.add(c);
                }
                c.locked=Groups.locked;
                if(Groups.menuitems ==null)
                {
                    Groups.menuitems =new ArrayList<CMenuItems>();
                }
                Groups.menuitems.add(c);
            }
        }
        else
        {
            // When an existing item changes group, it is moved from the old group's list to the
            // new one before replaceBy copies the new fields onto it.
            if(g.menugroupid!=c.menugroupid)
            {
                for(CMenuGroups Groups:groups)
                {
                    if(Groups.menugroupid==g.menugroupid)
                    {
                        Groups.menuitems.remove(g);
                    }
                    if(Groups.menugroupid==c.menugroupid)
                    {
                        if(Groups.menuitems==null)Groups.menuitems=new ArrayList<CMenuItems>();
                        Groups.menuitems.add(g);
                    }
                }
            }
            // g, not c, stays in every list, so an existing item keeps its identity.
            g.replaceBy(c);
        }
    }
    /**
     * Drops the category's groups from the flat groups list only; their items stay in menus.
     */
    public void remove(CCategories c)
    {
        if(groups!=null)
        {
            // The index is not advanced after a removal, so the element that shifts into slot i is
            // also checked: groups with categoriesid 5, 5, 7 and c id 5 leave only 7.
            int i=0; while(i<groups.size())
            {
                if(groups.get(i).categoriesid==c.getCategoriesid())
                {
                    groups.remove(i);
                    continue;
                }
                i++;
            }
        }
        if(categories!=null)
        {
            categories.remove(c);
        }
    }
    public void remove(CMenuGroups c)
    {
        // The cached group is the one the lists hold, not a copy with the same id.
        if(getGroup(c.menugroupid)!=null) c=getGroup(c.menugroupid);
        if(menus!=null)
        {
            // Same index loop as remove(CCategories): every item of the group leaves the flat
            // menus list.
            int i=0; while(i<menus.size())
            {
                if(menus.get(i).menugroupid==c.menugroupid)
                {
                    menus.remove(i);
                    continue;
                }
                i++;
            }
        }
        CCategories Categories=getCategories(c);
        if(Categories!=null&&Categories.groups!=null)
        {
            Categories.groups.remove(c);
        }
        if(groups!=null)
        {
            groups.remove(c);
        }
    }
    /**
     * Relies on list remove matching the object, not the id, in both menus and the group's
     * menuitems.
     */
    public void remove(CMenuItems c)
    {
        if(menus!=null)
        {
            menus.remove(c);
        }
        CMenuGroups Groups=getGroup(c.menugroupid);
        if(Groups!=null&&Groups.menuitems!=null)
        {
            Groups.menuitems.remove(c);
        }
    }
    /**
     * Returns "" both when nothing is loaded and when the id is unknown.
     */
    public String getCategoriesName(int categoriesid)
    {
        if(categories==null)return "";
        for(CCategories r:categories)
        {
            if(r.getCategoriesid()==categoriesid)return r.getCategoriesname();
        }
        return "";
    }

    public CCategories getCategories(int categoriesid)
    {
        if(categories==null)return null;
        for(CCategories r:categories)
        {
            if(r.getCategoriesid()==categoriesid)return r;
        }
        return null;
    }
    public CCategories getCategories(CMenuGroups Groups)
    {
        if(categories==null)return null;
        for(CCategories r:categories)
        {
            if(r.getCategoriesid()==Groups.categoriesid)return r;
        }
        return null;
    }
    public CMenuGroups getGroup(int menugroupid)
    {
        if(groups==null)return null;
        for(CMenuGroups c:groups)
        {
            if(c.menugroupid==menugroupid)return c;
        }
        return null;
    }

    /**
     * Counts only unlocked items; returns 0 when menus is null.
     */
    public int getCountAll()
    {
        int i=0;
        if(menus==null)return 0;
        for(CMenuItems r:menus)
        {
            if(!r.locked)i++;
        }
        return i;
    }
    public CMenuItems getMenu(int menuitemid)
    {
        if(menus==null)return null;
        for(CMenuItems r:menus)
        {
            if(r.menuitemid==menuitemid)return r;
        }
        return null;
    }
    /**
     * Compares trimmed, lower-cased numbers, so " a1" matches "A1"; items with no number are
     * skipped, and menuno must be non-null.
     */
    public CMenuItems getMenuByNo(String menuno)
    {
        for(CMenuItems r:menus)
        {
            String no=r.getMenuitemno();
            if(no==null)continue;
            if(no.trim().toLowerCase().equals(menuno.trim().toLowerCase()))return r;
        }
        return null;
    }
    /**
     * Returns true when another item that is not deleted already uses menuno. Unlike getMenuByNo,
     * the match is exact, with no trim and no case folding. An empty menuno never conflicts, and
     * the item itself, matched by id, does not count.
     */
    public boolean checkNo(String menuno,CMenuItems menu)
    {
        for(CMenuItems r:menus)
        {
            if(r.menustatus.equals("DE"))continue;
            if(!menuno.equals("")&&menuno.equals(r.getMenuitemno()))
            {
                if(r.menuitemid!=menu.menuitemid)return true;
            }
        }
        return false;
    }
    /**
     * Returns the photo of the first item in the group that has one; otherwise it decodes the
     * no-photo drawable again on each call.
     */
    public Bitmap getIconGroup(Context context,int menugroupid)
    {
        for(CMenuItems menu:menus)
        {
            if(menu.menugroupid==menugroupid)
            {
                if(menu.getPhoto()!=null)
                {
                    return menu.getPhoto();
                }
            }
        }
        return BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_nophoto);
    }
    /**
     * The cache is updated, and e.OnSaved called, only while categories is loaded. Write and the
     * listener notification run in every success case.
     */
    public void save(final Context context, CCategories c, final MyEvents e)
    {

        c.save(new MyEvents()
        {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                if(categories!=null) {
                    CCategories r=(CCategories)obj;
                    CCategories Categories=getCategories(r.getCategoriesid());
                    if(Categories!=null)
                    {
                        Categories.replaceBy(r);
                    }
                    else
                    {
                        categories.add(r);
                    }
                    if(e!=null)e.OnSaved(obj);
                    if(r.groups!=null)for(CMenuGroups group:r.groups)
                    {
                        // All groups of a category whose partid is -2 become locked, and each item
                        // of those groups in menus copies its group's flag.
                        group.locked = (r.partid==-2);
                        for(CMenuItems item:menus)
                        {
                            if(item.menugroupid==group.menugroupid)
                            {
                                item.locked=group.locked;
                            }
                        }
                    }
                }
                Write(context);
                for(MyEvents event:events) {event.OnDataChanged(obj);}
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(e!=null)e.OnFail(obj);
            }
        });
    }
    /**
     * Deletes the category, and its groups through remove(CMenuGroups), which also drops their
     * items. e is told before the listeners.
     */
    public void delete(final Context context, CCategories g, final MyEvents e)
    {

        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                CCategories r=(CCategories)obj;
                // Iterates over a copy because remove(CMenuGroups) shrinks groups, which would
                // break iteration over the live list.
                if (groups != null) for (CMenuGroups grp : new ArrayList<CMenuGroups>(groups)) if (grp.categoriesid == r.getCategoriesid()) remove(grp);
                if (categories != null) categories.remove(obj);
                Write(context);
                if (e != null) e.OnDeleted(obj);
                for(MyEvents event : events)
                {
                    event.OnDataChanged(obj);
                }
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (e != null) e.OnFail(obj);
            }
        });
    }

    /**
     * On success add either attaches the group or moves an existing one to its new category;
     * e.OnSaved runs only while categories is loaded.
     */
    public void save(final Context context, CMenuGroups g, final MyEvents e)
    {

        g.save(new MyEvents()
        {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                if(categories!=null) {
                    add((CMenuGroups)obj);
                    if(e!=null)e.OnSaved(obj);
                }
                Write(context);
                for(MyEvents event:events) {event.OnDataChanged(obj);}
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(e!=null)e.OnFail(obj);
            }
        });
    }
    /**
     * On success the group and all its items leave the cache before Write, e and the listeners
     * run.
     */
    public void delete(final Context context, CMenuGroups g, final MyEvents e)
    {

        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                remove((CMenuGroups)obj);
                Write(context);
                if(e!=null)e.OnDeleted(obj);
                for(MyEvents event : events)
                {
                    event.OnDataChanged(obj);
                }
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if(e!=null)e.OnFail(obj);
            }
        });
    }
    /**
     * On success add inserts or updates the item, then Write runs, then e and every listener are
     * notified.
     */
    public void save(final Context context, CMenuItems g, final MyEvents e)
    {

        g.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);

                add((CMenuItems)obj);
                Write(context);
                if(e!=null)e.OnSaved(obj);
                for(MyEvents event : events)
                {
                    event.OnDataChanged(obj);
                }
            }

            @Override
            public void OnFail(Object obj) {

                super.OnFail(obj);
                if(e!=null)e.OnFail(obj);
            }
        });
    }
    /**
     * On success the item leaves menus and its group's list, then Write, e and the listeners run.
     */
    public void delete(final Context context, CMenuItems g, final MyEvents e)
    {
        g.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {

                super.OnDeleted(obj);

                remove((CMenuItems)obj);
                Write(context);
                if(e!=null)e.OnDeleted(obj);
                for(MyEvents event : events)
                {
                    event.OnDataChanged(obj);
                }
            }

            @Override
            public void OnFail(Object obj) {

                super.OnFail(obj);
                if(e!=null)e.OnFail(obj);
            }
        });
    }
    /**
     * Listeners told of every change; setEvent adds to it, and init(Context) replaces it with an
     * empty list.
     */
    List<MyEvents> events=new ArrayList<MyEvents>();
    /**
     * A listener is ignored if an existing listener has the same non-null call. Otherwise it is
     * added, and either the first download starts (page -1) or the listener immediately gets the
     * current data.
     */
    public void setEvent(Context _context,MyEvents event)
    {
        context =_context;
        for(MyEvents item:events)
        {
            if(item.call==null)continue;
            if(event.call==item.call)
            {
                return;
            }
        }
        events.add(event);
        if(page ==-1)
        {
            start(_context);
        }
        else
        if(event!=null)
        {
            event.OnDataChanged(this);
        }
    }
    /**
     * Clears the cached lists, then starts a full download; start's init call also resets the sync
     * point.
     */
    public void reset(Context context)
    {
        this.context =context;
        page = -1;
        isload=false;
        categories=null;
        groups=null;
        menus=new ArrayList<CMenuItems>();
        start(context);
    }
    /**
     * The 200 ms delay runs on a Handler bound to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    public void startSynFromServer()
    {
        Handler handler=new Handler();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                synFromServer();
            }
        };
        handler.postDelayed(runnable,200);
    }
    void synFromServer()
    {
        // Skips when a request is already running, or when start has not run yet.
        if(isload||page==-1)return;
        if(iservertime.endsWith("2000"))return;
        isload =true;
        String url= MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl doServer=new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onError(String data) {
                isload =false;
            }

            @Override
            public void onStart(String data) {

            }

            @Override
            public void onFinish(String data) {

                try {
                    if(data!=null&&data!=""&&data!=null)
                    {
                        Gson g=IClass.gson();
                        MyMenus obj=g.fromJson(data, MyMenus.class);
                        addData(obj);
                    }
                }
                catch (Exception e){}
                isload =false;
            }
        });
        doServer.addParaPost("key","menus");
        // Asks only for changes since synToTime; the reply is merged by addData just like a page.
        doServer.addParaPost("fromtime", DBAsync.toDisplayDateTime(synToTime));
        MyLogin.getInstance().doPost(doServer);
    }
    /**
     * Marks the load as running at page 0 before posting. After 200 ms the runnable calls load,
     * because init returns false. The instance also registers itself as a DataMaterials listener.
     */
    void start(Context context)
    {
        page =0;
        isload=true;
        this.context =context;
        Handler handler=new Handler();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                if(!init())
                    load();
                else
                    startSynFromServer();
            }
        };
        handler.postDelayed(runnable,200);


        MyEvents event=new MyEvents(this)
        {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
            }
        };
        DataMaterials.getInstance().setEvent(context,event);
    }
    /**
     * -1 until start runs; from then on it is the index of the next page to request.
     */
    int page =-1;
    /**
     * True while a download or sync request is outstanding; both callbacks of each request clear
     * it.
     */
    boolean isload =false;
    /**
     * Requests page number page; a failed or unreadable reply schedules the same page again after
     * 30 seconds.
     */
    void load()
    {

        String url= MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl doServer=new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onError(String data) {
                isload =false;
                // init returns false, so every error retries in 30 seconds and also resets the
                // sync point.
                if(!init()) {
                    Handler handler=new Handler();
                    Runnable runnable=new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    };
                    handler.postDelayed(runnable,30000);
                }
            }

            @Override
            public void onStart(String data) {

            }

            @Override
            public void onFinish(String data) {

                try {
                    if(data!=null&&data!=""&&data!=null)
                    {
                        Gson g=IClass.gson();
                        MyMenus obj=g.fromJson(data, MyMenus.class);
                        addData(obj);
                    }
                }
                catch (Exception e){
                    // A page that cannot be read is requested again after 30 s, like a failed download.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    },30000);
                    Log.d("ER", String.valueOf(e.getMessage()), e);}
                isload =false;
            }
        });
        doServer.addParaPost("key","menus");
        doServer.addParaPost("page",page+"");
        MyLogin.getInstance().doPost(doServer);
    }
    /**
     * Order matters: categories first, then groups, then items, because add of a group needs its
     * category and add of an item needs its group.
     */
    void addData(MyMenus obj)
    {
        if(categories==null)
        {
            // The first reply is taken whole, including categories marked "DE"; later replies add
            // or remove each category by its status.
            categories =obj.categories;
        }
        else
        {
            if(obj.categories!=null) {
                for (CCategories r : obj.categories)
                {
                    // Status "DE" removes the entry and any other status adds or updates it;
                    // groups and items below follow the same rule.
                    if(!r.status.equals("DE"))
                        add(r);
                    else
                        remove(r);
                }
            }
        }
        if(groups ==null)groups =new ArrayList<CMenuGroups>();
        if(obj.groups!=null) {
            for (CMenuGroups r : obj.groups) {
                if(!r.status.equals("DE"))
                    add(r);
                else
                    remove(r);
            }
        }
        for (CMenuItems item : obj.menus)
        {
            if(item!=null&&!item.menustatus.equals("DE"))
                add(item);
            else
            if(item!=null&&item.menustatus.equals("DE"))
                remove(item);
        }
        for(MyEvents event : events)
        {
            event.OnDataChanged(this);
        }
        // A reply with items requests the next page after 2 s, which also holds for replies to
        // synFromServer, since page stays non-negative. A reply with no items ends paging: pages 0
        // and 1 with items and an empty page 2 give three requests, then the sync point is set.
        if(obj.menus.size()>0&& page >=0)
        {
            page++;
            Handler handler=new Handler();
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    load();
                }
            };
            handler.postDelayed(runnable,2000);
        }
        else
        {
            // Stores the reply's server time and its parsed date in one step.
            synToTime =DBAsync.getDateTimeFromStringHHmmDDMMYYYY(iservertime=obj.iservertime);
        }
    }
    /**
     * Returns true without storing anything; every save and delete callback calls it.
     */
    @Override
    public  boolean Write(Context context)
    {
        return true;
    }
}
