/*
 * Keeps one shared, lazily created cache of partner records for the logged-in company, filled from
 * a saved JSON copy and kept current by server downloads. status starts at -1, and setEvent, or a
 * lookup that misses while status is -1, calls start, which sets status to 0 and posts load after
 * 200 ms. load sends a DOWNLOAD request, merges each returned partner through add, stores the
 * server time in api.from and notifies every registered listener. save and delete hand the work to
 * the CPartners object and route its result through update, which merges it and tells listeners.
 * isload keeps a single request in flight.
 */
package obronor.com.DBAsync;

import android.content.Context;

import obronor.com.DBAsync.API.PARAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CPartners;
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

public class DataPartners extends IClass {
    /**
     * Shared instance, built on the first getInstance call and then reused.
     */
    static DataPartners _instance;

    /**
     * The context passed in is whatever LoginActivity.getIntance() returns on the first call;
     * later calls ignore it, and init(Context) is the way to swap the context afterwards.
     */
    public static DataPartners getInstance() {
        if (_instance == null)
            _instance = new DataPartners(LoginActivity.getIntance());

        return _instance;
    }

    DataPartners(Context context) {
        super(context);
    }

    /**
     * -1 means no download has been started yet; start sets 0. setEvent and the lookups compare
     * against -1 to decide whether to start a download.
     */
    @SerializedName("status")
    public int status = -1;
    @SerializedName("partners")
    public List<CPartners> partners = new ArrayList<CPartners>();
    /**
     * Both iservertime and synToTime are reset to the same default string and its parsed Date
     * together, so the two stay in step.
     */
    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");

    /**
     * Builds the JSON by hand. Entries whose status is "DE" are skipped, so partners A, B("DE"), C
     * give "partners":[A,C]. A null list gives an empty array.
     */
    public String toJSONString() {
        String s = "{";
        s += "\"status\":" + this.status + ",";
        String parters = "";
        s += "\"partners\":[";
        if (this.partners != null) {
            for (int i = 0; i < this.partners.size(); i++) {
                CPartners ob = this.partners.get(i);
                if (ob.status.equals("DE"))
                    continue;
                // Checking the accumulator instead of the index keeps the commas right when the
                // first or last entries are skipped.
                if (!parters.equals(""))
                    parters += ",";
                parters += ob.toJSONString();
            }
        }
        s += parters + "],";
        s += "\"iservertime\":\"" + this.iservertime + "\"";
        s += "}";
        return s;
    }

    /**
     * Cached partners with an empty list pass the check below, because the loop never runs, so
     * status and the sync time survive. A mixed or foreign list is cleared, and status goes back
     * to -1.
     */
    public void init(Context context) {
        this.context = context;
        // The listener list is replaced on every call, so any listener registered earlier is
        // dropped and must call setEvent again.
        events = new ArrayList<MyEvents>();
        if (partners != null) {
            // keep the cached list only while every partner belongs to the current company
            boolean sameCompany = true;
            for (CPartners customer : partners) {
                if (customer.companyid != MyLogin.getInstance().company.companyid) {
                    sameCompany = false;
                    break;
                }
            }
            if (sameCompany)
                return;
            // Resetting to -1 makes the next lookup or setEvent start a fresh download.
            status = -1;
            partners = new ArrayList<>();
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        } else {
            status = -1;
            partners = new ArrayList<>();
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        }
    }

    /**
     * Loads the saved copy from the file "DataPartners". Example: company 12 with dbfile "shopA"
     * reads folder "shopA/12"; an empty dbfile reads "12". Returns false, with the sync time
     * reset, when there is no context, no company or no saved text.
     */
    public boolean init() {
        if (context == null || MyLogin.getInstance().company == null) {
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            return false;
        }
        String folder = "" + MyLogin.getInstance().company.companyid;
        String dbfile = MyLogin.getInstance().company.getDbfile();
        if (dbfile != null && !dbfile.equals(""))
            folder = dbfile + "/" + folder;

        String json = this.Read(context, folder, "DataPartners");
        if (json == "") {
            iservertime = "00:00 01/01/2000";
            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
            return false;
        }

        // Only partners, status and iservertime are taken from the parsed object; its other fields
        // are discarded.
        Gson gson = IClass.gson();
        DataPartners _class = gson.fromJson(json, DataPartners.class);
        this.partners = _class.partners;
        // The saved status is restored too. If it is 0, lookups no longer start a download, and
        // setEvent answers at once with the stored data.
        this.status = _class.status;
        iservertime = _class.iservertime;
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(_class.iservertime);
        return true;
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }

    /**
     * Merges by partnerid. A new entry is appended unless its status is "DE". A known entry is
     * updated in place through replaceBy, so references held elsewhere see the change, or removed
     * on "DE". No listener is told here; load and update do that.
     */
    public void add(CPartners customer) {
        CPartners old = getByID(customer.partnerid);
        if (old == null) {
            if (!customer.status.equals("DE"))
                partners.add(customer);
        } else if (!customer.status.equals("DE")) {
            old.replaceBy(customer);
        } else {
            partners.remove(old);
        }
    }

    /**
     * Listeners receive the removed cached object, and only when a match was found.
     */
    public void remove(CPartners obj) {
        CPartners old = getByID(obj.partnerid);
        if (old != null) {
            partners.remove(old);
            for (MyEvents event : events) {
                event.OnDataChanged(old);
            }
        }
    }

    /**
     * Returns "" on a miss. While status is -1, a miss also schedules a download, so a later call
     * can succeed.
     */
    public String getPartnerName(int partnerid) {
        if (partners != null) {
            for (CPartners p : partners) {
                if (p.partnerid == partnerid)
                    return p.getPartnername();
            }
        }
        if (this.status == -1) start(context);
        return "";
    }

    /**
     * Linear scan by partnerid. A miss returns null and, while status is -1, starts a download.
     */
    public CPartners getByID(int partnerid) {
        if (partners != null) {
            for (CPartners p : partners) {
                if (p.partnerid == partnerid)
                    return p;
            }
        }
        if (this.status == -1) start(context);
        return null;
    }

    /**
     * On success the cache is merged through update, and listeners are told before the caller's
     * OnSaved runs, so the caller already sees the new data. The caller's event may be null.
     */
    public void save(CPartners customer, MyEvents event) {
        customer.save(new MyEvents() {
            @Override
            public void OnSaved(Object obj) {
                super.OnSaved(obj);
                update((CPartners) obj);
                if (event != null)
                    event.OnSaved(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event != null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * The object handed to OnDeleted goes through update: a "DE" status removes it, any other
     * status merges it.
     */
    public void delete(CPartners customer, MyEvents event) {
        customer.delete(new MyEvents() {
            @Override
            public void OnDeleted(Object obj) {
                super.OnDeleted(obj);
                update((CPartners) obj);
                if (event != null)
                    event.OnDeleted(obj);
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                if (event != null)
                    event.OnFail(obj);
            }
        });
    }

    /**
     * A null argument means the whole set changed, so listeners get this object. A "DE" status
     * goes to remove, which does its own notifying. Otherwise the entry is found with
     * CPartners.getByID; a null result falls to add, which runs its own partnerid match.
     */
    public void update(CPartners obj) {
        if (obj == null) {
            for (MyEvents event : events) {
                event.OnDataChanged(this);
            }
            return;
        }
        if (obj.status.equals("DE")) {
            remove(obj);
            return;
        }
        CPartners partner = CPartners.getByID(obj.partnerid);
        if (partner == null)
            add(obj);
        else
            partner.replaceBy(obj);

        for (MyEvents event : events) {
            event.OnDataChanged(obj);
        }
    }

    /**
     * Its JSON form is posted as "call", and its from field is set to the server time after each
     * non-empty download, so later requests carry it.
     */
    PARAPI api = new PARAPI("");
    List<MyEvents> events = new ArrayList<MyEvents>();

    /**
     * A listener whose call is non-null and is the same object as an existing listener's call is
     * ignored. A new one either starts the first download or is told at once with the current
     * data.
     */
    public void setEvent(Context context, MyEvents event) {
        this.context = context;
        for (MyEvents e : events) {
            if (e.call != null && event.call == e.call)
                return;
        }

        events.add(event);
        if (status == -1)
            start(context);
        else {
            if (event != null)
                event.OnDataChanged(this);
        }
    }

    /**
     * Stopping right after the removal avoids continuing the for-each over a list that was just
     * modified, which would throw ConcurrentModificationException.
     */
    public void unEvent(Object called) {
        for (MyEvents event : events) {
            if (event.call != null && called == event.call) {
                events.remove(event);
                break;
            }
        }
    }

    /**
     * Does nothing until start has run once. After that, load runs after one second on the calling
     * thread's Looper and is skipped if a request is still in flight.
     */
    public void startSynFromServer() {
        if (status == -1)
            return;
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        load();
                    }
                },
                1000);
    }

    /**
     * True while a DOWNLOAD request is outstanding. It is cleared on error, on an empty reply and
     * after a reply is handled.
     */
    boolean isload = false;

    /**
     * status is set to 0 first so that lookups missing during the 200 ms delay do not schedule a
     * second start. isload is cleared so the posted load is not skipped.
     */
    void start(Context context) {
        this.status = 0;
        isload = false;
        this.context = context;
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        load();
                    }
                },
                200);
    }

    /**
     * Posts key=partners plus the api JSON to the server URL with action=DOWNLOAD and the login
     * keycode. Errors only clear isload; listeners are not told.
     */
    void load() {
        if (isload) return;
        isload = true;
        String font = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl get = new DoServerUrl(context, font, new EventDownload() {
            @Override
            public void onError(String msg) {
                isload = false;
            }

            public void onFinish(String msg) {
                try {
                    if (msg == null || msg == "" || msg == null) {
                        isload = false;
                        return;
                    }
                    // Each returned partner goes through add, so "DE" entries delete cached ones.
                    // Parse errors are swallowed, and isload is cleared after the catch.
                    Gson gson = IClass.gson();
                    PARAPI dv = gson.fromJson(msg, PARAPI.class);
                    for (CPartners c : dv.partners) {
                        add(c);
                    }
                    if (dv.partners != null && dv.partners.size() > 0) {
                        // Listeners are told only when the reply carried at least one partner.
                        api.from = dv.getIservertime();
                        for (MyEvents event : events) {
                            event.OnDataChanged(DataPartners.this);
                        }
                    }
                } catch (Exception e) {

                }
                isload = false;
            }

            public void onStart(String msg) {

            }
        });
        get.addParaPost("key", "partners");
        get.addParaPost("call", this.api.toJSONAPI());
        MyLogin.getInstance().doPost(get);
    }
}
