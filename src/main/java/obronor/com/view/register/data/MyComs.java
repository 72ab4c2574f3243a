/*
 * Gson target for a reply carrying a status code and a list of CompanyType entries.
 */
package obronor.com.view.register.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyComs {
    @SerializedName("list")
    public List<CompanyType> list=null;
    @SerializedName("status")
    public int status=0;
}
