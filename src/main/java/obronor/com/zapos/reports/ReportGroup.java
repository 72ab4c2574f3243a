/*
 * Models one node of a sales report tree that Gson fills from the server: filter ids, a date
 * range, totals, child groups, groupbys and orders. load posts this node's filters as JSON and
 * overwrites the node with the response. loadDay posts the same request but only appends the
 * returned orders. The isload flag makes a second call return early while a request is pending.
 * getGroupname, getType and replaceBy classify the node by its name: 0 for a year grouping, 1 for
 * a month grouping and 2 otherwise.
 */
package obronor.com.zapos.reports;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ReportGroup {

	@SerializedName("groupid")
	public int groupid=-1;
	/**
	 * Has no serialized name, so Gson maps it by its field name; load resets it to -1 before each
	 * request.
	 */
	public long topid=-1;
	@SerializedName("groupname")
	String groupname="";
	/**
	 * Grouping kind: 0 year, 1 month, 2 anything else.
	 */
	int type=2;
	@SerializedName("groups")
	public List<ReportGroup> groups=null;
	@SerializedName("groupbys")
	public List<ReportGroup> groupbys=null;
	@SerializedName("orders")
	public List<COrders> orders=null;
	public double per;
	public boolean show;
	/**
	 * Set while a request is running; cleared in onError, or in onFinish when the results are not
	 * null.
	 */
	boolean isload=false;
	public int color;
	@SerializedName("cashierid")
	public int cashierid;
	@SerializedName("workerid")
	public int workerid;
	@SerializedName("paymentid")
	public int paymentid;
	@SerializedName("customerid")
	public long customerid;
	/**
	 * from and to are sent to the server under the keys ifrom and ito, not under these serialized
	 * names.
	 */
	@SerializedName("from")
	public String from;
	@SerializedName("to")
	public String to;
	@SerializedName("totals")
	public double totals;
	@SerializedName("count")
	public int count;
	@SerializedName("groupby")
	public String groupby;
	/**
	 * Checks the English year word, then the Vietnamese one, then the month words, and rewrites
	 * only the first kind found: every case-insensitive match is replaced by the localized word.
	 * For example, "Month 5" becomes the localized month plus " 5", with type 1. The name is
	 * changed in place, so later calls see the localized text. quoteReplacement keeps any $ or \
	 * in the resource text from being read as a group reference.
	 */
	public String getGroupname(){
		if(groupname.toLowerCase().indexOf("year")>=0){
			groupname=groupname.replaceAll("(?iu)year", 
					Matcher.quoteReplacement(LoginActivity.getIntance().getResources().getString(R.string.zapos_year))
					);
			type=0;
		}else{
			if(groupname.toLowerCase().indexOf("năm")>=0){
				groupname=groupname.replaceAll("(?iu)năm", 
						Matcher.quoteReplacement(LoginActivity.getIntance().getResources().getString(R.string.zapos_year))
						);
				type=0;
			}else{
				if(groupname.toLowerCase().indexOf("month")>=0){
					groupname=groupname.replaceAll("(?iu)month", 
							Matcher.quoteReplacement(LoginActivity.getIntance().getResources().getString(R.string.zapos_month))
							);
					type=1;
				}else{
					if(groupname.toLowerCase().indexOf("tháng")>=0){
						groupname=groupname.replaceAll("(?iu)tháng", 
								Matcher.quoteReplacement(LoginActivity.getIntance().getResources().getString(R.string.zapos_month))
								);
						type=1;
					}
				}
				
			}
		}
		return groupname;
	}
	/**
	 * Each colour channel is (int)(random*255)+1, which gives 1 to 255 because Math.random returns
	 * values below 1.
	 */
	public ReportGroup(){
		groupid=-1;
		groupname="";
		cashierid=-1;
		workerid=-1;
		paymentid=-1;
		customerid=-1;
		from="02/01/2020 00:00:00";
		to="03/16/2020 23:59:59";
		type=2;
		topid=-1;
		totals=0;
		count=0;
		groupby="";
		int r=(int)(Math.random()*255)+1;
		int g=(int)(Math.random()*255)+1;
		int b=(int)(Math.random()*255)+1;
		color=Color.rgb(r, g, b);
	}
	/**
	 * The month test runs second, so a name holding both words gives 1; when neither word matches,
	 * the stored type is kept rather than reset to 2.
	 */
	public int getType(){
		
		if(groupname.toLowerCase().indexOf("year")>=0||groupname.toLowerCase().indexOf("năm")>=0)
			type=0;
		if(groupname.toLowerCase().indexOf("month")>=0||groupname.toLowerCase().indexOf("tháng")>=0)
			type=1;
		return type;
	}
	/**
	 * Copies every field from g, sharing g's lists by reference. The type copied from g is
	 * overwritten with 2, and then a year or month word replaces the whole name with the localized
	 * word. The month test runs on the name as already rewritten by the year test.
	 */
	public void replaceBy(ReportGroup g){
		topid=g.topid;
		groupid=g.groupid;
		groupname=g.groupname;
		cashierid=g.cashierid;
		workerid=g.workerid;
		paymentid=g.paymentid;
		customerid=g.customerid;
		from=g.from;
		to=g.to;
		totals=g.totals;
		count=g.count;
		type=g.type;
		groupby=g.groupby;
		groupbys=g.groupbys;
		groups=g.groups;
		orders=g.orders;
		type=2;
		if(groupname.toLowerCase().indexOf("year")>=0||groupname.toLowerCase().indexOf("năm")>=0){
			groupname=LoginActivity.getIntance().getResources().getString(R.string.zapos_year);
			type=0;
		}
		
		if(groupname.toLowerCase().indexOf("month")>=0||groupname.toLowerCase().indexOf("tháng")>=0){
			groupname=LoginActivity.getIntance().getResources().getString(R.string.zapos_month);
			type=1;
		}
	}
	/**
	 * Builds the request body by string concatenation; with the constructor defaults every id is
	 * -1 and groupby is an empty string.
	 */
	String toJSONString(){
		String results="{";
		results+="\"topid\":"+topid;
		results+=",\"groupid\":"+groupid;
		results+=",\"cashierid\":"+cashierid;
		results+=",\"workerid\":"+workerid;
		results+=",\"paymentid\":"+paymentid;
		results+=",\"customerid\":"+customerid;
		results+=",\"ifrom\":\""+from+"\"";
		results+=",\"ito\":\""+to+"\"";
		results+=",\"groupby\":\""+groupby+"\"";
		results+="}";
		return results;
	}
	/**
	 * Returns true as soon as one order matches text; a null orders list gives false.
	 */
	public boolean indexOfText(String text){
		if(orders!=null)
		for(COrders order:orders){
			if(order.indexOfText(text))
				return true;
		}
		return false;
	}
	/**
	 * Skipped while another load is pending; on success this node is overwritten by the parsed
	 * response, and listeners get OnDataChanged or OnFail.
	 */
	public void load(final Context context,final MyEvents events){
		if(isload)
			return;
		isload=true;
		topid=-1;
		String url=MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
		DoServerUrl downloads=new DoServerUrl(context,url, new EventDownload(){
	        @Override
	        public void onStart(String msg){
	        }
	        @Override
	        public void onFinish(String results){
	            if(results!=null){
					try{
						if(results!=""&&results!=null){
							Gson gson=IClass.gson();
							// Parse errors are reported through OnFail, and isload is still cleared afterwards.
							ReportGroup g=gson.fromJson(results,(new ReportGroup()).getClass());
							// Replaces this node's children and orders with the response's, so
							// earlier loaded data is dropped.
							replaceBy(g);
							if(events!=null)
								events.OnDataChanged(ReportGroup.this);
						}
					}catch(Exception e){
						if(events!=null)
							events.OnFail(ReportGroup.this);
					}
		            isload=false;
	            }
	        }
	        @Override
	        public void onError(String msg){
	        	isload=false;
	        	if(events!=null)
		    		events.OnFail(ReportGroup.this);
				Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again),Toast.LENGTH_LONG).show();
	        }
	    });
		downloads.addParaPost("key", "reports_orders");
		// toJSONString runs after topid was reset above, so the request always carries topid -1.
		downloads.addParaPost("call", toJSONString());
		MyLogin.getInstance().doPost(downloads);
	}
	/**
	 * Unlike load, keeps topid as it is and appends the returned orders to the existing list. A
	 * parse failure is swallowed without telling listeners, and onError shows only a toast.
	 */
	public void loadDay(final Context context,final MyEvents events){
		if(isload)
			return;
		isload=true;
		String url=MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
		DoServerUrl downloads=new DoServerUrl(context,url, new EventDownload(){
	        @Override
	        public void onStart(String msg){
	        }
	        @Override
	        public void onFinish(String results){
	            if(results!=null){
					try{
						if(results!=""&&results!=null){
							Gson gson=IClass.gson();
							// Only the orders of the parsed response are used; its other fields
							// are ignored.
							ReportGroup g=gson.fromJson(results,(new ReportGroup()).getClass());
							// Append the downloaded orders to the ones already loaded
							if(g.orders!=null){
								if(orders==null)
									orders=new ArrayList<COrders>();
								for(COrders q:g.orders){
									orders.add(q);
								}
							}
			    			if(events!=null)
								events.OnDataChanged(ReportGroup.this);
						}
					}catch(Exception e){
						
					}
		            isload=false;
	            }
	        }
	        @Override
	        public void onError(String msg){
	        	isload=false;
	        	
				Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again),Toast.LENGTH_LONG).show();
	        }
	    });
		downloads.addParaPost("key", "reports_orders");
		downloads.addParaPost("call", toJSONString());
		MyLogin.getInstance().doPost(downloads);
	}
}
