/*
 * Shows a scrolling list of server events with id-based paging and a text search. A load posts the
 * newest page through loadT; the first result builds Adapter_Events, which records its first and
 * last event ids in eventid and eventidMin, and later top results are prepended. Reaching the list
 * bottom posts loadB with eventidMin to append older events, and bwaiting lets only one such
 * request run at a time. While the search field holds text, reloads and paging are skipped and the
 * search button fills the list with matches; clearing the field calls refresh, which resets both
 * ids and the adapter before reloading.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.EventDownload;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyEventsManagerView extends BaseMainView {
    /**
     * Id of the first event shown, posted with each top request; -1 means no page has been bound
     * since the last refresh.
     */
    int eventid = -1;
    /**
     * Id of the last event shown, posted with each bottom request; while it is -1 the
     * bottom-scroll listener requests nothing.
     */
    int eventidMin = -1;
    /**
     * True while an older-page request is pending, so repeated scroll callbacks at the bottom
     * start only one; cleared when that request finishes or fails.
     */
    boolean bwaiting = false;
    /**
     * The events list, which the scroll listener also uses to test whether it can scroll further.
     */
    ListView mLvType = null;
    /**
     * Posts eventid to the top-events action and binds the result at the top. The waitstart here
     * is matched by waitstop in both callbacks, and a parse or bind failure is swallowed before
     * waitstop runs, so the wait state still ends. When pAdapter is null (first load or after
     * refresh), the result becomes the whole list.
     */
    Runnable loadT=new Runnable() {
        @Override
        public void run() {
            try {

                waitstart();
                String s = MyLogin.getInstance().getServer() + "?action=RES_GETTOPEVENTS&keycode=" + MyLogin.getInstance().keycode;
                DoServerUrl doh = new DoServerUrl(context, s, new EventDownload() {
                    @Override
                    public void onStart(String dataCatch) {

                    }

                    @Override
                    public void onFinish(String dataCatch) {
                        try {


                            if (dataCatch != null && dataCatch != "") {
                                if(dataCatch!=null) {
                                    MyData pst = null;
                                    Gson gson = IClass.gson();

                                    // Gson maps the JSON "list" array to MyData.Events and
                                    // "status" to status; malformed JSON throws and is caught
                                    // below, leaving the list as it was.
                                    pst = gson.fromJson(dataCatch, MyData.class);

                                    bindData(pst,true);
                                }
                            }
                        }
                        catch (Exception ignored) {

                        }
                        waitstop();
                    }

                    @Override
                    public void onError(String error) {
                        bwaiting = false;
                        waitstop();
                    }
                });


                doh.addParaPost("eventid", "" + eventid);

                MyLogin.getInstance().doPost(doh);
            }
            catch (Exception ignored) {
            }


        }
    };
    /**
     * Posts eventidMin to the last-events action and appends the result. Only the scroll listener
     * schedules it, after setting bwaiting, and unlike loadT it shows no wait state.
     */
    Runnable loadB=new Runnable() {
        @Override
        public void run() {
            try {

                String s = MyLogin.getInstance().getServer() + "?action=RES_GETLASTEVENTS&keycode=" + MyLogin.getInstance().keycode;
                DoServerUrl doh = new DoServerUrl(context, s, new EventDownload() {
                    @Override
                    public void onStart(String dataCatch) {

                    }

                    @Override
                    public void onFinish(String dataCatch) {
                        try {
                            {
                                if (dataCatch != null && dataCatch != "") {
                                    if (dataCatch != null) {
                                        MyData pst = null;
                                        Gson gson = IClass.gson();

                                        pst = gson.fromJson(dataCatch, MyData.class);

                                        bindData(pst, false);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {

                        }
                        // Released whether or not the page could be bound, so a later bottom
                        // scroll can ask again.
                        bwaiting = false;
                    }

                    @Override
                    public void onError(String error) {
                        bwaiting = false;
                    }
                });

                doh.addParaPost("eventid", "" + eventidMin);

                MyLogin.getInstance().doPost(doh);
            }
            catch (Exception ex) {

            }


        }
    };
    /**
     * Inflates the events layout into screen at full size, then wires the search field, the
     * bottom-paging scroll listener and the search button.
     */
    public MyEventsManagerView(Activity _context, ViewGroup screen, boolean showlog) {
        super(_context);
        this.captionText = _context.getString(R.string.zapos_events_of_the_system).toUpperCase();
        this.isDialog = false;



        LayoutInflater li = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = (ViewGroup) li.inflate(R.layout.abires_layout_events, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.leftMargin = 0;
        p.topMargin = 0;
        mView.setLayoutParams(p);
        screen.addView(mView);

        // Non-empty text shows the search button; emptying the field calls refresh, which reloads
        // the normal paged list because isSearch is then false.
        EditText tfTextSearch=(EditText) mView.findViewById(R.id.tfTextSearch);
        tfTextSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                ViewGroup mSearch = (ViewGroup) mView.findViewById(R.id.btnFind);
                if (s.toString().length() > 0)
                    mSearch.setVisibility(View.VISIBLE);
                else {
                    refresh();
                    mSearch.setVisibility(View.GONE);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public  void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        try {
            mLvType = (ListView) mView.findViewById(R.id.lst_list);
            // A ViewTreeObserver scroll listener fires when anything in the view tree scrolls, so
            // each callback re-tests the list's own position.
            mLvType.getViewTreeObserver()
                    .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                        @Override
                        public void onScrollChanged() {
                            // Search results are not paged, so scrolling starts no requests while
                            // the field has text.
                            if(isSearch())
                                return;

                            // at the bottom of the list: load older events
                            if (!mLvType.canScrollVertically(1)) {
                                // eventidMin>=0 means a page with at least one event has been
                                // bound. bwaiting is set before posting, so later callbacks at the
                                // same bottom position start nothing.
                                if(eventidMin>=0 && !bwaiting ) {
                                    bwaiting=true;
                                    // Posting moves the request out of the scroll callback; loadB
                                    // clears bwaiting on finish or error.
                                    new Handler().postDelayed(loadB, 10);
                                }

                            } else if (!mLvType.canScrollVertically(-1)) {
                                // we are on top of listview
                                if(eventid>=0 ) {
                                    if (!bwaiting) {
                                    }
                                }
                            }
                        }
                    });
        }
        catch (Exception ignored) {
        }

        ViewGroup btnFind = (ViewGroup) mView.findViewById(R.id.btnFind);
        btnFind.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on finger release and returns true so the whole gesture is consumed;
                // an empty field sends nothing.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    EditText tfTextSearch = (EditText) mView.findViewById(R.id.tfTextSearch);
                    if(tfTextSearch.getText().toString().length()>0) {
                        waitstart();
                        String s = MyLogin.getInstance().getServer() + "?action=RES_GETSEARCHEVENTS&keycode=" + MyLogin.getInstance().keycode;
                        DoServerUrl doh = new DoServerUrl(context, s, new EventDownload() {
                            @Override
                            public void onStart(String dataCatch) {

                            }

                            @Override
                            public void onFinish(String dataCatch) {
                                try {


                                    if (dataCatch != null && dataCatch != "") {
                                        MyData pst = null;
                                        Gson gson = IClass.gson();

                                        pst = gson.fromJson(dataCatch, MyData.class);

                                        bindSearch(pst);

                                    }
                                }
                                catch (Exception ignored) {

                                }
                                waitstop();
                            }

                            @Override
                            public void onError(String error) {
                                waitstop();
                            }
                        });

                        // Matches arrive through bindSearch, which replaces the list rather than
                        // adding to it.
                        doh.addParaPost("text", tfTextSearch.getText().toString());

                        MyLogin.getInstance().doPost(doh);
                    }
                }

                return true;
            }
        });
    }
    /**
     * True when the search field has any text at all, including only spaces.
     */
    boolean isSearch(){
        EditText tfTextSearch = (EditText) mView.findViewById(R.id.tfTextSearch);
        return tfTextSearch.getText().toString().length()>0;
    }

    /**
     * Resets paging: with pAdapter null, the next top result builds a fresh adapter that sets
     * eventid and eventidMin again from its first and last items.
     */
    @Override
    public void refresh() {
        super.refresh();
        eventid = -1;
        eventidMin = -1;
        pAdapter = null;
        onReloadData();
    }

    @Override
    public void onOrderReload(long orderid) {

        // Any order reload refreshes the top of the list, whatever orderid is.
        onReloadData();

    }

    @Override
    public void onReloadData() {
        // A true result from showWarringLocked cancels the load.
        if(showWarringLocked("OVERVIEW"))
            return;

        // Reloads are skipped during a search, so top events are not mixed into the matches on
        // screen.
        if(isSearch())
            return;

        // The 100 ms delay runs loadT on a later pass of this thread's looper, after this call has
        // returned.
        new Handler().postDelayed(loadT, 100);
    }

    /**
     * Shared by paging and search; null means the next bound result becomes the whole list.
     */
    Adapter_Events pAdapter = null;
    /**
     * The first result creates and attaches the adapter; later ones swap the whole list through
     * setData, which leaves eventid and eventidMin unchanged.
     */
    void bindSearch(MyData Events) {
        if(pAdapter ==null) {
            pAdapter = new Adapter_Events(context, Events);
            ListView lst = (ListView) mView.findViewById(R.id.lst_list);
            lst.setAdapter(pAdapter);
        }
        else{
            pAdapter.setData(Events);

        }

    }
    /**
     * Once an adapter exists, top chooses prepend (loadT) or append (loadB); clearing bwaiting
     * here also releases the guard after a top load.
     */
    void bindData(MyData Events, boolean top) {
        if(pAdapter ==null) {
            pAdapter = new Adapter_Events(context, Events);
            ListView lst = (ListView) mView.findViewById(R.id.lst_list);
            lst.setAdapter(pAdapter);
        }
        else{
            if(top)
               pAdapter.addTopData(Events);
            else
               pAdapter.addBottomData(Events);
        }
        bwaiting=false;
    }
    /**
     * Backs the list with MyData's Events list and fills each row from the item layout.
     */
    class Adapter_Events extends BaseAdapter
    {
        private Context context;
        List<Events> Events = null;

        /**
         * Example: a page with ids [9,8,7] sets eventid=9 and eventidMin=7, while an empty page
         * leaves both at -1. A null list throws here, and the callers' catch blocks absorb it.
         */
        public Adapter_Events(Context context, MyData pData)
        {
            this.context = context;
            Events =pData.Events;
            if(pData.Events.size()>0)
                eventid = pData.Events.get(0).eventid;
            if(pData.Events.size()>0)
                eventidMin = pData.Events.get(pData.Events.size()-1).eventid;
        }
        /**
         * Replaces the list reference wholesale and redraws.
         */
        public void setData(MyData pData){
            Events =pData.Events;

            notifyDataSetChanged();
        }
        public void addTopData(MyData pData){
            // The batch is inserted at the top in its own order: [5,4,3] on [2,1] gives
            // [5,4,3,2,1], and eventid takes the batch's first id, 5.
            int i = 0;
            for (Events c:pData.Events) {
                Events.add(i++,c);
            }
            if(pData.Events.size()>0)
                eventid = pData.Events.get(0).eventid;
            notifyDataSetChanged();
        }
        /**
         * Appends in batch order and leaves eventidMin at the last appended id: [2,1] added after
         * [5,4,3] sets eventidMin=1, and an empty batch keeps the old value.
         */
        public void addBottomData(MyData pData){
            for (Events c:pData.Events) {
                Events.add(c);

                eventidMin = c.eventid;
            }

            notifyDataSetChanged();
        }
        @Override
        public int getCount()
        {
            return Events.size();
        }

        @Override
        public Object getItem(int position)
        {
            return Events.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id, so every row's id shifts whenever addTopData prepends
            // rows.
            return position;
        }

        /**
         * Rows reuse convertView's ViewHolder to skip inflation and lookups; only newly inflated
         * rows go through ZScreen.applyScreenSize.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            ViewHolder holder = null;
            Events mE = Events.get(position);

            if (convertView == null)
            {

                holder         = new ViewHolder();
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view                 = li.inflate(R.layout.aaires_item_event, null);
                holder.image         = (ImageView) view.findViewById(R.id.imgQueue);
                holder.lbName = (TextView) view.findViewById(R.id.lbName);
                holder.txtTelephone                 = (TextView) view.findViewById(R.id.txtTelephone);
                holder.txtRoleName          = (TextView) view.findViewById(R.id.txtRoleName);

                view.setTag(holder);
                ZScreen.applyScreenSize(view);
            }
            else
            {
                holder        = (ViewHolder) convertView.getTag();
                view                = convertView;
            }
            // Each text is set on every call, because a recycled row still holds the previous
            // item's values.
            holder.lbName.setText(mE.eventtime);
            holder.txtTelephone.setText(mE.byuser);
            holder.txtRoleName.setText(mE.eventname);

            return view;
        }
        class ViewHolder
        {
            ImageView image;
            TextView lbName;
            TextView txtTelephone;
            TextView txtRoleName;
        }

    }
    /**
     * Gson target for every server response here.
     */
    class MyData
    {
        @SerializedName("list")
        public List<Events> Events;
        @SerializedName("status")
        public int status;
    }
    /**
     * One event as sent by the server.
     */
    public class Events
    {
        @SerializedName("eventid")
        public int eventid;
        @SerializedName("eventname")
        public String eventname;
        @SerializedName("byuser")
        public String byuser;
        @SerializedName("eventtime")
        public String eventtime;

        /**
         * Row cached by getView; it is built at most once per Events object.
         */
        ViewGroup view = null;

        /**
         * Builds a vertical wrapper holding one item layout filled with time, user and event name.
         * Later calls return the cached view, even when given another ctx.
         */
        public ViewGroup getView(final Context ctx) {
            if (view == null) {
                LinearLayout item = new LinearLayout(ctx);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.aaires_item_event, null);
                item.addView(view);
                TextView tv = (TextView) view.findViewById(R.id.lbName);
                tv.setText(eventtime);
                tv = (TextView) view.findViewById(R.id.txtTelephone);
                tv.setText((byuser));
                tv = (TextView) view.findViewById(R.id.txtRoleName);
                tv.setText((eventname));

                this.view = item;
            }
            return view;
        }


    }
}
