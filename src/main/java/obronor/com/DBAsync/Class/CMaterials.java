/*
 * Holds one stock material as a Gson-mapped record and keeps its number and name in encoded form,
 * with the getters decoding and the setters encoding. Static lookups search the material list held
 * by the DataMaterials singleton, matching by number first and then by name. The material itself
 * is saved or soft-deleted through MyLogin.doPost using the JSON built by toJSONString. Store
 * stock records (CTotalsstores) are posted separately with the RES_UPLOAD action. Those calls
 * share checkintore, the current record, and checkintores, the queue it is taken from.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.MyConvertFont;
import obronor.com.server.untils.Until;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CMaterials extends IClass
{
	@SerializedName("companyid")
	public int companyid=-1;
	@SerializedName("materialid")
	public int materialid=-1;
	@SerializedName("materialno")
	String materialno="";
	@SerializedName("materialname")
	String materialname="";
	@SerializedName("warringvalue")
	public double warringvalue=0.0;
	@SerializedName("status")
	public String status="ON";

	/**
	 * Not mapped from JSON; getMaterialnameEn fills it on demand.
	 */
	String materialnameEn="";


	@SerializedName("materialtypeid")
	public  int materialtypeid=-1;
	@SerializedName("unitid")
	public int unitid=-1;
	@SerializedName("price")
	public double price=0;

	@SerializedName("menuitems")
	List<CMaterialMenuItem> menuitems=new ArrayList<CMaterialMenuItem>();

	/**
	 * Queue of store records not yet taken; getTotalsstores moves its head into checkintore.
	 */
	public List<CTotalsstores> checkintores=null;
	public CTotalsstores checkintore=null;

	public CMaterials(Context context) {
		super(context);
	}
	public String getMaterialno() {
		return DeEncodeUrl(materialno);
	}

	public void setMaterialno(String materialno) {
		this.materialno = EncodeUrl(materialno);
	}

	public String getMaterialname() {
		return DeEncodeUrl(materialname);
	}

	public void setMaterialname(String materialname) {
		this.materialname = EncodeUrl(materialname);
	}

	public String getMaterialnameEn()
	{
		// The converted name is cached, so it is rebuilt only while the cache is empty or null;
		// renaming afterwards keeps the old value.
		if (materialnameEn=="" || materialnameEn==null)
		{
			materialnameEn=MyConvertFont.VNo(getMaterialname());
		}
		return materialnameEn;
	}

    public List<CMaterialMenuItem> getMenus()
    {
        // Replaces a null list, such as one left by JSON containing null, so callers can always
        // iterate.
        if(menuitems==null)
            menuitems=new ArrayList<>();
        return menuitems;
    }
	/**
	 * Returns the cached record if there is one, otherwise takes the first queued record and
	 * removes it from the queue. For example, with queue [A,B] the first call returns A and leaves
	 * [B], and the next call returns A again. It returns null when both are empty.
	 */
	public CTotalsstores getTotalsstores()
	{
		if(checkintore!=null)
			return checkintore;
		else
		if(checkintores!=null && checkintores.size()>0)
		{
			checkintore=checkintores.get(0);
			checkintores.remove(checkintore);
			return checkintore;
		}
		return null;
	}
	/**
	 * Returns the first known material whose raw number or raw name equals the menu item's
	 * non-empty value, otherwise a new unsaved material built from that item.
	 */
	public static CMaterials create(CMenuItems item)
	{
		for(CMaterials mat:DataMaterials.getInstance().materials)
		{
			if((!item.menuitemno.equals("") && mat.materialno.equals(item.menuitemno))
					|| ((!item.menuname.equals("") && mat.materialname.equals(item.menuname))))
			{
				return mat;
			}
		}
		CMaterials mat=new CMaterials(item.context);
		// An id of -1 makes save() assign a fresh id before posting.
		mat.materialid=-1;
		mat.materialtypeid=-1;
		mat.materialname=item.menuname;
		mat.materialno=item.menuitemno;
		mat.warringvalue=0;
		mat.price=0;
		return mat;
	}
	/**
	 * Copies fields from obj, but the checkintores list is shared rather than copied and
	 * materialnameEn is not copied. Menu items are cloned only when obj has some, otherwise this
	 * object keeps its own list.
	 */
	public void replaceBy(CMaterials obj) {
		companyid=obj.companyid;
		materialid=obj.materialid;
		materialno=obj.materialno;
		materialname=obj.materialname;
		warringvalue=obj.warringvalue;
		materialtypeid=obj.materialtypeid;
		unitid=obj.unitid;
		price=obj.price;
		checkintores=obj.checkintores;
		checkintore=obj.checkintore;
		status=obj.status;
        if(obj.getMenus()!=null && obj.getMenus().size()>0)
        {
            List<CMaterialMenuItem> tmp=new ArrayList<>();
            for (CMaterialMenuItem tmpi:obj.getMenus())
            {
            	CMaterialMenuItem i=tmpi.clone();
				// materialid was already copied above, so each cloned link points at this
				// material's id.
				i.materialid=materialid;
            	tmp.add(i);
            }
            menuitems=tmp;
        }
	}

	@Override
	public CMaterials clone() {
		CMaterials obj=  new CMaterials(context);
		obj.replaceBy(this);
		return obj;
	}

	public static CMaterials getByID(int id)
	{
		return DataMaterials.getInstance().get(id);
	}
	/**
	 * Compares numbers as stored but names decoded, and returns null when nothing matches or the
	 * list is null.
	 */
	public static CMaterials getBy(CMenuItems menusitem)
	{
		if(DataMaterials.getInstance().materials!=null && !menusitem.menuitemno.equals(""))
		for(CMaterials m:DataMaterials.getInstance().materials)
		{
			if(m.materialno.equals(menusitem.menuitemno))
				return m;
		}

        if(DataMaterials.getInstance().materials!=null && !menusitem.getMenuname().equals(""))
		{
            String name=menusitem.getMenuname();
            for(CMaterials m:DataMaterials.getInstance().materials)
            {
                if(m.getMaterialname().equals(name))
                    return m;
            }
		}
		return null;
	}
	/**
	 * Marks the record active and posts it. A non-null reply clears both cached store fields, so
	 * getTotalsstores returns null until records are loaded again. Errors only show a toast, and
	 * the event is not told.
	 */
	public void updateAsync(final Context context, final CTotalsstores obj, final MyEvents event)
	{
		obj.status="ON";
        String url=MyLogin.getInstance().getServer()+"?action=RES_UPLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl server=new DoServerUrl(context, url, new EventDownload()
        {
            @Override
            public void onFinish(String jSon)
            {
                if(jSon!=null)
                {
					checkintore=null;
					checkintores=null;
                    if(event!=null)
                        event.OnSaved(CMaterials.this);
                }
            }
            @Override
            public void onStart(String fromCache) {
            }
            @Override
            public void onError(String error) {
                Until.showToast(context, error);
            }
        });
        server.addParaPost("key", "tblTotalsStores");
		server.addParaPost("data", obj.toJSONString());
        MyLogin.getInstance().doPost(server);
	}

	/**
	 * Soft-deletes a store record by posting it with status DE. On success the deleted record's
	 * movements are added into the current record and it is dropped from the queue.
	 */
	public void deleteAsync(final Context context, final CTotalsstores obj, final MyEvents event) {
		obj.status="DE";
		String url=MyLogin.getInstance().getServer()+"?action=RES_UPLOAD&keycode="+MyLogin.getInstance().keycode;
		DoServerUrl server=new DoServerUrl(context, url, new EventDownload()
		{
			@Override
			public void onFinish(String jSon)
			{
				if(jSon!=null)
				{
					// fold the deleted entry's amounts into the current record
					if(checkintore!=null)
					{
						checkintore.timefrom=obj.timefrom;
						checkintore.start=obj.start;
						checkintore.input+=obj.input;
						checkintore.export+=obj.export;
						checkintore.used+=obj.used;
						// For example, start 10 from the deleted record, input 5+3, export 0+2 and
						// used 1+3 give 10+8-2-4 = 12.
						checkintore.totalsfix=checkintore.start+checkintore.input-checkintore.export-checkintore.used;
					}
					// indexOf and remove both rely on CTotalsstores equality.
					if(checkintores!=null && checkintores.indexOf(obj)>=0)
						checkintores.remove(obj);
					if(event!=null)
						event.OnDeleted(CMaterials.this);
				}
			}
			@Override
			public void onStart(String fromCache) {
			}
			@Override
			public void onError(String error) {
				Until.showToast(context, error);
			}
		});
		server.addParaPost("key", "tblTotalsStores");
		server.addParaPost("data", obj.toJSONString());
		MyLogin.getInstance().doPost(server);
	}

	/**
	 * The status is set to DE before posting and restored if the post fails.
	 */
	public void delete(final MyEvents event)
	{
		final String tmpStatus=status;
		status="DE";
		MyLogin.getInstance().doPost("tblMaterials", "", toJSONString(), new CallBack() {
			
			@Override
			public void onFinish(Object call) {
				if(event!=null)
					event.OnDeleted(CMaterials.this);
			}

			@Override
			public void onError(Object call, String er) {
				status=tmpStatus;
				if(event!=null)
					event.OnFail(CMaterials.this);
			}
		});
	}
	public void save(final MyEvents event)
	{
		// The id is assigned locally before posting and is kept even if the post fails.
		if(materialid<0)
			materialid=DBAsync.InitID();
		MyLogin.getInstance().doPost("tblMaterials", "", toJSONString(), new CallBack() {
			
			@Override
			public void onFinish(Object call) {
				if(event!=null)
					event.OnSaved(CMaterials.this);
			}
			
			@Override
			public void onError(Object call, String er) {
				if(event!=null)
					event.OnFail(CMaterials.this);
			}
		});
	}
	
	
	/**
	 * Builds the JSON by hand. The number and name pass through EncodeUrl, numbers go through
	 * numToString, and status is written as is and placed last so no trailing comma is left.
	 */
	public String toJSONString() {
		String js="{";
		js+="\"companyid\":"+companyid+",";
		js+="\"materialid\":"+materialid+",";
		js+="\"materialtypeid\":"+materialtypeid+",";
		js+="\"materialname\":\""+EncodeUrl(materialname)+"\",";
		js+="\"materialno\":\""+EncodeUrl(materialno)+"\",";
		js+="\"price\":"+numToString(price)+",";
		js+="\"unitid\":"+unitid+",";
		js+="\"warringvalue\":" + numToString(warringvalue)+",";
		// The menuitems key is left out entirely when the list is null.
		if(menuitems!=null)
		{
			js+="\"menuitems\":[";
			for (int i = 0; i < menuitems.size(); i++) {
				js += menuitems.get(i).toJSONString();
				if (i < menuitems.size() - 1)
					js += ",";
			}
			js += "],";
		}
		js+="\"status\":\""+status+"\"";
		js+="}";
		return js;
	}
	/**
	 * Case-insensitive match on the number or either name as a substring. Failing that, each
	 * space-separated word must appear in one of the names, so "red wine" matches "Wine red".
	 * Empty words from double spaces always pass.
	 */
	public boolean indexOfText(String Key)
	{
		Key=Key.toLowerCase();
		String KeyEN=getMaterialnameEn().toLowerCase();
		String KeyVN=getMaterialname().toLowerCase();
		String no=materialno.toLowerCase();
		if(no.indexOf(Key)>=0 || KeyEN.indexOf(Key)>=0 || KeyVN.indexOf(Key)>=0)
			return true;
		// every word of the key must appear in one of the names
		String[] ss=Key.split(" ");
		for(String s:ss)
		{
			if(KeyEN.toLowerCase().indexOf(s)<0 && KeyVN.indexOf(s)<0)
				return false;
		}
		return true;
	}

	/**
	 * Waits 2000 ms on the calling thread's Looper, which the Handler needs. It then loads this
	 * material's stock for the store.
	 */
	public void loadCheckInStore(final Context context, final int storeid, final TextView name, final MyEvents event)
	{
		Handler h=new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// load only if the view is still bound to this material
				if(name!=null&& name.getTag()== CMaterials.this)
				{
					DataMaterials.getInstance().loadCheckInStore(context, CMaterials.this, storeid, event);
				}
			}
		},2000);

	}
	
	

}
