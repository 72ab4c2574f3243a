package obronor.com.Data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public abstract class IClass {
	public Context context;
	List<MyEvents> events = null;
	static IClass active;
	public ViewGroup view = null;
    public IClass(Context _context)
    {
    	context = _context;
    }
    
    public void addEvent(final MyEvents e)
    {
    	if(events == null) events = new ArrayList<MyEvents>();
    	events.add(e);
    }
    public void clearEvent(final MyEvents e)
    {
    	if(events == null) events = new ArrayList<MyEvents>();
    	events.add(e);
    }
    public void setFocus()
    {
    	if(this == active) return;
    	if(active != null) active.setUnFocus();
    	active = this;
    }
      public void setFocusEdit()
    {
    	if(this == active && view.findViewById(R.id.vEditor).getVisibility()==View.VISIBLE) return;
    	if(active != null && active != this) active.setUnFocus();
    	active = this;
    	if(view != null)
    	{
		    ViewGroup vNormal = (ViewGroup) view.findViewById(R.id.vViewNormal);
		    if(vNormal != null)
		    {
		    	vNormal.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_bottom));
				vNormal.setVisibility(View.GONE);
		    }
		    vNormal = (ViewGroup)view.findViewById(R.id.vEditor);
	    	if(vNormal != null)
		    {
		    	vNormal.setVisibility(View.VISIBLE);
	    		vNormal.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_top));
		    }
	    }
    }
    public void setUnFocus()
    {
    	if(this != active && active != null) active.setUnFocus();
    	if(view != null)
    	{
		    ViewGroup vNormal = (ViewGroup) view.findViewById(R.id.vViewNormal);
		    if(vNormal != null && vNormal.getVisibility()==View.GONE)
		    {
		    	vNormal.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_top));
				vNormal.setVisibility(View.VISIBLE);
		    }
		    vNormal = (ViewGroup)view.findViewById(R.id.vEditor);
		    if(vNormal != null && vNormal.getVisibility()==View.VISIBLE)
		    {
		    	vNormal.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_bottom));
		    	vNormal.setVisibility(View.GONE);
		    }
	    }
    	active = null;
    }
    
    public static String numToString(final double i)
    {
    	return (i+"").replace(",",".");
    }
    
    public static String EncodeUrl(final String origin)
	{
		if(origin != null) 
			return origin.replace("<","#3C").replace(">", "#3E")
					.replace("/", "#2F").replace("\"", "#2R").replace(" ", "#20")
					.replace(":", "#3A").replace("-", "#2D").replace("&", "#2K")
					.replace("%", "#2T").trim();
		return "";
	}
	public static String DeEncodeUrl(final String origin)
	{
		if(origin != null) 
			return origin.replace("#3C","<").replace("#3E", ">")
					.replace("#2F", "/").replace("#2R", "\"").replace("#20", " ")
					.replace("#3A", ":").replace("#2D", "-").replace("#2K", "&")
					.replace("#2T", "%").trim();
		return "";
	}
    
    public long ID()
	{
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS"); 
		return Long.parseLong(sdf.format(cal.getTime()));
	}
    public int id()
	{
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS"); 
		return Integer.parseInt(sdf.format(cal.getTime()));
	}
    public int number(final int min, final int max)
	{
		Random r = new Random();
		int rand = r.nextInt(max-min+1)+min;
		return rand;
	}
    public boolean Write(final Context context)
	{
		return false;
	}
	public String Read(final Context context, final String path, final String key)
	{
		return "";
	}
	public boolean Write(final Context context, final String path, final String key, final String data)
	{
		boolean ok	= true;
		
		return ok;
	}
}
