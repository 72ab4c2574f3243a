/*
 * Holds a menu group as a Gson-mapped record whose name is kept encoded behind its getter and
 * setter. toJSONString builds the form used for saving, with the menu links, and toJSONStringAll
 * builds a form with the group's active menus. Static lookups scan the groups held by the MyMenus
 * singleton. getView builds the group's tile and stores it in the inherited view field, which
 * addCount later updates. save and delete post through MyLogin.doPost to the menu-group table.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.zapos.reports.ReportItem;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CMenuGroups extends IClass
{
	@SerializedName("menugroupid")
	public int menugroupid=-1;
	@SerializedName("menugroupname")
	String groupname="";
	public String getGroupname() {
		return DeEncodeUrl(groupname);
	}
	public void setGroupname(String groupname) {
		this.groupname =EncodeUrl(groupname);
	}

	@SerializedName("categoriesid")
	public int categoriesid=-1;
	/**
	 * Shown as "(n)" on the tile by addCount.
	 */
	@SerializedName("count")
	public int count=0;
	
	@SerializedName("menus")
	public List<CMenuItems> menuitems=new ArrayList<CMenuItems>();

	@SerializedName("menuslink")
	public List<CMenusLinkToGroup> Menuslink=new ArrayList<CMenusLinkToGroup>();
	
	@SerializedName("maximum")
	public int maximum=0;
	
	@SerializedName("status")
	public String status="ON";

	/**
	 * Set by getView; the tap listener there uses its own captured event.
	 */
	MyEvents mMyEvents=null;
	
	public boolean locked=false;
	public ReportItem report=null;
	
	public CMenuGroups(Context context) {
		super(context);
	}

	/**
	 * Always writes the menuslink array, empty if there are no links, and leaves out the menus and
	 * count.
	 */
	public String toJSONString() {
		String js = "{";
		js += "\"menugroupid\":" + menugroupid + ",";
		js += "\"categoriesid\":" + categoriesid + ",";
		js += "\"maximum\":" + maximum + ",";
		js += "\"menugroupname\":\"" + EncodeUrl(groupname) + "\",";
		js+="\"status\":\""+status+"\",";	
		
			js+="\"menuslink\":[";
			for (int i = 0; i < Menuslink.size(); i++) {
				js += Menuslink.get(i).toJSONString();
				if (i < Menuslink.size() - 1)
					js += ",";
			}
			js += "]";


		js += "}";
		return js;
	}
	/**
	 * Writes an empty menuslink array and only menus not marked DE.
	 */
	public String toJSONStringAll() {
		String js = "{";
		js += "\"menugroupid\":" + menugroupid + ",";
		js += "\"categoriesid\":" + categoriesid + ",";
		js += "\"maximum\":" + maximum + ",";
		js += "\"menugroupname\":\"" + EncodeUrl(groupname) + "\",";
		js+="\"status\":\""+status+"\",";
		
		js+="\"menuslink\":[";
		js += "],";

		js+="\"menus\":[";
		String items="";
		if(menuitems!=null)
		for(int i=0;i<menuitems.size();i++)
		{
			CMenuItems it=menuitems.get(i);
			if(it.menustatus.equals("DE"))
				continue;
			// The comma is added only after a kept item, so skipped items leave no stray comma:
			// [A, B(DE), C] gives "A,C".
			if(!items.equals("")) items+=",";
			items+=it.toJSONString();
		}
		js+=items;
		js+="]";
		
		
		js += "}";
		return js;
	}

	@Override
	public CMenuGroups clone() {
		CMenuGroups it=new CMenuGroups(context);
		it.replaceBy(this);
		return it;
	}

	/**
	 * Copies the name through the getter and setter so its encoded form is rebuilt. maximum, count
	 * and Menuslink are not copied, and report is shared. Menus are cloned only when the source
	 * has some, otherwise this group keeps its own.
	 */
	public void replaceBy(CMenuGroups cc) {
		menugroupid=cc.menugroupid;
		this.setGroupname(cc.getGroupname());
		categoriesid=cc.categoriesid;
		status=cc.status;
		locked=cc.locked;
		if(cc.menuitems!=null && cc.menuitems.size()>0)
		{
			List<CMenuItems> tmp=new ArrayList<>();
			for(CMenuItems i:cc.menuitems)
			{
				tmp.add(i.clone());
			}
			this.menuitems=tmp;
		}
		this.report=cc.report;
	}

    /**
     * Same as replaceBy except that locked is not copied.
     */
    public void replaceByThu(CMenuGroups cc, CSales combo)
    {
        menugroupid=cc.menugroupid;
        this.setGroupname(cc.getGroupname());
        categoriesid=cc.categoriesid;
        status=cc.status;
        if(cc.menuitems!=null && cc.menuitems.size()>0)
        {
            List<CMenuItems> tmp=new ArrayList<>();
            for(CMenuItems i:cc.menuitems)
            {
                tmp.add(i.clone());
            }
            this.menuitems=tmp;
        }
        this.report=cc.report;
    }

	public static CMenuGroups getByID(int id)
	{
		if(MyMenus.getInstance().groups!=null)
		for(CMenuGroups c:MyMenus.getInstance().groups)
		{
			if(c.menugroupid==id)
				return c;
		}
		return null;
	}
	/**
	 * Falls back to "___" when no group has that id.
	 */
	public static String getNameByID(int id)
	{
		if(MyMenus.getInstance().groups!=null)
			for(CMenuGroups c:MyMenus.getInstance().groups)
			{
				if(c.menugroupid==id)
					return c.getGroupname();
			}
		return "___";
	}
	
	/**
	 * Nu may be negative. The tile is refreshed only if getView has built one, and it updates the
	 * count text and this group's icon.
	 */
	public void addCount(int Nu)
	{
		count+=Nu;
		if(view!=null)
		{
			TextView txtCount=(TextView) view.findViewById(R.id.txtCount);
			if(txtCount!=null)
				txtCount.setText("("+count+")");
			ImageView imMenu=(ImageView) view.findViewById(androidx.media.R.id.icon);
			if(imMenu!=null)
				imMenu.setImageBitmap(MyMenus.getInstance().getIconGroup(imMenu.getContext(), menugroupid));
		}
	}
	/**
	 * Wraps the inflated item in a RelativeLayout sized dp100 by dp70. A tap sends OnTap with
	 * "ONTAP", and the wrapper becomes this group's view.
	 */
	public ViewGroup getView(Context context, int style, final MyEvents event)
	{
		mMyEvents= event;
		RelativeLayout mView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.dp100), (int) context.getResources().getDimension(R.dimen.dp70));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mView.setLayoutParams(lp);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View it=inflater.inflate(R.layout.a1_zapos_item_menu_groups, null);
		mView.addView(it);
		TextView txtName=(TextView) it.findViewById(R.id.lbName);
		txtName.setText(this.getGroupname());

		it.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(event!=null)
					event.OnTap(CMenuGroups.this,"ONTAP");
			}
		});
		this.view=mView;
		return this.view;
	}
	
	public ViewGroup getItemView(Context context, final MyEvents ievent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView=inflater.inflate(R.layout.a1_zapos_item_groups_3, null);
		TextView name=(TextView) mView.findViewById(R.id.lbName);
		name.setText(getGroupname());
		TextView txtSaleName=(TextView) mView.findViewById(R.id.txtSaleName);
		txtSaleName.setText("None");

        // Fires OnTap only on ACTION_UP and returns true, consuming every touch so the view gets
        // no click handling of its own.
        mView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v,MotionEvent event)
            {
                if(event.getAction()==MotionEvent.ACTION_UP)
                {
                    ievent.OnTap(CMenuGroups.this,CMenuGroups.this.getGroupname());
                }
                return true;
            }
        });
		// The layout's root must be a ViewGroup or this cast throws.
		return (ViewGroup)mView;
	}

	public void save(final MyEvents event)
	{
		// The id is assigned locally before posting and is kept even if the post fails.
		if(menugroupid<0)
			menugroupid=DBAsync.InitID();
		MyLogin.getInstance().doPost("tblMenuGroups", "", toJSONString(), new CallBack() {
			@Override
			public void onFinish(Object call) {
				if(event!=null)
					event.OnSaved(CMenuGroups.this);
			}

			@Override
			public void onError(Object call, String er) {
				if(event!=null)
					event.OnFail(CMenuGroups.this);
			}
		});
	}
	public void delete(final MyEvents event)
	{
		final String tmpStatus=status;
		// The status is set to DE before posting and restored on failure.
		status="DE";
		MyLogin.getInstance().doPost("tblMenuGroups", "", toJSONString(), new CallBack() {
			@Override
			public void onFinish(Object call) {
				if(event!=null)
					event.OnDeleted(CMenuGroups.this);
			}

			@Override
			public void onError(Object call, String er) {
				status=tmpStatus;
				if(event!=null)
					event.OnFail(CMenuGroups.this);
			}
		});
	}


}
