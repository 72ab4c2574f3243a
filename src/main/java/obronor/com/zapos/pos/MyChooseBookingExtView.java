/*
 * Shows a slide-in panel listing booking orders grouped by day, with a text search that queries
 * the server. The constructor builds the layout through MyChooseBookingNib and wires the buttons.
 * setFocusExt slides the panel in, and when the animation ends the load runnable calls
 * onReloadData. onReloadData subscribes to MyOrders, creates the adapter once and starts MyOrders.
 * bind passes order lists to MyAdapterBooking, which groups them by day, and then expands every
 * group. Picking a row or pressing add sends a COrders to delegate.OnSelectChanged, and on phones
 * the panel then slides out.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyChooseBookingExtView extends BaseMainView {
	/**
	 * Holds the views of the inflated layout; the nib constructor also sets mView.
	 */
	MyChooseBookingNib view = null;
	MyEvents delegate = null; 
	/**
	 * Created lazily in onReloadData, so it stays null until the panel is first shown.
	 */
	MyAdapterBooking mMyAdapterBooking = null;
	public MyChooseBookingExtView(Activity context, ViewGroup screen, MyEvents event) {
		super(context);
		this.delegate = event;
		this.isDialog = true;
		view = new MyChooseBookingNib(context,screen);
		// On tablets the right area and the close button are hidden. Phones split the screen width
		// instead and hide refresh.
		if(LoginActivity.isIpad == true){
			view.vRight.setVisibility(View.GONE);
			view.bClose.setVisibility(View.GONE);
		}else{
			//*para android phone -------------------------------------
			LayoutParams layoutParams = view.vRight.getLayoutParams();
			// Uses the screen's measured width, so the screen must already be laid out, or both
			// widths become 0. For example, a width of 1000 gives 300 for the right area and 700
			// for the left.
			layoutParams.width = (int)((double)screen.getMeasuredWidth()*0.30d);
			view.vRight.setLayoutParams(layoutParams);
			
			LayoutParams layoutParams2 = view.vLeft.getLayoutParams();
			layoutParams2.width = (int)((double)screen.getMeasuredWidth()*0.70d);
			view.vLeft.setLayoutParams(layoutParams2);
			view.bRefresh.setVisibility(View.GONE);
		}
		 
		
		view.bFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the find button so it can't be pressed again; the search runs 10 ms later
				// on this thread.
				view.bFind.setVisibility(View.GONE); 
				new Handler().postDelayed(search, 10);
			}
		});
		
		view.bRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		view.bClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(LoginActivity.isIpad == false){
					setUnFocusExt();
				}
			}
		});
		view.bAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add hands a fresh COrders built from the context to the delegate, in place of an
				// existing order.
				COrders COrders = new COrders(context);
				if(delegate!=null) delegate.OnSelectChanged(COrders);
				if(LoginActivity.isIpad == false){
					setUnFocusExt();
				}
			}
		});
		// On phones, a tap on the area beside the list closes the panel.
		view.vRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(LoginActivity.isIpad == false){
					setUnFocusExt();
				}
			}
		});
		view.tfTextSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The find button is shown only while the search text is non-empty.
				view.bFind.setVisibility(s.toString().equals("")?View.GONE:View.VISIBLE);
				// Clearing the text drops every group, including search results, and rebuilds from
				// the cached MyOrders list in normal mode, so the role and status filters apply
				// again.
				if(s.toString().equals("")){
					mMyAdapterBooking.groups = new ArrayList<DayOrderBookingGroup>();
					bind(MyOrders.getInstance().orders,false);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}});
	}
	
	public void refresh() {
		super.refresh();
		// Only asks MyOrders to resync; the rows update when MyOrders fires the event registered
		// in onReloadData.
		MyOrders.getInstance().startSynFromServer(); 
	}
	

	@Override
	public void setFocusExt(BaseView prev,boolean animation) {
		// Acts only while the panel is hidden. bringToFront places it over its siblings in the
		// screen.
		if(mView.getVisibility()==View.GONE){
			mView.setVisibility(View.VISIBLE); 
			mView.bringToFront();
			view.vLeft.clearAnimation();   
			Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
			animation2.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationEnd(Animation animation) { 
	            	// Loading is posted after the slide-in ends, so binding data doesn't run
	            	// during the animation.
	            	new Handler().postDelayed(load, 10);
	            }
	            public void onAnimationRepeat(Animation animation) {
	            }
	            public void onAnimationStart(Animation animation) { 
	            }
	        });
			view.vLeft.setAnimation(animation2);  
		}
	}
	@Override
	public void setUnFocusExt() {
		// The panel is set to GONE only when the slide-out ends, so it stays visible while it
		// animates. The keyboard is hidden even if the panel was already hidden.
		if(mView.getVisibility()==View.VISIBLE){
			view.vLeft.clearAnimation(); 
			Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
			animation2.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationEnd(Animation animation) { 
	            	mView.setVisibility(View.GONE);
	            }
	            public void onAnimationRepeat(Animation animation) {
	            }
	            public void onAnimationStart(Animation animation) { 
	            }
	        });
			view.vLeft.setAnimation(animation2); 
		}
		hideKeyboard();
	}
	
	 /**
	  * Swallows any exception from onReloadData.
	  */
	 Runnable load = new Runnable() { 
	        public void run() { 
	            try{ 
	            	onReloadData();
	            }catch(Exception exx){ 
	            } 
	        } 
	 }; 
	 @Override 
		public void onReloadData() {  
		 // Every call replaces the MyOrders listener. On each data change, the cached orders are
		 // rebound in normal mode and the change is forwarded to the delegate.
		 MyOrders.getInstance().setEvent(context, new MyEvents(this){
			 @Override
			 public void OnDataChanged(Object obj){
				 super.OnDataChanged(obj); 
				 bind(MyOrders.getInstance().orders,false); 
				 if(delegate!=null) delegate.OnDataChanged(obj);
			 }
			 @Override
			 public void OnFail(Object obj){
				 super.OnFail(obj); 
			 }
		 }); 
		 // The adapter, the click listener and MyOrders.start run only on the first load; later
		 // loads only re-register the event.
		 if(mMyAdapterBooking==null){
			 mMyAdapterBooking = new MyAdapterBooking(context);
			 view.table.setAdapter(mMyAdapterBooking); 
			 view.table.setOnChildClickListener(new OnChildClickListener() {
				 @Override
				 public boolean onChildClick(ExpandableListView listview, View mview, int section, int row,long id) { 
					COrders COrders = (COrders)mMyAdapterBooking.getChild(section, row);
					if(delegate!=null) delegate.OnSelectChanged(COrders); 
					if(LoginActivity.isIpad == false){
						setUnFocusExt();
					}
					// Returns false, so the list still treats the click as unhandled.
					return false;
				 }});
			 MyOrders.getInstance().start();
		 }
	 }

	 /**
	  * After the adapter rebuilds, every group is expanded; i runs from 1 to the count, so the
	  * indexes run from 0 to count-1.
	  */
	 void bind(List<COrders> data,boolean isSearch){
		mMyAdapterBooking.bind(data,isSearch);
	 	int groupCount = mMyAdapterBooking.getGroupCount();
        for (int i=1; i<=groupCount; i++){
       	 view.table.expandGroup(i-1); 
        }
	 }
	
	/**
	 * A day label and its orders; the adapter keeps the orders sorted by descending orderid.
	 */
	class DayOrderBookingGroup{
		public  String  dayname; 
		public  List<COrders> orders = null; 
		public  DayOrderBookingGroup(){
			
		}
		public void clear(COrders COrders){
			for(COrders iOrder:orders){
				if(iOrder.orderid == COrders.orderid){
					// The loop breaks right after the remove, because going on with a for-each
					// over a list that was just changed would throw
					// ConcurrentModificationException. Only the first match is removed.
					orders.remove(iOrder);break;
				}
			}
		}
		/**
		 * An order with an existing orderid replaces the stored one in place. Otherwise it is
		 * inserted after every order with a larger id: with ids [9,5,2], adding 7 gives count 1
		 * and the list [9,7,5,2].
		 */
		public void addOrder(COrders COrders){
			int count =0;
			for(COrders iOrder:orders){
				if(iOrder.orderid == COrders.orderid){
					iOrder.replaceBy(COrders);return;
				}
				if(COrders.orderid<iOrder.orderid) count++;
			}
			orders.add(count, COrders);
		}
	}
	class MyChooseBookingNib {
		public ViewGroup bFind,bAdd,bRefresh,bClose;
		public TextView lbCaption;
		public ExpandableListView table;
		public EditText tfTextSearch;
		public ViewGroup vRight,vLeft,topView;
		public MyChooseBookingNib(Activity context,ViewGroup screen) {
			// Inflates the panel layout into the outer mView, fills it to the screen, scales it,
			// and adds it to the screen hidden.
			mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_choosebooking_list_nib, null);
			bFind = (ViewGroup)mView.findViewById(R.id.bFind);
			bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
			bRefresh = (ViewGroup)mView.findViewById(R.id.bRefresh);
			bClose = (ViewGroup)mView.findViewById(R.id.bClose);
			lbCaption = (TextView)mView.findViewById(R.id.lbCaption);
			vRight = (ViewGroup)mView.findViewById(R.id.vRight);
			vLeft = (ViewGroup)mView.findViewById(R.id.vLeft);
			topView = (ViewGroup)mView.findViewById(R.id.topView);
			table = (ExpandableListView)mView.findViewById(R.id.table);
			tfTextSearch = (EditText)mView.findViewById(R.id.tfTextSearch);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(layout); 
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
			bFind.setVisibility(View.GONE);
			mView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Skips blank text. Otherwise it shows the wait indicator and posts the untrimmed text as the
	 * filter, with key booking_b and page 0.
	 */
	Runnable search = new Runnable() { 
        @Override 
        public void run() { 
            try{ 
            	if(!view.tfTextSearch.getText().toString().trim().equals(""))
            	{ 
            		waitstart();
            		String serverURL = "";
	            	serverURL = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
            		DoServerUrl mTask = new DoServerUrl(context, serverURL,new EventDownload() { 
						@Override
						public void onStart(String dataCatch) {
							
						}
						@Override
						public void onFinish(String msg) { 
							try{
						        Gson mGson = IClass.gson();
								// The reply is parsed as DataOrder and bound in search mode. A
								// parse error is swallowed, and waitstop still runs on both finish
								// and error.
								if(msg!=null&&msg!=""&&msg!=null){
									DataOrder mJson = mGson.fromJson(msg, DataOrder.class);
									bind(mJson.orders,true);
								}
							}catch(Exception exx){
							}
							waitstop();
						}
						@Override
						public void onError(String msg) {
							waitstop();
						}});
	            		mTask.addParaPost("key", "booking_b");mTask.addParaPost("page", "0");
	            		mTask.addParaPost("filter", view.tfTextSearch.getText().toString());
	            		MyLogin.getInstance().doPost(mTask); 
            	}
            }catch(Exception exx){ 
            } 
        } 
	}; 
	/**
	 * Matches the JSON reply of the search; only orders is read here.
	 */
	class DataOrder{ 
		@SerializedName("status") public int   status = -1;
		@SerializedName("orders") public List<COrders>  orders = null;
		@SerializedName("iservertime") public String   iservertime ="";
	}

	class MyAdapterBooking extends BaseExpandableListAdapter {
		/**
		 * Groups are kept in descending date order; each group holds one day's orders.
		 */
		private   List<DayOrderBookingGroup> groups  = null;   
		private   Context context = null;  
		public MyAdapterBooking(Context context) {
			this.context = context;
			groups = new ArrayList<DayOrderBookingGroup>();
			// Redraws the rows when customer data changes, so names that were looked up
			// asynchronously appear.
			DataCustomers.getInstance().setEvent(context, new MyEvents(){
				 @Override
				 public void OnDataChanged(Object obj){
					 super.OnDataChanged(obj);
					 notifyDataSetChanged();
				}});
		} 
		void bind(List<COrders> orders,boolean isSearch){
			// Search mode starts from empty groups. Normal mode merges into the groups already
			// present, so orders stay until they are cleared.
			if(isSearch == true) groups = new ArrayList<DayOrderBookingGroup>();
			DayOrderBookingGroup mGroup = null;
			String create = "";
			for(COrders order:orders){
				// Search results are all kept. Otherwise a user with role 1 or lower sees every
				// order, and others see only orders where they are the worker or the cashier.
				if(isSearch == true || MyLogin.getInstance().user.role<=1 || order.workerid == MyLogin.getInstance().user.accountid || order.cashierid == MyLogin.getInstance().user.accountid ){
					// The day key is timeclose from index 6 on, and getGroup parses it as
					// dd/MM/yyyy. While consecutive orders share a key, the group lookup is
					// reused.
					String timeclosed = order.timeclose.substring(6);
					if(create.equals("")||!create.equals(timeclosed)){
						create = timeclosed; 
						mGroup = this.getGroup(timeclosed);//create DayOrderBookingGroup
					}
					if(mGroup!=null){
						// The order is first removed from every group, so one that changed day or
						// status leaves its old group. It is re-added only when its status is ON
						// or NA, or in search mode.
						clearInAllGroup(order);//remove from other groups
						if(order.orderstatus.equals("ON")||
						   order.orderstatus.equals("NA")||isSearch == true){//check status
							mGroup.addOrder(order);
						}
					}
			   }
		    }
			this.notifyDataSetChanged();
		}
		void clearInAllGroup(COrders order){
			for(DayOrderBookingGroup group:groups) group.clear(order);
		}
		/**
		 * Returns the group for dayname, or creates it and inserts it before the first group with
		 * an earlier date. For groups for days D+2 and D, a new D+1 skips D+2, gets count 1, and
		 * lands between them.
		 */
		DayOrderBookingGroup getGroup(String dayname){
			for(DayOrderBookingGroup group:groups){//find
				if(group.dayname.equals(dayname)) return group;
			}
			DayOrderBookingGroup group = new DayOrderBookingGroup();
			group.dayname = dayname;group.orders = new ArrayList<COrders>();//create if not found
			Date newday = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
	        int count =0;
	        for(DayOrderBookingGroup iGroup:groups){
	        	if(newday.compareTo(DBAsync.dateFromString(iGroup.dayname, "dd/MM/yyyy")) > 0){
	        		groups.add(count, group);return group; 
	        	}
	        	count++;
	        }
	        groups.add(group); 
			return group;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group whose order list is null yields no child.
			if(groups.get(groupPosition).orders==null) return null;
			return groups.get(groupPosition).orders.get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			COrders child = (COrders)getChild(groupPosition,childPosition);
			// The orderid serves as the row id, which is why hasStableIds returns true; -1 means
			// no order.
			if(child!=null) return child.orderid;
			return -1;
		}

		class ViewHolder{
			ImageView imIcon,imIconPrint;
			TextView lbOrderName,lbTimeTo,lbGuestName,lbTotals,lbAddress;
		}
		
		@Override
		public View getChildView(int groupPosition , final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) { 
			final COrders order = (COrders)getChild(groupPosition,childPosition);
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder; only new rows are inflated, looked up and
			// scaled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)    
						).inflate(R.layout.zapos_order_cell, null);;
				holder.imIcon = (ImageView) convertView.findViewById(R.id.imIcon); 
				holder.imIconPrint = (ImageView) convertView.findViewById(R.id.imIconPrint);
				holder.lbOrderName = (TextView) convertView.findViewById(R.id.lbOrderName);
				holder.lbGuestName = (TextView) convertView.findViewById(R.id.lbGuestName);
				holder.lbTimeTo = (TextView) convertView.findViewById(R.id.lbTimeTo);
				holder.lbTotals = (TextView) convertView.findViewById(R.id.lbTotals);
				holder.lbAddress = (TextView) convertView.findViewById(R.id.lbAddress);
				convertView.setTag(holder);
				ZScreen.applyScreenSize(convertView); 
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
			holder.lbOrderName.setText(order.ordername);
			if(order.getTablename()!=null&&!order.getTablename().equals(""))holder.lbOrderName.setText(order.ordername + " "+ order.getTablename());
			holder.lbTimeTo.setText(order.getHTo()+":"+order.getMTo());
			// Tags the row with its order so that the async customer lookup writes only while the
			// recycled row still shows this order.
			holder.lbGuestName.setTag(order);
			
			// Fields are cleared before the lookup so that a recycled row doesn't show the
			// previous customer. A negative customerid shows the zapos_flt string.
			if(order.customerid>=0){
				holder.lbGuestName.setText("");
				holder.lbAddress.setText("");
				final ViewHolder mholder = holder;
				DataCustomers.getInstance().find(context,order.customerid, new MyEvents(){
					 @Override
					 public void OnSelectChanged(Object object){
						 super.OnSelectChanged(object);
						 if(object instanceof CCustomers && mholder.lbGuestName.getTag()==order){
							 CCustomers Customer = (CCustomers)object;
							 mholder.lbGuestName.setText(Customer.getFullname());
								mholder.lbAddress.setText(Customer.getAddress());
						 }
					 }});
			}else{
				holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
				holder.lbAddress.setText("");
			}
			 
			holder.lbTotals.setText( DBAsync.numberFormat(order.totalpay)+" "+ MyLogin.getInstance().company.getCurrencysymbol());
			// Status icons: ON, OF and DE each have their own image; any other status shows the NA
			// image.
			if(order.orderstatus.equals("ON")){
				holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
			}else if(order.orderstatus.equals("OF")){
				holder.imIcon.setImageResource(R.drawable.za_icon_bill_of);
			}else if(order.orderstatus.equals("DE")){
				holder.imIcon.setImageResource(R.drawable.za_icon_bill_cancel);
			}else{
				holder.imIcon.setImageResource(R.drawable.za_icon_bill_na);
			}
			
			// Orders with prinded 0 leave the print icon invisible while keeping its space.
			holder.imIconPrint.setImageResource(order.prinded==0?R.drawable.za_icon_seller:R.drawable.za_icon_printer_2);
			holder.imIconPrint.setVisibility(order.prinded==0?View.INVISIBLE:View.VISIBLE); 
			holder.lbOrderName.setTextColor(order.getBackColor(context));
			holder.lbGuestName.setTextColor(order.getBackColor(context));
			holder.lbTimeTo.setTextColor(Color.WHITE);
			holder.lbTotals.setTextColor(order.getBackColor(context));
		 
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			if(groups.get(groupPosition).orders==null) return 0;
			return groups.get(groupPosition).orders.size();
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
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			DayOrderBookingGroup group = (DayOrderBookingGroup) getGroup(groupPosition); 
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
						).inflate(R.layout.my_day_text_header_cell, null);
				ZScreen.applyScreenSize(convertView);
			} 
			TextView textView = (TextView) convertView.findViewById(R.id.lbName);   
			// The header shows the day key exactly as taken from timeclose.
			textView.setText(group.dayname);  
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
	}  
}
