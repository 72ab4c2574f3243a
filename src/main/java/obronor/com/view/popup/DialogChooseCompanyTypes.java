/*
 * Shows a pick-list popup of business categories anchored at a screen point and passes the tapped
 * row's position and label through a MyEvents callback. The six category labels come from string
 * resources and are cached in a static list on first use. The constructor builds the view tree in
 * code on a blank layout that has an ad area: a rounded container, a white panel and a ListView
 * fed by the inner adapter. The dialog closes after a row tap or when the area around the list is
 * touched.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseCompanyTypes extends Dialog implements View.OnClickListener {

	static List<String> papers;

	/**
	 * Built once from the resources of the first context passed in; later calls return the cached
	 * list and ignore their argument, so row positions 0 to 5 map to the six entries in the order
	 * they are added.
	 */
	public static List<String> getPapers(Context context) {
		if (papers == null) {
			papers = new ArrayList<>();
			papers.add(context.getResources().getString(R.string.zapos_coffee___milk_tea));
			papers.add(context.getResources().getString(R.string.zapos_karaoke__billiards__));
			papers.add(context.getResources().getString(R.string.zapos_restaurants__eateries));
			papers.add(context.getResources().getString(R.string.zapos_mini_supermarket__fashion_shop));
			papers.add(context.getResources().getString(R.string.zapos_food__groceries));
			papers.add(context.getResources().getString(R.string.zapos_other_jobs));
		}

		return papers;
	}

	MyEvents pevent = null;

	public DialogChooseCompanyTypes(Context context, Point pt, int width, final MyEvents pevent) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.pevent = pevent;

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.zapos_dialog_blank_ads_bottom);
		ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);

		// Returning true consumes the gesture from ACTION_DOWN onward so the ACTION_UP arrives
		// here; taps on list rows are taken by the ListView first, so only touches outside the
		// list dismiss the popup.
		vScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					DialogChooseCompanyTypes.this.dismiss();
				}
				return true;
			}
		});
		double statusBarHeight = ZScreen.getStatusBarHeight(context);
		RoundedCornerLayout lnh = new RoundedCornerLayout(context);
		lnh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		vScreen.addView(lnh);
		// The top margin is pt.y minus the status bar height, e.g. pt (40, 200) with a 60-pixel
		// bar gives left 40, top 140; the container is 2 pixels wider than the white panel inside
		// it, both are six dp45 units tall, and these params replace the 320-pixel ones set just
		// above.
		setViewRect(lnh, pt.x, pt.y - (int) statusBarHeight, width + 2, context.getResources().getDimension(R.dimen.dp45) * 6);
		RelativeLayout lnHeader = new RelativeLayout(context);
		lnHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		lnHeader.setBackgroundColor(android.graphics.Color.WHITE);
		lnh.addView(lnHeader);
		setViewRect(lnHeader, 0, 0, width, context.getResources().getDimension(R.dimen.dp45) * 6);
		ListView list = new ListView(context);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lnHeader.addView(list);
		list.setAdapter(new MyAdapter(context, getPapers(context)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
				if (DialogChooseCompanyTypes.this.pevent != null)
					DialogChooseCompanyTypes.this.pevent.OnTap(postion, (String) adapterView.getItemAtPosition(postion));
				DialogChooseCompanyTypes.this.dismiss();
			}
		});
		// The slide-in is attached, not started; it runs when the panel is first drawn.
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		lnHeader.setAnimation(slideUp);
		Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}

	/**
	 * Turns a float rectangle into RelativeLayout params aligned to the parent's top, with x and y
	 * as left and top margins; fractions are truncated, so 44.9 becomes 44.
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

	/**
	 * Serves the cached label list; getItem returns the label itself and getItemId simply the
	 * position.
	 */
	class MyAdapter extends BaseAdapter {
		List<String> groups;
		private Context context;

		public MyAdapter(Context context, List<String> listGroups) {
			this.context = context;
			this.groups = listGroups;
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
			String item = groups.get(position);
			ViewHolder holder;
			// A row is inflated from my_text_cell only when there is no recycled view; its
			// TextView is cached in a holder stored as the tag, and applyScreenSize is applied
			// once, at inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_text_cell, null);
				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				convertView.setTag(holder);
				ZScreen.applyScreenSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.lbName.setText(item);
			return convertView;
		}

		class ViewHolder {
			TextView lbName;
		}
	}
}
