/*
 * Customer groups are held as beans that serialise to JSON and post to tblCustomerGroups through
 * MyLogin, with delete done as a status change to "DE". Each group can build two kinds of row
 * view. getView makes a fixed-width menu tile that takes part in a single app-wide selection.
 * getItemView makes a list row that reports taps. The selection is a static field shared by all
 * instances, so focusing one group first unfocuses whichever group held it before.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CCustomerGroups extends IClass{
	
	
		
	@SerializedName("companyid")
	public int companyid = -1;
	@SerializedName("customergroupid")
	public int customergroupid = -1;
	@SerializedName("groupname")
	public String groupname = "";
	@SerializedName("parentgroupid")
	public int parentgroupid = -1;

	/**
	 * Shown in list rows but not sent by toJSONString and not copied by replaceBy or clone.
	 */
	@SerializedName("count")
	public int count = 0;

	   @SerializedName("saleid")
		public int saleid = -1;
	   @SerializedName("partid")
		public int partid = -1;
	   
	   /**
	    * Not written by toJSONString and not copied by replaceBy, so it is lost on clone.
	    */
	   @SerializedName("groups")
		List<CCustomerGroups> groups = null;
	   
	   @SerializedName("status")
		public String status = "ON";
	public CCustomerGroups(Context context) {
		super(context);
		 
	}
	@Override
	public CCustomerGroups clone(){
		CCustomerGroups c = new CCustomerGroups(context);
		c.replaceBy(this);
		return c;
	}
	public String toJSONString() {
		String sql = "{";
		 
		sql += "\"companyid\":" + companyid + ",";
		  
		 			 
		sql += "\"customergroupid\":" + customergroupid + ",";
		   
		 			 
		sql += "\"parentgroupid\":" + parentgroupid + ",";
		   
		 			 
		// Only groupname is passed through EncodeUrl; status and the numeric ids are written as
		// they are.
		sql += "\"groupname\":" + "\"" +  EncodeUrl(groupname) + "\",";
		   
		sql += "\"saleid\":" + (saleid) + ",";
		sql += "\"partid\":" + (partid) + ",";
		sql += "\"status\":" + "\"" + (status) + "\"";
		sql += "}";
		return sql;
	}
	
	public void replaceBy(CCustomerGroups item) {

		companyid = item.companyid;
		customergroupid = item.customergroupid;
		groupname = item.groupname;
		parentgroupid = item.parentgroupid;
		saleid = item.saleid;
		partid = item.partid;
		status = item.status;
  
	}

	/**
	 * Shared by every instance, so at most one group is highlighted at a time across all views.
	 */
	static CCustomerGroups focus = null;
	public ViewGroup view = null;

	/**
	 * unFocus on the previous holder resets its colours and clears focus, and then this group
	 * takes it. If this group is already focused, it is simply recoloured. Failures in the view
	 * lookups are swallowed, so a group without a view still becomes the focus.
	 */
	public void focus() {
		if (focus != null) {
			focus.unFocus();
		}
		if (view != null) {
			try {
				((TextView) view.findViewById(R.id.lbName))
						.setTextColor(Color.WHITE);
				((ViewGroup) view.findViewById(R.id.bg)).setBackground(view
						.getContext().getResources()
						.getDrawable(R.drawable.za_rounded_corner_all_orange)); 
			} catch (Exception e) {
				 
			}
		}
		focus = this;
	}

	/**
	 * Also clears the shared focus, even when it is called on a group that is not the focused one.
	 */
	public void unFocus() {
		if (view != null) {
			try {

				((TextView) view.findViewById(R.id.lbName))
						.setTextColor(view.getContext().getResources()
								.getColor(R.color.ZA_TEXT_COLOR_C1));
				((ViewGroup) view.findViewById(R.id.bg)).setBackground(view
						.getContext().getResources()
						.getDrawable(R.drawable.za_rounded_corner_all_white));
				 
			} catch (Exception e) {
				 
			}
		}
		focus = null;
	}
 
	/**
	 * The tile is 120dp wide (the dp120 dimension) and as tall as its parent. The inflated layout
	 * sits inside it, so the lbName and bg lookups in focus and unFocus find it by searching
	 * descendants.
	 */
	public ViewGroup getView(Context context,  int step, final MyEvents event) { 
		RelativeLayout rt = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) context.getResources().getDimension(R.dimen.dp120),
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rt.setLayoutParams(params); // causes layout update
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View a = inflater.inflate(
				R.layout.a1_zapos_item_menu_groups, null);
		rt.addView(a);
		 
		
		((TextView) a.findViewById(R.id.lbName)).setText(groupname);
		// Tagging the tile with this group lets the OnSelectChanged handler recover the group from
		// the view it receives.
		rt.setTag(this);
		rt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				focus();
				if (event != null) {
					event.OnSelectChanged(v);
				}
			}

		});
		this.view = rt;
		return rt;

	}

	/**
	 * The name comes from customers.getDisplayName rather than groupname, the sale label is always
	 * "None", and the count is shown in brackets, for example count 5 gives "(5)".
	 */
	public ViewGroup getItemView(DataCustomers customers,
			final Context context,final MyEvents ievent) {
		 
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup a = (ViewGroup) inflater.inflate(R.layout.a1_zapos_item_groups_2, null);
		((TextView) a.findViewById(R.id.lbName))
				.setText(customers.getDisplayName(this));
		((TextView) a.findViewById(R.id.txtSaleName))
		.setText("None");
		((TextView) a.findViewById(R.id.txtCount))
		.setText("("+this.count+")");
		// Returns true for every touch, so the row consumes the whole gesture and OnTap fires
		// once, on ACTION_UP.
		a.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ievent.OnTap(CCustomerGroups.this, groupname);
				}
				return true;
			}
		});
		return a;
	}

	public void save(final MyEvents events) {
		// New groups (negative id) get an id from DBAsync.InitID before the post, so later saves
		// reuse it.
		if (customergroupid < 0) {
			customergroupid = DBAsync.InitID();
		}
		MyLogin.getInstance().doPost("tblCustomerGroups", "", toJSONString(),
				(CallBack) new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnSaved(CCustomerGroups.this);
					}

					@Override
					public void onError(Object r, String result) {
						if (events != null)
							events.OnFail(CCustomerGroups.this);
					}

				});
	}

	public void delete(final MyEvents events) {
		// Keeps the old status so a failed post can undo the local "DE" mark; after success the
		// bean stays marked "DE".
		final String tmpStatus = this.status;
		this.status = "DE";
		MyLogin.getInstance().doPost("tblCustomerGroups", "", toJSONString(),
				(CallBack) new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnDeleted(CCustomerGroups.this);
					}

					@Override
					public void onError(Object r, String result) {
						CCustomerGroups.this.status = tmpStatus;
						if (events != null)
							events.OnFail(CCustomerGroups.this);
					}

				});
	}
}
