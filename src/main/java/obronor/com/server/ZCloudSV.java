/*
 * Keeps one Socket.IO link between the app and its sync server and turns server events into local
 * data refreshes, printer list changes, callback results and listener notifications. getInstance
 * hands out a shared instance whose constructor builds the socket only when a company is logged
 * in. init then stores the Activity, resets the listener list, schedules start() and initializes
 * the data singletons. The delayed start Runnable removes old handlers, registers one handler per
 * event name and connects. Each handler hops to the UI thread through context.runOnUiThread.
 * Callers use post and get to send requests; the reply arrives on "return" and goes to the single
 * most recently given CallBack.
 */
package obronor.com.server;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataPartners;
import obronor.com.DBAsync.DataParts;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.DataStores;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.DataWallet;
import obronor.com.DBAsync.MyCBills;
import obronor.com.DBAsync.MyFloors;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.CallBack;
import obronor.com.events.EventServer;
import obronor.com.server.untils.Until;
import obronor.com.tools.printer.Printer;
import obronor.com.zaposvn.LoginActivity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;

public class ZCloudSV {
    /**
     * Activity used for UI-thread hops, printer lookups and ads; it is LoginActivity's instance
     * until init replaces it.
     */
    Activity context;
    /**
     * Listeners notified of data changes, room joins, connects and disconnects; setEvent adds to
     * it and init replaces it.
     */
    List<EventServer> events;
    /**
     * Socket the handlers and emit calls use; it stays null when no company was logged in, and
     * then start() does nothing.
     */
    Socket mSocket;
    static ZCloudSV _instance;
    /**
     * Time of the last "logon" or init; the "logon" handler reports the time elapsed since then to
     * listeners.
     */
    long lastOnlineTime;
    Socket _mSocket = null;
    /**
     * Lazily creates the shared instance without synchronization, so it is meant to be called from
     * a single thread.
     */
    public static ZCloudSV getInstance() {
        if (_instance == null) _instance = new ZCloudSV();
        return _instance;
    }
    public  ZCloudSV() {
        try {
            // No socket is built without a logged-in company, because the login message sent on
            // connect needs company fields.
            if(MyLogin.getInstance().company != null ) {
                IO.Options opts = new IO.Options();
                // Automatic reconnection every 3000 ms. A timeout of -1 is passed to the client's
                // connect timeout setting.
                opts.reconnection = true;
                opts.reconnectionDelay = 3000;
                opts.timeout = -1;
                _mSocket = IO.socket("http://" + MyLogin.getInstance().serverSocket + ":" + MyLogin.getInstance().port,opts);
            }
            mSocket = _mSocket;

        }
        catch (Exception ex){
            // A failure only gets logged; mSocket may then stay null, which start() and
            // isConnected() check for.
            Log.e("SOCKET", "socket create failed", ex);
        }

        events = new ArrayList<>();
        context = LoginActivity.getIntance();
    }
    /**
     * Must run on a thread with a Looper, because start() creates a Handler. Existing listeners
     * are dropped, so setEvent has to be called again after init.
     */
    public void init(Activity _context)
    {
        context = _context;
        lastOnlineTime = System.currentTimeMillis();
        events = new ArrayList<>();
        // A connected socket is kept as is; otherwise the socket is built if it is still missing
        // and a delayed start is scheduled.
        if(!isConnected()) {

            if(_mSocket==null) {
                try {
                    if(MyLogin.getInstance().company != null ) {
                        IO.Options opts = new IO.Options();
                        opts.reconnection = true;
                        opts.reconnectionDelay = 3000;
                        opts.timeout = -1;
                        _mSocket = IO.socket("http://" + MyLogin.getInstance().serverSocket + ":" + MyLogin.getInstance().port,opts);
                    }
                    mSocket = _mSocket;

                } catch (Exception ex) {
                    Log.e("SOCKET", "socket create failed", ex);
                }

            }

            start();
        }
        // Each data singleton gets the current Activity every time, whether or not the socket was
        // restarted.
        DataCurrencys.getInstance().init(context);
        DataUnits.getInstance().init(context);
        DataPartners.getInstance().init(context);
        DataWallet.getInstance().init(context);
        DataParts.getInstance().init(context);
        DataGTasks.getInstance().init(context);
        DataSales.getInstance().init(context);
        DataMaterialTypes.getInstance().init(context);
        DataStores.getInstance().init(context);

        MyFloors.getInstance().init(context);
        DataMaterials.getInstance().init(context);

        MyMenus.getInstance().init(context);
        MyCBills.getInstance().init(context);
    }
    /**
     * Listeners are deduplicated by identity of their call field. One whose call is null never
     * matches an entry, so it is always added, even when repeated.
     */
    public void setEvent(EventServer ev)
    {
        boolean ext=false;
        for (EventServer evv: events) {

            if(evv.call !=null) {
                if(ev.call == evv.call) {
                    ext=true;
                    break;
                }
            }
        }
        if(!ext)events.add(ev);
    }
    /**
     * False whenever the socket was never created, as well as when it is disconnected.
     */
    public boolean isConnected()
    {
        return mSocket!=null && mSocket.connected();
    }
    /**
     * off() removes every registered handler before closing, so no event fires after stop.
     */
    public void stop(){
        try {
           if(mSocket != null) {
                mSocket.off();
                mSocket.close();
           }
        }
        catch (Exception e){}
    }
    /**
     * Schedules the start Runnable 3000 ms later on the calling thread's Looper instead of
     * connecting at once.
     */
    public void start(){
        if(mSocket==null) return;
        final Handler h = new Handler();
                h.postDelayed(start,3000);
        }
        /**
         * Detaches all handlers and closes the socket first, so repeated starts do not stack
         * duplicate handlers, then registers them again and connects.
         */
        Runnable start = new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket.off();
                    mSocket.close();
                    mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {
                                // Logs in as companyid|email|keycode|ZAND on every connect,
                                // including reconnects.
                                mSocket.emit("login", MyLogin.getInstance().company.companyid + "|"
                                        + MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|ZAND");
                            } catch (Exception e) {
                            }
                        }
                    }).on("command", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // Command payload is pipe-separated: 0 sender email, 1 sender keycode,
                            // 2 topic, then topic-specific fields such as 3 action and 4 printer
                            // name.
                            final String data = args[0].toString();
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        List<String> ls = Until.split(data, "|");
                                        // A command echoed back from this device's own keycode
                                        // triggers no sync; it can only show an ad.
                                        if (ls.get(1).equals(MyLogin.getInstance().keycode)){// command sent by this device
                                            showAdsFull();
                                            return;
                                        }
                                        // Each data topic starts a server sync of the matching
                                        // singleton and then falls through to the listener loop
                                        // below with the topic name.
                                        switch (ls.get(2)){
                                            case "floor": MyFloors.getInstance().startSynFromServer(); break;
                                            case "menu": MyMenus.getInstance().startSynFromServer(); break;
                                            case "acmoney": DataWallet.getInstance().startSynFromServer(); break;
                                            case "gtasks": DataGTasks.getInstance().startSynFromServer(); break;
                                            case "currency": DataCurrencys.getInstance().startSynFromServer(); break;
                                            case "mgroups": DataMaterialTypes.getInstance().startSynFromServer(); break;
                                            case "part": DataParts.getInstance().startSynFromServer(); break;
                                            case "material": DataMaterials.getInstance().startSynFromServer(); break;
                                            case "sale": DataSales.getInstance().startSynFromServer(); break;
                                            case "store": DataStores.getInstance().startSynFromServer(); break;
                                            case "unit": DataUnits.getInstance().startSynFromServer(); break;
                                            case "partner": DataPartners.getInstance().startSynFromServer(); break;
                                            // For printer topics, "on" and "off" change the
                                            // printer list, and "search" makes this device
                                            // announce its own printers after 1000 ms; none of
                                            // these reach the listener loop.
                                            case "printer": {
                                                if (ls.get(3).equals("on")) {
                                                    onPrinter(ls.get(4),true);
                                                    return;
                                                }
                                                else if (ls.get(3).equals("off")) {
                                                    onPrinter(ls.get(4),false);
                                                    return;
                                                }
                                                if (ls.get(3).equals("search")) {
                                                    final Handler h = new Handler();
                                                    h.postDelayed(online, 1000);
                                                    return;
                                                }
                                                break;
                                            }
                                            // For order topics, "printto" prints order id field 5
                                            // on each local printer named in field 4. Other order
                                            // commands show an ad and notify listeners with
                                            // "order".
                                            case "order": {
                                                if (ls.get(3).equals("printto")) {
                                                    String printerto =ls.get(4);
                                                    Integer orderid = Integer.valueOf(ls.get(5));
                                                    COrders order = MyOrders.getInstance().getByID(orderid);
                                                    if(order!=null) {
                                                        for (Printer p : Printer.getPrinters(context)) {
                                                            // Type 1 printers are skipped, so only this device's
                                                            // own printers take part, not ones added from other
                                                            // devices' announcements.
                                                            if (p.type != 1 && p.Printername.equals(printerto)) {
                                                                p.print(context, order);
                                                            }
                                                        }
                                                    }
                                                    return;
                                                }

                                                showAdsFull();
                                                break;
                                            }
                                        }

                                        // Listeners get only the topic name, such as "menu", and
                                        // are left to reload their own data.
                                        for (EventServer ev : events) {
                                            ev.OnEventDataChanged(ls.get(2));
                                        }
                                    } catch (Exception ez) {
                                    }
                                }
                            });
                        }
                    }).on("post", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {

                                final String data = args[0].toString();
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<String> ls;
                                        try {
                                            // Post payload: 0 is compared with this user's email,
                                            // 1 is the target (empty, "/companyid" or an email), 2
                                            // is the table name, 3 is the row as JSON.
                                            ls = Until.split(data, "|");
                                            if (ls.get(0).equals(MyLogin.getInstance().user.email))
                                                return;
                                            if (ls.size() < 3) return;
                                            // Kept only when the target is empty, contains "/" for
                                            // a company-wide post, or equals this user's email;
                                            // any other email is meant for someone else.
                                            if (!ls.get(1).equals("") && ls.get(1).indexOf("/") < 0 && !ls.get(1).equals(MyLogin.getInstance().user.email))
                                                return;
                                            // Only these two table names update local data; other
                                            // tables are ignored without error.
                                            switch (ls.get(2)) {
                                                case "tblBillMaterials": {
                                                    try {
                                                        Gson gson = IClass.gson();
                                                        CBill _u = gson.fromJson(ls.get(3), CBill.class);
                                                        MyCBills.getInstance().update(_u);

                                                    } catch (Exception exx) {

                                                    }
                                                    break;
                                                }
                                                case "tblMaterials": {
                                                    try {
                                                        Gson gson = IClass.gson();
                                                        CMaterials _u = gson.fromJson(ls.get(3), CMaterials.class);
                                                        DataMaterials.getInstance().update(_u);

                                                    } catch (Exception exx) {

                                                    }
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // Posted as a separate UI task, so an ad chance follows every
                                // incoming post, even when the update above returned early.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAdsFull();
                                    }
                                });
                            } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).on("return", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {

                                final String data = args[0].toString();
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Reply payload carries its result in field 3. "x" and
                                            // "er" mean failure, and anything else is handed to
                                            // onFinish as the value.
                                            List<String> ls = Until.split(data, "|");
                                            if (ls.get(0).equals(MyLogin.getInstance().user.email))
                                                return;

                                            // Only the CallBack from the latest post or get call
                                            // is told, so a reply to an earlier call reaches
                                            // whichever callback was set last.
                                            if (callBack != null) {
                                                String val = ls.get(3);
                                                if (val.equals("x") || val.equals("er")) {
                                                    callBack.onError(null, val);
                                                } else {
                                                    callBack.onFinish(val);
                                                }
                                            }

                                        } catch (Exception e) {
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).on("leaveroom", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            final String data = args[0].toString();
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<String> ls;
                                    try {
                                        // Splits the payload but takes no action for "leaveroom".
                                        ls = Until.split(data, "|");


                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }).on("joinroom", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {
                                final String data = args[0].toString();
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("SOCKET", data);
                                            List<String> ls = Until.split(data, "|");
                                            // Needs at least two fields, which are passed to
                                            // listeners as the two arguments of
                                            // OnEventUserJoinToRoom.
                                            if (ls.size() >= 2) {
                                                for (EventServer ev : events) {
                                                    ev.OnEventUserJoinToRoom(ls.get(0), ls.get(1));
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }

                        }
                    }).on("logon", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    for (EventServer ev : ZCloudSV.this.events) {
                                        // Elapsed milliseconds since the last logon or init, cast
                                        // to int. For example, 90000 ms of downtime gives 90000.
                                        ev.OnEventConnected((int) (System.currentTimeMillis() - lastOnlineTime));
                                    }
                                    lastOnlineTime = System.currentTimeMillis();

                                    final Handler h2 = new Handler();
                                    // 5000 ms after logon, asks other devices to announce their
                                    // printers so the shared printer list fills up.
                                    h2.postDelayed(search,5000);


                                }
                            });


                        }
                    }).on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    for (EventServer ev : ZCloudSV.this.events) {
                                        // Listeners are only told; reconnection is left to the
                                        // socket's own reconnection option.
                                        ev.OnEventDisConnected();
                                    }
                                }
                            });
                        }
                    }).on("connect_error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {


                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {}
                            });

                        }
                    });

                    // Connects only after every handler is registered, so no early event is
                    // missed.
                    mSocket.connect();
                } catch (Exception ex) {
                }
            }
        };
    /**
     * Single shared result callback; each post or get call overwrites it.
     */
    CallBack callBack = null;

    Runnable search = new Runnable() {
        @Override
        public void run() {
            try {
                // Sent as email|keycode|printer|search; devices receiving it run online, and this
                // device ignores its own echo by keycode.
                String msgSocket = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|printer|search";
                mSocket.emit("command", msgSocket);
            }catch (Exception e){}
        }
    };
    /**
     * Announces every printer not of type 1 as email|keycode|printer|on|name, so other devices add
     * it as a type 1 entry and do not announce it again.
     */
    Runnable online = new Runnable() {
        @Override
        public void run() {
            try {
                List<Printer> printerlist = Printer.getPrinters(context);
                if (printerlist.size() > 0) {
                    for (Printer p : printerlist) {
                        if (p.type != 1) {
                            String msgSocket = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|printer|on|"+p.Printername;
                            mSocket.emit("command", msgSocket);
                        }

                    }
                }
            }catch (Exception e){}
        }
    };
    /**
     * Drops the message without error when disconnected; a null mSocket also ends up in the
     * swallowed exception.
     */
    public void emit(String cmd,String msgSocket) {
        try {
            if (mSocket.connected()) {
                mSocket.emit(cmd, msgSocket);
            }
        }catch (Exception e){}
    }
    /**
     * Sends keycode|toemail|uri|data. When disconnected, the callback gets onError with an empty
     * message right away.
     */
    public void post(String uri,String toemail, String data, CallBack call)
    {
        try {
            callBack = call;
            if (mSocket.connected()) {
                emit("post", MyLogin.getInstance().keycode + "|" + toemail + "|" + uri + "|" + data);
            }else if(callBack!=null) callBack.onError(null,"");
        }  catch (Exception ex){
            if(callBack!=null) callBack.onError(null,ex.getMessage());
        }
    }
    /**
     * Same as the email form, but the target field is "/companyid", which receivers take as a
     * company-wide post.
     */
    public void post(String uri,int companyid, String data, CallBack call)
    {
        try {
            callBack = call;
            if (mSocket.connected()) {
                emit("post", MyLogin.getInstance().keycode + "|/" + companyid + "|" + uri + "|" + data);
            }else if(callBack!=null) callBack.onError(null,"");
        }  catch (Exception ex){
            if(callBack!=null) callBack.onError(null,ex.getMessage());
        }
    }
    /**
     * Sends keycode|email|uri|data on "get". The result comes back through the "return" handler to
     * the stored callback.
     */
    public void get(String uri, String data, CallBack call) {
        try {
            callBack = call;
            if (mSocket.connected()) {
                emit("get",MyLogin.getInstance().keycode+"|"+MyLogin.getInstance().user.email+"|" + uri + "|" + data);
            }else if(callBack!=null){
                callBack.onError(null,"");
            }
        }  catch (Exception ex){
            if(callBack!=null){
                callBack.onError(null,ex.getMessage());
            }
        }
    }
    /**
     * Keeps other devices' printers in the list as type 1 entries. "on" adds one unless a type 1
     * printer with that name exists, and "off" removes every type 1 printer with that name. Empty
     * names are ignored.
     */
    void onPrinter(String PrinterName,boolean on){
        if(context!=null){
            List<Printer> list = Printer.getPrinters(context);
            if(on){
                if(PrinterName.equals("")) return;
                for(int k=0;k<list.size();k++){
                    Printer p = list.get(k);
                    if(p.type == 1){
                        if(p.Printername.equals(PrinterName))
                        return;
                    }
                }
                Printer p = new Printer(PrinterName,1);
                // Adds to the list that Printer.getPrinters returned; nothing else is written
                // here.
                list.add(p);

            }else{
                if(PrinterName.equals("")) return;
                for(int k=0;k<list.size();k++){
                    Printer p = list.get(k);
                    if(p.type == 1){
                        if(p.Printername.equals(PrinterName)){
                            list.remove(k);
                            // Steps the index back after a removal so the element shifted into
                            // slot k is also checked.
                            k--;
                        }

                    }
                }
            }
        }
    }

    long lastPressedTime;
    InterstitialAd mInterstitialAd;
    /**
     * Loads an interstitial and shows it as soon as it arrives, so each load leads to one display.
     */
    void loadAdFull()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context,"ca-app-pub-3940256099942544/1033173712", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Set the ad reference to null so you don't show the ad a second time.

                                mInterstitialAd = null;

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.


                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                            }
                        });

                        mInterstitialAd.show(context);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });

    }
    /**
     * Only FREE and SMALL company versions see ads. The gap in seconds is dayofrenew + 30; for
     * example, dayofrenew 0 needs more than 30 whole seconds since the last attempt.
     * lastPressedTime starts at 0, so the first call passes.
     */
    void showAdsFull(){
        if(MyLogin.getInstance().company!=null && ("FREE".equals(MyLogin.getInstance().company.versionname)||"SMALL".equals(MyLogin.getInstance().company.versionname))) {
            long currentTime = System.currentTimeMillis();
            long adIntervalSeconds = (MyLogin.getInstance().company.dayofrenew + 30);
            if ((currentTime - lastPressedTime) / 1000 > adIntervalSeconds) {
                // The timestamp is updated before loading, so calls during a slow or failed load
                // are still throttled.
                lastPressedTime = currentTime;
                // Since the ad reference is cleared on dismiss or show failure, most attempts
                // start a fresh load that then shows itself.
                if (mInterstitialAd == null) {
                    loadAdFull();
                } else {
                    mInterstitialAd.show(context);
                }
            }
        }

    }
}
