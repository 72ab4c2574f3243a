/*
 * Holds one restaurant menu item: its fields load from JSON through Gson names, and toJSONString
 * writes them back for posts to the tblMenuItems endpoint. The item name and item number are
 * stored encoded and read back decoded through the getters. Related sale, group and material
 * records are found through the MyMenus, CSales and CMaterials lookups. A photo set with setPhoto
 * stays pending in photoup until save succeeds, which then starts uploadPhoto to resize the photo,
 * write it to the SD card and post it. The same object can also build and refresh its own list row
 * view, whose tap is passed to a MyEvents listener.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.MyConvertFont;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.untils.Until;
import obronor.com.server.urlimageviewhelper.UrlImageViewCallback;
import obronor.com.server.urlimageviewhelper.UrlImageViewHelper;
import obronor.com.zapos.reports.ReportMenu;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CMenuItems extends IClass {
	@SerializedName("companyid")
	public int companyid = -1;

    @SerializedName("menugroupid")
	public int menugroupid = -1;

    @SerializedName("menuitemid")
	public int menuitemid = -1;

    @SerializedName("menuitemno")
	String menuitemno = "";

    @SerializedName("menuname")
	String menuname = "";

    @SerializedName("menustatus")
	public String menustatus = "ON";

    @SerializedName("photoname")
	public String photoname = "";

    @SerializedName("price")
	public double price = 0;

    @SerializedName("prices")
	public double prices = 0;
    @SerializedName("unitid")
	public int unitid = -1;

    @SerializedName("saleid")
	public int saleid = -1;

    @SerializedName("typeid")
	public int typeid = 0;

    @SerializedName("tax")
	public int tax = -1;
    @SerializedName("proid")
	public int proid = -1;

    @SerializedName("currencyunitid")
	public int currencyunitid = -1;

	public boolean sile = false;

    @SerializedName("count")
	public int count = 100;
    /**
     * Recipe lines; getCost prices them against CMaterials and replaceBy rewrites their
     * menuitemid.
     */
    @SerializedName("materials")
	List<CMaterialMenuItem> materials = new ArrayList<CMaterialMenuItem>();

    /**
     * Cached sale record; getSale reloads it when saleid changes.
     */
    CSales _sale=null;

	public ReportMenu report=null;
    /**
     * Topping links, one per referenced menu item id; addTopping keeps these ids unique.
     */
    @SerializedName("topping")
	List<CCategories.MenuTOPCOM> MenuTOC = new ArrayList<CCategories.MenuTOPCOM>(); // danh sach menu topping
	public String getMenuGroupname(){
		if(menugroupid==-1)
			return "";
		CMenuGroups g=MyMenus.getInstance().getGroup(menugroupid);
		if(g!=null){
			return g.getGroupname();
		}
		return "";
	}
	public String getMenuitemno(){
		return  DeEncodeUrl(menuitemno);
	}
	public void setMenuitemno(String value){
			menuitemno=EncodeUrl(value);
	}
	public String getMenuname(){
        return  DeEncodeUrl(menuname);
	}
	public void setMenuname(String value){
		menuname = EncodeUrl(value);
	}
	public CSales getSale(){
		// Reloads when nothing is cached or saleid has changed since the last lookup; a negative
		// saleid clears the cache instead of looking it up.
		if(_sale==null||_sale.saleid!=saleid){
			if(saleid>=0)
				_sale=CSales.getByID(saleid);
			else
				_sale=null;
		}
		return _sale;
	}
	public List<CMaterialMenuItem> getMaterials(){
		if(materials==null)
			materials=new ArrayList<CMaterialMenuItem>();
		return materials;
	}
	public List<CCategories.MenuTOPCOM> getMenuTOC(){
		if(MenuTOC==null)
			MenuTOC=new ArrayList<CCategories.MenuTOPCOM>();
		return MenuTOC;
	}

    /**
     * Read as "HH:mm dd/MM/yyyy" by getLastUpdate, going by the default value and the parser name.
     */
    @SerializedName("lastmodify")
	public String lastmodify = "00:00 01/01/2016";
	public Date getLastUpdate(){
		return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(lastmodify);
	}
	/**
	 * Takes companyid from the logged-in company, so MyLogin must hold a company before this runs.
	 */
	public CMenuItems(Context context,int iid) {
		super(context);
		companyid = MyLogin.getInstance().company.companyid;
		menuitemid=iid;
	}
	/**
	 * Copies through push, so this copy shares the other item's topping and material lists rather
	 * than getting its own.
	 */
	public CMenuItems(CMenuItems another) {
		super(another.context);
		push(another);
	}
	public CMenuItems(Context context) {
		super(context);
		companyid = MyLogin.getInstance().company.companyid;
		menustatus="ON";
	}
	@Override
	public CMenuItems clone() {
		CMenuItems copy=new CMenuItems(context);
		copy.replaceBy(this);
		return copy;
	}
	/**
	 * Deep copy: toppings and materials are cloned only when the source list is non-empty,
	 * otherwise this item's own lists stay as they were. menuitemid is assigned before the
	 * material loop, so each cloned material points at the copied id.
	 */
	public void replaceBy(CMenuItems value){
		companyid = value.companyid;
			menuitemid = value.menuitemid;
			menuitemno = value.menuitemno;
			menuname = value.menuname;
			price = value.price;
			prices = value.prices;
			menugroupid = value.menugroupid;
			unitid = value.unitid;
			currencyunitid = value.currencyunitid;
			typeid = value.typeid;
			proid = value.proid;
			saleid=value.saleid;
			menustatus=value.menustatus;
			photoname=value.photoname;
			photo=value.photo;
			if(	value.MenuTOC!=null&&value.MenuTOC .size()>0){
				List<CCategories.MenuTOPCOM> NewMenuTM=new ArrayList<CCategories.MenuTOPCOM>();
				for(CCategories.MenuTOPCOM tp:value.MenuTOC)
					NewMenuTM.add(tp.clone());
				MenuTOC=NewMenuTM;
			}
			if(value.materials!=null&&value.materials.size()>0){
				List<CMaterialMenuItem> NewMater=new ArrayList<CMaterialMenuItem>();
				for(CMaterialMenuItem tp:value.materials){
					CMaterialMenuItem material=tp.clone();
					material.menuitemid=menuitemid;
					NewMater.add(material);
				}
				materials=NewMater;
			}
			report=value.report;
			lastmodify=value.lastmodify;
	}
	/**
	 * Shallow copy: MenuTOC and materials become the same list objects as in value, so later
	 * changes to one item's lists show in the other. report and lastmodify are not copied.
	 */
	public void push(CMenuItems value){

		companyid = value.companyid;
		menuitemid = value.menuitemid;
		menuitemno = value.menuitemno;
		menuname = value.menuname;
		price = value.price;
		prices = value.prices;
		menugroupid = value.menugroupid;
		unitid = value.unitid;
		currencyunitid = value.currencyunitid;
		typeid = value.typeid;
		proid = value.proid;
		saleid=value.saleid;
		menustatus=value.menustatus;
		photoname=value.photoname;
		MenuTOC=value.MenuTOC;
		materials=value.materials;

		photo=value.photo;
	}
	public static CMenuItems getByID(int iid){
		return MyMenus.getInstance().getMenu(iid);
	}
	String menunameEn = "";
	public String getNameEn(){
		// Computed once from the decoded name and then cached; after that, a later name change
		// does not update it.
		if (menunameEn == "" || menunameEn == null) {
			menunameEn=MyConvertFont.VNo(getMenuname());
		}
		return menunameEn;
	}
	String salename="";
	public String getSaleName(){
		// Caches the sale name after the first successful lookup; a saleid of -1 clears it. If the
		// lookup fails, the name stays empty and is looked up again on the next call.
		if (salename == "" && saleid != -1) {
			CSales s=CSales.getByID(saleid);
			if(s!=null)
				salename = s.getSalename();
		}else if (saleid == -1)
			salename="";
		return salename;
	}
	public double getCost(){
		double value=0;
		if(materials!=null){
			for(CMaterialMenuItem item:materials){
				CMaterials material=CMaterials.getByID(item.materialid);
				if(material!=null&&material.materialid==item.materialid ){
					value+=material.price*item.quantity;
				}
			}
		}
		return value;
	}
	/**
	 * Builds the JSON by hand. menuname and menuitemno are written in their stored encoded form,
	 * and numbers go through numToString.
	 */
	public String toJSONString() {
		String values="";

		values+="{\"companyid\":"+companyid+",";
		values+="\"menuitemid\":"+menuitemid+",";
		values+="\"menugroupid\":"+menugroupid+",";
		values+="\"menuname\":\""+menuname+"\",";
		values+="\"menustatus\":\""+menustatus+"\",";
		values+="\"menuitemno\":\""+menuitemno+"\",";
		values+="\"photoname\":\""+photoname+"\",";
		values+="\"price\":"+numToString(price)+",";
		values+="\"prices\":"+numToString(prices)+",";
		values+="\"unitid\":"+unitid+",";
		values+="\"typeid\":"+typeid+",";
		values+="\"currencyunitid\":"+currencyunitid+",";
		values+="\"saleid\":"+saleid+",";
		values+="\"proid\":"+proid+",";
		values+="\"menustatus\":\""+menustatus+"\",";
		values+="\"lastmodify\":\""+lastmodify+"\",";
		values+="\"materials\":[";
		if(materials!=null) {
			for (int i = 0; i < materials.size(); i++) {
				values += materials.get(i).toJSONString();
				if (i < materials.size() - 1)
					values += ",";
			}
		}
		values+="],";

		values+="\"topping\":[";
		if(MenuTOC!=null) {
			for (int i = 0; i < MenuTOC.size(); i++) {
				values += MenuTOC.get(i).toJSONString();
				if (i < MenuTOC.size() - 1)
					values += ",";
			}
		}
		values+="]";
		values+="}";
		return values;
	}
	/**
	 * Matches if the whole lowercased text occurs in the item number, the plain name or the name.
	 * Otherwise every space-separated word must occur in the plain name or the name. For example,
	 * "pho bo" fails as a whole against "Bo Pho" but passes word by word. Empty text always
	 * matches, because indexOf of "" is 0.
	 */
	public boolean indexOfText( String cm) {
		cm = cm.toLowerCase();

			if (getMenuitemno().toLowerCase().indexOf(cm) >= 0
					|| getNameEn().toLowerCase().indexOf(cm) >= 0
					||  getMenuname().toLowerCase().indexOf(cm) >= 0
            ) {
				return  true;
			} else {
				String[] keys = cm.split(" ");
				for (String key : keys) {
					if (getNameEn().toLowerCase().indexOf(key) < 0
							&& getMenuname().toLowerCase().indexOf(key) < 0
							) {
						return false;
					}
				}
			}
		return true;
	}
	/**
	 * Replaces the fields of an existing line with the same materialid instead of adding a
	 * duplicate.
	 */
	public void add(CMaterialMenuItem item){
		for(CMaterialMenuItem i:materials)
			if(i.materialid==item.materialid){
				i.replaceBy(item);
				return;
			}
		materials.add(item);
	}
	public void remove(CMaterialMenuItem item){
		materials.remove(item);
	}
	public boolean checkTopping(int refmenuitemid){
		if(MenuTOC!=null)
			for(CCategories.MenuTOPCOM item:MenuTOC){
			if(item.refmenuitemid==refmenuitemid)
				return true;
		}
		return false;
	}

	public void addTopping(int refmenuitemid){
		if(MenuTOC==null){
			MenuTOC=new ArrayList<>();
		}
		if(checkTopping(refmenuitemid)==false){
			MenuTOC.add(new CCategories.MenuTOPCOM(context,refmenuitemid));
		}
	}
	/**
	 * Removes only the first matching topping, then breaks before the loop can advance over the
	 * changed list.
	 */
	public void delTopping(int refmenuitemid){
		if(MenuTOC!=null){
			for(CCategories.MenuTOPCOM item:MenuTOC){
				if(item.refmenuitemid==refmenuitemid){
					MenuTOC.remove(item);
					break;
				}
			}
		}

	}
	//------------ check MenuBar
	int checkBar = -1;
	/**
	 * tblMenusBar lists items that are unchecked, so no row for this id means checked (true,
	 * checkBar 1). Any database error also lands on false with checkBar 0.
	 */
	public boolean getCheckMenuBar(Context context) {
		// co check bar hay khong
		try {
			SQLiteDatabase db = context.openOrCreateDatabase("local",
					Context.MODE_PRIVATE, null);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS tblMenusBar(menuitemid INTEGER);");
				String sql = "SELECT * FROM tblMenusBar WHERE menuitemid="
						+ menuitemid;
				Cursor c = db.rawQuery(sql, null);
				int n = c.getCount();
				c.close();
				if (n == 0) {
					db.close();
					checkBar = 1;
					return true;
				}
			} catch (Exception e) {
			}
			db.close();
		} catch (Exception e) {
		}
		checkBar = 0;
		return false;
	}
	/**
	 * Adds a row for this id, which marks it unchecked. Calling it twice adds a second row, and
	 * checkMenuBar deletes both.
	 */
	public void unCheckMenuBar(Context context) {
		// bo check bar
		try {
			SQLiteDatabase db = context.openOrCreateDatabase("local",
					Context.MODE_PRIVATE, null);
			String sql = "INSERT INTO tblMenusBar(menuitemid) VALUES("
					+ menuitemid + ")";
			db.execSQL(sql);
			db.close();
			checkBar = 0;
		} catch (Exception e) {
		}
	}
	public void checkMenuBar(Context context) {
		// check bar
		try {
			SQLiteDatabase db = context.openOrCreateDatabase("local",
					Context.MODE_PRIVATE, null);
			String sql = "DELETE FROM tblMenusBar WHERE menuitemid="
					+ menuitemid;
			db.execSQL(sql);
			db.close();
			checkBar = 1;
		} catch (Exception e) {
		}
	}


	/**
	 * Set by getView so setVisible can show or hide the last row built for this item.
	 */
	ViewGroup view=null;
	public  void setVisible(boolean value){
		if(view!=null)
			view.setVisibility(value?View.VISIBLE:View.GONE);
	}
	//------------ update menu items
	public void updateMenuStatus(final Context context, final String status,
								 final MyEvents eventOut) {

		// Posts menuitemid and status. Only when the server returns a non-empty reply does the
		// item take the new status and emit a lock or unlock command with the user email, keycode
		// and id, with "ON" meaning unlock. Errors are shown as a toast.
		String url = MyLogin.getInstance().getServer()
				+ "?action=RES_UPDATEMENUITEMSTATUS&keycode="
				+ MyLogin.getInstance().keycode;

		DoServerUrl serverUrl = new DoServerUrl(context, url, new EventDownload() {

			@Override
			public void onFinish(String data) {
				try {
					if (data != null && !data.equals("")) {
						 menustatus=status;
						if (status.equals("ON")) {
							String command = MyLogin.getInstance().user.email
									+ "|"
									+ MyLogin.getInstance().keycode
									+ "|menu|unlock|" + menuitemid;
							ZCloudSV.getInstance().emit("command", command);
						} else {
							String command = MyLogin.getInstance().user.email
									+ "|" + MyLogin.getInstance().keycode
									+ "|menu|lock|" + menuitemid;
							ZCloudSV.getInstance().emit("command", command);
						}
						if (eventOut != null)
							eventOut.OnSaved(CMenuItems.this);
					}
				} catch (Exception s) {
				}
			}

			@Override
			public void onError(String exception) {
				Until.showToast(context, exception);
			}

			@Override
			public void onStart(String dataCatch) {
			}
		});
		serverUrl.addParaPost("menuitemid", "" + menuitemid);
		serverUrl.addParaPost("status", "" + status);
		MyLogin.getInstance().doPost(serverUrl);
	}
	/**
	 * Inflates a row, fills it through renderView, and passes taps to eventOV as "ONTAP".
	 */
	public ViewGroup getView(final Context context, final MyEvents eventOV) {
		this.event=eventOV;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v =(ViewGroup)inflater.inflate(R.layout.a1_zapos_item_menu, null);
		renderView(v);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventOV != null) {
					eventOV.OnTap(CMenuItems.this, "ONTAP");
				}
			}
		});
		view=v;
		return v;
	}
	MyEvents event=null;
	public boolean locked = false;
	void renderView(ViewGroup v) {
		TextView lbName = (TextView) v.findViewById(R.id.lbName);
		TextView txtID = (TextView) v.findViewById(R.id.txtID);
		TextView txtPrice = (TextView) v.findViewById(R.id.txtPrice);
		TextView txtStatus = (TextView) v.findViewById(R.id.txtStatus);

		// The status "OF" shows the row as locked in red. Any other status shows it as ready,
		// followed by count.
		if (menustatus.equals("OF")) {
			lbName.setText(getMenuname());
			txtID.setText(context.getString(R.string.zapos_id) +": "+ getMenuitemno());
			txtStatus.setText(context.getString(R.string.zapos_locked));
			txtPrice.setText(""+DBAsync.numberFormat(price));
			txtStatus.setTextColor(Color.RED);


		} else {
			lbName.setText(getMenuname());
			txtID.setText(context.getString(R.string.zapos_id) +": "+ getMenuitemno());
			txtStatus.setText(context.getString(R.string.zapos_ready) + " (" + count
					+ ")");
			txtPrice.setText(""+DBAsync.numberFormat(price));


		}
	}
	Bitmap photo = null;
	/**
	 * In-memory bitmap. loadPhoto fills it from the SD card cache, and a successful local save
	 * clears it.
	 */
	public Bitmap getPhoto() {
		return photo;
	}

	/**
	 * Keeps a mutable copy in photoup, which marks a photo waiting for save to upload it.
	 */
	public void setPhoto(Bitmap v) {
		photo = v;
		photoup = v.copy(v.getConfig(), true);
	}

	/**
	 * Tries, in order, the in-memory bitmap, a placeholder when the item has no id or no photo
	 * name, the SD card folder "menuphoto"+companyid (caching the result in photo), and finally
	 * the server. Any exception falls back to the placeholder.
	 */
	public  void loadPhoto(ImageView imageview) {
		try {
			if (photo != null) {
				imageview.setImageBitmap(photo);
			} else if (menuitemid == -1 || photoname == null|| photoname.equals("")) {
				imageview.setImageResource(R.drawable.za_icon_nophoto);
			} else {
				if (photo != null) {
					imageview.setImageBitmap(photo);
				} else if (SDCardSave.CheckFileSdcard(imageview.getContext(),
						"menuphoto" + MyLogin.getInstance().company.companyid, photoname)) {
					Bitmap b = SDCardSave.GetBitmapFromSdcard(
							imageview.getContext(),
							"menuphoto" + MyLogin.getInstance().company.companyid, photoname);
					if (b != null) {
						imageview.setImageBitmap(b);
						photo = b;
					} else {
						load(imageview, photoname);
					}
				} else {
					load(imageview, photoname);
				}
			}
		} catch (Exception z) {
			imageview.setImageResource(R.drawable.za_icon_nophoto);
		}
	}
	/**
	 * Same lookup as the instance version, without the in-memory step or caching. Exceptions are
	 * swallowed, so the view keeps whatever it showed before.
	 */
	public static void loadPhoto(ImageView imageview,String  photoname) {
		try {
			if ( photoname == null|| photoname.equals("")) {
				imageview.setImageResource(R.drawable.za_icon_nophoto);
			} else {
				if (SDCardSave.CheckFileSdcard(imageview.getContext(),
						"menuphoto" + MyLogin.getInstance().company.companyid, photoname)) {
					Bitmap b = SDCardSave.GetBitmapFromSdcard(
							imageview.getContext(),
							"menuphoto" + MyLogin.getInstance().company.companyid, photoname);
					if (b != null) {
						imageview.setImageBitmap(b);
					} else {
						load(imageview, photoname);
					}
				} else {
					load(imageview, photoname);
				}
			}
		} catch (Exception z) {
		}
	}
	/**
	 * Names of 5 characters or fewer are ignored. For others, the server folder is the first five
	 * characters: "12345abc.jpg" is fetched from serverPhoto/menuphoto/12345/12345abc.jpg. A
	 * loaded bitmap is also written to the SD card so the next load finds it locally.
	 */
	static void load(final ImageView imageview, final String photoname) {
		if (photoname != null && photoname.length() > 5) {
			String fname = photoname.substring(0, 5);
			UrlImageViewHelper.setUrlDrawable(imageview, MyLogin.getInstance()
							.serverPhoto+"/menuphoto/" + fname + "/" + photoname,
					new UrlImageViewCallback() {

						@Override
						public void onLoaded(ImageView imageView,
											 Bitmap loadedBitmap, String url, boolean loadedFromCache) {
							try {
								if (loadedBitmap != null) {
									imageView.setImageBitmap(loadedBitmap);
									// lưu ra sdcard
									boolean kt = SDCardSave.SaveFileToSdcard(
											imageView.getContext(),
											"menuphoto" + MyLogin.getInstance()
													.company.companyid, photoname,
											loadedBitmap);
								} else
									imageView
											.setImageResource(R.drawable.za_icon_nophoto);
							} catch (Exception r) {
							}
						}
					});
		}
	}
	Bitmap photoup = null;
	/**
	 * Needs storage permission from the login activity. Scales the pending photo to a width of 240
	 * with the ratio kept, so 480×360 becomes 240×180. It then names the file from companyid,
	 * minute, second and epoch millis plus ".jpg". photo and photoup are cleared when the save
	 * succeeds or throws, but kept when the save fails or permission is missing.
	 */
	boolean savePhotoLocal() {
		try {
			if (photoup != null) {
				boolean Havepermission = SDCardSave
						.verifyPermissions(LoginActivity.getIntance());
				if (Havepermission) {
					int heightOut = 240 * photoup.getHeight() / photoup.getWidth();
					Bitmap bitmap = Until.resizeBitmap(photoup, 240, heightOut);

					Time time = new Time(Time.getCurrentTimezone());
					time.setToNow();
					photoname="";
					photoname+=""+MyLogin.getInstance().company.companyid+time.minute+""+time.second+time.toMillis(true)+".jpg";

					boolean kt = SDCardSave.SaveFileToSdcard(
											LoginActivity.getIntance(),
											"menuphoto" + MyLogin.getInstance()
													.company.companyid, photoname, bitmap);
					if (kt) {
						photo = null;
						photoup = null;
						return true;
					}
				}
			}
		} catch (Exception z) {
			photo = null;
			photoup = null;
			return false;
		}
		return false;
	}
	public void save(final MyEvents event) {
		// A negative id means a new item, which gets an id before it is serialized.
		if (menuitemid < 0)
			menuitemid = DBAsync.InitID();

			MyLogin.getInstance().doPost("tblMenuItems", "", toJSONString(), new CallBack() {

				@Override
				public void onFinish(Object result) {
					// A pending photo is uploaded 2 seconds after the item post finishes, through
					// a Handler bound to the thread that runs this callback.
					if (photoup != null) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {

								try {

										uploadPhoto();

								} catch (Exception z) {
								}
							}
						}, 2000);
					}

						if (event != null)
							event.OnSaved(CMenuItems.this);
				}

				@Override
				public void onError(Object error, String errorCatch) {
					if (event != null)
						event.OnFail(CMenuItems.this);
				}
			});
	}
	void uploadPhoto() {
		if (photoup != null) {
			// savePhotoLocal sets photoname, so the file path and the photoname parameter below
			// are read only after it has returned true.
			if(savePhotoLocal()) {
				String url = MyLogin.getInstance().getServer()
						+ "?action=RES_UPLOAD&keycode="
						+ MyLogin.getInstance().keycode;
				DoServerUrl serverUrl = new DoServerUrl(LoginActivity
						.getIntance(), url, new EventDownload() {

					@Override
					public void onFinish(String data) {
						Until.showToast(context,
								"Upload photo successfully!");
					}

					@Override
					public void onError(String exception) {
					}

					@Override
					public void onStart(String dataCatch) {
					}
				});
				serverUrl.addParaPost("key", "uploadmenuphoto");
				serverUrl.addParaPost("menuitemid", "" + menuitemid);
				String name = SDCardSave.getPathFromNameFolder("menuphoto"
						+ MyLogin.getInstance().company.companyid)
						+ "/"
						+ photoname;
				serverUrl.addParaPost("image", new File(name));
				serverUrl.addParaPost("photoname", photoname);
				MyLogin.getInstance().doPost(serverUrl);
			} else {
				photo=null;
				photoup=null;
			}
		}
	}
	/**
	 * Soft delete: the item is posted with status "DE", and the previous status is put back if the
	 * post fails.
	 */
	public void delete(final MyEvents e) {
		String state = menustatus;
			menustatus = "DE";
			MyLogin.getInstance().doPost("tblMenuItems", "", toJSONString(), new CallBack() {

				@Override
				public void onFinish(Object result) {
					if (e != null)
						e.OnDeleted(CMenuItems.this);
				}

				@Override
				public void onError(Object error, String errorCatch) {
					menustatus = state;
					if (e != null)
						e.OnFail(CMenuItems.this);
				}
			});
	}
}
