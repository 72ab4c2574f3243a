/*
 * Models one store record whose text fields are kept URL-encoded and decoded by the getters, with
 * save and delete posting the record as JSON to "tblStores". Lookups by id go to the shared
 * DataStores registry. Deleting changes the status to "DE", which is restored in memory if the
 * post fails.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataStores;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.server.untils.MyConvertFont;

import com.google.gson.annotations.SerializedName;

public class CStores extends IClass {


    @SerializedName(value = "companyid")
    public int companyid = -1;

    @SerializedName(value = "storeid")
    public int storeid = -1;

    /**
     * storeno, address and storename hold the EncodeUrl form written by the setters, and
     * toJSONString sends them in that form.
     */
    @SerializedName(value = "storeno")
    String storeno;

    @SerializedName(value = "address")
    String address;

    public String nameEn = "";
    @SerializedName(value = "storename")
    String storename;

    @SerializedName(value = "status")
    public String status = "ON";


    public String getStoreno() {
        return this.DeEncodeUrl(this.storeno);
    }

    public void setStoreno(String co) {
        this.storeno = this.EncodeUrl(co);
    }

    public String getAddress() {
        return this.DeEncodeUrl(this.address);
    }

    public void setAddress(String co) {
        this.address = this.EncodeUrl(co);
    }

    public String getStorename() {
        return this.DeEncodeUrl(this.storename);
    }

    public void setStorename(String co) {
        this.storename = this.EncodeUrl(co);
    }


    /**
     * A new store takes the company id of the current login and keeps storeid -1 until save
     * assigns one.
     */
    public CStores(Context _context) {
        super(_context);
        this.companyid = MyLogin.getInstance().company.companyid;
        this.storeid = -1;
    }

    public CStores(CStores chk) {
        super(chk.context);
        this.replaceBy(chk);
    }

    /**
     * Built once from the decoded storename and then cached. Later setStorename or replaceBy
     * calls do not refresh it.
     */
    public String getNameEn(){
        if (this.nameEn==""||this.nameEn==null){
            this.nameEn = MyConvertFont.VNo(this.getStorename());
        }
        return this.nameEn;
    }

    /**
     * Writes the fields as stored, with no further EncodeUrl call, so the body carries the encoded
     * text from the setters.
     */
    public String toJSONString() {

        String kq = "{\"companyid\":" + String.valueOf(this.companyid) + ",";
        kq += "\"storeid\":" + String.valueOf(this.storeid) + ",";
        kq += "\"storename\":\"" + this.storename + "\",";
        kq += "\"storeno\":\"" + this.storeno + "\",";
        kq += "\"address\":\"" + this.address + "\",";

        kq += "\"status\":\"" + this.status + "\"";
        kq += "}";
        return kq;
    }

    public static CStores getByID(int id) {
        return DataStores.getInstance().get(id);
    }

    public static String getNameByID(int id) {
        return DataStores.getInstance().getNameByID(id);
    }

    /**
     * Copies status as well but not nameEn, so this object's cached name stays as it was.
     */
    public void replaceBy(CStores p) {
        this.companyid = p.companyid;
        this.storeid = p.storeid;
        this.storeno = p.storeno;
        this.storename = p.storename;
        this.address = p.address;
        this.status = p.status;
    }

    public void delete(final MyEvents myEvents) {
        String tmpStatus = this.status;
        this.status = "DE";
        MyLogin.getInstance().doPost("tblStores", "", this.toJSONString(),
                new CallBack() {
                    @Override
                    public void onFinish(Object call) {
                        if (myEvents != null)
                            myEvents.OnDeleted(CStores.this);
                    }

                    @Override
                    public void onError(Object call, String er) {
                        CStores.this.status = tmpStatus;
                        if (myEvents != null)
                            myEvents.OnFail(CStores.this);
                    }
                }
        );
    }

    /**
     * Any negative storeid counts as new and gets an id from DBAsync.InitID; status is not reset
     * to "ON" here, so it is posted as it stands.
     */
    public void save(final MyEvents myEvents) {
        if (this.storeid < 0) {
            this.storeid = DBAsync.InitID();
        }

        MyLogin.getInstance().doPost("tblStores", "", this.toJSONString(),
                new CallBack() {
                    @Override
                    public void onFinish(Object call) {
                        if (myEvents != null)
                            myEvents.OnSaved(CStores.this);
                    }

                    @Override
                    public void onError(Object call, String er) {
                        if (myEvents != null)
                            myEvents.OnFail(CStores.this);
                    }
                }
        );
    }

}
