/*
 * Stores one partner's contact and bank details as Gson-mapped fields. Most text fields are kept
 * in the form EncodeUrl produces and exposed decoded through getter and setter pairs. toJSONString
 * builds the upload payload used by both save overloads and by the status-based delete, while the
 * other delete asks the server's RES_DELPARTNER action to remove the partner by id. Lookups by id
 * go through the DataPartners singleton, and each network call reports back only through the
 * MyEvents passed in, null-checked before use.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataPartners;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.MyConvertFont;

import com.google.gson.annotations.SerializedName;

public class CPartners extends IClass {

    @SerializedName("companyid")
    public int companyid = -1;      //quan ly
    @SerializedName("partnerid")
    public int partnerid = -1;      //Ma doi tac
    @SerializedName("partnerno")
    String partnerno = "";
    @SerializedName("partnername")
    String partnername = "";
    @SerializedName("telephone")
    String telephone = "";
    @SerializedName("fax")
    String fax = "";
    @SerializedName("email")
    String email = "";
    @SerializedName("address")
    String address = "";
    @SerializedName("website")
    String website = "";
    @SerializedName("accountid")
    public int accountid = -1;    //Ma tai khoan
    @SerializedName("bankno")
    String bankno = "";
    @SerializedName("bankname")
    String bankname = "";
    @SerializedName("status")
    public String status = "ON";        //Trang thai

    /**
     * Cached result of getNameEn; toJSONString does not write it and replaceBy does not copy it.
     */
    public String nameEn = "";

    public CPartners(Context context) {
        super(context);
    }

    /**
     * Copies through replaceBy, so fax and nameEn keep their defaults in the copy.
     */
    public CPartners(CPartners src) {
        super(src.context);
        this.replaceBy(src);
    }

    public String getPartnerno() {
        return DeEncodeUrl(this.partnerno);
    }

    public void setPartnerno(String addr) {
        this.partnerno = EncodeUrl(addr);
    }

    public String getPartnername() {
        return DeEncodeUrl(this.partnername);
    }

    public void setPartnername(String addr) {
        this.partnername = EncodeUrl(addr);
    }

    public String getTelephone() {return DeEncodeUrl(this.telephone);}
    public void setTelephone(String addr) {this.telephone = EncodeUrl(addr);}

    public String getEmail() {
        return DeEncodeUrl(this.email);
    }

    public void setEmail(String addr) {
        this.email = EncodeUrl(addr);
    }

    public String getAddress() {
        return DeEncodeUrl(this.address);
    }

    public void setAddress(String addr) {
        this.address = EncodeUrl(addr);
    }

    public String getWebsite() {
        return DeEncodeUrl(this.website);
    }
    public void setWebsite(String addr) {this.website = EncodeUrl(addr);}

    public String getBankno() {return DeEncodeUrl(this.bankno);}
    public void setBankno(String addr) {this.bankno = EncodeUrl(addr);}

    public String getBankname() {return DeEncodeUrl(this.bankname);}
    public void setBankname(String addr) {this.bankname = EncodeUrl(addr);}

    /**
     * Filled on first use from MyConvertFont.VNo of the decoded partnername. Later
     * name changes do not refresh it while nameEn stays non-empty.
     */
    public String getNameEn(){
        if(this.nameEn=="" || this.nameEn==null) {
             this.nameEn = MyConvertFont.VNo(this.getPartnername());
        }
        return this.nameEn;
    }

    /**
     * Strings are written as stored, so encoded fields stay encoded. The telephone value goes out
     * under the key "phone", while Gson reads the field from "telephone".
     */
    public String toJSONString() {
        String res = "{";
        res += "\"companyid\":" + this.companyid + ",";
        res += "\"partnerid\":" + this.partnerid + ",";
        res += "\"partnerno\":\"" + this.partnerno + "\",";
        res += "\"partnername\":\"" + this.partnername + "\",";
        res += "\"address\":\"" + this.address + "\",";
        res += "\"phone\":\"" + this.telephone + "\",";
        res += "\"fax\":\"" + this.fax + "\",";
        res += "\"email\":\"" + this.email + "\",";
        res += "\"website\":\"" + this.website + "\",";
        res += "\"accountid\":" + this.accountid + ",";
        res += "\"bankno\":\"" + this.bankno + "\",";
        res += "\"bankname\":\"" + this.bankname + "\",";
        res += "\"status\":\"" + this.status + "\"";
        res += "}";
        return res;
    }


    public static CPartners getByID(int id) {
        return DataPartners.getInstance().getByID(id);
    }
    public static String getNameByID(int ID){
        return DataPartners.getInstance().getPartnerName(ID);
    }

    /**
     * Copies every serialised field except fax. nameEn is not copied, so a name cached earlier on
     * this object stays as it was even though partnername changed.
     */
    public void replaceBy(CPartners src) {
        this.companyid = src.companyid;
        this.partnerid = src.partnerid;
        this.partnerno = src.partnerno;
        this.partnername = src.partnername;
        this.address = src.address;
        this.telephone = src.telephone;
        this.email = src.email;
        this.website=src.website;
        this.accountid = src.accountid;
        this.bankno=src.bankno;
        this.bankname=src.bankname;
        this.status = src.status;
    }

    /**
     * Soft delete through MyLogin.doPost on tblPartners: status is set to "DE" for the payload,
     * and on error the earlier value kept in statusTmp is restored, so a failed delete leaves
     * status as it was.
     */
    public void delete(MyEvents ievent) {
        String statusTmp = this.status;
        this.status = "DE";
        MyLogin.getInstance().doPost("tblPartners", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object obj) {
                if (ievent != null) {
                    ievent.OnDeleted(CPartners.this);
                }
            }
            @Override
            public void onError(Object object, String error) {
                CPartners.this.status = statusTmp;
                if (ievent != null) {
                    ievent.OnFail(CPartners.this);
                }
            }
        });
    }

    /**
     * Any negative partnerid is replaced by a new id from DBAsync.InitID before the post, and the
     * new id stays on this object even if the post fails.
     */
    public void save(MyEvents ievent) {
        if (this.partnerid < 0) {
            this.partnerid = DBAsync.InitID();
        }

        MyLogin.getInstance().doPost("tblPartners", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object obj) {
                if (ievent != null) {
                    ievent.OnSaved(CPartners.this);
                }
            }
            @Override
            public void onError(Object object, String error) {
                if (ievent != null) {
                    ievent.OnFail(CPartners.this);
                }
            }
        });
    }

    /**
     * Unlike delete(MyEvents), this sends only partnerid to the RES_DELPARTNER action and leaves
     * status unchanged; it also replaces this object's context with the one given.
     */
    public void delete(final Context context, final MyEvents ievent) {
        this.context = context;
        String url = MyLogin.getInstance().getServer() + "?action=RES_DELPARTNER&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doPost = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                if (ievent != null) {
                    ievent.OnDeleted(CPartners.this);
                }
            }

            @Override
            public void onError(String error) {
                if (ievent != null) {
                    ievent.OnFail(CPartners.this);
                }
            }

            @Override
            public void onStart(String dataCatch) {

            }
        });
        doPost.addParaPost("partnerid", "" + this.partnerid);
        MyLogin.getInstance().doPost(doPost);
    }

    /**
     * Only a partnerid of exactly -1 gets a new id here, while other negative ids are uploaded
     * unchanged, unlike save(MyEvents). OnSaved fires for any reply, including a null one.
     */
    public void save(final Context context, final MyEvents ievent) {
        this.context = context;
        if (this.partnerid == -1) {
            this.partnerid = DBAsync.InitID();
        }

        String url = MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doPost = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                if (ievent != null)
                    ievent.OnSaved(CPartners.this);
            }

            @Override
            public void onError(String error) {
                if (ievent != null)
                    ievent.OnFail(CPartners.this);
            }

            @Override
            public void onStart(String dataCatch) {

            }
        });
        doPost.addParaPost("key", "tblPartners");
        doPost.addParaPost("data", this.toJSONString());
        MyLogin.getInstance().doPost(doPost);
    }


}
