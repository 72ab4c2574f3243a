/*
 * Shows a full-screen searchable list of material types as a slide-in popup and passes the tapped
 * type to the MyEvents callback given at construction. The nested nib inflates the layout into the
 * inherited mView and adds it, hidden, to the host group. setFocusExt makes it visible, and bind
 * then creates the adapter on first use or refreshes it on later opens. The adapter reads
 * DataMaterialTypes.getInstance().groups, subscribes to that source's data-change event, and
 * narrows its rows through a Filter driven by the search box. A pick closes the popup through
 * setUnFocusExt unless mulselection is true.
 */
package obronor.com.zapos.stores.dialog;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.zapos.stores.MyManagerMaterialGroupsView;

import java.util.ArrayList;
import java.util.List;

public class MyChooseMTypesView extends BaseMainView {

	MyChooseMTypesNib view;
	/**
	 * Created on the first tap of the add button and reused for every later tap.
	 */
	MyManagerMaterialGroupsView mMyManagerMaterialGroupsView;

	public MyChooseMTypesView(Activity context, ViewGroup main,
			MyEvents event) {
		super(context);

		this.event = event;
		// The nib is built before the listeners below because its constructor is what assigns
		// mView; attaching listeners to mView any earlier would hit an unset field.
		view = new MyChooseMTypesNib(context, main);

		// A finger-up on the background, meaning a touch no child took, closes the popup.
		// Returning true consumes every such event, so it is not passed on to the parent group.
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setUnFocusExt();
				}
				return true;
			}
		});

		view.bAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The group manager is placed on the popup group that ZScreen supplies, and this
				// view is passed to it as the previous view.
				if (mMyManagerMaterialGroupsView == null) {
					mMyManagerMaterialGroupsView = new MyManagerMaterialGroupsView(
							context, ZScreen.getInstance().getPopup());
				}
				mMyManagerMaterialGroupsView.setFocusExt(MyChooseMTypesView.this, true);
			}
		});
		
		view.tfTextSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// There is no adapter until the first bind, so text typed before the list was ever
				// shown is not applied when the adapter is first created.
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

	class MyChooseMTypesNib {
		ViewGroup bAdd;
		public EditText tfTextSearch;
		
		@SuppressWarnings("deprecation")
		public MyChooseMTypesNib(Activity context, ViewGroup screen) {
			mView = (ViewGroup) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.zapos_folder_popup_search, null);
			
			this.bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
			this.tfTextSearch = (EditText)mView.findViewById(R.id.tfTextSearch);

			// The popup starts hidden and only setFocusExt makes it visible; the fill-parent
			// params make it cover the whole host group.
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
		// The method acts only when the popup is hidden, so repeated calls while it is open
		// neither restart the animation nor rebind. The prev argument is not used.
		if (mView.getVisibility() == View.GONE) {
			mView.setVisibility(View.VISIBLE);
			mView.bringToFront();
			// With animation, binding waits until the slide-in ends, so the list is filled after
			// the motion finishes; without animation, binding runs at once.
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
						bind();
					}
				});
				mView.setAnimation(animation1);
			} else {
				bind();
			}
		}
	}

	@Override
	public void setUnFocusExt() {
		// Only a visible popup is hidden, so a second call does nothing.
		if (mView.getVisibility() == View.VISIBLE) {
			mView.clearAnimation();
			mView.setAnimation(AnimationUtils.loadAnimation(context,
					R.anim.slide_out_right));
			mView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stays null until the first bind; the search watcher checks it before filtering.
	 */
	MyAdapter pMyAdapter = null;

	void bind() {
		// The first call creates the adapter and attaches the click handler, so that handler is
		// attached only once. Every later call only reloads the data.
		if (pMyAdapter == null) {
			ListView listView = (ListView) mView.findViewById(R.id.lst_list);
			pMyAdapter = new MyAdapter(context);
			listView.setAdapter(pMyAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int postion, long arg3) {

					// The position indexes the adapter's current list, which may be filtered, so
					// the item sent is the row the user actually saw.
					if (event != null)
						event.OnSelectChanged(pMyAdapter.getItem(postion));

					
					// When mulselection is true the popup stays open for further picks.
					if (mulselection == false) {
						setUnFocusExt();
					}
				}
			});
		}
		else{
			pMyAdapter.refresh();
		}
	}

	/**
	 * listfilter is the list the rows come from: either the shared groups list itself or a
	 * filtered copy published by a Filter.
	 */
	class MyAdapter extends BaseAdapter implements Filterable {
		class ViewHolder {
			TextView lbName;
		}

		List<CMaterialTypes > listfilter = null;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;

			// The shared groups list is assigned by reference, so the rows follow that list until
			// a filter result replaces it.
			listfilter = DataMaterialTypes.getInstance().groups;

			// Each data change the source reports calls refresh, which reloads the list and
			// reapplies the current search text.
			DataMaterialTypes.getInstance().setEvent(context, new MyEvents(this) {
				@Override
				public void OnDataChanged(Object data) {
					super.OnDataChanged(data);
					refresh();
				}
			});
		}

		void refresh() {
			// The full list is restored and shown first, then refiltered if there is search text;
			// with an empty search the full list stays. Example: with the search "ab", all groups
			// appear until publishResults swaps in only the types whose indexOfText accepts "ab".
			this.listfilter = DataMaterialTypes.getInstance().groups;
			this.notifyDataSetChanged();
			String text = view.tfTextSearch.getText().toString();
			if (text.length() > 0) {
				getFilter().filter(text);
			}
		}

		@Override
		public Filter getFilter() {
			// Each call builds a new Filter. Android runs performFiltering on a worker thread and
			// publishResults on the UI thread.
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					listfilter = (List<CMaterialTypes>) results.values;
					notifyDataSetChanged();
				}
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<CMaterialTypes> FilteredArrList = new ArrayList<CMaterialTypes>();
					// The constraint is lowercased before matching, and indexOfText alone decides
					// what counts as a match.
					constraint = constraint.toString().toLowerCase();
					// The scan runs over the full shared groups list, not over listfilter, so each
					// new search starts from all types instead of narrowing the previous result.
					for (int i = 0; i < DataMaterialTypes.getInstance().groups.size(); i++) {
						CMaterialTypes data = DataMaterialTypes.getInstance().groups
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
		}

		public int getCount() {
			return listfilter.size();
		}

		public Object getItem(int position) {
			return listfilter.get(position);
		}

		/**
		 * Ids are simply positions, so an item's id changes whenever filtering changes the list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			CMaterialTypes data = listfilter.get(position);

			// A holder is inflated and tagged only for a new row; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.my_text_cell, null);

				holder.lbName = (TextView) vi.findViewById(R.id.lbName);

				vi.setTag(holder);
				ZScreen.applyScreenSize(vi);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.lbName.setText(data.getMaterialtypename());

			return vi;
		}
	}

	MyEvents event;
	public boolean mulselection = false;
}
