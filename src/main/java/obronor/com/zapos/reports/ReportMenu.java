/*
 * Gson model for one menu item's sales in a report. per, color and subReports have no serialized
 * name, so Gson maps them by their field names.
 */
package obronor.com.zapos.reports;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportMenu {

	@SerializedName("menuid")
	public int menuid=-1;
	@SerializedName("price")
	public double price=0;
	@SerializedName("quantity")
	public double quantity=0;
	@SerializedName("sumsale")
	public double sumsale=0;
	public double per;
	public int color;
	public List<ReportMenu> subReports=null;
}
