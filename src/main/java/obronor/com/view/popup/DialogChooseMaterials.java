/*
 * Shows a popup list of materials, taken straight from the shared DataMaterials.materials list, at
 * a given screen point. Tapping a row sends that CMaterials to the caller's MyEvents.OnTap with an
 * empty string, and the dialog stays open. It closes only when a finger lifts on the background or
 * when onClick runs.
 */
package obronor.com.view.popup;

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
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.List;

public class DialogChooseMaterials extends Dialog implements View.OnClickListener{
	 MyEvents pevent = null;
 /**
  * height is accepted but the panel height is six dp45 rows, read from resources, not this
  * argument.
  */
 public DialogChooseMaterials(Context context, Point point,int width,int height,MyEvents event){
	 super(context, android.R.style.TextAppearance_Theme);
     this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
     pevent = event;
     getWindow().setBackgroundDrawable(new ColorDrawable(0));     
     this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
     ViewGroup m_layout = (ViewGroup)findViewById(R.id.vScreen);
     // The touch listener consumes every action so that it still receives the ACTION_UP that
     // closes the popup when the background is tapped.
     m_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					dismiss();
				}
				return true;
			}
		});
     
     
     
     int m_nStatusBarHeigh = ZScreen.getStatusBarHeight(context);     
     RoundedCornerLayout roundView = new RoundedCornerLayout(context);
     roundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     m_layout.addView(roundView);
     // The top margin is the anchor's y minus the status bar height, so y=500 with a 48 px status
     // bar gives 452; the frame is width+2 wide.
     setViewRect(roundView, point.x,point.y - m_nStatusBarHeigh,width+2,6*context.getResources().getDimension(R.dimen.dp45));
     RelativeLayout vChild = new RelativeLayout(context);
     vChild.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     roundView.addView(vChild);
     setViewRect(vChild, 0,0,width,6*context.getResources().getDimension(R.dimen.dp45));
          
     ListView listView = new ListView(context);
     listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));     
     vChild.addView(listView);
     
     // The adapter holds the same list object the DataMaterials singleton holds, so the rows show
     // whatever that list contains when the ListView next reads it.
     MyAdapter mMyAdapter = new MyAdapter(context,DataMaterials.getInstance().materials);
     listView.setAdapter(mMyAdapter);
     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
    		CMaterials data = (CMaterials) parent.getItemAtPosition(postion);
    		// dismiss is not called here, so the dialog stays open after a tap and more materials
    		// can be tapped; a null callback makes taps do nothing.
    		if (pevent!=null) pevent.OnTap(data, "");    
    	}});
     
     
     Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
     vChild.setAnimation(slide);
     
     Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
 }
 /**
  * Sets a fixed pixel size and places v at x and y from the top-left of its RelativeLayout parent;
  * floats are truncated toward zero.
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
 }
 @Override
 public void onClick(View v) {
     dismiss();
 }
 
 class MyAdapter extends BaseAdapter{
	  	/**
	  	 * The shared materials list, not a copy; getCount, getItem and getView all index into it.
	  	 */
	  	List<CMaterials> workers;
	  	class ViewHolder{		
	  		TextView lbName;
	  		ImageView image;
	  	}
	  	private Context context;  	
	  	public MyAdapter(Context context,List<CMaterials> workers){
	  		this.context = context;
	  		this.workers = workers;
	  	}

	  	
		@Override
		public int getCount() {
			return workers.size();
		}

		@Override
		public Object getItem(int position) {
			return workers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View rowView;
			final CMaterials item = workers.get(position);
			// New rows are inflated from res_item_1line and scaled once; recycled rows reuse the
			// TextView kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.res_item_1line, null);
				holder.lbName = (TextView)rowView.findViewById(R.id.lbName);
				
				rowView.setTag(holder);
				ZScreen.applyScreenSize(rowView);
			} else {
		        holder = (ViewHolder) convertView.getTag();
		        rowView = convertView;
		    }
			// Only the material name is shown in each row.
			holder.lbName.setText(item.getMaterialname());
			return rowView;
		} 	  

	  	
 }
}
