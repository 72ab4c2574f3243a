/*
 * Full-screen list of stores with back and add buttons, plus an inner adapter over the DataStores
 * singleton's store list. The adapter registers a data-change listener on DataStores and reloads
 * the full list whenever it fires, so the store editor is given no listener of its own. The add
 * button opens a single MyStoreEditView, created when first needed, with a new store via
 * showFaceIn. A row click opens the same editor with that store via setFocusExt. Filtering narrows
 * the rows by a case-insensitive name match, and refresh returns to the full list.
 */
package obronor.com.Genaral;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.DataStores;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyStoreEditView;

import java.util.ArrayList;
import java.util.List;

public class MyStoresView extends BaseMainView {

	/**
	 * Inflates the common layout into the inherited mView, attaches it full size to the screen and
	 * keeps its child views.
	 */
	class MyStoresNib {
		public TextView		lbHeaderText;
		public TextView		lbCaptionText;
		public TextView		lbListText;
		public ViewGroup 	bLeft,bAdd;
		public ListView table;
		
		public MyStoresNib(final Activity context, final ViewGroup screen)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.my_ui_common_nib, null);
			lbHeaderText = (TextView)mView.findViewById(R.id.lbHeaderText);
			lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
			lbListText = (TextView) mView.findViewById(R.id.lbListText);
			bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
			bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
			table = (ListView) mView.findViewById(R.id.table);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			// The clickable root takes touches, so they do not reach views underneath.
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	
	
	MyStoresNib view;
	public MyStoresView(final Activity context, final ViewGroup screen) 
	{
		super(context);
		captionText = context.getResources().getString(R.string.zapos_warehouse).toUpperCase();
		view   = new MyStoresNib(context, screen);
		view.bLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setUnFocusExt();
			}
		});
		view.bAdd.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CStores c = new CStores(context);
				if(pMyStoreEditView == null)
					pMyStoreEditView = new MyStoreEditView(MyStoresView.this.context,ZScreen.getInstance().getPopup());
				pMyStoreEditView.setStore(c);
				pMyStoreEditView.showFaceIn();
			}
		});
	}
	@Override
	public void onReloadData() 
	{
		if(mMyAdapterStores == null)
		{
			mMyAdapterStores = new MyAdapterStores (context);
			view.table.setAdapter(mMyAdapterStores);
			view.table.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id)
				{
					final CStores c = (CStores)l.getItemAtPosition(position);
					if(pMyStoreEditView == null)
						pMyStoreEditView = new MyStoreEditView(MyStoresView.this.context, ZScreen.getInstance().getPopup());
					pMyStoreEditView.setStore(c);
					// The same editor instance serves the add button and the rows; only the call
					// that opens it differs.
					pMyStoreEditView.setFocusExt(MyStoresView.this, false);
				}
	    	});
		} else mMyAdapterStores.notifyDataSetChanged();
	}
	
	MyStoreEditView pMyStoreEditView = null;
	MyAdapterStores mMyAdapterStores = null;
	class MyAdapterStores extends BaseAdapter implements Filterable {
		Context context;
		/**
		 * The rows being shown: at first the DataStores list itself, later the list from the last
		 * filter pass.
		 */
		List<CStores> listfilter = null;

		public MyAdapterStores(final Context context) {
			this.context = context;
			// Uses the singleton's list directly, falling back to an empty list while it is still
			// null.
			listfilter = DataStores.getInstance().stores;
			if(listfilter==null) listfilter = new ArrayList<CStores>();
			// Each new adapter registers its own listener; a data change calls refresh on this
			// adapter.
			DataStores.getInstance().setEvent(context, new MyEvents(this)
			{
				@Override
				public void OnDataChanged(Object arg) { super.OnDataChanged(arg); refresh(); }
			});
		}
		
		public void refresh()
		{
			// Drops any filtered view and goes back to the full store list.
			listfilter = DataStores.getInstance().stores;
			if(listfilter==null) listfilter = new ArrayList<CStores>();
			this.notifyDataSetChanged();
		}

		@Override
		public Filter getFilter()
		{
			return new Filter() 
			{
	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) 
	            {
	            	// Replaces the rows with the filtered list. Each pass starts again from the
	            	// full DataStores list, not from the rows of the last pass.
	            	listfilter = (List<CStores>) results.values;
	                notifyDataSetChanged();
	            }
	     
	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) 
	            {
	                FilterResults results = new FilterResults();
	                List<CStores> filterList = new ArrayList<CStores>();
	                // Both sides are lower-cased for a case-insensitive substring match, e.g. "ma"
	                // matches "Main". An empty constraint matches every store, and a null one
	                // throws.
	                CharSequence sb = constraint.toString().toLowerCase();
	                for (int i = 0; i < DataStores.getInstance().stores.size(); i++) 
	                {
	                	CStores data = DataStores.getInstance().stores.get(i);
		                if (data.getStorename().toLowerCase().indexOf(sb.toString()) >= 0) filterList.add(data);
	                }
	                results.count = filterList.size();
	                results.values = filterList;
	                return results;
	            }
	        };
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			View rowView = convertView;
			CStores data = listfilter.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.zapos_my_store_cell, null);
				holder.lbName = (TextView) rowView.findViewById(R.id.lbName);
				holder.lbNo = (TextView) rowView.findViewById(R.id.lbNo);
				rowView.setTag(holder);
				ZScreen.applyScreenSize(rowView);
			} else holder = (ViewHolder) convertView.getTag();
			holder.lbName.setText(data.getStorename());
			String sno = "";
			// Builds the second line from the store number and the address. For example, number
			// "12" with address "X" gives "ID:12, X", and address "X" alone gives "X".
			if(!data.getStoreno().equals("")) sno = "ID:"+data.getStoreno();
			if(!data.getAddress().equals(""))
			{
				if(!sno.equals("")) sno += ", ";
				sno += data.getAddress();
			}
			// With neither value, the line shows a run of underscores instead of staying empty.
			if(sno.equals("")) sno = "____________";
			holder.lbNo.setText(sno);
			return rowView;
		}
		class ViewHolder {
			TextView lbName;
			TextView lbNo;
		}
	}
}
