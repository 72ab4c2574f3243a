/*
 * Represents a linked sub-company: its login credentials, a list of DataReport rows with income
 * and spending totals, and server calls that link or unlink it. updateAsync and deleteAsync each
 * build a URL from the MyLogin server address and keycodeFirstLogin, attach the sub-company email
 * as a POST parameter (plus the password when linking), and report the result through MyEvents.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanySub extends IClass {

    @SerializedName("subcompanyid")
    public int subcompanyid = -1;
    @SerializedName("subcompanyname")
    String subcompanyname = "";
    @SerializedName("subemail")
    public String subemail = "";
    @SerializedName("subpassword")
    public String subpassword = "";

    @SerializedName("data")
    public List<DataReport> data;
    @SerializedName("status")
    public String status = "";

    public CompanySub(Context cxt) {
        super(cxt);
    }

    /**
     * Returns the stored name after passing it through DeEncodeUrl.
     */
    public String getSubcompanyname() {
        return DeEncodeUrl(subcompanyname);
    }

    /**
     * Adds THUBH and THUKH over every row, and null data gives 0; rows of (100, 50) and (20, 0)
     * give 170.
     */
    public double getSumIn() {
        double rt = 0;
        if (data != null)
            for (DataReport db : data
            ) {
                rt += db.THUBH + db.THUKH;
            }
        return rt;
    }
    /**
     * Does the same as getSumIn, but with CHINL and CHIKH.
     */
    public double getSumOut() {
        double rt = 0;
        if (data != null)
            for (DataReport db : data
            ) {
                rt += db.CHINL + db.CHIKH;
            }
        return rt;
    }

    public void updateAsync(final Context context, final MyEvents events) {
        String url = MyLogin.getInstance().getServer() + "?action=RES_LINKCOMPANY&keycode=" + MyLogin.getInstance().keycodeFirstLogin;
        DoServerUrl doServerUrl=new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String in) {
            }

            @Override
            public void onError(String er) {
                if (er != null &&!er.equals(""))
                    Toast.makeText(context, er, Toast.LENGTH_LONG).show();
                if (events != null) {
                    events.OnFail(CompanySub.this);
                }
            }

            // Success is reported only for a non-null response, so a null response reaches no
            // callback at all.
            @Override
            public void onFinish(String str) {
                if (str != null) {
                    if (events != null) {
                        events.OnSaved(CompanySub.this);
                    }
                }
            }
        });

        // The ""+ prefix turns a null field into the text "null" rather than passing null.
        doServerUrl.addParaPost("email", ""+this.subemail);
        doServerUrl.addParaPost("password", ""+this.subpassword);
        MyLogin.getInstance().doPost(doServerUrl);
    }
    /**
     * Unlinking sends only the email, and unlike updateAsync it shows no toast on error.
     */
    public void deleteAsync(final Context context, final MyEvents events) {
        String url = MyLogin.getInstance().getServer() + "?action=RES_UNLINKCOMPANY&keycode=" + MyLogin.getInstance().keycodeFirstLogin;
        DoServerUrl doServerUrl=new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String in) {
            }

            @Override
            public void onError(String er) {
                  if (events != null) {
                    events.OnFail(CompanySub.this);
                }
            }

            @Override
            public void onFinish(String str) {
                if (str != null) {
                    if (events != null) {
                        events.OnDeleted(CompanySub.this);
                    }
                }
            }
        });

        doServerUrl.addParaPost("email", ""+this.subemail);
        MyLogin.getInstance().doPost(doServerUrl);
    }

}
