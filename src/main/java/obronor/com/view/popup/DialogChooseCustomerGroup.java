/*
 * Shows a pick-list popup of customer groups at a screen point and hands the chosen group object
 * to a MyEvents callback. Rows come from the groups list held by the DataCustomers instance, read
 * when the dialog is built. The constructor lays out a rounded container, a white panel and a
 * ListView in code on a blank layout with an ad area. A row tap or a touch on the area around the
 * list dismisses the dialog.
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
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseCustomerGroup extends Dialog implements View.OnClickListener {

	MyEvents pevent = null;

	public DialogChooseCustomerGroup(Context context, Point pt, int width, int listHeight, final MyEvents pevent) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.pevent = pevent;

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.zapos_dialog_blank_ads_bottom);
		ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
		// Consuming every event is what delivers the ACTION_UP here; rows are handled by the
		// ListView before this listener sees them, so only touches outside the list close the
		// dialog.
		vScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					DialogChooseCustomerGroup.this.dismiss();
				}
				return true;
			}
		});
		double statusBarHeight = ZScreen.getStatusBarHeight(context);
		RoundedCornerLayout lnh = new RoundedCornerLayout(context);
		lnh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		vScreen.addView(lnh);
		// The top margin is pt.y less the status bar height, e.g. 300 - 48 = 252, and the box is
		// six dp45 units tall; these params replace the 320-pixel ones set above.
		setViewRect(lnh, pt.x, pt.y - (int) statusBarHeight, width + 2, context.getResources().getDimension(R.dimen.dp45) * 6);
		RelativeLayout lnHeader = new RelativeLayout(context);
		lnHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		lnHeader.setBackgroundColor(android.graphics.Color.WHITE);
		lnh.addView(lnHeader);
		setViewRect(lnHeader, 0, 0, width, context.getResources().getDimension(R.dimen.dp45) * 6);
		ListView list = new ListView(context);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lnHeader.addView(list);

		// The adapter keeps a reference to this list rather than a copy, so each bind reads
		// whatever the list holds at that moment.
		list.setAdapter(new MyAdapter(context, DataCustomers.getInstance().groups));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
				if (DialogChooseCustomerGroup.this.pevent != null)
					DialogChooseCustomerGroup.this.pevent.OnSelectChanged(adapterView.getItemAtPosition(postion));
				DialogChooseCustomerGroup.this.dismiss();
			}
		});
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		lnHeader.setAnimation(slideUp);
		Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}

	/**
	 * Places a view by top and left margins inside a RelativeLayout, aligned to the parent's top;
	 * float values are truncated, so 12.8 becomes 12.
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
		List<CCustomerGroups> groups;
		private Context context;

		/**
		 * A null source list is replaced by an empty one, so getCount returns 0 and the popup
		 * opens with no rows instead of failing on size().
		 */
		public MyAdapter(Context context, List<CCustomerGroups> listGroups) {
			this.context = context;
			this.groups = listGroups;
			if (this.groups == null) this.groups = new ArrayList<>();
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
			CCustomerGroups item = groups.get(position);
			ViewHolder holder;
			// Rows are inflated from res_item_1line only when nothing can be recycled; the holder
			// in the tag keeps the label view, and each bind writes the group's groupname into it.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.res_item_1line, null);
				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				convertView.setTag(holder);
				ZScreen.applyScreenSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.lbName.setText(item.groupname);
			return convertView;
		}

		class ViewHolder {
			TextView lbName;
			ImageView image;
		}
	}
}
