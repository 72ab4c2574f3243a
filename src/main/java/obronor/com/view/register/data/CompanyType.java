/*
 * Data holder for one company entry, with Gson mapping its id, name and note from the JSON keys of
 * the same names.
 */
package obronor.com.view.register.data;

import android.content.Context;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class CompanyType extends IClass {

    @SerializedName("companyid")
    public int companyid=-1;

    @SerializedName("name")
    public String name="";

    @SerializedName("note")
    public String note="";

    public CompanyType(Context context) {
        super(context);
    }
}
