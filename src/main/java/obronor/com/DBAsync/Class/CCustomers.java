/*
 * Customer records are held as beans, with text fields stored in EncodeUrl form and read back
 * through decoding accessors. A bean is saved or soft-deleted by posting toJSONString to
 * tblCustomers through MyLogin, or written locally under the company's tblCustomers path through
 * Write. It can also render a contact row and filter itself against search text. The QR image
 * moves through a chain of fallbacks: the in-memory photo first, then an SD card copy, then a
 * download from the photo server. If the download fails once, the server is asked to render the
 * code and the load is retried, with the qrRendered flag limiting each failed load to a single
 * render request.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.MyConvertFont;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.urlimageviewhelper.UrlImageViewCallback;
import obronor.com.server.urlimageviewhelper.UrlImageViewHelper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CCustomers extends IClass {
	 
	   @SerializedName("companyid")
		public int companyid = -1;
	   @SerializedName("customerid")
		public long customerid = -1;
	   @SerializedName("accountpayid")
		public int accountpayid = -1;
	   
	/**
	 * customerno, fullname, address and telephone hold encoded text; use the getters and setters
	 * to work with plain values.
	 */
	@SerializedName("customerno")
	String customerno = "";
	@SerializedName("fullname")
	String fullname = "";
	@SerializedName("address")
	String address = "";
	@SerializedName("telephone")
	String telephone = "";
	@SerializedName("email")
	public String email = "";
	@SerializedName("sex")
	public int
	sex = 0;
	@SerializedName("groupid")
	public int
	groupid = -1;
	 @SerializedName("ibirthday")
	public String birthday = "00:00 1/1/1900"  ;
	 @SerializedName("itimebegin")
		public String timebegin = "00:00 1/1/2016"  ;
	 

	 @SerializedName("dateline")
	 public
	 String dateline = "__:__ __/__/____";
	 @SerializedName("bigcoin")
		public double bigcoin = 0;
	   @SerializedName("status")
		public String status = "ON";
 
	 @SerializedName("orders")
	 public List<COrders> orders = null;
	 
 
	 /**
	  * Local-only state: neither debt nor locked is serialised or copied by replaceBy.
	  */
	 public double debt = 0;
	   public boolean locked = false;
	public CCustomers(Context context) {
		super(context);
	}
	public CCustomers(Context context,long customerid) {
		super(context); 
		this.customerid = customerid;
		
	}
	/**
	 * Set by getView and the event constructor; setVisible and the QR error path use them later.
	 */
	ViewGroup view = null;
	MyEvents event = null;
	
	public CCustomers(Context context, MyEvents event) {
		super(context);
		this.event = event;
	}
	public CCustomers(CCustomers c) {
		super(c.context);
		this.replaceBy(c);
	}
	 
	public String getCustomerno() {
		return DeEncodeUrl(customerno);
	}
	public void setCustomerno(String value) {
		this.customerno =  EncodeUrl( value);
	}
	public String getFullname() {
		return DeEncodeUrl(fullname);
	}
	public void setFullname(String value) {
		this.fullname =  EncodeUrl( value);
	}
	public String getAddress() {
		return DeEncodeUrl(address);
	}
	public void setAddress(String value) {
		this.address= EncodeUrl( value);
	}
	public String getTelephone() {
		return DeEncodeUrl(telephone);
	}
	public void setTelephone(String value) {
		this.telephone = EncodeUrl(value);
	}
	/**
	 * Cached transliteration of the full name, filled on the first getNameEn call. setFullname
	 * does not reset it, so a later name change keeps the old value here.
	 */
	private String fullnameEn = "";
	public String getNameEn() {
				
			if (fullnameEn == "" ||fullnameEn ==null)
			fullnameEn = MyConvertFont.VNo(getFullname());
			return fullnameEn;
		}
	
	@Override
	public CCustomers clone(){
		CCustomers c = new CCustomers(context);
		c.replaceBy(this);
		return c;
	}
	 
	/**
	 * orders is assigned by reference, so both beans share one list. debt, locked, view, event and
	 * the QR cache are not copied.
	 */
	public void replaceBy(CCustomers o) {
		companyid = o.companyid;
		customerid = o.customerid;
		accountpayid = o.accountpayid;
		customerno = o.customerno;
		fullname = o.fullname;
		address = o.address;
		telephone = o.telephone;
		email = o.email;
		sex = o.sex;
		groupid = o.groupid;
		birthday = o.birthday;
		dateline = o.dateline;
		timebegin = o.timebegin;
		
		bigcoin = o.bigcoin;
		this.orders = o.orders;
		status = o.status;
	
	}
	
	/**
	 * groupid is sent under the key customergroupid, and customerid is sent again as cloudid.
	 * timebegin, dateline and orders are not included, and birthday is written without encoding.
	 */
	public String toJSONString() {
		String sql = "{";
 
		sql += "\"companyid\":" + companyid + ",";
		sql += "\"customerid\":" + customerid + ",";
		sql += "\"accountpayid\":" + accountpayid + ",";
		sql += "\"customergroupid\":" + (groupid) + ",";
		sql += "\"customerno\":" + "\"" +  EncodeUrl(customerno) + "\",";
		sql += "\"fullname\":" + "\"" +  EncodeUrl(fullname) + "\",";
		sql += "\"address\":" + "\"" +  EncodeUrl(address) + "\",";
		sql += "\"telephone\":" + "\"" + EncodeUrl(telephone) + "\",";
		sql += "\"email\":" + "\"" + EncodeUrl(email) + "\",";
		sql += "\"ibirthday\":" + "\"" + birthday + "\",";
		 
		sql += "\"sex\":" + sex + ",";
		 
		sql += "\"bigcoin\":" + bigcoin + ",";
		 
		sql += "\"status\":" + "\"" + status + "\",";
		sql += "\"cloudid\":" +  customerid ;
		sql += "}";
		return sql;
	}
	 
 
	 
	/**
	 * Refuses to write without a company (negative companyid). A missing customer id is filled
	 * from id() first. For example, company 3 and customer 42 are written under "3/tblCustomers"
	 * with key "42".
	 */
	@Override
	public boolean Write(Context context) {
		if (companyid < 0) {
			return false;
		}
		if (this.customerid < 0) {
			customerid = id();
		}
		return super.Write(context, companyid + "/tblCustomers", "" + customerid,
				toJSONString());
	}

	/**
	 * Does nothing until getView has built a row. GONE also removes the row from layout, not just
	 * from sight.
	 */
	public void setVisible(boolean value) {
		if (view != null) {
			 view.setVisibility(value?View.VISIBLE:View.GONE);
			
		}
		
	}

	/**
	 * Only the field values are lower-cased, so callers must pass strFilter already in lower case.
	 * customerno is matched in its stored encoded form, while name, phone and address are matched
	 * after decoding. Returns true on the first hit.
	 */
	public boolean indexOfText(String strFilter) {
		if (customerno.toLowerCase().indexOf(strFilter) >= 0)
			return true;
		if (getNameEn().toLowerCase().indexOf(strFilter) >= 0)
			return true;
		if (getFullname().toLowerCase().indexOf(strFilter) >= 0)
			return true;
		if (getTelephone().toLowerCase().indexOf(strFilter) >= 0)
			return true;
		if (getAddress().toLowerCase().indexOf(strFilter) >= 0)
			return true;
		if (email.toLowerCase().indexOf(strFilter) >= 0)
			return true;
		 
		
		return false;
	}

	/**
	 * Keeps the event for later use by renderQRCode's error path and keeps the row for setVisible.
	 */
	public ViewGroup getView(final Context context, final MyEvents event) {
		this.event = event;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup a = (ViewGroup) inflater.inflate(
				R.layout.a1_zapos_item_contacts, null);
		renderView(a);
		a.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event != null) {
					event.OnTap(CCustomers.this, "");
				}
				
			}
		});
		view = a;
		return a;
	}

	void renderView( ViewGroup v) {
		ViewGroup a = v;
		TextView lbName = ((TextView) a.findViewById(R.id.lbName));
		TextView txtPhone = (TextView) a.findViewById(R.id.txtPhone);
		TextView txtAddress = (TextView) a.findViewById(R.id.txtAddress);
		TextView txtBigcoin = (TextView) a.findViewById(R.id.txtBigcoin);
		
		lbName.setText(getFullname());
		txtPhone.setText(getTelephone());
		txtAddress.setText(getAddress());
		// The coin balance is formatted by DBAsync.numberFormat and given a " coin" suffix.
		txtBigcoin.setText(DBAsync.numberFormat(bigcoin) + " coin");
	}

	public void save(final MyEvents events) {
		// Saving always sets status back to "ON", so a bean marked "DE" by delete is revived by a
		// later save.
		status = "ON";
		if (customerid < 0  ) {
			customerid = DBAsync.InitID();
		}

		MyLogin.getInstance().doPost("tblCustomers", "", toJSONString(),
				(CallBack) new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnSaved(CCustomers.this);
					}

					@Override
					public void onError(Object r, String result) {
						if (events != null)
							events.OnFail(CCustomers.this);
					}

				});
	}

	

	public void delete(final MyEvents events) {
        // On a failed post the previous status is restored; a successful delete leaves this bean
        // at "DE".
        final String tmpStatus = this.status ;
		this.status = "DE";
		MyLogin.getInstance().doPost("tblCustomers", "", toJSONString(),
				(CallBack) new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnDeleted(CCustomers.this);
					}

					@Override
					public void onError(Object r, String result) {
						CCustomers.this.status = tmpStatus;
						if (events != null)
							events.OnFail(CCustomers.this);
					}

				});
	}
	 /**
	  * photo caches the decoded QR bitmap for this bean. qrRendered tells the download callback
	  * that a server render has already been tried.
	  */
	 Bitmap photo = null;
	 boolean qrRendered = false;

		/**
		 * Tries the cached bitmap first. When companyid is unset or customerno is empty, the image
		 * is cleared instead. Any exception is swallowed, leaving the view unchanged.
		 */
		public void loadQRPhoto(ImageView imgPhoto) {
			try {
				if (photo != null) {
					imgPhoto.setImageBitmap(photo);
					return;
				}
				if (companyid != -1 && customerno != null && !customerno.equals("")) {

					if (photo != null) {
						imgPhoto.setImageBitmap(photo);
						return;
					}
					// The SD card folder is named after the logged-in company's id, not this
					// bean's companyid, while the file name uses the decoded customer number, for
					// example "CQR_<customerno>.png".
					if (SDCardSave.CheckFileSdcard(imgPhoto.getContext(),
							"" + MyLogin.getInstance().company.companyid, "CQR_"
									+ getCustomerno() + ".png")) {
						Bitmap bitmap = SDCardSave.GetBitmapFromSdcard(
								imgPhoto.getContext(),
								"" + MyLogin.getInstance().company.companyid, "CQR_"
										+ getCustomerno() + ".png");
						if (bitmap != null) {
							imgPhoto.setImageBitmap(bitmap);
							photo = bitmap;
						} else {
							// The file exists but did not decode, so the load falls through to the
							// network path.
							loadQRCode(imgPhoto);
						}
						return;
					}
					loadQRCode(imgPhoto);
				} else {
					imgPhoto.setImageBitmap(null);
				}
			} catch (Exception e) {

			}}
	
	/**
	 * Asks the server to render this customer's QR code, sending the session keycode in the URL
	 * and customerid as a POST parameter.
	 */
	void renderQRCode(final ImageView imgQR) {

		DoServerUrl doUrl = new DoServerUrl(imgQR.getContext(),
				MyLogin.getInstance().getServer()
						+ "?action=RES_RENDERQROFCUSTOMER&keycode="
						+ MyLogin.getInstance().keycode, new EventDownload() {

					@Override
					public void onStart(String dataCatch) {

					}

					@Override
					public void onFinish(String sdata) {
						// A non-null reply sets qrRendered and restarts the load chain, so the
						// next download failure does not trigger another render.
						if (sdata != null) {

							try {
								qrRendered = true;
								loadQRPhoto(imgQR);
							} catch (Exception e) {

							}

						}
					}

					@Override
					public void onError(String er) {
						// Errors are shown as a long Toast and passed to the event stored by
						// getView or the constructor, if one is set.
						Toast.makeText(imgQR.getContext(), er,
								Toast.LENGTH_LONG).show();
						if (event != null)
							event.OnFail(CCustomers.this);
					}
				});
		doUrl.addParaPost("customerid", ""+customerid);
		 
		MyLogin.getInstance().doPost(doUrl);
	}

	/**
	 * Downloads from serverPhoto/qrcode/<companyid>/customers/<customerno>.png, using this bean's
	 * companyid in the URL.
	 */
	void loadQRCode(ImageView imgQR) {

		try {
			if (photo != null) {
				imgQR.setImageBitmap(photo);
				return;
			}
			if (customerno == null || customerno.length() <= 0)
				return;
			final String imgName = "" + companyid;

			UrlImageViewHelper.setUrlDrawable(imgQR, MyLogin.getInstance()
					.serverPhoto
					+ "/qrcode/" + imgName + "/customers/" +  getCustomerno()+ ".png",
					new UrlImageViewCallback() {

						@Override
						public void onLoaded(ImageView imageView,
								Bitmap loadedBitmap, String url,
								boolean loadedFromCache) {
							// On success the bitmap is cached in memory and saved to the SD card,
							// so later calls to loadQRPhoto skip the network. If the save throws,
							// the memory cache is cleared.
							if (loadedBitmap != null) {
								try {
									photo = loadedBitmap;
									imageView.setImageBitmap(photo);
									SDCardSave.SaveFileToSdcard(
											imageView.getContext(),
											"" + MyLogin.getInstance()
													.company.companyid, "CQR_"
													+ getCustomerno() + ".png",
											loadedBitmap);
								} catch (Exception e) {
									photo = null;
								}
							} else {
								// The first failure requests a server render. A failure after a
								// render only resets the flag. In both cases the flag ends false
								// and the image is cleared until the render callback reloads it.
								if (!qrRendered)
									renderQRCode(imageView);
								qrRendered = false;
								imageView.setImageBitmap(null);
							}
						}

					});

		} catch (Exception e) {
			 // Any exception while starting the download also falls back to a server render, and
			 // the memory cache is cleared.
			 renderQRCode(imgQR);
			 
			photo = null;

		}

	}
}
