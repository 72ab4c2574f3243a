/*
 * Represents a unit record with a URL-encoded name and code, saved to and deleted from the
 * tblUnits table through MyLogin's doPost. save fills in a new id from DBAsync.InitID when unitid
 * is negative, then posts toJSONString. delete posts the same JSON with status DE and restores the
 * previous status if the post fails. getTOPID reads the shared unit list held by DataUnits.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataUnits;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;

import com.google.gson.annotations.SerializedName;

public class CUnits extends IClass {
    @SerializedName("companyid")
    public int companyid = -1;
    @SerializedName("unitid")
    public int unitid = -1;
    /**
     * Stored URL-encoded and read decoded through getUnitname. unitno has no accessor here and is
     * written through EncodeUrl by toJSONString.
     */
    @SerializedName("unitname")
    String unitname = "";
    @SerializedName("unitno")
    String unitno = "";
    @SerializedName("status")
    public String status = "ON";


    public CUnits(Context context) {
        super(context);
    }

    public CUnits(CUnits obj) {
        super(obj.context);
        this.replaceBy(obj);
    }

    public String getUnitname() {
        return DeEncodeUrl(unitname);
    }

    public void setUnitname(String unitname) {
        this.unitname = EncodeUrl(unitname);
    }


    public String toJSONString() {
        String tk = "{";
        tk += "\"companyid\":" + this.companyid + ",";
        tk += "\"unitid\":" + this.unitid + ",";
        // The stored name and code pass through EncodeUrl as they are written.
        tk += "\"unitname\":\"" + EncodeUrl(this.unitname) + "\",";
        tk += "\"unitno\":\"" + EncodeUrl(this.unitno) + "\",";
        tk += "\"status\":\"" + this.status + "\"";
        tk += "}";
        return tk;
    }

    /**
     * Returns the unitid of the first unit in the DataUnits list, or -1 when that list is empty.
     */
    static public int getTOPID(){
        if  (DataUnits.getInstance().units.size() > 0){
            return DataUnits.getInstance().units.get(0).unitid;
        }else{
            return -1;
        }
    }


    @Override
    public CUnits clone() {
        // The clone shares the context and gets the field values through replaceBy.
        CUnits mClone = new CUnits(this.context);
        mClone.replaceBy(this);
        return mClone;
    }

    /**
     * Copies every field, including unitno, from the given unit.
     */
    public void replaceBy(CUnits item) {
        this.companyid = item.companyid;
        this.unitid = item.unitid;
        this.unitname = item.unitname;
        this.unitno = item.unitno;
        this.status = item.status;

    }


    public void delete(final MyEvents events) {
        final String tmpStatus = this.status;
        // Set before toJSONString so the posted record carries status DE.
        this.status = "DE";
        MyLogin.getInstance().doPost("tblUnits", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) events.OnDeleted(CUnits.this);
            }

            @Override
            public void onError(Object call, String er) {
                // Rolls back to the status held before the delete attempt.
                CUnits.this.status = tmpStatus;
                if (events != null) events.OnFail(CUnits.this);
            }
        });
    }


    public void save(final MyEvents events) {
        // A negative unitid marks an unsaved unit; InitID supplies one before the JSON is built.
        if (this.unitid < 0) {
            this.unitid = DBAsync.InitID();
        }

        MyLogin.getInstance().doPost("tblUnits", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) events.OnSaved(CUnits.this);
            }

            @Override
            public void onError(Object call, String er) {
                // er is dropped; the listener only receives the unit.
                if (events != null) events.OnFail(CUnits.this);
            }
        });
    }

}
