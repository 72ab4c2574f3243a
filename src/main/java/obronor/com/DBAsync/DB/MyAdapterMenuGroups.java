/*
 * Builds the rows of a list of menu groups taken from the MyMenus singleton, leaving out every
 * group whose locked flag is set. The constructor fills the list with all unlocked groups. setData
 * narrows the list to one category and setGroups swaps in a caller's list; both then tell the list
 * view to redraw. getView reuses row views through a ViewHolder tag and shows the group name with
 * a photo taken from one of its items.
 */
package obronor.com.DBAsync.DB;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.MyMenus;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterMenuGroups extends BaseAdapter {
	Context context;
    List<CMenuGroups> listfilter = null;

    public MyAdapterMenuGroups (Context context)
    {
    	this.context = context;
    	listfilter = new ArrayList<CMenuGroups>();
    	// Any exception while reading the groups is swallowed, so the adapter starts with whatever
    	// was collected up to that point, possibly nothing.
    	try
    	{
    		if(MyMenus.getInstance().groups != null)
    		{
	    		for(CMenuGroups group : MyMenus.getInstance().groups)
	    		{
	    			if(!group.locked)
	    				listfilter.add(group);
	    		}
    		}
    	} catch (Exception e) { }
    }
   
    public void setGroups(List<CMenuGroups> groups)
    {
    	// Keeps the caller's list object itself, so later changes to it show on the next redraw; a
    	// null list would fail in getCount.
    	listfilter = groups;
		this.notifyDataSetChanged();
    }
    public void setData(final CCategories category)
    {
    	listfilter = new ArrayList<CMenuGroups>();
		if(MyMenus.getInstance().groups != null)
		{
			for(CMenuGroups group : MyMenus.getInstance().groups)
			{
				// Locked groups are always left out. A null category keeps all the other groups;
				// otherwise only groups whose categoriesid matches the category's id are kept.
				if(!group.locked)
					if(category == null || category.getCategoriesid() == group.categoriesid)
						listfilter.add(group);
			}
		}
		this.notifyDataSetChanged();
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
        // The id is just the row index, so it shifts whenever the filtered list changes.
        return position;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View rowView = convertView;
        CMenuGroups group = listfilter.get(position);
        if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.a00_menugroup_photo_cell, null);
                holder.lbName = (TextView)rowView.findViewById(R.id.lbName);
                holder.photo = (ImageView)rowView.findViewById(R.id.photo);
                ZScreen.applyScreenSize(rowView);
                // The holder is stored on the row so that a reused convertView can skip inflating
                // and the view lookups.
                rowView.setTag(holder);
        } else {
                holder = (ViewHolder) convertView.getTag();
        }
        holder.lbName.setText(group.getGroupname());
        
        // the group shows the photo of its first item that has one
        CMenuItems itemPhoto = null;
        if(group.menuitems != null)
        {
        	for(CMenuItems item : group.menuitems)
        	{
        		// An item with a null photoname also passes this test, since only the empty string
        		// is rejected.
        		if(!"".equals(item.photoname))
        		{
        			itemPhoto = item;
        			break;
        		}
        	}
        }
        if(itemPhoto != null)
        {
	        // Errors while loading the photo are ignored.
	        try { itemPhoto.loadPhoto(holder.photo);  } catch (Exception e) { }
        } else holder.photo.setImageResource(R.drawable.za_icon_nophoto);
        return rowView;
    }
    
    class ViewHolder {
            TextView lbName;
            ImageView photo;
    }
    
}
