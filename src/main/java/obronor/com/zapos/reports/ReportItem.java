/*
 * Plain data row for a report chart, with amounts, count, share and a random colour whose channels
 * each fall between 1 and 255.
 */
package obronor.com.zapos.reports;

import android.graphics.Color;

public class ReportItem {
	public int iid=-1;
	public double cost;
	public double count;
	public String groupname;
	public double totals;
	public double per;
	public String photoname;
	public int color=Color.rgb((int)(Math.random()*255)+1, (int)(Math.random()*255)+1, (int)(Math.random()*255)+1);
}
