/*
 * Holds the signed-in session (server addresses, keycode, user, company and sub-companies), signs
 * in against the server, caches the result, and runs a one-at-a-time queue of server requests.
 * Each login method builds a DoServerUrl, calls start() to empty the queue, and enqueues the
 * request through doPost. The dopost runnable takes the head of list, runs it, and starts the
 * following entry only after a callback sets next. A password login is checked in init, copied
 * into this object by replaceBy, and written to local storage under the user's e-mail, so a later
 * login can fall back on it when the server cannot be reached. DoAPI entries post a DoServerUrl,
 * upload table data over HTTP and broadcast a reload command on the ZCloudSV socket, or send data
 * to one e-mail through that socket with a ten-second timeout.
 */
package obronor.com.DBAsync.Base;

import android.content.Context;
import android.os.Handler;

import obronor.com.DBAsync.Class.CCompany;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.DBAsync.DataCustomers;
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
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.restaurant.R;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.server.untils.Until;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MyLogin extends IClass {

    // The server used before login is a setting: the system property pos.server (runs and tests on this machine set it).
    @SerializedName("server1")
    String server1 = System.getProperty("pos.server", "http://www.pos-server.example");
    /**
     * Fallback address that swichServer swaps in. It reads the same pos.server property as
     * server1, so when that property is set both addresses hold the same value.
     */
    @SerializedName("server2")
    String server2 = System.getProperty("pos.server", "http://www.pos-server.example:8081");
    @SerializedName("serversocket")
    public String serverSocket;
    /**
     * Stays 2001 until a login reply, copied in by replaceBy, carries another value.
     */
    @SerializedName("port")
    public int port = 2001;
    @SerializedName("serverphoto")
    public String serverPhoto;
    @SerializedName("serverreport")
    public String serverReport;

    @SerializedName("keycode")
    public String keycode;
    /**
     * Not serialized. It is set to keycode after login and loginSupportZaPOS succeed. loginAuto
     * and replaceBy leave it unchanged.
     */
    public String keycodeFirstLogin;
    /**
     * Only Gson fills this field. replaceBy does not copy it, so a login does not change the value
     * held by this object.
     */
    @SerializedName("versionname")
    public String versionname;
    @SerializedName("idpartner")
    public String _inviteby = "ZDT202020";
    @SerializedName("user")
    public CWorkers user;
    @SerializedName("companys")
    public CCompany company;
    @SerializedName("subs")
    public List<CCompany> subs;
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";

    public boolean OnLine = true;

    public void setIservertime(String v) {
        this.iservertime = v;
    }

    public String getIservertime() {
        return this.iservertime;
    }


    /**
     * When the field is null or empty, returns the "idpartner" value saved in local storage
     * without storing it in the field. If that is also empty, it resets the field to the default
     * and returns that.
     */
    public String get_inviteby(Context context) {
        if (_inviteby == null || _inviteby.equals("")) {
            String inviteby = MySaveLocal.get(context, "idpartner");
            if (inviteby != null && !inviteby.equals(""))
                return inviteby;
            else
                _inviteby = "ZDT202020";
        }
        return _inviteby;
    }

    static MyLogin _instance;

    /**
     * Lazily builds the shared instance on the LoginActivity instance as its context. Once built,
     * later calls return the same object until stopInstance clears it.
     */
    public static MyLogin getInstance() {
        if (_instance == null) {
            _instance = new MyLogin(LoginActivity.getIntance());
        }
        return _instance;
    }

    /**
     * Drops the shared instance, so the next getInstance builds a fresh one with empty session
     * fields.
     */
    public static void stopInstance() {
        if (_instance != null) {
            _instance = null;
        }
    }

    /**
     * login() replaces this, so init and the DoAPI entries created afterwards use the most recent
     * login context.
     */
    Context context;

    public MyLogin(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Wraps the value in double quotes as given. A null becomes the bare JSON literal null rather
     * than the text "null".
     */
    private static String jsonText(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    public String getServer() {
        if (server1 == null || server1.equals(""))
            return System.getProperty("pos.server", "http://www.pos-server.example") + "/server.ashx";
        else
            return server1 + "/server.ashx";
    }

    /**
     * Builds by hand the JSON that Write caches and init parses back. user and company must be
     * non-null or this throws a NullPointerException. keycode, versionname and idpartner are
     * always quoted, so a null is written as the string "null". subs and iservertime are not
     * included.
     */
    public String toJSONString() {
        String _JSOn = "{\"server1\":" + jsonText(server1) + ",";
        _JSOn += "\"server2\":" + jsonText(server2) + ",";
        _JSOn += "\"serversocket\":" + jsonText(serverSocket) + ",";
        _JSOn += "\"port\":" + port + ",";
        _JSOn += "\"serverphoto\":" + jsonText(serverPhoto) + ",";
        _JSOn += "\"serverreport\":" + jsonText(serverReport) + ",";
        _JSOn += "\"keycode\":\"" + keycode + "\",";
        _JSOn += "\"versionname\":\"" + versionname + "\",";
        _JSOn += "\"idpartner\":\"" + _inviteby + "\",";
        _JSOn += "\"user\":";
        _JSOn += user.toJSONString();
        _JSOn += ",";
        _JSOn += "\"companys\":";
        _JSOn += company.toJSONString();
        _JSOn += "}";
        return _JSOn;
    }


    /**
     * Swaps the two addresses so that getServer targets the other one. Calling it twice restores
     * the order. When server2 is null or empty nothing changes and server1 stays in use.
     */
    public void swichServer() {
        if (server2 != null && !server2.equals("")) {
            String s = server1;
            server1 = server2;
            server2 = s;
        }
    }

    /**
     * Copies the session fields from a parsed reply. user, company and subs are shared by
     * reference, not copied. versionname, keycodeFirstLogin, OnLine and context keep this object's
     * values.
     */
    public void replaceBy(MyLogin item) {
        server1 = item.server1;
        server2 = item.server2;
        serverPhoto = item.serverPhoto;
        serverSocket = item.serverSocket;
        port = item.port;
        serverReport = item.serverReport;
        keycode = item.keycode;
        user = item.user;
        company = item.company;
        subs = item.subs;
        _inviteby = item._inviteby;
        iservertime = item.iservertime;
    }

    @Override
    public boolean Write(Context context) {
        if (this.user != null && !"".equals(this.user.email)) {
            return super.Write(context, "zapos", this.user.email, this.toJSONString());
        }
        return super.Write(context);
    }

    /**
     * Parses a login reply or cached JSON and accepts it only if its user's password equals pass.
     * It then saves the partner id, replaces the session, and records keycodeFirstLogin. Any
     * exception is swallowed and gives false; at that point the fields may already have been
     * replaced.
     */
    boolean init(String dataString, String pass) {
        try {
            Gson gson = IClass.gson();
            MyLogin data = gson.fromJson(dataString, MyLogin.class);
            if (data.user != null && data.user.password.equals(pass)) {
                // Kiểm tra xem có đổi source ko
                int oldComanyId = -1;
                if (company != null)
                    oldComanyId = company.companyid;
                String partnerid = data._inviteby;
                if (partnerid != null && !partnerid.equals("")) {
                    MySaveLocal.Save(context, "idpartner", partnerid);
                }
                replaceBy(data);
                // Example: on a first login there is no company yet, so oldComanyId is -1 and
                // every data list is initialised. Logging in again to companyid 5 while already on
                // 5 skips this step. Switching from 5 to 7 reloads all of them for the new
                // company.
                if (oldComanyId == -1 || oldComanyId != company.companyid) {
                    DataCurrencys.getInstance().init(context);
                    DataUnits.getInstance().init(context);
                    DataMaterialTypes.getInstance().init(context);
                    DataPartners.getInstance().init(context);
                    DataParts.getInstance().init(context);
                    DataGTasks.getInstance().init(context);
                    DataSales.getInstance().init(context);
                    DataStores.getInstance().init(context);
                    DataMaterials.getInstance().init(context);
                    DataCustomers.getInstance().init(context);
                    DataWallet.getInstance().init(context);
                    MyCBills.getInstance().init(context);
                }
                keycodeFirstLogin = this.keycode;
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * True only when the company's versionname is exactly "SMALL". A missing company or
     * versionname gives false.
     */
    public boolean isFree(Context context) {
        return company != null && company.versionname != null && company.versionname.equals("SMALL");
    }

    /**
     * Posts appid, email, password, version and devicetoken to RES_LOGINZAPOS and reports the
     * outcome through event. On success it fires OnStartConnectToServer. On a rejected reply, a
     * parse error or a null reply it fires OnFail.
     */
    public void login(final Context context, final String email, final String pass, final MyEvents event) {
        this.context = context;
        // The static token is loaded from local storage only while it is still empty. If storage
        // returns null, an empty token is posted.
        if (devicetoken.equals(""))
            devicetoken = MySaveLocal.get(context, "devicetoken");
        String url_FNB = getServer() + "?action=RES_LOGINZAPOS";

        DoServerUrl serverUrl = new DoServerUrl(context, url_FNB, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onFinish(String dataCatch) {
                if (dataCatch == null) {
                    if (event != null)
                        event.OnFail(MyLogin.this);
                    return;
                } else if (dataCatch != "" && dataCatch != null) {
                    try {
                        Gson gson = IClass.gson();
                        MyReturn data = gson.fromJson(dataCatch, MyReturn.class);
                        if (data.status == 0) {
                            // Even with status 0, init rechecks the password. The reply's user
                            // password must equal pass, or the login fails.
                            if (init(dataCatch, pass)) {
                                keycodeFirstLogin = keycode;
                                if (event != null) {
                                    event.OnStartConnectToServer(MyLogin.this);
                                }
                                // Only a login the server confirmed is written to local storage.
                                // The offline path below does not rewrite the cache.
                                MyLogin.this.Write(context);
                            } else {
                                if (event != null)
                                    event.OnFail(MyLogin.this);
                            }
                        } else {
                            // A rejected login shows the server's message before OnFail is fired.
                            if (data.mess != "") {
                                Until.showToast(context, data.mess);
                            }
                            if (event != null)
                                event.OnFail(MyLogin.this);
                            return;
                        }
                    } catch (Exception ex) {
                        if (event != null)
                            event.OnFail(MyLogin.this);
                        return;
                    }
                }
            }

            @Override
            public void onError(String errorMess) {
                // Offline fallback. Only when the error text is exactly the generic failure string
                // does it read the cached login for this e-mail. init then checks pass against the
                // cached user's password, so the last successful password still works without the
                // server.
                String data = context.getString(R.string.zapos_failure_please_do_it_again).equals(errorMess) ? MyLogin.this.Read(context, "zapos", email) : "";
                if (data != "") {
                    if (init(data, pass)) {
                        keycodeFirstLogin = keycode;
                        if (event != null)
                            event.OnStartConnectToServer(MyLogin.this);
                    } else {
                        if (event != null)
                            event.OnFail(MyLogin.this);
                    }
                } else {
                    // Any other error shows its text, if there is one, and fails.
                    if (errorMess != null && errorMess != "") {
                        Until.showToast(context, errorMess);
                    }
                    if (event != null)
                        event.OnFail(MyLogin.this);
                }
            }
        });
        serverUrl.addParaPost("appid", "FREE");
        serverUrl.addParaPost("email", email);
        serverUrl.addParaPost("password", pass);
        serverUrl.addParaPost("version", version);
        serverUrl.addParaPost("devicetoken", devicetoken != null ? devicetoken : "");
        // start() empties the queue before this request is added, so pending uploads are dropped
        // and the login runs next.
        start();
        doPost(serverUrl);
    }


    /**
     * Signs in to a given company by e-mail alone through RES_LOGIN_SUPPORT, with version=ANDROID2
     * in the URL and an empty device token.
     */
    public void loginSupportZaPOS(final Context context, final String email, int companyid, final MyEvents event) {
        String url_FNB = getServer() + "?action=RES_LOGIN_SUPPORT&version=ANDROID2";
        DoServerUrl serverUrl = new DoServerUrl(context, url_FNB, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onFinish(String dataCatch) {
                if (dataCatch == null) {
                    if (event != null)
                        event.OnFail(MyLogin.this);
                    return;
                } else if (dataCatch != "" && dataCatch != null) {
                    try {
                        Gson gson = IClass.gson();
                        MyReturn data = gson.fromJson(dataCatch, MyReturn.class);
                        if (data.status == 0) {
                            // Unlike login, no password is checked and the data lists are not
                            // reinitialised. The reply replaces the session as it is and is not
                            // written to storage.
                            MyLogin data1 = gson.fromJson(dataCatch, MyLogin.class);
                            replaceBy(data1);
                            keycodeFirstLogin = keycode;
                            if (event != null) {
                                event.OnStartConnectToServer(MyLogin.this);
                            }
                        } else {
                            if (data.mess != "") {
                                Until.showToast(context, data.mess);
                            }
                            if (event != null)
                                event.OnFail(MyLogin.this);
                        }
                    } catch (Exception ex) {
                        if (event != null)
                            event.OnFail(MyLogin.this);
                        return;
                    }
                }
            }

            @Override
            public void onError(String errorMess) {

                Until.showToast(context, errorMess);
                if (event != null)
                    event.OnFail(MyLogin.this);
            }
        });
        serverUrl.addParaPost("appid", "FREE");
        serverUrl.addParaPost("email", email);
        serverUrl.addParaPost("companyid", companyid + "");
        serverUrl.addParaPost("devicetoken", "");
        start();
        doPost(serverUrl);
    }

    /**
     * Posts the same action as login without the version parameter. On status 0 it saves the
     * partner id and replaces the session directly, with no password check, no data
     * reinitialisation, no cache write and no change to keycodeFirstLogin.
     */
    public void loginAuto(final Context context, final String email, String pass, final MyEvents event) {
        if (devicetoken.equals(""))
            devicetoken = MySaveLocal.get(context, "devicetoken");
        String url_FNB = getServer() + "?action=RES_LOGINZAPOS";
        DoServerUrl serverUrl = new DoServerUrl(context, url_FNB, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onFinish(String dataCatch) {
                if (dataCatch == null) {
                    if (event != null)
                        event.OnFail(MyLogin.this);
                    return;
                } else if (dataCatch != "" && dataCatch != null) {
                    try {
                        Gson gson = IClass.gson();
                        MyReturn data = gson.fromJson(dataCatch, MyReturn.class);
                        if (data.status == 0) {
                            MyLogin data1 = gson.fromJson(dataCatch, MyLogin.class);
                            String idpartner = data1._inviteby;
                            if (idpartner != null && !idpartner.equals("")) {
                                MySaveLocal.Save(context, "idpartner", idpartner);
                            }
                            replaceBy(data1);

                            if (event != null) {
                                event.OnStartConnectToServer(MyLogin.this);
                            }
                        } else {
                            if (data.mess != "") {
                                Until.showToast(context, data.mess);
                            }
                            if (event != null)
                                event.OnFail(MyLogin.this);
                        }
                    } catch (Exception ex) {
                        if (event != null)
                            event.OnFail(MyLogin.this);
                        return;
                    }
                }
            }

            @Override
            public void onError(String errorMess) {
                if (errorMess != null && !errorMess.equals(""))
                    Until.showToast(context, errorMess);

                if (event != null)
                    event.OnFail(MyLogin.this);
            }
        });
        serverUrl.addParaPost("appid", "FREE");
        serverUrl.addParaPost("email", email);
        serverUrl.addParaPost("password", pass);
        serverUrl.addParaPost("devicetoken", devicetoken != null ? devicetoken : "");
        start();
        doPost(serverUrl);
    }


    /**
     * Shared by every instance and kept across stopInstance. It is loaded lazily from the
     * "devicetoken" entry in local storage.
     */
    public static String devicetoken = "";


    public void put(String key, String value) {


    }

    /**
     * Queues an HTTP upload of data under table key `key`. A tocompanyid other than -1 makes
     * DoAPI.call use HTTP even if an e-mail were set.
     */
    public void doPost(String key, int tocompanyid, String data, CallBack call) {
        if (list == null)
            list = new ArrayList<>();
        list.add(new DoAPI(context, key, tocompanyid, data, call));
        if (!running) {
            running = true;
            // new Handler() binds to the calling thread's Looper, so these methods must run on a
            // thread that has one, such as the main thread. The first enqueue starts the dopost
            // loop after 10 ms; later ones only append.
            new Handler().postDelayed(dopost, 10);
        }
    }

    /**
     * Queues a post of data to one e-mail. DoAPI.call sends it over the ZCloudSV socket when
     * toemail is non-empty, and over HTTP when it is empty.
     */
    public void doPost(String key, String toemail, String data, CallBack call) {
        if (list == null)
            list = new ArrayList<>();
        list.add(new DoAPI(context, key, toemail, data, call));
        if (!running) {
            running = true;
            new Handler().postDelayed(dopost, 10);
        }
    }

    /**
     * Queues an already built request; the login methods use this overload.
     */
    public void doPost(DoServerUrl data) {
        if (list == null)
            list = new ArrayList<>();
        list.add(new DoAPI(context, data));
        if (!running) {
            running = true;
            new Handler().postDelayed(dopost, 10);
        }
    }

    /**
     * One queued request. Its callback to the queue always passes the DoAPI itself, which dopost
     * uses to remove it from list and to compare it with the request in flight.
     */
    class DoAPI {
        DoServerUrl api = null;
        /**
         * A non-empty key marks an upload or socket post that is still pending. It is cleared once
         * the request is sent or answered, and the ten-second timeout in call checks it.
         */
        String key = "";
        String toemail = "";
        /**
         * -1 means no target company.
         */
        int tocompanyid = -1;
        String data = "";
        CallBack call = null;
        Context context;

        public DoAPI(Context context, DoServerUrl api) {
            this.context = context;
            this.api = api;
        }

        public DoAPI(Context context, String _action, int _tocompanyid, String _data, CallBack call) {
            this.context = context;
            key = _action;
            tocompanyid = _tocompanyid;
            data = _data;
            this.call = call;
        }

        public DoAPI(Context context, String _action, String _toemail, String _data, CallBack call) {
            this.context = context;
            key = _action;
            toemail = _toemail;
            data = _data;
            this.call = call;
        }

        // Uploads the data over HTTP and tells other clients which table group to reload
        void api(final CallBack callback) {
            if (!key.equals("")) {
                // The current keycode goes in the URL. The table key and data go as parameters,
                // and keyup keeps the key for the reply handler.
                String url_FNB = getServer() + "?action=RES_UPLOAD&keycode=" + keycode;
                api = new DoServerUrl(context, url_FNB);

                api.keyup = key;
                api.add("key", key);
                api.add("data", data);
                api.call(new CallBack() {
                    @Override
                    public void onFinish(Object value) {
                        // Maps the uploaded table to a reload group. For example, key
                        // tblMaterialTypes by a user with email E and keycode K emits
                        // "E|K|material|reload|-1". Keys not listed emit nothing.
                        switch (api.keyup) {
                            case "tblParts":
                            case "tblWorkers":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|part|reload|-1");
                                break;
                            case "tblMaterials":
                            case "tblMaterialTypes":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|material|reload|-1");
                                break;
                            case "tblSales":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|sale|reload|-1");
                                break;
                            case "tblPartners":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|partner|reload|-1");
                                break;
                            case "tblFloors":
                            case "tblTables":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|floor|reload|-1");
                                break;
                            case "tblMenuItems":
                            case "tblCategories":
                            case "tblMenuGroups":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|menu|reload|-1");
                                break;
                            case "tblStores":
                                ZCloudSV.getInstance().emit("command", MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|store|reload|-1");
                                break;
                        }

                        // The queue is told first, so the next request can start, and then the
                        // caller's own callback receives the raw reply value.
                        callback.onFinish(DoAPI.this);
                        if (call != null)
                            call.onFinish(value);
                    }

                    @Override
                    public void onError(Object obj, String ex) {
                        callback.onError(DoAPI.this, ex);
                        if (call != null)
                            call.onError(obj, ex);
                    }
                });
                // Cleared right after sending, before the reply arrives, so the timeout scheduled
                // in call returns at once for HTTP uploads.
                key = "";
            }
        }

        /**
         * Entries with a key take the upload or socket path. Entries built from a DoServerUrl have
         * an empty key and use the last branch.
         */
        public void call(final CallBack callback) {
            if (!key.equals("")) {
                // Posts to a single e-mail go through the cloud socket, everything else over HTTP
                if (tocompanyid != -1 || toemail.equals("")) {
                    api(callback);
                } else ZCloudSV.getInstance().post(key, toemail, data, new CallBack() {
                    @Override
                    public void onFinish(Object value) {
                        // Clearing key here marks the socket post as answered, so the pending
                        // timeout does nothing.
                        key = "";

                        callback.onFinish(DoAPI.this);
                        if (call != null)
                            call.onFinish(value);
                    }

                    @Override
                    public void onError(Object obj, String ex) {
                        // toemail is never empty on this socket path, so an error clears key and
                        // passes the error to both callbacks.
                        if (toemail.equals("")) {
                            api(callback);
                        } else {
                            key = "";
                            callback.onError(DoAPI.this, ex);
                            if (call != null)
                                call.onError(DoAPI.this, ex);
                        }
                    }
                });

                // Runs ten seconds later on both paths but acts only if key is still set, which
                // happens for a socket post that got neither answer. The queue callback then gets
                // "er", which frees the queue, and the caller's callback gets "TIMEOUT".
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals("")) return;
                        if (toemail.equals("")) {
                            api(callback);
                        } else {
                            callback.onError(DoAPI.this, "er");
                            if (call != null)
                                call.onError(DoAPI.this, "TIMEOUT");
                        }
                    }
                }, 10000);

            } else if (api != null) {
                // The wrapper only reports completion or the error to the queue; nothing is
                // forwarded to a caller's CallBack here.
                api.call(new CallBack() {
                    @Override
                    public void onFinish(Object value) {
                        callback.onFinish(DoAPI.this);
                    }

                    @Override
                    public void onError(Object obj, String ex) {
                        callback.onError(DoAPI.this, ex);
                    }
                });
            }
        }
    }

    /**
     * Pending requests, head first. The head stays in the list while it runs and is removed by its
     * callback.
     */
    public List<DoAPI> list;
    /**
     * The request in flight. Callbacks compare against it so that only its answer sets next.
     */
    DoAPI api;

    /**
     * Polls every 250 ms while the queue is non-empty. It starts the head only when next is true,
     * so at most one request is in flight at a time. With three entries, the second starts on the
     * first poll after the first one's callback, and so on. An empty queue ends the loop.
     */
    Runnable dopost = new Runnable() {
        @Override
        public void run() {
            try {
                if (list.size() > 0) {
                    if (next) {
                        next = false;
                        api = list.get(0);
                        api.call(new CallBack() {
                            @Override
                            public void onFinish(Object value) {
                                list.remove(value);
                                // Only the request in flight frees the queue, so a late answer to one
                                // that start() dropped cannot send the next request a second time.
                                if (value == api) next = true;
                            }

                            @Override
                            public void onError(Object obj, String ex) {
                                // An error text of "-100" empties the whole queue. Any other error
                                // drops only the failed entry, so the rest still run.
                                if ("-100".equals(ex)) {
                                    list.clear();
                                } else
                                    list.remove(obj);
                                if (obj == api) next = true;
                            }
                        });
                    }


                    new Handler().postDelayed(dopost, 250);
                } else {
                    next = true;
                    running = false;
                }
            } catch (Exception ex) {
                next = true;
                running = false;
            }
        }
    };

    /**
     * Empties the queue and resets both flags. The entry in flight is no longer the head, and its
     * late answer removes nothing that is still queued.
     */
    public void start() {
        if (list != null) list.clear();
        next = true;
        running = false;
    }

    /**
     * True while a dopost loop is scheduled; doPost checks it to avoid starting a second loop.
     */
    boolean running = false;
    /**
     * True when no request is in flight and dopost may start the head of the queue.
     */
    boolean next = true;

    /**
     * Returns the price unchanged.
     */
    public double LamTron(double gia) {
        return gia;
    }

    /**
     * Always reports that no sync is running.
     */
    public boolean isSyning() {
        return false;
    }

    /**
     * Sent as the version parameter by login only; loginAuto does not send it.
     */
    public String version = "Android";

}
