/*
 * Shows the product manager screen: a row of category tiles, a list of menu groups for the chosen
 * category, an expandable list of groups with their menu items, and a flat search list that
 * replaces the expandable list while search text is entered. onReloadData registers a listener on
 * the shared MyMenus instance, and each data change rebuilds the tiles and creates or refreshes
 * the three adapters from that shared data. The selected category and group are kept in fields
 * shared by the handlers and adapters. Picking an item, category or group goes to the delegate
 * when one was passed in, otherwise to a popup editor created on first use.
 */
package obronor.com.zapos.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.DB.MyAdapterMenuGroups;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerMenusView extends BaseMainView {

	/**
	 * Holds the inflated layout and its widgets; built once in the constructor.
	 */
	MyManagerMenusNib view;
	/**
	 * The adapters are null until the first data change in onReloadData creates them, so every
	 * handler that uses them checks for null first.
	 */
	MyAdapterMenuGroups mMyAdapterMenuGroups=null;
	MyAdapterMenus pMyAdapterMenus=null;
	MyAdapterGMenus pMyAdapterGMenus=null;
	
	/**
	 * Currently selected menu group; null means no single group is chosen, so new items get no
	 * group and the search list, when its text is cleared, shows all items.
	 */
	CMenuGroups group=null;

	/**
	 * Popup editors, each created the first time it is needed and then reused; they are only used
	 * when no delegate was passed in.
	 */
	MyCategoriesEditView  mMyCategoriesEditView=null;
	MyMenuGroupEditView  mMyMenuGroupEditView=null;
	MyProductEditView  mMyMenusEditView=null;
	
	/**
	 * Currently selected category; onReloadData replaces it with the rebuilt instance that has the
	 * same id.
	 */
	CCategories categories=null;
	/**
	 * When set, selections go to this listener instead of opening the popup editors.
	 */
	MyEvents delegate=null;
	
	public    MyManagerMenusView(final Activity context,ViewGroup screen,MyEvents event){
		super(context);
		isDialog=false;
		delegate=event;
		view = new MyManagerMenusNib(context, screen);
		captionText = context.getString(R.string.zapos_products).toUpperCase();
				
		// Swaps between the expandable list and the flat search list: empty text shows the
		// expandable list, any other text hides it, shows the search list and runs the filter.
		// Nothing happens before onReloadData has created the search adapter.
		view.tfSearchText.addTextChangedListener(new TextWatcher() {
			  public void  onTextChanged(CharSequence s, int start, int before, int count) 
			  {}
	          public void  beforeTextChanged(CharSequence s, int start, int count, int after) 
	          {}
	          public void  afterTextChanged(Editable s) 
	          {
	        	  if(pMyAdapterMenus!=null) {
		        	  String text=s.toString();
		        	  view.table.setVisibility(text.equals("")?View.VISIBLE:View.GONE);
		        	  view.tableFilter.setVisibility(text.equals("")?View.GONE:View.VISIBLE);
		        	  pMyAdapterMenus.getFilter().filter(text);
	        	  }
	          }
		});
		
		view.bEditCatGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTapEditCat(v);
			}
		});
		
		view.bAddCatGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTapAddCat(v);
			}
		});
		
		view.bAddGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTapAddGroup(v);
			}
		});
		
		view.bAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTapM();
			}
		});
		
		// Clears the group selection and shows every group of the current category, expanding each
		// one.
		view.bGroupAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				group=null;
				pMyAdapterGMenus.setData(categories);
				int group=pMyAdapterGMenus.getGroupCount();
				// Group positions start at 0, so a count of 3 expands positions 0, 1 and 2.
				for(int i=1;i<=group;i++) view.table.expandGroup((i-1));
			}
		});
		
		view.bAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTapM();
			}
		});
	}
	
	/**
	 * Makes the given category current, clears the group selection and reloads the group list and
	 * the expandable list from it; a null category is stored but leaves both lists as they are.
	 */
	public void    setCategories(CCategories value){
		categories=value;
		if(categories!=null) {
			group=null;
			if(mMyAdapterMenuGroups!=null) mMyAdapterMenuGroups.setData(categories);
			if(pMyAdapterGMenus!=null) {
				pMyAdapterGMenus.setData(categories);
				int group=pMyAdapterGMenus.getGroupCount();
				for(int i=1;i<=group;i++) view.table.expandGroup((i-1));
			}
		}
	}
	
	@Override
	public void onReloadData(){
		// Stops before registering the listener when showWarringLocked returns true.
		if (showWarringLocked("MENUS")) return;
		MyMenus.getInstance().setEvent(context, new MyEvents(this){

			@Override
			public void OnDataChanged(Object obj) {
				super.OnDataChanged(obj);
				
				// The category tiles are rebuilt only when the change comes from a category or
				// from MyMenus itself; the adapter steps below run for every change.
				if(obj instanceof CCategories || obj instanceof MyMenus){					
					view.scroll.removeAllViews();
					for(CCategories c:MyMenus.getInstance().categories){
						// Tapping a tile makes it the current category; an edit request on a tile
						// makes it current and then opens the category editor for it.
						view.scroll.addView(c.getView(context,new MyEvents(){

							@Override
							public void OnSelectChanged(Object obj) {
								super.OnSelectChanged(obj);
								setCategories((CCategories) obj);
							}

							@Override
							public void didEditRequest(Object obj) {
								super.didEditRequest(obj);
								categories=(CCategories) obj;
								onTapEditCat(null);
								
							}}, true));
						
						// Matching by id keeps the selection across reloads: the tile with the
						// same id gets focus and replaces the stored category, because the old
						// object may no longer be in the list.
						if(categories!=null){
							if(categories.getCategoriesid()==c.getCategoriesid()){
								c.focus();
								categories=c;
							}
						}
					}
				}
				if(mMyAdapterMenuGroups==null){
					mMyAdapterMenuGroups=new MyAdapterMenuGroups(context);
					view.tableGroup.setAdapter(mMyAdapterMenuGroups);
					// Choosing a group narrows the search list and the expandable list to that
					// group alone and reports the group to the delegate.
					view.tableGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int postion, long arg3) {
							group=(CMenuGroups) mMyAdapterMenuGroups.getItem(postion);
							if(pMyAdapterMenus!=null) pMyAdapterMenus.setData(group);
							if(pMyAdapterGMenus!=null) {
								pMyAdapterGMenus.setData(group);
								// This int hides the group field only inside this block; the
								// delegate call below gets the CMenuGroups field again.
								int group=pMyAdapterGMenus.getGroupCount();
								for(int i=1;i<=group;i++) view.table.expandGroup((i-1));
							}
							if(delegate!=null) delegate.OnSelectChanged(group);
						}
					});
				}
				
				// On the first load with no category chosen, the first category is selected and
				// reported to the delegate; otherwise the group list is refreshed for the current
				// category.
				if(categories==null && MyMenus.getInstance().categories.size()>0) {
					categories=MyMenus.getInstance().categories.get(0);
					setCategories(MyMenus.getInstance().categories.get(0));
					if(delegate!=null) delegate.OnSelectChanged(categories);
				}
				else if(mMyAdapterMenuGroups!=null) {
					mMyAdapterMenuGroups.setData(categories);
				}
				if(pMyAdapterGMenus==null){
					pMyAdapterGMenus=new MyAdapterGMenus(context);
					view.table.setAdapter(pMyAdapterGMenus);
					// Tapping an item goes to the delegate, or opens the product editor for that
					// item when there is none. Returning false leaves the click to the list's
					// default handling.
					view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(
								ExpandableListView parent,
								View v,
								int groupPosition,
								int childPosition,
								long id) {
							final CMenuItems menuitems=(CMenuItems) pMyAdapterGMenus.getChild(groupPosition, childPosition); 
							if(delegate!=null) delegate.OnSelectChanged(menuitems);
							else {
								if(mMyMenusEditView==null) mMyMenusEditView=new MyProductEditView(context, ZScreen.getInstance().getPopup(),null);
								mMyMenusEditView.setMenu(menuitems);
								mMyMenusEditView.setFocusExt(MyManagerMenusView.this,true);
							}
							return false;
						}
					});
				}
				// Runs after every data change, so the expandable list always shows the current
				// category with all groups expanded.
				pMyAdapterGMenus.setData(categories);
				int groupCount=pMyAdapterGMenus.getGroupCount();
				for(int i=1;i<=groupCount;i++) view.table.expandGroup((i-1));
				
				
				if(pMyAdapterMenus==null) {
					// Created with no group, so at first it lists every menu item that is not
					// locked and whose status is not "DE".
					pMyAdapterMenus=new MyAdapterMenus(context, null);
					view.tableFilter.setAdapter(pMyAdapterMenus);
					
					view.tableFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int postion, long arg3) {
							// Reads from listfilter, the list the adapter currently shows, so the
							// position matches the row that was tapped even after filtering.
							final CMenuItems menu=pMyAdapterMenus.listfilter.get(postion);
							if(delegate!=null) delegate.OnSelectChanged(menu);
							else {
								if(mMyMenusEditView==null) mMyMenusEditView=new MyProductEditView(context, ZScreen.getInstance().getPopup(),null);
								mMyMenusEditView.setMenu(menu);
								mMyMenusEditView.setFocusExt(MyManagerMenusView.this,true);
							}									
						}
					});
				}else{
					// On later reloads the active search is run again on the new data; with no
					// search text the list goes back to the selected group, or to all items if
					// none is selected.
					if(!view.tfSearchText.getText().toString().equals("")){
						pMyAdapterMenus.getFilter().filter(view.tfSearchText.getText().toString());
					}else pMyAdapterMenus.setData(group);
				}
				// Stops the wait indicator that refresh started; OnFail does the same so it also
				// stops when loading fails.
				waitstop();
			}

			@Override
			public void OnFail(Object obj) {
				super.OnFail(obj);
				waitstop();
			}
			
		});;
		
	}
	
	/**
	 * Starts the wait indicator and asks MyMenus to reset; the listener registered in onReloadData
	 * calls waitstop when data or a failure arrives.
	 */
	public void    refresh(){
		super.refresh();
		if (showWarringLocked("MENUS")) return;
		waitstart();
		MyMenus.getInstance().reset(context);
	}
	
	/**
	 * Builds an empty product with the logged-in company's id and currency unit, typeid 0 and
	 * proid -1. It goes into the selected group when one exists and is passed to the delegate or
	 * opened in the product editor.
	 */
	public  void    onTapM(){
		super.onTapM();
		if (showWarringLocked("MENUS")) return;
		CMenuItems menu=new CMenuItems(context);
		menu.companyid=MyLogin.getInstance().company.companyid;
		menu.typeid=0;
		menu.currencyunitid=MyLogin.getInstance().company.currencyunitid;
		menu.proid=-1;
		if(group!=null) menu.menugroupid=group.menugroupid;
		if(delegate!=null) delegate.OnSelectChanged(menu);
		else {
			if(mMyMenusEditView==null) mMyMenusEditView=new MyProductEditView(context, ZScreen.getInstance().getPopup(),null);
			mMyMenusEditView.setMenu(menu);
			mMyMenusEditView.setFocusExt(MyManagerMenusView.this,true);
		}
	}

	/**
	 * Opens the category editor on a new, empty category.
	 */
	void    onTapAddCat(View btn){
		setCategoriesEdit(new CCategories(context));
	}

	/**
	 * Passes the current category, which may be null, to the delegate or opens it in the category
	 * editor.
	 */
	void    onTapEditCat(View btn){
		if(delegate!=null) delegate.OnSelectChanged(categories);
		else {
			if(mMyCategoriesEditView==null) mMyCategoriesEditView=new MyCategoriesEditView(context, ZScreen.getInstance().getPopup(),null);
			mMyCategoriesEditView.setGroup(categories);
			mMyCategoriesEditView.setFocusExt(this,true);
		}
	}
	
	/**
	 * A new group belongs to the category that has focus in CCategories, or gets categoriesid -1
	 * when no category has focus.
	 */
	void    onTapAddGroup(View btn){
		CMenuGroups groups=new CMenuGroups(context);
		if(CCategories.focus!=null) groups.categoriesid=CCategories.focus.getCategoriesid();
		else groups.categoriesid=-1;
		setEditGroup(groups);
	}
	
	/**
	 * Sends the category to the delegate, or shows it in the reused category popup editor.
	 */
	void    setCategoriesEdit(final CCategories cat){
		if(delegate!=null) delegate.OnSelectChanged(cat);
		else {
			if(mMyCategoriesEditView==null) mMyCategoriesEditView=new MyCategoriesEditView(context, ZScreen.getInstance().getPopup(),null);
			mMyCategoriesEditView.setGroup(cat);
			mMyCategoriesEditView.setFocusExt(this,true);
		}
	}
	
	/**
	 * Sends the group to the delegate, or shows it in the reused group popup editor; also used by
	 * the edit button on each group header.
	 */
	void    setEditGroup(final CMenuGroups menuGroup){
		if(delegate!=null) delegate.OnSelectChanged(menuGroup);
		else {
			if(mMyMenuGroupEditView==null) mMyMenuGroupEditView=new MyMenuGroupEditView(context, ZScreen.getInstance().getPopup(),null);
			mMyMenuGroupEditView.setGroup(menuGroup);
			mMyMenuGroupEditView.setFocusExt(this,true);
		}
	}
	
	
/**
 * Inflates the manager layout, keeps its widgets, and adds the layout to the given screen at full
 * width and height.
 */
class MyManagerMenusNib{
	public ViewGroup bAdd,bAddCatGroup,bEditCatGroup,bAddGroup,bGroupAll,vGroupCat;
	public EditText tfSearchText;
	public ExpandableListView table;
	public ListView tableGroup,tableFilter;
	public ViewGroup scroll;

	public MyManagerMenusNib(Activity context,ViewGroup screen) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mView is not declared here, so this sets the enclosing view's field; the view is
		// inflated without a parent and attached to the screen at the end of the constructor.
		mView = (ViewGroup)inflater.inflate(R.layout.zapos_manager_menus_nib, null);
		
		vGroupCat = (ViewGroup)mView.findViewById(R.id.vGroupCat);
		
		bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
		bAddGroup = (ViewGroup)mView.findViewById(R.id.bAddGroup);
		bAddCatGroup = (ViewGroup)mView.findViewById(R.id.bAddCatGroup);
		bEditCatGroup = (ViewGroup)mView.findViewById(R.id.bEditCategories);
		
		bGroupAll = (ViewGroup)mView.findViewById(R.id.bGroupAll);
		table =(ExpandableListView) mView.findViewById(R.id.table);
		tableGroup =(ListView) mView.findViewById(R.id.tableGroup);
		tableFilter =(ListView) mView.findViewById(R.id.tableFilter);
		scroll = (ViewGroup)mView.findViewById(R.id.scroll);
		
		tfSearchText = (EditText)mView.findViewById(R.id.tfSearchText);
		// The search list starts hidden; the search watcher shows it once text is entered.
		tableFilter.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		mView.setLayoutParams(params);
		mView.setClickable(true);
		screen.addView(mView);
		ZScreen.applyScreenSize(mView);
	}
}

	 /**
	  * Feeds the expandable list: each group in the list is a section and its menuitems are the
	  * children.
	  */
	 class MyAdapterGMenus extends BaseExpandableListAdapter{
		
		private List<CMenuGroups> 	groups;
		private Context 				context;
		
		public MyAdapterGMenus(Context context){
			this.context=context;
			groups=new ArrayList<CMenuGroups>();
		}

		/**
		 * Shows a single group, used when a group is picked in the group list.
		 */
		public void    setData(CMenuGroups obj){
			groups=new ArrayList<CMenuGroups>();
			groups.add(obj);
			this.notifyDataSetChanged();
		}
		
		/**
		 * A null category, or one with id -1, shows every group from MyMenus; a category whose
		 * groups list is null shows nothing.
		 */
		public void    setData(CCategories obj){
			if(obj==null || obj.getCategoriesid()==-1) groups= MyMenus.getInstance().groups;
			else if(obj.groups!=null) groups=obj.groups;
			else groups= new ArrayList<CMenuGroups>();
			this.notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			// A group whose menuitems list is null has no children, and getChildrenCount returns 0
			// for it.
			if(groups.get(groupPosition).menuitems==null) return null;
			return groups.get(groupPosition).menuitems.get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Uses the item's menuitemid as the id, or -1 when the group has no item list.
			CMenuItems menu= (CMenuItems) this.getChild(groupPosition, childPosition);	
			if(menu!=null) return  menu.menuitemid;
			return -1;
		}

		
		/**
		 * Caches the row's widgets in the view's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		class       ViewHolder{
			ImageView	photo,edit;
			TextView 	txtID,txtPrice;
			TextView 	lbName,txtStatus;
			Switch 		onoff;
		}
		
		@Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			
			final CMenuItems menu=(CMenuItems)getChild(groupPosition,childPosition);
			ViewHolder holder;
			if(convertView == null){
				holder=new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (ViewGroup)inflater.inflate(R.layout.a1_zapos_item_menu, null);
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				holder.edit =  (ImageView) convertView.findViewById( R.id.bEditAdd);
				holder.txtID	 =	(TextView) convertView.findViewById(R.id.txtID);
				holder.lbName 	 =	(TextView) convertView.findViewById(R.id.lbName);
				holder.txtStatus =	(TextView) convertView.findViewById(R.id.txtStatus);
				holder.txtPrice =	(TextView) convertView.findViewById(R.id.txtPrice);
				holder.onoff =  (Switch) convertView.findViewById(R.id.swOnOFF);
				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(holder.onoff!=null) {
				// The tag is cleared before setChecked because a recycled row still has the old
				// listener; that listener reads a null tag and does nothing, so showing the state
				// does not save a change.
				holder.onoff.setTag(null);
				holder.onoff.setChecked(menu.menustatus.equals("OF")?false:true);
				holder.onoff.setTag(menu);
				holder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						CMenuItems p=(CMenuItems) buttonView.getTag();
						if(p!=null){
							// Toggles the stored status: "ON" becomes "OF", any other value
							// becomes "ON". The list is refreshed only after the save reports
							// success.
							p.updateMenuStatus(context,p.menustatus.equals("ON")?"OF":"ON",new MyEvents(){

								@Override
								public void OnSaved(Object obj) {
									super.OnSaved(obj);
									notifyDataSetChanged();
								}
								
							});
						}
						
					}
				});
				// Status "OF" shows the switch as off, with red text and the locked label; any
				// other status shows it as on with the ready label.
				holder.onoff.setTextColor(context.getResources().getColor(menu.menustatus.equals("OF")?R.color.red:R.color.ZA_COLOR_GRAY));
				holder.onoff.setText(menu.menustatus.equals("OF")?context.getString(R.string.zapos_locked):context.getString(R.string.zapos_ready));
			}
			// Items with status "OF" get the lock icon and grey name and number; other items get
			// the arrow icon and coloured text. This list shows the item number without a label.
			if(menu.menustatus.equals("OF")){
				holder.lbName.setText(menu.getMenuname());
				holder.txtID.setText(menu.getMenuitemno());
				holder.txtStatus.setText(menu.getSaleName());
				holder.txtPrice.setText(""+DBAsync.numberFormat(menu.price));
				
				holder.edit.setImageResource(R.drawable.za_icon_lock);
				holder.lbName.setTextColor(Color.GRAY);
				holder.txtID.setTextColor(Color.GRAY);
				holder.txtStatus.setTextColor(Color.RED);
			}else{
				holder.edit.setImageResource(R.drawable.za_icon_arrow);
				holder.lbName.setText(menu.getMenuname());
				holder.txtID.setText(""+menu.getMenuitemno());
				holder.txtStatus.setText(menu.getSaleName());
				holder.txtPrice.setText(""+DBAsync.numberFormat(menu.price));
				holder.lbName.setTextColor(Color.parseColor("#2489ae"));
				holder.txtID.setTextColor(Color.BLACK);
				holder.txtStatus.setTextColor(Color.GRAY);
			}
			// Any exception from loading the photo is ignored, so the row is still returned.
			try{
				menu.loadPhoto(holder.photo);
			}catch (Exception e) {
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groups.get(groupPosition).menuitems==null) return 0;
			else return groups.get(groupPosition).menuitems.size();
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
		public View getGroupView(int section, boolean isExpanded, View convertView, ViewGroup parent) {
			final CMenuGroups m= (CMenuGroups) this.getGroup(section);
			if(convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (ViewGroup)inflater.inflate(R.layout.a1_zapos_item_menu_groups_edit, null);
				ZScreen.applyScreenSize(convertView);
			}
			
			ImageView button=(ImageView)convertView.findViewById(R.id.bEdit);
			// The button's tag is set again on each bind, so a recycled header opens the group it
			// shows now, not the one it showed before.
			button.setTag(m);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CMenuGroups menugroup=(CMenuGroups) v.getTag();
					setEditGroup(menugroup);
				}
			});
			TextView lbName=(TextView) convertView.findViewById(R.id.lbName);
			lbName.setText(m.getGroupname());
			lbName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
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

	
	/**
	 * Feeds the flat search list. listfilter is the list on screen, rebuilt from the shared
	 * MyMenus items by setData, setCategories or the filter.
	 */
	class      MyAdapterMenus extends BaseAdapter implements Filterable {
		List<CMenuItems> listfilter=null;
		private  Context context;
		CCategories categories=null;
		CMenuGroups group=null;
		public MyAdapterMenus(Context context,CMenuGroups gr) {
			this.context = context;
			group=gr;
			
			// Starts with every item that is not locked and whose status is not "DE".
			listfilter=new ArrayList<CMenuItems>();
			for(CMenuItems s:MyMenus.getInstance().menus){
				if(!s.locked && !s.menustatus.equals("DE")) listfilter.add(s);
			}
		}
		
		/**
		 * Clears the group and keeps only the allowed items the category's indexOf accepts, or
		 * every allowed item when the category is null.
		 */
		public  void 			 setCategories(CCategories cat){
			group=null;
			categories=cat;
			if(categories!=null){
				
				listfilter=new ArrayList<CMenuItems>();
				for(CMenuItems s:MyMenus.getInstance().menus){
					if(!s.locked && !s.menustatus.equals("DE") && categories.indexOf(s)) listfilter.add(s);
				}
			}else {
				listfilter=new ArrayList<CMenuItems>();
				for(CMenuItems s:MyMenus.getInstance().menus){
					if(!s.locked && !s.menustatus.equals("DE")) listfilter.add(s);
				}
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * A null group keeps every item that is not locked and not "DE"; otherwise only those
		 * whose menugroupid equals the group's.
		 */
		public  void 			 setData(CMenuGroups value){
			group=value;
			if(group==null){
				listfilter=new ArrayList<CMenuItems>();
				for(CMenuItems s:MyMenus.getInstance().menus){
					if(!s.locked && !s.menustatus.equals("DE")) listfilter.add(s);
				}
			}else {
				listfilter=new ArrayList<CMenuItems>();
				for(CMenuItems s:MyMenus.getInstance().menus){
					if(!s.locked && !s.menustatus.equals("DE") && s.menugroupid==group.menugroupid) listfilter.add(s);
				}
			}
			this.notifyDataSetChanged();
		}
		@Override
		public Filter getFilter() {
			// Each call returns a new Filter. The search runs over all shared items, not over the
			// current list, so narrowing by group does not limit search results.
			return new Filter() {
				@Override
				protected void     publishResults(CharSequence constraint,FilterResults results) {
					// Replaces the shown list with the result and redraws the list.
					listfilter = (List<CMenuItems>) results.values;
					MyAdapterMenus.this.notifyDataSetChanged();
				}
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
			        ArrayList<CMenuItems> filter = new ArrayList<CMenuItems>();
			        // The text is lowercased before being passed to indexOfText.
			        constraint = constraint.toString().toLowerCase();
			        for (int i = 0; i < MyMenus.getInstance().menus.size(); i++) {
			        	CMenuItems data = MyMenus.getInstance().menus.get(i);
			            // Keeps every item that is not locked and whose indexOfText accepts the
			            // text.
			            if(!data.locked){
			            	if(data.indexOfText(constraint.toString())) filter.add(data);
			            }
			        }
			        results.count = filter.size();
			        results.values = filter;
					return results;
				}
		    };
		}
		
		
		
		@Override
		public int               getCount() {
			return    listfilter.size();
		}

		@Override
		public Object            getItem(int position) {
			return    listfilter.get(position);
		}

		@Override
		public long              getItemId(int position) {
			return    position;
		}
		
		class       ViewHolder{
			ImageView	photo,edit;
			TextView 	txtID,txtPrice;
			TextView 	lbName,txtStatus;
			Switch 		onoff;
		}
		
		@Override
		public View              getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final CMenuItems menu=listfilter.get(position);			
			if(convertView == null){
				holder=new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (ViewGroup)inflater.inflate(R.layout.a1_zapos_item_menu, null);
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				holder.edit =  (ImageView) convertView.findViewById( R.id.bEditAdd);
				holder.txtID	 =	(TextView) convertView.findViewById(R.id.txtID);
				holder.lbName 	 =	(TextView) convertView.findViewById(R.id.lbName);
				holder.txtStatus =	(TextView) convertView.findViewById(R.id.txtStatus);
				holder.txtPrice =	(TextView) convertView.findViewById(R.id.txtPrice);
				holder.onoff =  (Switch) convertView.findViewById(R.id.swOnOFF);
				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(holder.onoff!=null) {
				// Same guard as in the expandable list: a null tag stops the old listener from
				// saving while the row is rebound.
				holder.onoff.setTag(null);
				holder.onoff.setChecked(menu.menustatus.equals("OF")?false:true);
				holder.onoff.setTag(menu);
				holder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						CMenuItems p=(CMenuItems) buttonView.getTag();
						if(p!=null){
							// Same toggle as in the expandable list: "ON" becomes "OF", anything
							// else becomes "ON", and the list redraws after the save.
							p.updateMenuStatus(context,p.menustatus.equals("ON")?"OF":"ON",new MyEvents(){

								@Override
								public void OnSaved(Object obj) {
									super.OnSaved(obj);
									notifyDataSetChanged();
								}
								
							});
						}
						
					}
				});
				holder.onoff.setTextColor(context.getResources().getColor(menu.menustatus.equals("OF")?R.color.red:R.color.ZA_COLOR_GRAY));
				holder.onoff.setText(menu.menustatus.equals("OF")?context.getString(R.string.zapos_locked):context.getString(R.string.zapos_ready));
			}
			if(menu.menustatus.equals("OF")){
				holder.lbName.setText(menu.getMenuname());
				// Unlike the expandable list, this list puts the localized id label before the
				// item number.
				holder.txtID.setText(context.getString(R.string.zapos_id)+": "+menu.getMenuitemno());
				holder.txtStatus.setText(menu.getSaleName());
				holder.txtPrice.setText(""+DBAsync.numberFormat(menu.price));
				
				holder.edit.setImageResource(R.drawable.za_icon_lock);
				holder.lbName.setTextColor(Color.GRAY);
				holder.txtID.setTextColor(Color.GRAY);
				holder.txtStatus.setTextColor(Color.RED);
			}else{
				holder.edit.setImageResource(R.drawable.za_icon_arrow);
				holder.lbName.setText(menu.getMenuname());
				holder.txtID.setText(context.getString(R.string.zapos_id)+": "+menu.getMenuitemno());
				holder.txtStatus.setText(menu.getSaleName());
				holder.txtPrice.setText(""+DBAsync.numberFormat(menu.price));
				holder.lbName.setTextColor(Color.parseColor("#2489ae"));
				holder.txtID.setTextColor(Color.BLACK);
				holder.txtStatus.setTextColor(Color.GRAY);
			}
			// Exceptions from loading the photo are ignored so the row still appears.
			try{
				menu.loadPhoto(holder.photo);
			}catch (Exception e) {
			}
			
			return convertView;
		}
	}
	 
}
