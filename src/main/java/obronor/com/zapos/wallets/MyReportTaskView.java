/*
 * Shows a report of task groups in an expandable list, each group and task row giving its total
 * money with the company currency symbol. bind keeps only the groups whose inorout equals the
 * requested type, hands them to the inner adapter and expands every group; the first bind also
 * installs the child-click listener. Clicking a task reuses or creates a money timeline popup
 * filtered by the stored time and that task, and passes any CNotesMoney it selects on to the
 * delegate. onTapM sends a new CNotesMoney to the same delegate.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.TimeText;

import java.util.ArrayList;
import java.util.List;

public class MyReportTaskView extends BaseMainView{

	/**
	 * Built once in the constructor; holds the views found in the inflated layout.
	 */
	MyReportTaskNib view;
	class MyReportTaskNib{



		public TextView lbText;

		public TextView lbTimeText;

		public ExpandableListView table;
		public ViewGroup bAdd,bBack,vTaskAccounts;
		/**
		 * Assigns the outer view's mView first, because every lookup below reads from it; the view
		 * then fills its parent, is attached to screen and scaled by ZScreen.
		 */
		public MyReportTaskNib(Activity context,ViewGroup screen){

			MyReportTaskView.this.mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_report_task_nib, null);

			lbText = (TextView)mView.findViewById(R.id.lbText);

			lbTimeText = (TextView)mView.findViewById(R.id.lbTimeText);

			table = (ExpandableListView) mView.findViewById(R.id.table);

			bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);

			bBack = (ViewGroup) mView.findViewById(R.id.bBack);
			vTaskAccounts = (ViewGroup) mView.findViewById(R.id.vTaskAccounts);
			RelativeLayout.LayoutParams prams =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			mView.setLayoutParams(prams);
			// A clickable root consumes touches on its empty areas, so they do not reach views
			// underneath it.
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}

	}
	/**
	 * Receives selected notes from both the popup and onTapM; while null, those selections are
	 * dropped.
	 */
	MyEvents delegate = null;
	CWallets wallet = null;

	public MyReportTaskView(final Activity context, ViewGroup screen, MyEvents pDelegate){
		super(context);
		this.captionText = context.getString(R.string.zapos_reports).toUpperCase();
		view =new MyReportTaskNib(context, screen);

		view.bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUnFocusExt();
			}
		});
		delegate = pDelegate;
	}
	MyAdapterReportsTasks mMyAdapterReportsTasks = null;

	public void bind(List<CGroupTasks> pGroups, final int type, TimeText time){
		// Stored for the child-click listener, which reads pTime when clicked rather than
		// capturing this argument.
		pTime = time;
		view.lbTimeText.setText(time.text);
		//set data
		if(mMyAdapterReportsTasks==null){
			mMyAdapterReportsTasks =new MyAdapterReportsTasks(context);
			view.table.setAdapter(mMyAdapterReportsTasks);
			view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
										  int childPosition, long id) {

					CTasks mItem = (CTasks)mMyAdapterReportsTasks.getChild(groupPosition, childPosition);
					// The popup is created on the first task click and reused afterwards; only
					// CNotesMoney selections from it are forwarded.
					if (pMyTimelineMoneyInOutView==null){
						pMyTimelineMoneyInOutView = new MyTimelineMoneyInOutView(context, ZScreen.getInstance().getPopup(),new MyEvents() {
							@Override
							public void OnSelectChanged(Object obj) {
								super.OnSelectChanged(obj);
								if(obj instanceof CNotesMoney){
									if(delegate!=null)
										delegate.OnSelectChanged(obj);
								}
							}
						});
					}
					pMyTimelineMoneyInOutView.setFilterBy(pTime, mItem);
					pMyTimelineMoneyInOutView.setFocusExt(MyReportTaskView.this, false);
					// Returning false reports the click as not consumed.
					return false;
				}
			});
		}

		// Keeps matching groups in their original order; e.g. groups with inorout 0, 1, 0 and type
		// 0 leave the first and third.
		List<CGroupTasks> data = new ArrayList<CGroupTasks>();
		for(CGroupTasks d : pGroups){
			if(d.inorout==type)
				data.add(d);
		}

		mMyAdapterReportsTasks.groups=data;
		mMyAdapterReportsTasks.notifyDataSetChanged();

		//auto expand
		int count = mMyAdapterReportsTasks.getGroupCount();
		// Counts from 1 to count but expands i - 1, so with 3 groups it expands 0, 1 and 2; an
		// empty list expands nothing.
		for (int i = 1; i <= count; i++)
			view.table.expandGroup(i - 1);
	}

	TimeText pTime;
	MyTimelineMoneyInOutView pMyTimelineMoneyInOutView = null;

	@Override
	public void onTapM() {
		super.onTapM();

		CNotesMoney note = new CNotesMoney(context);

		if(delegate!=null)
			delegate.OnSelectChanged(note);
	}


	class MyAdapterReportsTasks extends BaseExpandableListAdapter {
		private Context context;
		private List<CGroupTasks> groups;

		public MyAdapterReportsTasks(Context pContext){
			this.context=pContext;
			groups = new ArrayList<CGroupTasks>();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group whose tasks list is null has no children, matching getChildrenCount
			// returning 0 for it.
			if(groups.get(groupPosition).tasks==null)
				return null;
			return groups.get(groupPosition).tasks.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids come from taskid, with -1 when getChild returns null; hasStableIds below
			// reports these ids as stable.
			CTasks u = (CTasks) getChild(groupPosition, childPosition);
			if(u!=null)
				return u.taskid;
			return -1;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
								 View convertView, ViewGroup parent) {
			final CTasks mItem = (CTasks) getChild(groupPosition, childPosition);
			ViewHolder holder;
			// New rows are inflated, scaled and tagged with a holder; recycled rows reuse the
			// tagged holder instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				final LayoutInflater infalInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				//row view
				convertView = infalInflater.inflate(R.layout.res_item_task, null);

				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				holder.txtTotals = (TextView) convertView.findViewById(R.id.txtTotals);

				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.lbName.setText(mItem.getTaskname());
			// The total is formatted by DBAsync.numberFormat, then a space and the company's
			// currency symbol are appended.
			holder.txtTotals.setText(DBAsync.numberFormat(mItem.totalmoney) + " "+MyLogin.getInstance().company.getCurrencysymbol());
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groups.get(groupPosition).tasks==null) return 0;
			return groups.get(groupPosition).tasks.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are positions, so the same id can name a different group after bind
			// filters a new list.
			return groupPosition;
		}


		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			CGroupTasks group = (CGroupTasks) getGroup(groupPosition);

			// Group rows have no holder, so both text views are looked up on every call, even on a
			// recycled row.
			if (convertView == null) {
				final LayoutInflater infalInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				//row view
				convertView = infalInflater.inflate(R.layout.res_item_group_task, null);
			}

			TextView txtName = (TextView) convertView.findViewById(R.id.lbName);
			txtName.setText(group.getGroupname());
			// The same variable is reused for the totals text view.
			txtName = (TextView) convertView.findViewById(R.id.txtTotals);
			txtName.setText(DBAsync.numberFormat(group.totalmoney) + " "+MyLogin.getInstance().company.getCurrencysymbol());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		class ViewHolder {
			TextView lbName,txtTotals;
		}
	}


	@Override
	public void onReloadData() {
		// Returns early when showWarringLocked reports the "THUCHI" lock; otherwise nothing
		// further is reloaded.
		if(showWarringLocked("THUCHI")) return;

	}

	@Override
	public void refresh() {
		super.refresh();
	}

}
