/*
 * Shows bills of type "PX" as an expandable list grouped by day, newest day first, and opens the
 * chosen bill, or a new one, in a popup editor that is reused. The inner adapter keeps every
 * loaded bill in groups and displays fillters. While the search text is empty, fillters is the
 * same list object as groups; otherwise it is a separate list rebuilt from matching bills. Bills
 * come from the server one page at a time: start posts the load runnable, each reply is merged
 * bill by bill with add, and the reply then calls onReloadData, which expands every day and
 * registers again for bill change events. Drawing the last row of a day asks for the next page,
 * until a short page sets page to -99.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.API.BILLAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CCompany;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////
public class MyManagerExportView extends BaseMainView
{
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	class DayBillInGroup 
	{
		/**
		 * Day key in dd/MM/yyyy form, taken from a bill's dateinout after its first six
		 * characters. It is both the header text and the sort key.
		 */
		public String dayname=null;
		/**
		 * Bills of this day, most recently added first; going through add keeps each bill number
		 * at most once per day.
		 */
		public List<CBill>		bills=null;

		/**
		 * Removes only the first bill whose billno equals the given one exactly. Returning right
		 * after the removal also keeps the index loop from skipping an element.
		 */
		public void  clear(CBill bill)
		{
			for (int i=0;i<bills.size();i++)
			{
				CBill b = bills.get(i);
				if(b.billno.equals(bill.billno))
				{
					bills.remove(b);
					return ;
				}
			}
		}
		
		/**
		 * A bill with the same billno is updated in place through replaceBy and keeps its
		 * position. Any other bill goes to index 0, so a day lists its most recently added bills
		 * first.
		 */
		public void  add(CBill bill)
		{
			for (int i=0;i<bills.size();i++)
			{
				CBill b = bills.get(i);
				if(b.billno.equals(bill.billno))
				{
					b.replaceBy(bill);
					return ;
				}
			}
			
			bills.add(0,bill);
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	MyAdapterBills mMyAdapterBills=null;
	/**
	 * Created on the first open and reused for every later bill.
	 */
	MyBillExportView mMyBillExportView=null;
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	class MyManagerExportNib 
	{
		public ViewGroup 	bAdd;
		public ViewGroup 	bOpen;
		public ExpandableListView 	table;
		public EditText 	tfSearchText;
		public ViewGroup	vWarring;
		
		/**
		 * Inflates the layout, sizes it to fill the parent and attaches it to screen. It assigns
		 * mView of the enclosing view, so the enclosing view owns the inflated tree.
		 */
		public MyManagerExportNib ( Activity context,ViewGroup screen) 
		{
			mView = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_export_nib, null);
	
			bAdd   = (ViewGroup) 	mView.findViewById(R.id.bAdd);
			bOpen   = (ViewGroup) 	mView.findViewById(R.id.bOpen);
			vWarring   = (ViewGroup) 	mView.findViewById(R.id.vWarring);
			tfSearchText   = (EditText) 	mView.findViewById(R.id.tfSearchText);
			table   = (android.widget.ExpandableListView) 	mView.findViewById(R.id.table);
			
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			// A clickable root takes the touches itself, so they do not fall through to views
			// underneath.
			mView.setClickable(true);
			screen.addView(mView);
			
			ZScreen.applyScreenSize(mView);
		}
	}
	MyManagerExportNib view;
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public MyManagerExportView(final Activity context,ViewGroup screen)
	{
		super(context);
		isDialog=false;
		
		view = new MyManagerExportNib(context,screen);
		
		
		///////////////////////////////////////////////////////////////////////////
		captionText = context.getResources().getString(R.string.zapos_delivery_out).toUpperCase();
		
		///////////////////////////////////////////////////////////////////////////
		view.bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// Both buttons start a blank bill of type "PX", the only type this list shows.
				CBill obj = new CBill(context);
				obj.billtype = "PX";
				open(obj);
			}
		});
		
		view.bOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				CBill obj = new CBill(context);
				obj.billtype = "PX";
				open(obj);
			}
		});
		
		///////////////////////////////////////////////////////////////////////////
		view.tfSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds the shown days from the new text, then opens every shown day so all
				// matches are visible without tapping headers.
				mMyAdapterBills.setFilter(s.toString());
				int groupCount = mMyAdapterBills.getGroupCount();
				// i runs from 1 to groupCount and expands i-1, which covers positions 0 to
				// groupCount-1. With no groups the loop does nothing.
				for (int i=1;i<=groupCount;i++)
					{
						view.table.expandGroup(i-1);
					}
			}
		});

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	void open(CBill obj)
	{
		// The editor is built once on the shared popup container and reused for every bill.
		// setFocusExt is given this view before the bill is handed over.
		if(mMyBillExportView==null){
			mMyBillExportView = new MyBillExportView(context,ZScreen.getInstance().getPopup());
		}
		mMyBillExportView.setFocusExt(this, false);
		mMyBillExportView.setBill(obj);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void refresh() 
	{
		super.refresh();
		// reset drops all loaded days and reloads from page 0. Before the first onReloadData there
		// is no adapter, so there is nothing to reset.
		if(mMyAdapterBills!=null)
			mMyAdapterBills.reset();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onReloadData() 
	{
		super.onReloadData();
		
		// The adapter, the click handler and the first load are set up only once. Later calls,
		// including the one made after each loaded page, only redraw.
		if(mMyAdapterBills==null)
		{
			mMyAdapterBills = new MyAdapterBills(context);
			view.table.setAdapter(mMyAdapterBills);
			view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						public boolean onChildClick(ExpandableListView parent, android.view.View v, int groupPosition, int childPosition, long id) 
						{
				            // Positions refer to the shown, possibly filtered, list, so getChild
				            // returns the bill the user tapped. Returning false marks the click as
				            // not consumed.
				            CBill item = (CBill)mMyAdapterBills.getChild(groupPosition, childPosition);
				            open(item);
				        	return false;
				        }
			});
			
			mMyAdapterBills.start();
		}

		
		mMyAdapterBills.notifyDataSetChanged();
		
		// Expands every day on each reload, so days added by a new page are open too.
		int groupCount = mMyAdapterBills.getGroupCount();
		for (int i=1;i<=groupCount;i++)
		{
			view.table.expandGroup(i-1);
		}
		
		// Runs on every reload. Changes to bills of any other type are ignored. A "PX" bill goes
		// through add, which moves it to its day, or drops it when its status is "DE".
		MyCBills.getInstance().setEvent(context, new MyEvents(this){
			@Override
			public void OnDataChanged(Object data) 
			{
				super.OnDataChanged(data);
				if(data instanceof CBill 
						&& ((CBill)data).billtype.equals("PX"))
				{
					mMyAdapterBills.add((CBill)data);
					mMyAdapterBills.notifyDataSetChanged();
				}
			}
		});

		// The count is taken from the shown list, so the warning also appears when a search
		// matches nothing.
		view.vWarring.setVisibility(mMyAdapterBills.getGroupCount()==0 ? View.VISIBLE  : View.GONE);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	class MyAdapterBills extends BaseExpandableListAdapter
	{
		private Context                 context;
		/**
		 * Every loaded day, newest first. setFilter always builds from this list.
		 */
		private List<DayBillInGroup>	groups;
		/**
		 * What the list displays. It is the same object as groups when textFilter is empty;
		 * otherwise setFilter rebuilds it as a separate list.
		 */
		private List<DayBillInGroup>	fillters;
		/**
		 * Last non-empty search text, applied again after each added bill. An empty value means no
		 * filter.
		 */
		String textFilter;
		/**
		 * Paging state sent with each request: page is the next page to ask for, or -99 once
		 * paging has ended, and count is the page size each reply is compared against.
		 */
		BILLAPI api = new BILLAPI("PX");
		
		public MyAdapterBills(Context context) 
		{
		    this.context = context;
		    fillters= groups = new ArrayList<DayBillInGroup>();
		    textFilter="";
		}
		

		/**
		 * Returns the day with this exact name, or creates it. A new day is inserted before the
		 * first existing day it is later than, which keeps groups in descending date order. For
		 * example, with days 10 and 5 of one month, a new day 7 is not later than 10, so at
		 * becomes 1; it is later than 5, so it is inserted at index 1.
		 */
		DayBillInGroup getGroup(String day)
		{
			for (int i=0;i<groups.size();i++)
			{
				DayBillInGroup v= groups.get(i);
				if(v.dayname.equals(day))
				{
					return v;
				}
			}
			
			DayBillInGroup r = new DayBillInGroup();
			r.dayname  = day;
			r.bills = new ArrayList<CBill>();
			
			// groups are kept sorted with the newest day first
			Date vn       		= DBAsync.dateFromString(day, "dd/MM/yyyy");
			int at=0;
			for (int i=0;i<groups.size();i++)
			{
				DayBillInGroup v= groups.get(i);
				Date vo       	= DBAsync.dateFromString(v.dayname, "dd/MM/yyyy");
				if(  vn.compareTo(vo)>0   )
				{
					groups.add(at, r);
					return r;
				}
				at++;
			}
			
			// An empty list, or a day not later than any existing one, puts the new day at the
			// end.
			groups.add(r);
			return r;
		}

		/**
		 * Same lookup and newest-first insertion as getGroup, but applied to fillters, so building
		 * a filtered view never adds days to groups.
		 */
		DayBillInGroup getGroupFilter(String day)
		{
			for (int i=0;i<fillters.size();i++)
			{
				DayBillInGroup v= fillters.get(i);
				if(v.dayname.equals(day))
				{
					return v;
				}
			}
			
			DayBillInGroup r = new DayBillInGroup();
			r.dayname  = day;
			r.bills = new ArrayList<CBill>();
			
			Date vn       		= DBAsync.dateFromString(day, "dd/MM/yyyy");
			int at=0;
			for (int i=0;i<fillters.size();i++)
			{
				DayBillInGroup v= fillters.get(i);
				Date vo       	= DBAsync.dateFromString(v.dayname, "dd/MM/yyyy");
				if(  vn.compareTo(vo)>0   )
				{
					fillters.add(at, r);
					return r;
				}
				at++;
			}
			
			fillters.add(r);
			return r;
		}

		/**
		 * Removes the bill, matched by billno, from every day, so a bill whose day changed does
		 * not stay under its old day.
		 */
		void clearInAllGroup(CBill bill2)
		{
			for (int i=0;i<groups.size();i++)
			{
				DayBillInGroup v= groups.get(i);
				v.clear(bill2);
			}
		}
		
		void addToGroup(CBill bill2)
		{
			// dateinout is read as five time characters, one separator and then the day, so
			// substring(6) yields the dd/MM/yyyy key. A string shorter than six characters makes
			// substring throw.
			String d = bill2.dateinout.substring(6);
			// getGroup inserts an empty group for the day before it is known whether the bill
			// stays, which is why the loop below removes every group left empty: this one when
			// nothing was added to it, or the day a bill moved away from.
			DayBillInGroup g = getGroup(d);
			if(g!=null)
			{
				clearInAllGroup(bill2);
				// Because the bill was just cleared from every day, add always places it at the
				// top of its day. Bills that are deleted ("DE") or not of type "PX" are not added
				// back, which removes them from the list.
				if(bill2.billtype.equals("PX") && !bill2.status.equals("DE") )
					g.add(bill2);
				// Scans backwards, so removing an index does not shift entries that are still to
				// be checked.
				for (int i=groups.size()-1;i>=0;i--)
				{
					if(groups.get(i).bills.size()==0)
						groups.remove(i);
				}
			}
		}
		
		void setFilter(String v)
		{
			// Non-empty text builds a new fillters list from the matching bills of groups, walked
			// in their newest-first order. Empty text points fillters back at groups. Either way
			// the list view is notified.
			if(!v.equals(""))
			{
				fillters =new ArrayList<DayBillInGroup>();
				DayBillInGroup g1 =null;
				// Holds the day of the last match, so a run of matches from one day reuses g1
				// instead of searching fillters again.
				String oldy = "";
				for (int i=0;i<groups.size();i++)
				{
					DayBillInGroup g =groups.get(i);
					for (int j=0;j<g.bills.size();j++)
					{
						CBill obj =g.bills.get(j);
						if(obj.textIndexOf(v))
						{
							String d = obj.dateinout.substring(6);
							if(oldy.equals("") || !oldy.equals(d))
							{
									g1 = getGroupFilter(d);
									oldy = d;
							}
							if(g1!=null)
								g1.add(obj);
						}
					}
				}
				
				textFilter = v;
			}
			else
			{
				fillters = groups;
				textFilter = "";
			}
			
			notifyDataSetChanged();
		}

		
		public CBill getByNo(String billno) 
		{
			// Finds a bill by number ignoring case, skipping bills with status "DE". Returns null
			// when nothing matches.
			if(groups!=null){
				for(DayBillInGroup g : groups)
				{
					for(CBill b : g.bills)
					{
						if(!b.status.equals("DE"))
						{
							if(b.billno.toLowerCase().equals(billno.toLowerCase())){
								return b;
							}
						}
					}
				}
			}
					
			return null;
		}
		
		

		void add(CBill obj)
		{
			
			// Merges the bill into groups, then keeps the view current. Unfiltered, fillters
			// simply points back at groups; filtered, the whole filter runs again and rebuilds
			// fillters from scratch.
			addToGroup(obj);
			if(this.textFilter.equals(""))
			{
				fillters = groups;
			}
			else
			{
				setFilter(textFilter);
			}
		}
		//////////////////////////////////////////////////
		///
		/// UTILITY MEXTORD
		///
		//////////////////////////////////////////////////
		void reset()
		{
			// Paging restarts at 0 and both names point to one new empty list. start does nothing
			// while isload is true, so a reset during a load only clears the lists, and the
			// pending reply fills the new ones.
			api.page=0;
			fillters=groups = new ArrayList<DayBillInGroup>();
			start();
		}
		

		//////////////////////////////////////////////////
		///
		/// METHORD LOAD
		///
		//////////////////////////////////////////////////
		boolean isload=false;
		void start()
		{
			// isload stops overlapping requests, and waitstart is paired with waitstop in both
			// reply callbacks. The request is posted 10 ms later through a Handler bound to the
			// calling thread's Looper.
			if(isload) return;
			waitstart();
			isload=true;
			api.page=0;
			
			Handler handler = new Handler();
			handler.postDelayed(load,10);
		}	
		
		/**
		 * Builds the DOWNLOAD request for the logged-in keycode and posts it together with the
		 * paging state as JSON. The reply arrives through the EventDownload callbacks.
		 */
		Runnable load = new Runnable() {
        public void run() {
        try
        {
	        String url = MyLogin.getInstance().getServer() +
								"?action=DOWNLOAD"+
								"&keycode="+MyLogin.getInstance().keycode;
	        
	        EventDownload order = new EventDownload()
	        {
				@Override
				public void onStart(String code) {	}
				
				
				@Override
				public void onError(final String data) 
				{
					// page was not advanced, so the next trigger asks for the same page again.
					isload=false;
					waitstop();
				}
	
				@Override
				public void onFinish(String data) 
				{
					try
					{
				    	// A null or empty reply adds nothing and leaves page unchanged, but
				    	// waitstop and isload are still reset below.
				    	if(data!=null && !data.equals(""))
				    	{
							Gson j =IClass.gson();
					    	// This local api holds only the reply and shadows the adapter's field,
					    	// which is why the paging state below is reached through
					    	// MyAdapterBills.this.api.
					    	BILLAPI api = j.fromJson(data, BILLAPI.class);
							for (CBill obj : api.getBills())
							{
					    		add(obj);
							}
							// a short page means there is nothing more to load; -99 stops paging
							if(api.getBills().size()>=MyAdapterBills.this.api.count)
							{
								MyAdapterBills.this.api.page++;
							}
							else
							{
								MyAdapterBills.this.api.page=-99;
							}

							// Redraws and expands the days through the enclosing view after each
							// page.
							onReloadData();
				    	}
						
					} catch (Exception e) {
						// A parse failure is only logged, and the flags are still reset after it.
						Log.d("ER",String.valueOf(e.getMessage()),e);
					}
					
					waitstop();
					isload=false;
				}
	        };
	    		
	        DoServerUrl down = new DoServerUrl(context, url,order);
			down.addParaPost("key","bills");
			// The "call" parameter carries the paging state, including page, so each request asks
			// for the page the last reply left.
			down.addParaPost("call",""+api.toJSONAPI());
			MyLogin.getInstance().doPost(down);
        }
        catch (Exception e) 
        {
        }
        }
		};
		
		//////////////////////////////////////////////////
		///
		/// ADAPTER
		///
		//////////////////////////////////////////////////
		@Override
		public boolean hasStableIds() {
			// Child ids are bill ids, but group ids are only positions, so the ids are not stable.
			return false;
		}
	
		@Override
		public long getGroupId(int section) {
		    return section;
		}
		
		@Override
		public long getChildId(int section, int row) {
		    // The child id is the bill's billid, or -1 when no bill is found.
		    CBill g = (CBill) getChild(section, row);
		    if(g!=null)
		    	return g.billid;
		    return -1;
		}
		
		@Override
		public int getGroupCount() {
			// Counts the shown list, so an active filter changes the group count.
			return fillters.size();
		}
		
		@Override
		public Object getGroup(int section) {
		    return fillters.get(section);
		}
		
		
		@Override
		public View getGroupView(int section, boolean isExpanded, View convertView,
		        ViewGroup parent) 
		{
			DayBillInGroup headerTitle = (DayBillInGroup) getGroup(section);
		    // Header rows that are reused only get their day text set again.
		    if (convertView == null) {
		        LayoutInflater infalInflater = (LayoutInflater) context
		            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = infalInflater.inflate(R.layout.my_day_text_header_cell,null);
		        ZScreen.applyScreenSize(convertView);
		    }
		
		    TextView name = (TextView) convertView.findViewById(R.id.lbName);
		    name.setText(headerTitle.dayname);
		
		    return convertView;
		}
		
		@Override
		public int getChildrenCount(int section) 
		{
			if( fillters.get(section).bills==null) return 0; 
			return fillters.get(section).bills.size();
		}
		

		@Override
		public Object getChild(int section, int row) 
		{
			if( fillters.get(section).bills==null) return null;
			return fillters.get(section).bills.get(row);
		}
		
		
		/**
		 * Caches the row's text views in the view's tag, so rows that are reused skip
		 * findViewById.
		 */
		class ViewHolder 
		    {
			    TextView lbStoreName;
			    TextView lbNo;
			    TextView lbTime;
			    TextView lbNote;
			    TextView lbTotals;
			    TextView lbStatus;
		    }
		
		@Override
		public View getChildView(int section, final int row, boolean isLastChild,
		        View convertView, ViewGroup parent) 
		{
	    	ViewHolder holder  ;
			CBill child = (CBill) getChild(section, row);

			if(convertView ==null)
			{
			    holder = new ViewHolder();
			    LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = inflater.inflate(R.layout.zapos_bill_input_cell, null);
			    holder.lbNo = (TextView ) convertView.findViewById(R.id.lbNo);

			    holder.lbTime = (TextView ) convertView.findViewById(R.id.lbTime);        // HH:mm
			    holder.lbNote = (TextView ) convertView.findViewById(R.id.lbNote);
			    holder.lbStoreName = (TextView ) convertView.findViewById(R.id.lbStoreName);        // @storename
			    holder.lbTotals = (TextView ) convertView.findViewById(R.id.lbTotals);
			    holder.lbStatus = (TextView ) convertView.findViewById(R.id.lbStatus);

			    convertView.setTag(holder);
			    ZScreen.applyScreenSize(convertView);
			} 
			else 
			{
			    holder = (ViewHolder) convertView.getTag();
			}
			 
			holder.lbNo.setText(child.billno);
			// Only the first five characters, the time, are shown. A dateinout of five characters
			// or fewer does not set lbTime.
			if(child.dateinout!=null && child.dateinout.length()>5)
				holder.lbTime.setText(""+child.dateinout.substring(0,5));
			CStores store = CStores.getByID(child.storeid);
			// A storeid with no known store shows a line of underscores.
			holder.lbStoreName.setText(store!=null ? store.getStorename() : "__________");
			
			// Own-company bills show who wrote them, in gray. Bills from another company show that
			// partner's name, or underscores when the partner is unknown, in red.
			if(child.companyid==  MyLogin.getInstance().company.companyid)
			{
				holder.lbNote.setText(""+context.getString(R.string.zapos_write_by)+":"+ CWorkers.getWorkerName(child.workeridinput));
				holder.lbNote.setTextColor(Color.GRAY);
			}
			else
			{
				CCompany cc1 = MyLogin.getInstance().company.getPartnerByID(child.companyid);
				if(cc1!=null)
					holder.lbNote.setText(cc1.getCompanyname());
				else
					holder.lbNote.setText("___________");
				holder.lbNote.setTextColor(Color.RED);
				
			}
			
			holder.lbStatus.setText(child.getTrangThai(context));
			holder.lbTotals.setText(DBAsync.numberFormat(child.getTotalMoney()));
			
			// One color from the bill drives the texts and the background of the row that holds
			// lbTime.
			holder.lbNo.setTextColor(child.getTextColor(context));
			holder.lbStoreName.setTextColor(child.getTextColor(context));
			holder.lbTotals.setTextColor(child.getTextColor(context));
			holder.lbStatus.setTextColor(child.getTextColor(context));
			((ViewGroup)holder.lbTime.getParent()).setBackgroundColor(child.getTextColor(context));
			
			// reaching the last row of a group loads the next page
			DayBillInGroup g = (DayBillInGroup)getGroup(section);
			// g comes from the shown list, so the last row of any shown day, not only the last
			// day, can start a load; page -99 or a load already running blocks it. For a day with
			// 3 bills, drawing row 2 posts load.
			if(api.page!=-99  &&   !isload && g.bills.size()-1 == row   )
			{
				isload=true;
				Handler handler = new Handler();
				handler.postDelayed(load,10);
			}
			
			return convertView;
		}
		
		@Override
		public boolean isChildSelectable(int section, int row) 
		{
		    return true;
		}

	}

}
