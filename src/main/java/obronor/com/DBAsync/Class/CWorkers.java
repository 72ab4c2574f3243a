/*
 * Holds one worker account as a Gson-mapped record, together with its per-function permission
 * entries in wfuncs, and posts it to the server under the table name tblWorkers. save and delete
 * both serialize the object with toJSONString and send it through the MyLogin singleton, reporting
 * the result to an optional MyEvents listener. delete sets status to "DE" before posting and puts
 * the old status back if the post fails. checkRoleExt, addRoleExt and delRoleExt read and edit the
 * wfuncs list, and clone and replaceBy produce a copy whose WFUNC entries are separate objects.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataParts;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MyConvertFont;
import obronor.com.server.untils.Until;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CWorkers extends IClass {
    @SerializedName("companyid")
    public int companyid = -1;
    /**
     * The JSON key "workerid" maps to accountid, so the wire name and the field name differ; save
     * treats a negative value as not yet assigned.
     */
    @SerializedName("workerid")
    public int accountid = -1;
    @SerializedName("workername")
    public String fullname = "";
    @SerializedName("telephone")
    public String telephone = "";
    @SerializedName("birthday")
    public String birthday = "1/1/1900";
    @SerializedName("sex")
    public int sex = 0;

    @SerializedName("address")
    public String address = "";
    @SerializedName("email")
    public String email = "";
    @SerializedName("partid")
    public int partid = -1;
    @SerializedName("islock")
    public int islock = 0;

    /**
     * A numeric role: getRoleText maps 0 to 6 to labels and anything else to the disable-login
     * text, and checkRoleExt grants every function to any role below 1.
     */
    @SerializedName("role")
    public int role = 2;
    @SerializedName("password")
    public String password = "";
    @SerializedName("ismaster")
    public int ismaster = 0;
    @SerializedName("status")
    public String status = "ON";

    @SerializedName("wfuc")
    public List<WFUNC> wfuncs = new ArrayList<>();
    /**
     * Cache for getNameEn; once it holds a non-empty value, that value is returned as is.
     */
    private String fullnameEn = "";

    public CWorkers(Context cxt) {
        super(cxt);
        wfuncs = new ArrayList<>();
    }

    /**
     * Fills the cache on first use by converting fullname with MyConvertFont.VNo, then returns the
     * cached text on later calls.
     */
    public String getNameEn() {
        if (fullnameEn == "" || fullnameEn == null) {
            fullnameEn = MyConvertFont.VNo(fullname);
        }
        return fullnameEn;
    }

    /**
     * Builds the JSON by hand, so the key order and the set of keys are fixed here: islock and the
     * cached name are not written, strings go through quote and numbers are written raw. For
     * example, companyid 3, accountid 7 and no functions give
     * {"companyid":3,"workerid":7,...,"wfuc":[],"status":"ON"}.
     */
    public String toJSONString() {
        String json = "{\"companyid\":" + companyid + ",";
        json += "\"workerid\":" + accountid + ",";
        json += "\"workername\":" + quote(fullname) + ",";
        json += "\"birthday\":" + quote(birthday) + ",";
        json += "\"telephone\":" + quote(telephone) + ",";
        json += "\"address\":" + quote(address) + ",";
        json += "\"email\":" + quote(email) + ",";
        json += "\"partid\":" + partid + ",";
        json += "\"sex\":" + sex + ",";
        json += "\"ismaster\":" + ismaster + ",";

        json += "\"role\":" + role + ",";
        json += "\"password\":" + quote(password) + ",";
        json += "\"wfuc\":[";
        // A comma goes only between entries, so two entries give [a,b] and an empty list gives [].
        for (int n = 0; n < wfuncs.size(); n++) {
            json += wfuncs.get(n).toJSONString();
            if (n < wfuncs.size() - 1)
                json += ",";
        }
        json += "],";

        json += "\"status\":" + quote(status);
        return json + "}";
    }

    /**
     * Gson writes the value as a JSON string literal with quotes and backslashes escaped; HTML
     * escaping is off, so characters such as < and = stay literal, and String.valueOf turns null
     * into the quoted text "null".
     */
    private static String quote(String value) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(String.valueOf(value));
    }

    /**
     * Both static lookups delegate to the DataParts singleton.
     */
    public static String getWorkerName(int workerid) {
        return DataParts.getInstance().getWorkerName(workerid);
    }

    public static CWorkers getByID(int workerid) {
        return DataParts.getInstance().getWorkerByID(workerid);
    }

    /**
     * The copy shares this object's context, and all other state comes from replaceBy.
     */
    @Override
    public CWorkers clone() {
        CWorkers obj = new CWorkers(this.context);
        obj.replaceBy(this);
        return obj;
    }

    /**
     * Scalar fields are assigned directly, while wfuncs is rebuilt with the WFUNC copy
     * constructor, so editing the copy's permissions leaves the source list untouched; context and
     * fullnameEn are not copied.
     */
    public void replaceBy(CWorkers obj) {
        this.companyid = obj.companyid;
        this.accountid = obj.accountid;
        this.email = obj.email;
        this.password = obj.password;
        this.fullname = obj.fullname;
        this.address = obj.address;
        this.telephone = obj.telephone;
        this.email = obj.email;
        this.sex = obj.sex;
        this.partid = obj.partid;
        this.birthday = obj.birthday;
        this.islock = obj.islock;

        this.role = obj.role;
        this.ismaster = obj.ismaster;
        List<WFUNC> tmps = new ArrayList<>();
        for (WFUNC ft : obj.wfuncs
                ) {
            tmps.add(new WFUNC(ft));
        }
        this.wfuncs = tmps;
        this.status = obj.status;
    }

    /**
     * This is a soft delete: the whole record is posted with status "DE", and the saved old status
     * lets the error path bring the local object back in line with the server.
     */
    public void delete(Context context, MyEvents events) {
        String old = status;
        status = "DE";
        MyLogin.getInstance().doPost("tblWorkers", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) {
                    events.OnDeleted(CWorkers.this);
                }
            }

            @Override
            public void onError(Object call, String er) {
                status = old;
                if (events != null) {
                    events.OnFail(CWorkers.this);
                }
            }
        });

    }

    /**
     * Stores the context for later use and gives a new record an id from DBAsync.InitID before
     * serializing, so the posted JSON already carries that id.
     */
    public void save(Context context, MyEvents events) {
        this.context = context;
        if (this.accountid < 0) {
            this.accountid = DBAsync.InitID();
        }
        MyLogin.getInstance().doPost("tblWorkers", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) {
                    events.OnSaved(CWorkers.this);
                }
            }

            @Override
            public void onError(Object call, String er) {
                if (events != null)
                    events.OnFail(CWorkers.this);
                // A toast is shown only when the server returns a non-empty message; the listener
                // is told about the failure either way.
                if (er != null && !er.equals(""))
                    Until.showToast(context, er);
            }
        });
    }

    /**
     * Roles below 1 pass for any key; other roles need an exact match on functionkey, so an empty
     * list gives false.
     */
    public boolean checkRoleExt(String key) {
        if(role<1)
            return true;
        for (WFUNC k : wfuncs
                ) {
            if (k.functionkey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends an entry only when checkRoleExt is false, which prevents duplicate keys and means
     * nothing is added for roles below 1. For example, role 2 and an absent key "X" append a WFUNC
     * with this accountid and key "X".
     */
    public void addRoleExt(String key) {
        if (wfuncs == null) {
            wfuncs = new ArrayList<>();
        }
        if (checkRoleExt(key) == false) {
            WFUNC obj = new WFUNC();
            obj.workerid = this.accountid;
            obj.functionkey = key;
            wfuncs.add(obj);
        }
    }

    /**
     * Removes the first entry that matches; the break right after remove stops the for-each before
     * it touches the changed list, which would otherwise throw ConcurrentModificationException.
     */
    public void delRoleExt(String key) {
        for (WFUNC k : wfuncs
                ) {
            if (k.functionkey.equals(key)) {
                wfuncs.remove(k);
                break;
            }
        }
    }

    /**
     * An empty email gives "" for any role, so a role-0 worker without an email shows no label;
     * roles 0 to 5 use string resources and role 6 uses a fixed literal.
     */
    public String getRoleText(Context cxt) {
        if (email.equals("")) return "";
        String roleText = "";
        switch (role) {
            case 0:
                roleText = cxt.getString(R.string.zapos_administrator);
                break;
            case 1:
                roleText = cxt.getString(R.string.zapos_manager);
                break;
            case 2:
                roleText = cxt.getString(R.string.zapos_cashier);
                break;
            case 3:
                roleText = cxt.getString(R.string.zapos_bartender);
                break;
            case 4:
                roleText = cxt.getString(R.string.zapos_waiter);
                break;
            case 5:
                roleText = cxt.getString(R.string.zapos_accountant);
                break;
            case 6:
                roleText = "Ng\u01b0\u01a1\u0300i nh\u00e2\u0323n ha\u0300ng";
                break;
            default:
                roleText = cxt.getString(R.string.zapos_disable_login);
                break;
        }
        return roleText;
    }
}
