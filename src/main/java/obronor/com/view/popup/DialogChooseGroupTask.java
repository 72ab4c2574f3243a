/*
 * Shows a popup list of task groups for the logged-in company, placed at a given screen point, and
 * reports the tapped group to the caller's MyEvents through OnSelectChanged before closing. The
 * inner adapter registers a listener on the shared DataGTasks instance and rebuilds its filtered
 * list from DataGTasks.gtasks each time that listener reports a data change. Closing the dialog
 * through dismiss also removes that listener, so the adapter and the dialog share its lifetime.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseGroupTask extends Dialog implements View.OnClickListener{
	/**
	 * Caller callback; may be null, in which case a tapped row just closes the dialog.
	 */
	MyEvents pevent = null;
	/**
	 * Kept as a field so dismiss can unregister the adapter's data listener; it is null only while
	 * the constructor runs.
	 */
	MyAdapter mMyAdapter = null;
 public DialogChooseGroupTask(Context context, Point point,int width,int height,MyEvents event){
	 super(context, android.R.style.TextAppearance_Theme);
     this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
     pevent = event;
     getWindow().setBackgroundDrawable(new ColorDrawable(0));     
     this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
     ViewGroup m_layout = (ViewGroup)findViewById(R.id.vScreen);
     // The full-screen background acts as the outside area: lifting a finger anywhere on it closes
     // the popup.
     m_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					dismiss();
				}
				// Returning true for every action, including ACTION_DOWN, is what makes Android
				// deliver the later ACTION_UP to this listener.
				return true;
			}
		});
     
     
     
     // The anchor's y is moved up by the status bar height, so a point at y=500 with a 48 px
     // status bar gives a top margin of 452.
     int m_nStatusBarHeigh = ZScreen.getStatusBarHeight(context);     
     RoundedCornerLayout roundView = new RoundedCornerLayout(context);
     // These MATCH_PARENT by 320 params are replaced by the setViewRect call below, which sets the
     // real size and position.
     roundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     m_layout.addView(roundView);
     // The frame is two pixels wider than the white content and six dp45 rows tall, so width 300
     // gives a 302-wide frame over a 300-wide list.
     setViewRect(roundView, point.x,point.y - m_nStatusBarHeigh,width+2,6*context.getResources().getDimension(R.dimen.dp45));
     RelativeLayout vChild = new RelativeLayout(context);
     vChild.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     vChild.setBackgroundColor(Color.WHITE);
     roundView.addView(vChild);
     setViewRect(vChild, 0,0,width,6*context.getResources().getDimension(R.dimen.dp45));
          
     ListView listView = new ListView(context);
     listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));     
     vChild.addView(listView);
     
     // The adapter is created before the list can show rows; its groups list is filled only when
     // its data listener calls refresh.
     mMyAdapter = new MyAdapter(context);
     listView.setAdapter(mMyAdapter);
     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		@Override
 		public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
 			// getItemAtPosition returns the adapter's CGroupTasks for that row, so the caller
 			// receives the group object, not its index.
 			if(pevent!=null) pevent.OnSelectChanged(parent.getItemAtPosition(postion));
 			dismiss();
 		}
 	});
     
     Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
     vChild.setAnimation(slide);
     // Puts the ad into the adViewArea container of the dialog layout.
     Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
 }
 /**
  * Positions v absolutely inside a RelativeLayout parent: pinned to the top with x and y as left
  * and top margins; all four floats are truncated to int, so 12.9 becomes 12.
  */
 public void setViewRect(View v,float x,float y,float w,float h){
 	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(w), (int)(h));
 	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
 	layoutParams.leftMargin = (int)x;
 	layoutParams.topMargin = (int)y;
 	v.setLayoutParams(layoutParams);  	
 }
 @Override
 public void dismiss(){
 	super.dismiss();
 	if(mMyAdapter!=null) mMyAdapter.close();
 }
 @Override
 public void onClick(View v) {
     dismiss();
 }
 
 class MyAdapter extends BaseAdapter{
	  	/**
	  	 * Filtered copy of the shared group list; only refresh changes it, and getCount, getItem
	  	 * and getView read it.
	  	 */
	  	List<CGroupTasks> groups = new ArrayList<CGroupTasks>();
	  	class ViewHolder{		
	  		TextView lbName;
	  	}
	  	private Context context;  	
	  	public MyAdapter(Context context){
	  		this.context = context;
	  		// The listener is built with the adapter as its owner, which is the same object close
	  		// later passes to unEvent.
	  		DataGTasks.getInstance().setEvent(context,new MyEvents(this){
				@Override
				public void OnDataChanged(Object data) {
					super.OnDataChanged(data);
					// refresh rebuilds the list first so that notifyDataSetChanged makes the
					// ListView re-read the new size and rows.
					refresh();
					MyAdapter.this.notifyDataSetChanged();
				}
	  		});
	  	}
	  	
	  	void refresh(){
		  	groups.clear();
	  		for(CGroupTasks gr:DataGTasks.getInstance().gtasks){	  			
	  			// Keeps only groups whose companyid matches the logged-in company and whose status
	  			// is not "DE"; a group of another company or with status "DE" is skipped.
	  			if ( gr.companyid==MyLogin.getInstance().company.companyid && !gr.status.equals("DE")){
	  				groups.add(gr);
	  			}  			
	  		}
	  	}
	  	
	  	public void close(){
	  		DataGTasks.getInstance().unEvent(this);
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
			// The row position doubles as the id, so ids change whenever refresh reorders or
			// filters the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View rowView;
			final CGroupTasks item = groups.get(position);
			// A new row is inflated and scaled only when the ListView has no recycled row to
			// offer; recycled rows reuse the TextView stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.my_text_cell, null);
				holder.lbName = (TextView)rowView.findViewById(R.id.lbName);				
				rowView.setTag(holder);
				// Screen scaling is applied once per inflated row, and recycled rows keep it.
				ZScreen.applyScreenSize(rowView);
			} else {
		        holder = (ViewHolder) convertView.getTag();
		        rowView = convertView;
		    }
			holder.lbName.setText(item.getGroupname());
			return rowView;
		} 	  	  	
 }
}
