/*
 * Shows one material's stock check: the stock record returned by getTotalsstores fills a header of
 * start, import, sell, export, counted total and warning level, and a list shows each record in
 * the material's checkintores. The check time, counted total and warning level are edited through
 * popups that write straight into that record or the material. They are stored only when Save is
 * confirmed, which runs updateAsync and then saves the material through DataMaterials. setItem
 * must be called before onReloadData or any tap, because every listener reads item. The list lets
 * only its first row be deleted, and each delete rebuilds the screen.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CTotalsstores;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.DialogMyCalculatorView;

public class MyCheckInStoreView extends BaseMainView{
	/**
	 * Set by setItem and read by every listener and by both reload paths; null until then.
	 */
	CMaterials item = null;
	MyEvents _event = null;
	MyCheckInStoreNib view;
	public MyCheckInStoreView(final Activity context, ViewGroup screen) {
		super(context);
		
		captionText = context.getString(R.string.zapos_inventory).toUpperCase();		
		// Building the nib inflates the layout into mView and adds it to screen, so it must come
		// before the listeners below, which use its views.
		view = new MyCheckInStoreNib(context, screen);	
		view.vTaskTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewGroup vparent = ((ViewGroup)mView.findViewById(R.id.vOrderView));
				Point wDollar = convertToScreenPoint(new Point(0, 0), vparent);
				// The picker starts from the record's current To date, hour and minute, and opens
				// over the vOrderView area at that area's screen position.
				new DialogCustomDateTime(context, 
						item.getTotalsstores().getDDMMYYYYTo(),item.getTotalsstores().getHTo(), item.getTotalsstores().getMTo(), 
						wDollar,
						vparent.getMeasuredWidth(),vparent.getMeasuredHeight(),
						new MyEvents(){
							@Override
							public void OnTap(Object obj, String filter) {
								// A new time is accepted only if checkNewTime passes; it then
								// updates timecheck and the three To labels, but nothing is stored
								// until Save.
								if(item.getTotalsstores().checkNewTime(filter))
								{
									item.getTotalsstores().timecheck = filter;
									((TextView)mView.findViewById(R.id.txtDateTimeTo)).setText(item.getTotalsstores().timecheck);
									((TextView)mView.findViewById(R.id.lbTimeTo)	).setText(getTime(item.getTotalsstores().timecheck));
									((TextView)mView.findViewById(R.id.txtDateTo)		).setText(getDate(item.getTotalsstores().timecheck));
								}else{
									Until.showToast(context, context.getString(R.string.zapos_invalid_time_check));
								}
							}});
			}
		});
		
		// Returning true below consumes ACTION_DOWN, which Android needs in order to deliver the
		// later ACTION_UP; the popup opens only on ACTION_UP, so one per touch.
		view.vTaskTotalFix.setOnTouchListener( new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					ViewGroup vparent = ((ViewGroup)mView.findViewById(R.id.vOrderView));
					Point wDollar = convertToScreenPoint(new Point(0, 0), vparent);
					int wPopup = vparent.getMeasuredWidth();
					// The popup height is capped at 1.65 times its width. For example, a 400-wide,
					// 900-high area gives a height of min(900, 660) = 660, and the y offset of 900
					// - 660 = 240 lines the popup up with the area's bottom. A 500-high area gives
					// 500 and no offset.
					int hPopup = Math.min(vparent.getMeasuredHeight(), (int)(wPopup*1.65));
					new DialogMyCalculatorView(context, item.getTotalsstores().totalsfix, 
							new Point(wDollar.x,wDollar.y + (vparent.getMeasuredHeight() - hPopup) ), 
							wPopup,hPopup, 
							new MyEvents(){
						@Override
						public void OnTap(Object obj, String filter) {
							// The calculator's result arrives as obj and is parsed with
							// Double.parseDouble, so non-numeric text would throw
							// NumberFormatException.
							item.getTotalsstores().totalsfix = Double.parseDouble(obj.toString());
							((TextView)mView.findViewById(R.id.txtTotalFix)).setText(item.getTotalsstores().totalsfix 
									+ " " + DataUnits.getInstance().getUnitName(item.unitid));
						}
					}).show();
				}				
				return true;
			}
		});
		// Same popup sizing and touch handling as the counted-total field, but the result goes to
		// the material's warringvalue.
		view.vTaskWarringValue.setOnTouchListener( new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					ViewGroup vparent = ((ViewGroup)mView.findViewById(R.id.vOrderView));
					Point wDollar = convertToScreenPoint(new Point(0, 0), vparent);
					int wPopup = vparent.getMeasuredWidth();
					int hPopup = Math.min(vparent.getMeasuredHeight(), (int)(wPopup*1.65));
					new DialogMyCalculatorView(context, item.warringvalue, 
							new Point(wDollar.x,wDollar.y + (vparent.getMeasuredHeight() - hPopup) ), 
							wPopup,hPopup, 
							new MyEvents(){
						@Override
						public void OnTap(Object obj, String filter) {
							item.warringvalue = Double.parseDouble(obj.toString());
							((TextView)mView.findViewById(R.id.txtWarringValue)).setText(item.warringvalue 
									+ " " + DataUnits.getInstance().getUnitName(item.unitid));
						}
					}).show();
				}				
				return true;
			}
		});
		view.bBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Back leaves the screen without saving, so popup edits already written into item
				// stay in memory only.
				setUnFocusExt();
			}
		});	
		view.bSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				String str = context.getString(R.string.zapos_do_you_want_to_save_your_changes);
				MyEvents confirm = new MyEvents(){
					@Override
					public void OnTap(Object sender,String keycode){
						// Only the "OK" keycode saves; any other answer closes the box and changes
						// nothing.
						if(keycode.equals("OK")){
							// The stock record is sent first, and the material is saved only from
							// the OnSaved callback, so the screen closes after both stages.
							item.updateAsync(context, item.getTotalsstores(), new MyEvents(){
								public void OnSaved(Object sender) {
									super.OnDeleted(sender);
									// the warning level is a field of the material
									DataMaterials.getInstance().save(item, null);
									setUnFocusExt();
								};
							});
						}
					};
				};
				(new dialog_messagebox(context, str,confirm)).show();
			}
		});		
	}
	
	public void setEvents(MyEvents evt){
		this._event = evt;
	}
	/**
	 * Stores the reference without copying it, so edits on this screen change the caller's object.
	 */
	public void setItem(CMaterials item){
		this.item = item;
	}	
	@Override
	public void onReloadData(){
		if(item!=null){
			((TextView)mView.findViewById(R.id.txtTextBtn)	).setText(context.getString(R.string.zapos_inventory).toUpperCase());
			
			((TextView)mView.findViewById(R.id.txtNo)		).setText(item.getMaterialno());			
			((TextView)mView.findViewById(R.id.lbName)		).setText(item.getMaterialname());	
			
			((TextView)mView.findViewById(R.id.lbTime)		).setText(context.getString(R.string.zapos_time).toUpperCase());	
			
			((TextView)mView.findViewById(R.id.txtDateTimeTo)).setText(item.getTotalsstores().timecheck);	
			
			((TextView)mView.findViewById(R.id.lbTimeFrom)	).setText(getTime(item.getTotalsstores().timefrom));	
			((TextView)mView.findViewById(R.id.txtDateFrom)		).setText(getDate(item.getTotalsstores().timefrom));	
			
			((TextView)mView.findViewById(R.id.lbTimeTo)	).setText(getTime(item.getTotalsstores().timecheck));	
			((TextView)mView.findViewById(R.id.txtDateTo)		).setText(getDate(item.getTotalsstores().timecheck));	
			
			((TextView)mView.findViewById(R.id.txtSLTDK)	).setText(context.getString(R.string.zapos_survival));	
			((TextView)mView.findViewById(R.id.txtStartValue)	).setText(item.getTotalsstores().start+"");	
			
			((TextView)mView.findViewById(R.id.txtSLNHapTK)	).setText(context.getString(R.string.zapos_import));	
			((TextView)mView.findViewById(R.id.txtInputValue)	).setText(item.getTotalsstores().input+"");	
			
			((TextView)mView.findViewById(R.id.txtSLBanTK)	).setText(context.getString(R.string.zapos_sell));	
			((TextView)mView.findViewById(R.id.txtPayValue)	).setText(item.getTotalsstores().used+"");	
			
			((TextView)mView.findViewById(R.id.txtSLXuatTK)	).setText(context.getString(R.string.zapos_export));	
			((TextView)mView.findViewById(R.id.txtExpotValue)	).setText(item.getTotalsstores().export+"");	
			
			((TextView)mView.findViewById(R.id.txtWarringValue)		).setText(item.warringvalue
					+ " " + DataUnits.getInstance().getUnitName(item.unitid));
			
			((TextView)mView.findViewById(R.id.txtTextTToan)	).setText(context.getString(R.string.zapos_finally));			
			((TextView)mView.findViewById(R.id.txtEndValue)		).setText(
					item.getTotalsstores().totalsfix + DataUnits.getInstance().getUnitName(item.unitid));		
			((TextView)mView.findViewById(R.id.txtTotalFix)		).setText(item.getTotalsstores().totalsfix 
					+ " " + DataUnits.getInstance().getUnitName(item.unitid));			
			
			// vEnd turns red only when the counted total is strictly below the warning level: 3
			// against 5 is red, while 5 against 5 is green.
			ViewGroup v = ((ViewGroup)mView.findViewById(R.id.vEnd));
			if(item.getTotalsstores().totalsfix < item.warringvalue){
				v.setBackgroundColor(Color.RED);
			}else{
				v.setBackgroundColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
			}		
		}
		((ListView)mView.findViewById(R.id.lst_list)).setAdapter(new MyAdapter(context,item));
	}	
	/**
	 * Returns the part before the first space, so "08:15 x" gives "08:15". "NA", text with no
	 * space, or text starting with a space comes back unchanged. stime must not be null, since
	 * equals is called on it.
	 */
	String getTime(String stime){
		if(stime.equals("NA")) return stime;
		return (stime.indexOf(" ")>0)?stime.substring(0,stime.indexOf(" ")):stime;
	}
	/**
	 * Returns the part after the first space, so "08:15 x" gives "x". The same "NA" and no-space
	 * cases return the whole string.
	 */
	String getDate(String stime){
		if(stime.equals("NA")) return stime;
		return (stime.indexOf(" ")>0)?stime.substring(stime.indexOf(" ")+1):stime;
	}
	/**
	 * Holds references to the inflated screen's controls; its constructor also assigns the outer
	 * mView, which the listeners and onReloadData search.
	 */
	class MyCheckInStoreNib{		

		public EditText tfSearchText;
		public ViewGroup bBack,bSave;
		public ViewGroup vTaskTime,vTaskTotalFix,vTaskWarringValue;
		
		public ExpandableListView table;
		public MyCheckInStoreNib(Activity context, ViewGroup screen){
			mView = (ViewGroup)((LayoutInflater)context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.abires_layout_store_materials, null);
			bBack = (ViewGroup)mView.findViewById(R.id.bBack);
			bSave = (ViewGroup)mView.findViewById(R.id.bSave);
			
			vTaskTime = (ViewGroup)mView.findViewById(R.id.vTaskTime);
			vTaskTotalFix = (ViewGroup)mView.findViewById(R.id.vTaskTotalFix);
			vTaskWarringValue = (ViewGroup)mView.findViewById(R.id.vTaskWarringValue);
			tfSearchText= (EditText)mView.findViewById(R.id.tfSearchText);	
			
			table = ((ExpandableListView)mView.findViewById(R.id.table));		
					
			// MATCH_PARENT makes the screen fill its container, and setClickable(true) makes it
			// consume touches so they do not reach views beneath it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
			mView.setLayoutParams(params);		
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	
	/**
	 * Lists the material's checkintores records, one row per CTotalsstores, with the list position
	 * used as the row id.
	 */
	class MyAdapter	extends BaseAdapter {
		public CMaterials data;
		private Context context;
		public MyAdapter(Context context,CMaterials data) {	
			this.context = context;
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.checkintores.size();
		}
		@Override
		public Object getItem(int position) {
			return data.checkintores.get(position);
		}
		@Override
		public long getItemId(int position) {			
			return position;
		}
		/**
		 * Caches each row's view lookups so that recycled rows skip findViewById.
		 */
		class ViewHolder{
			ImageView image;
			ViewGroup btnKiemKe;
			ViewGroup vData;
			TextView txtTextBtn,txtNo;
			TextView lbName;
			TextView lbTime;
			TextView lbTimeFrom;
			TextView txtDateFrom;
			TextView lbTimeTo;
			TextView txtDateTo;
			TextView txtSLTDK;
			TextView txtStartValue;	
			TextView txtSLNHapTK;
			TextView txtInputValue;	
			TextView txtSLXuatTK;
			TextView txtExpotValue;	
			TextView txtSLBanTK;
			TextView txtPayValue;	
			TextView txtSLTCK;
			ViewGroup vEnd ;
			TextView txtEndValue;	
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The record for this row. The material fields below come from the outer item, which
			// is the same object passed as data in onReloadData.
			final CTotalsstores obj = data.checkintores.get(position);
			ViewHolder holder;	
			View v = convertView;
			// A new row is inflated, looked up, sized by ZScreen once and tagged with its holder;
			// a recycled row only reads the holder back from its tag.
			if(v == null)
			{
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.zapos_item_tonkho, null);		
				holder.image = (ImageView)v.findViewById(R.id.imgBtn);
				holder.txtNo = (TextView)v.findViewById(R.id.txtNo);
				holder.lbName = (TextView)v.findViewById(R.id.lbName);
				holder.lbTime = (TextView)v.findViewById(R.id.lbTime);
				holder.lbTimeFrom = (TextView)v.findViewById(R.id.lbTimeFrom);
				holder.txtDateFrom = (TextView)v.findViewById(R.id.txtDateFrom);
				holder.lbTimeTo = (TextView)v.findViewById(R.id.lbTimeTo);
				holder.txtDateTo = (TextView)v.findViewById(R.id.txtDateTo);
				holder.txtSLTDK= (TextView)v.findViewById(R.id.txtSLTDK);
				holder.txtStartValue= (TextView)v.findViewById(R.id.txtStartValue);	
				holder.txtSLNHapTK= (TextView)v.findViewById(R.id.txtSLNHapTK);
				holder.txtInputValue= (TextView)v.findViewById(R.id.txtInputValue);	
				holder.txtSLXuatTK= (TextView)v.findViewById(R.id.txtSLXuatTK);
				holder.txtExpotValue= (TextView)v.findViewById(R.id.txtExpotValue);	
				holder.txtSLBanTK= (TextView)v.findViewById(R.id.txtSLBanTK);
				holder.txtPayValue= (TextView)v.findViewById(R.id.txtPayValue);	
				// This holder field is bound to the txtTextTToan view.
				holder.txtSLTCK= (TextView)v.findViewById(R.id.txtTextTToan);
				holder.txtEndValue= (TextView)v.findViewById(R.id.txtEndValue);	
				holder.btnKiemKe = (ViewGroup)v.findViewById(R.id.btnChiTiet);	
				
				holder.txtTextBtn = (TextView)v.findViewById(R.id.txtTextBtn);
				holder.vData = (ViewGroup)v.findViewById(R.id.vData);
				
				holder.vEnd= (ViewGroup)v.findViewById(R.id.vEnd);
				ZScreen.applyScreenSize(v);
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}
			// The first row gets the trash icon and the others a check icon, matching the click
			// handler below, which acts only at position 0.
			if(position == 0){
				holder.image.setImageResource(R.drawable.za_icon_trash);
			}else{
				holder.image.setImageResource(R.drawable.mk_check);
			}
			
			holder.txtTextBtn.setText(context.getString(R.string.zapos_inventory).toUpperCase());
			holder.txtNo.setText(item.getMaterialno());		
			holder.lbName.setText(item.getMaterialname());	
			holder.lbTime.setText(context.getString(R.string.zapos_time));	
			holder.lbTimeFrom.setText(getTime(obj.timefrom));	
			holder.txtDateFrom.setText(getDate(obj.timefrom));	
			holder.lbTimeTo.setText(getTime(obj.timecheck));	
			holder.txtDateTo.setText(getDate(obj.timecheck));	
			holder.txtSLTDK.setText(context.getString(R.string.zapos_survival));	
			holder.txtStartValue.setText(obj.start +"");	
			holder.txtSLNHapTK.setText(context.getString(R.string.zapos_import));	
			holder.txtInputValue.setText(obj.input+"");
			holder.txtSLXuatTK.setText(context.getString(R.string.zapos_export));	
			holder.txtExpotValue.setText(obj.export+"");
			holder.txtSLBanTK.setText(context.getString(R.string.zapos_sell));	
			holder.txtPayValue.setText(obj.used+"");	
			holder.txtSLTCK.setText(context.getString(R.string.zapos_finally));	
			holder.txtEndValue.setText(obj.totalsfix+"");	
			
			// Rows use the same strict less-than test as the header, but against the material's
			// current warning level, not a per-record one.
			if(obj.totalsfix < item.warringvalue){
				holder.vEnd.setBackgroundColor(Color.RED);
			}else{				
				holder.vEnd.setBackgroundColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
			}			
			
			// The listener is set again on every bind, so a recycled row always captures its
			// current position and record.
			holder.image.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					// only the first row can be deleted
					if(position == 0){
						String str = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
						MyEvents confirm = new MyEvents(){
							@Override
							public void OnTap(Object sender,String keycode){
								if(keycode.equals("OK")){
									// Deletes this row's record through the material; the
									// OnDeleted callback reloads the screen, which rebuilds the
									// list with a new adapter.
									item.deleteAsync(context, obj, new MyEvents(){
										public void OnDeleted(Object sender) {
											super.OnDeleted(sender);
											onReloadData();
										};
									});
								}
							};
						};
						(new dialog_messagebox(context, str,confirm)).show();
					}
				}
			});	
			return v;
		}
		
	}
}
