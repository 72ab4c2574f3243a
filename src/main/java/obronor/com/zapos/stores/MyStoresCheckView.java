/*
 * Shows the materials of a chosen store with their per-store totals, lets the user narrow the list
 * by material group or by search text, and opens a detail view for an item. onReloadData registers
 * listeners on DataMaterialTypes and DataMaterials. The types listener rebuilds the group bar. The
 * materials listener creates the adapter once and then reapplies the current search text or group.
 * Picking a store through DialogChooseStoreView sets storeid, resets the cached check data and
 * redraws the list, and getView then loads each row's totals for that storeid. The listeners share
 * storeid, group, pMyAdapter and pMyCheckInStoreView, and each listener null-checks pMyAdapter
 * because it exists only after the first materials data event.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CTotalsstores;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.DialogChooseStoreView;

import java.util.ArrayList;
import java.util.List;

public class MyStoresCheckView extends BaseMainView {
	MyStoresCheckNib view;
	/**
	 * Stays null until the first DataMaterials data-changed event in onReloadData, so every
	 * listener checks it before use.
	 */
	MyAdapter pMyAdapter=null;
	/**
	 * The group picked in the group bar; null means all materials are shown.
	 */
	CMaterialTypes group=null;
	/**
	 * -1 means no store is chosen: row clicks are ignored, the help panel cannot be hidden, and
	 * getView does not load totals.
	 */
	int storeid=-1;
	/**
	 * Created on the first row or data click and reused for every later item.
	 */
	MyCheckInStoreView pMyCheckInStoreView=null;
	public MyStoresCheckView(final Activity activity, ViewGroup main) {
		super(activity);
		view=new MyStoresCheckNib(activity,main);
		isDialog=false;
		captionText =activity.getString(R.string.zapos_inventory).toUpperCase();
		view.tfSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence text, int start,	int count, int after) {}
			@Override
			public void afterTextChanged(Editable text) {
				// Text typed before the adapter exists is not lost: the materials listener
				// reapplies the search box contents when data arrives.
				if(pMyAdapter!=null)
					pMyAdapter.getFilter().filter(text.toString());
			}
		});
		view.bHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup lvHelp=(ViewGroup)mView.findViewById(R.id.lvHelp);
				// The help panel is hidden only when a store is chosen. Otherwise every click
				// shows help and hides the table, so the table cannot appear without a store.
				if(lvHelp.getVisibility()==View.VISIBLE && storeid!=-1){
					lvHelp.setVisibility(View.GONE);
					view.table.setVisibility(View.VISIBLE);
				}
				else{
					lvHelp.setVisibility(View.VISIBLE);
					view.table.setVisibility(View.GONE);	
				}
			}
		});
		view.vStoreCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is anchored at the middle of vStoreCheck's bottom edge. For example,
				// the view at screen (100,200) measuring 300x60 gives anchor (250,260) and a width
				// of 150.
				Point mLocation=convertToScreenPoint(new Point(0,0), view.vStoreCheck);
				// The local variable named view shadows the field, so the outer layout holder is
				// reached through MyStoresCheckView.this.view.
				DialogChooseStoreView view=new DialogChooseStoreView(context ,new Point(mLocation.x+MyStoresCheckView.this.view.vStoreCheck.getMeasuredWidth()/2, mLocation.y+MyStoresCheckView.this.view.vStoreCheck.getMeasuredHeight()),
						MyStoresCheckView.this.view.vStoreCheck.getMeasuredWidth()/2, 
						(int) (mView.getContext().getResources().getDimension(R.dimen.dp45)),
						new MyEvents(){
							@Override
							public void OnSelectChanged(Object data) {
								CStores store=(CStores)data;
								// Picking the same store again changes nothing. Switching stores
								// clears the cached check data first, so getView finds no totals
								// and reloads them for the new storeid.
								if(storeid!=store.storeid){
									MyStoresCheckView.this.view.lbStoreCheckValue.setText(activity.getString(R.string.zapos_inventory)+": "+store.getStorename());
									DataMaterials.getInstance().resetDataCheckInstore();
									storeid=store.storeid;
									ViewGroup lvHelp=(ViewGroup)mView.findViewById(R.id.lvHelp);
									// Help is hidden and the table is shown only for a real store
									// id. A store whose id is -1 leaves the panels as they were.
									if(storeid!=-1){
										lvHelp.setVisibility(View.GONE);
										MyStoresCheckView.this.view.table.setVisibility(View.VISIBLE);
										if(pMyAdapter!=null)
											pMyAdapter.notifyDataSetChanged();
									}
								}
							}
				});
				view.show();
			}
		});
	}

	@Override
	public void onReloadData() {
		// When showWarringLocked("QLKHO") returns true, no data listeners are registered and the
		// screen stays empty.
		if(showWarringLocked("QLKHO")) return;
		DataMaterialTypes.getInstance().setEvent(context, new MyEvents(this){
			@Override
			public void OnDataChanged(Object data) {
				super.OnDataChanged(data);
				// The group bar is rebuilt from scratch on every types update. Its first entry is
				// a local "all" item that belongs to no group.
				view.scroll.removeAllViews();
				CMaterialTypes item=new CMaterialTypes(MyStoresCheckView.this.context);
				item.setMaterialtypename(MyStoresCheckView.this.context.getString(R.string.zapos_all));
				view.scroll.addView(item.getView( MyStoresCheckView.this.context, new MyEvents(){
					@Override
					public void OnSelectChanged(Object data) {
						super.OnSelectChanged(data);
						// Choosing "all" clears the group, and setData with null shows the whole
						// materials list.
						MyStoresCheckView.this.group=null;
						if(pMyAdapter!=null)
							pMyAdapter.setData(DataMaterials.getInstance(), null);
					}
					@Override
					public void didEditRequest(Object data) {
						super.didEditRequest(data);
					}}, false));
				for(CMaterialTypes groupItem: DataMaterialTypes.getInstance().groups){
					// Groups whose status equals "DE" get no button.
					if(groupItem.status.equals("DE")) continue;
					view.scroll.addView(groupItem.getView( MyStoresCheckView.this.context, new MyEvents(){
						@Override
						public void OnSelectChanged(Object data) {
							super.OnSelectChanged(data);
							MyStoresCheckView.this.group=(CMaterialTypes)data;
							if(pMyAdapter!=null)
								pMyAdapter.setData(DataMaterials.getInstance(), (CMaterialTypes)data);
						}}, true));
				}
					
			}
		});
		DataMaterials.getInstance().setEvent(context, new MyEvents(this){
			@Override
			public void OnDataChanged(Object data) {
				super.OnDataChanged(data);
				// The adapter and its item-click listener are set up only once. Later events just
				// refresh the rows.
				if(pMyAdapter==null){
					pMyAdapter=new MyAdapter(MyStoresCheckView.this.context, DataMaterials.getInstance(), null);
					view.table.setAdapter(pMyAdapter);
					view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(storeid!=-1){
								// The row is read from listfilter, the list the adapter is
								// currently drawing, so the position matches what the user tapped.
								CMaterials item=pMyAdapter.listfilter.get(position);
								if(pMyCheckInStoreView==null)
									pMyCheckInStoreView=new MyCheckInStoreView(MyStoresCheckView.this.context, (ViewGroup) mView.getParent());
								pMyCheckInStoreView.setItem(item);
								pMyCheckInStoreView.setFocusExt(MyStoresCheckView.this, true);	
							}
						}
					});
				}
				// Non-empty search text takes priority over the selected group. The filter
				// searches all materials, and its publishResults clears only the adapter's group,
				// not this class's group field.
				if(!view.tfSearchText.getText().toString().equals(""))
					pMyAdapter.getFilter().filter(view.tfSearchText.getText().toString());
				else
					pMyAdapter.setData(DataMaterials.getInstance(), group);
			}
		});
	}
	@Override
	public void refresh() {
		super.refresh();
		if(pMyAdapter!=null){
			// Clearing the cached check data makes every row show placeholders and fetch its
			// totals again on redraw.
			DataMaterials.getInstance().resetDataCheckInstore();
			pMyAdapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Returns the part before the first space: "a b" gives "a". "NA", a string with no space, or a
	 * string starting with a space is returned unchanged.
	 */
	String getTime(String fulldate){
		if(fulldate.equals("NA")) return fulldate;
		int index=fulldate.indexOf(" ");
		if(index>0) return fulldate.substring(0,index);
		return fulldate;
	}
	/**
	 * Returns the part after the first space: "a b" gives "b". The same cases as getTime return
	 * the input unchanged.
	 */
	String getDate(String fulldate){
		if(fulldate.equals("NA")) return fulldate;
		int index=fulldate.indexOf(" ");
		if(index>0) return fulldate.substring(index+1);
		return fulldate;
	}
	/**
	 * Inflates the screen layout into the inherited mView, looks up its child views and attaches
	 * the layout to main, filling it.
	 */
	class MyStoresCheckNib  {
		public ViewGroup bHelp;
		public ViewGroup vGroup;
		public ViewGroup vStoreCheck;
		public TextView lbStoreCheckValue;
		public ListView table;	
		public ViewGroup scroll;
		public EditText tfSearchText;
		public MyStoresCheckNib(Activity activity, ViewGroup main){
			// The layout is inflated without a parent, so layout params are set explicitly before
			// it is added to main.
			mView =(ViewGroup)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_stores_check_nib, null);
			bHelp=(ViewGroup)mView.findViewById(R.id.bHelp);
			vGroup=(ViewGroup)mView.findViewById(R.id.vGroup);
			vStoreCheck=(ViewGroup) mView.findViewById(R.id.vStoreCheck);
			lbStoreCheckValue=(TextView) mView.findViewById(R.id.lbStoreCheckValue);
			table=(ListView)mView.findViewById(R.id.table);
			tfSearchText=(EditText) mView.findViewById(R.id.tfSearchText);
			scroll=(ViewGroup) mView.findViewById(R.id.scroll);
			RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
				    ViewGroup.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(relativeParam);
			// Being clickable lets the full-screen view consume touches instead of passing them to
			// views beneath it.
			mView.setClickable(true);
			main.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	/**
	 * Backs the ListView. listfilter holds the rows shown, either a filtered list or
	 * data.materials itself, and getCount, getItem and getView all read from it.
	 */
	class MyAdapter extends BaseAdapter implements Filterable{
		DataMaterials data=null;
		CMaterialTypes group=null;
		List<CMaterials> listfilter=null;
		private Context context;
		@Override
		public Filter getFilter() {
			return new Filter(){
				@Override
				protected void publishResults(CharSequence constraint,Filter.FilterResults results) {
					// Search results replace any group filtering, so group is dropped and
					// listfilter becomes the matched list.
					group=null;
					listfilter=(List<CMaterials>) results.values;
					notifyDataSetChanged();
				}
				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					Filter.FilterResults results = new Filter.FilterResults();
					ArrayList<CMaterials> FilteredArrList = new ArrayList<CMaterials>();
					// The constraint is lowercased once before each material is tested with
					// indexOfText.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i <data.materials.size(); i++) {
						CMaterials item=data.materials.get(i);
						if(item.indexOfText(constraint.toString())){
							FilteredArrList.add(item);
						}
					}
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
					return results;
				}
				
			};		
		}
		public MyAdapter(Context context,DataMaterials data, CMaterialTypes group) {
			this.context = context;
			this.data=data;
			this.group=group;
			// With no group, the rows are data.materials itself, not a copy. An empty list is used
			// if materials is null.
			listfilter=data.materials;
			if(listfilter==null) listfilter=new ArrayList<CMaterials>();
		}
		public void setData(DataMaterials data, CMaterialTypes group) {
			this.data=data;
			this.group=group;
			// A group with a negative materialtypeid is treated like "all", and the full materials
			// list is shown.
			if(group!=null && group.materialtypeid>=0){
				listfilter=new ArrayList<CMaterials>();
				for(CMaterials item:data.materials){
					if(item.materialtypeid==group.materialtypeid)
						listfilter.add(item);
				}
			}else
				listfilter=this.data.materials;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return listfilter.size();
		}
		@Override
		public Object getItem(int position) {
			return listfilter.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids are not stable across data changes.
			return position;
		}
		class ViewHolder {
			ViewGroup btnKiemKe;
			TextView txtNo,lbName,lbTime,lbTimeFrom,txtDateFrom,lbTimeTo,txtDateTo,
			txtSLTDK,txtStartValue,txtSLNHapTK,txtInputValue,txtSLXuatTK,txtExpotValue,
			txtSLBanTK,txtPayValue,txtSLTCK,txtEndValue,txtTextBtn;
			ViewGroup vData;
			ViewGroup vEnd;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// The item is read before view reuse, so recycled rows are always rebound to the
			// current position.
			final CMaterials item=listfilter.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.zapos_item_tonkho, null);
				holder.txtNo=(TextView) convertView.findViewById(R.id.txtNo);
				holder.lbName=(TextView) convertView.findViewById(R.id.lbName);
				holder.lbTime=(TextView) convertView.findViewById(R.id.lbTime);
				holder.lbTimeFrom=(TextView) convertView.findViewById(R.id.lbTimeFrom);
				holder.txtDateFrom=(TextView) convertView.findViewById(R.id.txtDateFrom);
				holder.lbTimeTo=(TextView) convertView.findViewById(R.id.lbTimeTo);
				holder.txtDateTo=(TextView) convertView.findViewById(R.id.txtDateTo);
				holder.txtSLTDK=(TextView) convertView.findViewById(R.id.txtSLTDK);
				holder.txtStartValue=(TextView) convertView.findViewById(R.id.txtStartValue);
				holder.txtSLNHapTK=(TextView) convertView.findViewById(R.id.txtSLNHapTK);
				holder.txtInputValue=(TextView) convertView.findViewById(R.id.txtInputValue);
				holder.txtSLXuatTK=(TextView) convertView.findViewById(R.id.txtSLXuatTK);
				holder.txtExpotValue=(TextView) convertView.findViewById(R.id.txtExpotValue);
				holder.txtSLBanTK=(TextView) convertView.findViewById(R.id.txtSLBanTK);
				holder.txtPayValue=(TextView) convertView.findViewById(R.id.txtPayValue);
				holder.txtSLTCK=(TextView) convertView.findViewById(R.id.txtTextTToan);
				holder.txtEndValue=(TextView) convertView.findViewById(R.id.txtEndValue);
				holder.btnKiemKe=(ViewGroup)convertView.findViewById(R.id.btnChiTiet);
				holder.txtTextBtn=(TextView)convertView.findViewById(R.id.txtTextBtn);
				holder.vData=(ViewGroup)convertView.findViewById(R.id.vData);
				holder.vEnd=(ViewGroup)convertView.findViewById(R.id.vEnd);						
				convertView.setTag(holder);
				ZScreen.applyScreenSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The name label carries the item and is passed to loadCheckInStore when totals must
			// be fetched.
			holder.lbName.setTag(item);
			holder.txtNo.setText(item.getMaterialno());
			holder.lbName.setText(item.getMaterialname());
			holder.lbTime.setText(context.getString(R.string.zapos_time).toUpperCase());
			holder.txtTextBtn.setText(context.getString(R.string.zapos_finally));
			CTotalsstores itemDatas=item.getTotalsstores();
			// Green is reapplied on every bind because a recycled row may still be red from an
			// earlier item.
			holder.vEnd.setBackgroundColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
			if(itemDatas!=null){
				holder.vData.setVisibility(View.VISIBLE);
				holder.lbTimeFrom.setText(getTime(itemDatas.timefrom));
				holder.txtDateFrom.setText(getDate(itemDatas.timefrom));
				
				holder.lbTimeTo.setText(getTime(itemDatas.timecheck));
				holder.txtDateTo.setText(getDate(itemDatas.timecheck));
				holder.txtSLTDK.setText(context.getString(R.string.zapos_survival));
				// The counts are shown as raw numbers. Only the final total gets the unit name
				// from DataUnits.
				holder.txtStartValue.setText(""+itemDatas.start);
				holder.txtSLNHapTK.setText(context.getString(R.string.zapos_import));
				holder.txtInputValue.setText(""+itemDatas.input);
				holder.txtSLXuatTK.setText(context.getString(R.string.zapos_export));
				holder.txtExpotValue.setText(""+itemDatas.export);
				holder.txtSLBanTK.setText(context.getString(R.string.zapos_sell));
				holder.txtPayValue.setText(""+itemDatas.used);
				holder.txtSLTCK.setText(context.getString(R.string.zapos_finally));
				holder.txtEndValue.setText(""+itemDatas.totalsfix+" "+DataUnits.getInstance().getUnitName(item.unitid));
				holder.vData.setTag(item);
				// A new listener is set on each bind. It reads the item from the view's tag, so a
				// recycled row opens the item it currently shows.
				holder.vData.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMaterials material=(CMaterials) v.getTag();
						if(pMyCheckInStoreView==null)
							pMyCheckInStoreView=new MyCheckInStoreView(MyStoresCheckView.this.context, (ViewGroup) mView.getParent());
						pMyCheckInStoreView.setItem(material);
						pMyCheckInStoreView.setFocusExt(MyStoresCheckView.this, true);	
					}
				});
				// The final box turns red when the final total is below the item's warringvalue.
				// For example, totalsfix 3 with warringvalue 5 shows red.
				if(itemDatas.totalsfix<item.warringvalue)
					holder.vEnd.setBackgroundColor(Color.RED);
					
			}else{
				// Without totals, the data area is hidden but still takes space, and zero or "NA"
				// placeholders fill the labels.
				holder.vData.setVisibility(View.INVISIBLE);
				holder.lbTimeFrom.setText("NA");
				holder.txtDateFrom.setText("NA");
				holder.lbTimeTo.setText("NA");
				holder.txtDateTo.setText("NA");
				holder.txtSLTDK.setText(""+context.getString(R.string.zapos_survival));
				holder.txtStartValue.setText("0.0");
				holder.txtSLNHapTK.setText(""+context.getString(R.string.zapos_import));
				holder.txtInputValue.setText("0.0");
				holder.txtSLXuatTK.setText(""+context.getString(R.string.zapos_export));
				holder.txtExpotValue.setText("");
				holder.txtSLBanTK.setText(""+context.getString(R.string.zapos_sell));
				holder.txtPayValue.setText("0.0");
				holder.txtSLTCK.setText(""+context.getString(R.string.zapos_finally));
				holder.txtEndValue.setText("0.0 "+DataUnits.getInstance().getUnitName(item.unitid));
				
				// Totals not loaded yet: fetch them for the chosen store and redraw when done
				if(storeid!=-1)	
					item.loadCheckInStore(context,storeid, holder.lbName, new MyEvents(){
						@Override
						public void OnFail(Object data) {
							super.OnFail(data);
							// On failure the list is also redrawn, so the row is bound again from
							// whatever totals the item now holds.
							notifyDataSetChanged();
						}
						@Override
						public void OnDataChanged(Object data) {
							super.OnDataChanged(data);
							notifyDataSetChanged();
						}
					});
			}
			return convertView;
		}
	}
}
