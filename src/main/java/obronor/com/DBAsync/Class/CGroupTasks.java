/*
 * Holds one task group (company, id, direction flag, encoded name, money total, status and its
 * tasks) and moves it between the app, the server and the screen. save and delete serialize the
 * group, nested tasks included, with toJSONString and post it to the "tblGroupTasks" table through
 * the shared MyLogin instance. Both report the result to an optional MyEvents listener.
 * getItemView and getView inflate the same row layout and fill its list area with one child view
 * per task.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CGroupTasks extends IClass {
	public @SerializedName("companyid")
	int companyid = -1;
	public @SerializedName("groupid")
	int groupid = -1;
	public @SerializedName("inorout")
	int inorout = 0;
	/**
	 * Stored in encoded form; read and write it through getGroupname and setGroupname rather than
	 * directly.
	 */
	@SerializedName("groupname")
	String groupname = "";
	public @SerializedName("totalmoney")
	double totalmoney = 0;
	public @SerializedName("status")
	String status = "ON";
	public @SerializedName("tasks")
	List<CTasks> tasks;

	public CGroupTasks(Context context) {
		super(context);
		tasks = new ArrayList<CTasks>();
	}

	/**
	 * replaceBy copies the scalar fields, then the source's task list itself is shared, so adding
	 * or removing tasks on either object changes both.
	 */
	public CGroupTasks(CGroupTasks obj) {
		super(obj.context);
		this.replaceBy(obj);
		tasks = obj.tasks;
	}

	public String getGroupname() {
		return DeEncodeUrl(groupname);
	}

	public void setGroupname(String value) {
		this.groupname = this.EncodeUrl(value);
	}

	public String toJSONString() {
		String str2 = "{\"companyid\":" + companyid + ",";
		str2 += "\"groupid\":" + groupid + ",";
		str2 += "\"groupname\":\"" + EncodeUrl(groupname) + "\",";
		str2 += "\"inorout\":" + inorout + ",";
		str2 += "\"tasks\":[";
		for (int i = 0; i < tasks.size(); i++) {
			str2 += tasks.get(i).toJSONString();
			if (i < tasks.size() - 1)
				str2 += ",";
		}
		str2 += "],";
		str2 += "\"status\":\"" + status + "\"";
		return str2 + "}";
	}

	/**
	 * Unlike the copy constructor, the clone keeps the fresh empty list from the Context
	 * constructor, so it carries no tasks.
	 */
	@Override
	public CGroupTasks clone() {
		CGroupTasks nData = new CGroupTasks(context);
		nData.replaceBy(this);
		return nData;
	}

	public void replaceBy(CGroupTasks item) {
		this.companyid = item.companyid;
		this.groupid = item.groupid;
		this.inorout = item.inorout;
		this.groupname = item.groupname;
		this.totalmoney = item.totalmoney;
		this.status = item.status;
	}

	public static CGroupTasks getByID(int iid) {
		return DataGTasks.getInstance().getByID(iid);
	}

	/**
	 * 删除一项工作
	 */
	public void remove(CTasks w) {
		// Walks with an Iterator so entries can be dropped mid-walk; every task with the same
		// taskid goes, not only the first.
		Iterator<CTasks> iterator = this.tasks.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().taskid == w.taskid) {
				iterator.remove();
			}
		}
	}

	public void delete(final MyEvents events) {
		// The old status is kept so a failed post can put it back, leaving the local object as it
		// was before the call.
		final String tmpStatus = this.status;
		this.status = "DE";
		MyLogin.getInstance().doPost("tblGroupTasks", "", toJSONString(),
				new CallBack() {

					@Override
					public void onFinish(Object call) {
						if (events != null)
							events.OnDeleted(CGroupTasks.this);
					}

					@Override
					public void onError(Object call, String er) {
						status = tmpStatus;
						if (events != null)
							events.OnFail(CGroupTasks.this);
					}
				});
	}

	public void save(final MyEvents events) {
		// A negative id marks a group not yet stored; it gets a new id before toJSONString runs,
		// so the posted JSON already carries it.
		if (groupid < 0) {
			groupid = DBAsync.InitID();
		}
		MyLogin.getInstance().doPost("tblGroupTasks", "", toJSONString(),
				new CallBack() {

					@Override
					public void onFinish(Object call) {
						if (events != null)
							events.OnSaved(CGroupTasks.this);
					}

					@Override
					public void onError(Object call, String er) {
						if (events != null)
							events.OnFail(CGroupTasks.this);
					}
				});
	}

	/**
	 * 显示每一条
	 */
	public ViewGroup getItemView(Context context, MyEvents events) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.res_item_group_task, null);
		TextView lbName = (TextView) v.findViewById(R.id.lbName);
		lbName.setText(this.getGroupname());
		TextView txtTotals = (TextView) v.findViewById(R.id.txtTotals);
		// This row leaves the total blank, and each task builds its own row with the caller's
		// events.
		txtTotals.setText("");
		ViewGroup gview = (ViewGroup) v.findViewById(R.id.lvData);
		for (CTasks item : this.tasks) {
			gview.addView(item.getItemView(context, events));
		}
		return v;
	}

	public ViewGroup getView(Context context, MyEvents events) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.res_item_group_task, null);
		TextView lbName = (TextView) v.findViewById(R.id.lbName);
		lbName.setText(this.getGroupname());
		TextView txtTotals = (TextView) v.findViewById(R.id.txtTotals);
		txtTotals.setText(DBAsync.numberFormat(this.totalmoney) + " "
				+ MyLogin.getInstance().company.getCurrencysymbol());
		ViewGroup gview = (ViewGroup) v.findViewById(R.id.lvData);
		double sum = 0;
		for (CTasks item : this.tasks) {
			// Task rows here get a tap handler that does nothing, so taps are not passed on to the
			// caller.
			gview.addView(item.getView(context, new MyEvents() {

				@Override
				public void OnTap(Object obj, String keycode) {
				}

			}));
			sum+= item.totalmoney;
		}
		// Overwrites the text set from totalmoney with the sum of the tasks' own totals: tasks of
		// 10.5 and 4.5 show 15, formatted by numberFormat, plus the company currency symbol.
		txtTotals.setText(DBAsync.numberFormat(sum) + " "
				+ MyLogin.getInstance().company.getCurrencysymbol());
		return v;
	}
}
