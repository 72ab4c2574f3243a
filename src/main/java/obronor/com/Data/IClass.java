/*
 * Shared base for objects that own a Context, an optional root view and a list of event listeners,
 * plus a set of static helpers. One static field records which instance has focus. setFocus and
 * setFocusEdit hand focus over by first calling setUnFocus on the previous holder, and setUnFocus
 * restores that instance's normal panel and clears the record. The other members are helpers: a
 * reversible character escaping, numbers built from the clock, a random range, storage through
 * MySaveLocal under "path/key", and a Gson that keeps only data-typed fields.
 */
package obronor.com.Data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseView;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public abstract class IClass {
	public Context context;
	List<MyEvents> events = null;
	/**
	 * Shared by every instance, so at most one object is marked as focused at a time.
	 */
	static IClass active;
	public ViewGroup view = null;
    public IClass(Context _context)
    {
    	context = _context;
    }
    
    public void addEvent(final MyEvents e)
    {
    	// The listener list is created lazily, so adding and removing work before any listener
    	// exists.
    	if(events == null) events = new ArrayList<MyEvents>();
    	events.add(e);
    }
    public void clearEvent(final MyEvents e)
    {
    	if(events == null) events = new ArrayList<MyEvents>();
    	events.remove(e);
    }
    public void setFocus()
    {
    	if(this == active) return;
    	if(active != null) active.setUnFocus();
    	active = this;
    }
      public void setFocusEdit()
    {
    	// Returns early only when this object is already focused with its editor panel showing;
    	// otherwise the panels are switched again.
    	if(this == active && view.findViewById(R.id.vEditor).getVisibility()==View.VISIBLE) return;
    	if(active != null && active != this) active.setUnFocus();
    	active = this;
    	if(view != null)
    	{
		    ViewGroup vNormal = (ViewGroup) view.findViewById(R.id.vViewNormal);
		    if(vNormal != null)
		    {
		    	// Swaps the panels: the normal panel slides out and hides, then the editor panel
		    	// shows and slides in.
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
    	// When another instance holds focus, it is unfocused first; inside that nested call this
    	// equals active, so the chain stops after one step.
    	if(this != active && active != null) active.setUnFocus();
    	if(view != null)
    	{
		    ViewGroup vNormal = (ViewGroup) view.findViewById(R.id.vViewNormal);
		    // Each panel is animated only if its visibility has to change, so unfocusing an object
		    // that is already unfocused leaves its panels still.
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
    	// Converts through string concatenation and turns any comma into a dot, e.g. 2.5 gives
    	// "2.5".
    	return (i+"").replace(",",".");
    }
    
    public static String EncodeUrl(final String origin)
	{
		// Replaces each of nine characters with a fixed # marker and trims the result; DeEncodeUrl
		// applies the reverse replacements, and both return an empty string for null.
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
		// Fifteen digits running from a two-digit year down to milliseconds, which fit in a long;
		// calls within the same millisecond return equal values.
		return Long.parseLong(sdf.format(cal.getTime()));
	}
    public int id()
	{
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS"); 
		// Time of day down to milliseconds, e.g. 13:45:07.123 gives 134507123; the largest
		// possible value, 235959999, stays below the int limit.
		return Integer.parseInt(sdf.format(cal.getTime()));
	}
    public int number(final int min, final int max)
	{
		Random r = new Random();
		// Inclusive at both ends: min 3 and max 5 call nextInt(3), giving 0 to 2, then add 3 for 3
		// to 5. A max below min makes nextInt throw IllegalArgumentException.
		return r.nextInt(max-min+1)+min;
	}
    public boolean Write(final Context context)
	{
		// This overload stores nothing and reports false.
		return false;
	}
	public String Read(final Context context, final String path, final String key)
	{
		return MySaveLocal.get(context, path + "/" + key);
	}
	public boolean Write(final Context context, final String path, final String key, final String data)
	{
		return MySaveLocal.Save(context, path + "/" + key, data);
	}

	/** Gson that reads and writes only the data fields: views, contexts, events, devices and the like take no part. */
	public static Gson gson()
	{
		return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			// Fields are kept or dropped by their declared type; whole classes are never skipped.
			public boolean shouldSkipField(FieldAttributes f) { return !isData(f.getDeclaredType()); }
			public boolean shouldSkipClass(Class<?> c) { return false; }
		}).create();
	}
	static boolean isData(Type t)
	{
		// A generic type counts as data only if its raw type and every type argument do, e.g.
		// ArrayList<String> is kept while a List of MyEvents is dropped.
		if (t instanceof ParameterizedType) {
			for (Type a : ((ParameterizedType) t).getActualTypeArguments()) if (!isData(a)) return false;
			return isData(((ParameterizedType) t).getRawType());
		}
		// Type variables and wildcards are not Class instances, so fields declared with them are
		// skipped.
		if (!(t instanceof Class)) return false;
		Class<?> c = (Class<?>) t;
		if (c.isArray()) return isData(c.getComponentType());
		if (c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class
				|| c == List.class || c == ArrayList.class) return true;
		// Other project classes count unless they are in the events package, extend BaseView, are
		// DoServerUrl, or have an android superclass. Classes outside the project, such as Context
		// or Map, are skipped.
		if (!c.getName().startsWith("obronor.com.") || c.getName().startsWith("obronor.com.events.")
				|| BaseView.class.isAssignableFrom(c) || c == DoServerUrl.class) return false;
		for (Class<?> k = c; k != null; k = k.getSuperclass()) if (k.getName().startsWith("android.")) return false;
		return true;
	}
}
