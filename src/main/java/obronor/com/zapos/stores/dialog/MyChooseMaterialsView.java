/*
 * Shows a full-screen searchable list of materials as a slide-in popup and passes the tapped
 * material to the MyEvents callback given at construction. Opening the popup posts the load
 * runnable, and onReloadData then registers a data-change handler on DataMaterials. Only when that
 * handler fires does bindData create the adapter, or refresh it and reapply the search text. Each
 * row shows the material's number, name, unit name and formatted price. A material with no menus
 * gets a warning icon and a red number unless the company typeid is 8. A pick closes the popup
 * through setUnFocus unless mulselection is true.
 */
package obronor.com.zapos.stores.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;

import java.util.ArrayList;
import java.util.List;

public class MyChooseMaterialsView extends BaseMainView {

	/**
	 * Runs onReloadData and discards any exception it throws, so a failure there leaves the list
	 * as it was instead of escaping the posted callback.
	 */
	Runnable load = new Runnable() {
		public void run() {
			try{
				onReloadData();
			}
			catch(Exception e){}
		}
	};
	
	public MyChooseMaterialsView(Activity context, ViewGroup main,
			MyEvents event) {
		super(context);

		this.event = event;
		// The nib is built before the listeners because its constructor is what assigns the
		// inherited mView.
		view = new MyChooseMaterialsNib(context, main);

		// A finger-up on the background closes the popup through the base class's setUnFocus.
		// Returning true consumes the event.
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setUnFocus();
				}
				return true;
			}
		});
		
		view.tfTextSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Typing filters nothing until an adapter exists, and the adapter is only created
				// after a data-change event arrives following an open.
				if (pMyAdapter != null){
					pMyAdapter.getFilter().filter(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	MyChooseMaterialsNib view;

	class MyChooseMaterialsNib {
		public EditText tfTextSearch;
		
		@SuppressWarnings("deprecation")
		public MyChooseMaterialsNib(Activity context, ViewGroup screen) {
			mView = (ViewGroup) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.zapos_folder_popup_search, null);
			
			this.tfTextSearch = (EditText)mView.findViewById(R.id.tfTextSearch);
			
			// The popup starts hidden until setFocusExt shows it; the fill-parent params make it
			// cover the whole host group.
			mView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			mView.setLayoutParams(l);
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}

	
	@Override
	public void setFocusExt(BaseView prev, boolean animation) {
		// The method does nothing while the popup is already visible, so only a real open
		// schedules a reload.
		if (mView.getVisibility() == View.GONE) {
			mView.setVisibility(View.VISIBLE);
			mView.bringToFront();
			// Both paths post load with a 10 ms delay on a Handler bound to the calling thread's
			// looper. onReloadData therefore runs in a later message, which in the animated case
			// is after the slide-in has ended.
			if (animation == true) {
				mView.clearAnimation();
				Animation animation1 = AnimationUtils.loadAnimation(context,
						R.anim.slide_in_right);
				animation1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						new Handler().postDelayed(load, 10);			
					}
				});
				mView.setAnimation(animation1);
			} else {
				new Handler().postDelayed(load, 10);
			}
		}
	}

	@Override
	public void setUnFocusExt() {
		// Only a visible popup is hidden, so calling this again does nothing.
		if (mView.getVisibility() == View.VISIBLE) {
			mView.clearAnimation();
			mView.setAnimation(AnimationUtils.loadAnimation(context,
					R.anim.slide_out_right));
			mView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stays null until the first data-change event reaches bindData.
	 */
	MyAdapter pMyAdapter = null;

	void bindData() {
		// The first call builds the adapter and attaches the click handler once. Later calls
		// reload the shared materials list and, when the search box has text, filter it again so
		// the rows shown still match the search.
		if (pMyAdapter == null) {
			ListView listView = (ListView) mView.findViewById(R.id.lst_list);
			pMyAdapter = new MyAdapter(context);
			listView.setAdapter(pMyAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int postion, long arg3) {

					// The item is taken from the adapter's current, possibly filtered list, so it
					// is the row the user tapped.
					if (event != null)
						event.OnSelectChanged(pMyAdapter.getItem(postion));

					
					// When mulselection is true the popup stays open for further picks.
					if (mulselection == false) {
						setUnFocus();
					}
				}
			});
		}
		else{
			pMyAdapter.refresh();
			if (view.tfTextSearch.length() > 0)
				pMyAdapter.getFilter().filter(view.tfTextSearch.getText().toString());
		}
		
	}
	
	
	@Override
	public void onReloadData() {
		// Every open registers a fresh handler on DataMaterials. The list is bound or refreshed
		// only when that handler's OnDataChanged runs, never directly by this method.
		DataMaterials.getInstance().setEvent(context, new MyEvents(this){
			public void OnDataChanged(Object data) {
				super.OnDataChanged(data);
				bindData();
			}
		});
	}

	/**
	 * listfilter is either the shared materials list itself or a filtered copy published by the
	 * filter.
	 */
	class MyAdapter extends BaseAdapter implements Filterable {
		class ViewHolder {
			TextView lbNo;
			public ImageView icon;
			TextView lbName;
			TextView lbGroupName;
			TextView lbDVT;
			TextView lbPrice;
		}

		List<CMaterials> listfilter = null;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;

			listfilter = DataMaterials.getInstance().materials;
		}

		/**
		 * Restores the full shared list; bindData then reapplies the search text if there is any.
		 */
		public void refresh(){
			listfilter =DataMaterials.getInstance().materials;
			notifyDataSetChanged();
		}
		
		private Filter filter;

		public Filter getFilter() {
			// The Filter is created on first use and then kept. Because every search uses the same
			// instance, a new search cancels any earlier request that has not yet run.
			if (filter == null) filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					listfilter = (List<CMaterials>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<CMaterials> FilteredArrList = new ArrayList<CMaterials>();
					constraint = constraint.toString().toLowerCase();
					// Matching always runs against the full shared list, so shortening the search
					// text widens the results again. The constraint is lowercased before
					// indexOfText sees it.
					for (int i = 0; i < DataMaterials.getInstance().materials.size(); i++) {
						CMaterials data = DataMaterials.getInstance().materials
								.get(i);
						if (data.indexOfText(constraint.toString())) {
							FilteredArrList.add(data);
						}
					}
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
					return results;
				}
			};
			return filter;
		}

		public int getCount() {
			return listfilter.size();
		}

		public Object getItem(int position) {
			return listfilter.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			CMaterials data = listfilter.get(position);

			// A holder is inflated and tagged only for a new row; a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.zapos_my_material_cell, null);

				holder.icon = (ImageView) vi.findViewById(R.id.icon);
				holder.lbNo = (TextView) vi.findViewById(R.id.lbNo);
				holder.lbName = (TextView) vi.findViewById(R.id.lbName);
				holder.lbDVT = (TextView) vi.findViewById(R.id.lbDVT);
				holder.lbPrice = (TextView) vi.findViewById(R.id.lbPrice);

				vi.setTag(holder);
				ZScreen.applyScreenSize(vi);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.lbNo.setText(data.getMaterialno());
			holder.lbName.setText(data.getMaterialname());
			holder.lbDVT.setText(DataUnits.getInstance().getUnitName(data.unitid));
			holder.lbPrice.setText(DBAsync.numberFormat(data.price));
			// A material whose menus are null or empty gets the warning icon and a red number,
			// unless the company typeid is 8. With typeid 8 it gets the same store icon and gray
			// number as a material with menus. Example: a material with zero menus under typeid 5
			// shows the warning icon. Every branch sets both the icon and the color, because a
			// recycled row would otherwise keep the previous row's look.
			if(data.getMenus() == null || data.getMenus().size() == 0){
				if(MyLogin.getInstance().company.typeid != 8){
					holder.icon.setImageResource(R.drawable.za_icon_warning);
					holder.lbNo.setTextColor(context.getResources().getColor(R.color.Red));
				}
				else{
					holder.icon.setImageResource(R.drawable.mk_store_in);
					holder.lbNo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
				}
			}
			else{
				holder.icon.setImageResource(R.drawable.mk_store_in);
				holder.lbNo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
			}
			// The name color is set on every bind, so recycled rows always show it.
			holder.lbName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));

			return vi;
		}
	}

	MyEvents event;
	public boolean mulselection = false;
}
