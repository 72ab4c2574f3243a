/*
 * Shows a pick-list popup of floors at a screen point and hands the chosen CFloors object to a
 * MyEvents callback. Rows come from the MyFloors instance; when isSeAll is set the adapter works
 * on its own copy with an extra entry appended at the end. The constructor builds the container,
 * white panel and ListView in code on a blank layout with an ad area. The dialog closes after a
 * row tap or a touch on the area around the list.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CFloors;
import obronor.com.DBAsync.MyFloors;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseFloor extends Dialog implements View.OnClickListener {

	MyEvents pevent = null;

	public DialogChooseFloor(Context context, Point pt, int width, int listHeight, boolean isSeAll, final MyEvents pevent) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.pevent = pevent;

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.zapos_dialog_blank_ads_bottom);


		ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
		// Returning true keeps the gesture so ACTION_UP reaches this listener; the ListView takes
		// row touches first, so only touches outside the list dismiss the popup.
		vScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					DialogChooseFloor.this.dismiss();
				}
				return true;
			}
		});
		double statusBarHeight = ZScreen.getStatusBarHeight(context);
		RoundedCornerLayout lnh = new RoundedCornerLayout(context);
		lnh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		vScreen.addView(lnh);
		// This panel is three dp45 units tall rather than six; its top margin is pt.y minus the
		// status bar height, e.g. 500 - 60 = 440.
		setViewRect(lnh, pt.x, pt.y - (int) statusBarHeight, width + 2, context.getResources().getDimension(R.dimen.dp45) * 3);
		RelativeLayout lnHeader = new RelativeLayout(context);
		lnHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		lnHeader.setBackgroundColor(android.graphics.Color.WHITE);
		lnh.addView(lnHeader);
		setViewRect(lnHeader, 0, 0, width, context.getResources().getDimension(R.dimen.dp45) * 3);
		ListView list = new ListView(context);
		// Both scroll bars are hidden, so a floor list longer than the panel scrolls without a
		// visible indicator.
		list.setVerticalScrollBarEnabled(false);
		list.setHorizontalScrollBarEnabled(false);

		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lnHeader.addView(list);
		list.setAdapter(new MyAdapter(context, MyFloors.getInstance().getFloors(), isSeAll));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
				if (DialogChooseFloor.this.pevent != null)
					DialogChooseFloor.this.pevent.OnSelectChanged(adapterView.getItemAtPosition(postion));
				DialogChooseFloor.this.dismiss();
			}
		});
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		lnHeader.setAnimation(slideUp);
		Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}

	/**
	 * Places a view by top and left margins inside a RelativeLayout, aligned to the parent's top;
	 * float values are truncated to int.
	 */
	public void setViewRect(View view, float x, float y, float width, float height) {
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams((int) width, (int) height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		view.setLayoutParams(params);
	}

	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View view) {
		dismiss();
	}

	class MyAdapter extends BaseAdapter {
		List<CFloors> groups;
		private Context context;

		public MyAdapter(Context context, List<CFloors> listGroups, boolean isSeAll) {
			this.context = context;

			// Copying before appending keeps the extra entry out of the list owned by MyFloors;
			// without the copy, each popup opened with isSeAll would add one more entry to that
			// shared list. For example, three floors give four rows here while MyFloors still
			// holds three.
			if (isSeAll) {
				this.groups = new ArrayList<>();
				this.groups.addAll(listGroups);

				// extra "all floors" entry with id -1
				CFloors item = new CFloors(context);
				item.setFloorid(-1);
				item.setFloorname(context.getResources().getString(R.string.zapos_all));
				this.groups.add(item);
			} else {
				// Without isSeAll the adapter shares the MyFloors list as it is.
				this.groups = listGroups;
			}
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CFloors item = groups.get(position);
			ViewHolder holder;
			// A row is inflated from my_text_cell only when none can be recycled; applyScreenSize
			// runs once on it, and the holder stored in the tag caches the label so later binds
			// only set the floor name.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_text_cell, null);
				holder = new ViewHolder();
				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.lbName.setText(item.getFloorname());
			return convertView;
		}

		class ViewHolder {
			TextView lbName;
			ImageView image;
		}
	}
}
