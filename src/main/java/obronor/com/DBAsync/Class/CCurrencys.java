/*
 * Currency units are held as beans whose fields use the server's JSON keys. Each bean serialises
 * itself with toJSONString and posts that text to the tblCurrencyUnits table through MyLogin,
 * reporting the outcome to an optional MyEvents listener. Deleting is a status change to "DE"
 * posted the same way, and the previous status is put back if the post fails. Static helpers look
 * currencies up through the DataCurrencys singleton, and getFlag maps the symbol to a PNG in the
 * app assets.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class CCurrencys extends IClass {
	
	public View view;
	
	@SerializedName("companyid")
	public int companyid = -1;
	@SerializedName("currencyunitid")
	public int currencyunitid = -1;
	@SerializedName("currencyname")
	String currencyname="";
	@SerializedName("currencysymbol")
	public String currencysymbol = "";
	 @SerializedName("exchangerate")
	public double exchangerate = 0;
	   @SerializedName("status")
		public String status = "ON";
	public String getCurrencyname() {
		return DeEncodeUrl(currencyname);
	}

	public void setCurrencyname(String value) {
		this.currencyname =  EncodeUrl( value);
	}
	   
	public CCurrencys(Context context) {
		super(context);
		
	}
	 
	/**
	 * Copies the other bean's context and its data fields; the view field is not copied.
	 */
	public CCurrencys(CCurrencys c) {
		super(c.context);
		this.replaceBy(c);
		
	}
	   
	/**
	 * Builds the JSON by string concatenation. Names and symbols pass through EncodeUrl, status is
	 * written verbatim, and the exchange rate goes through numToString instead of default double
	 * formatting.
	 */
	public String toJSONString() {
		String sql = "{";
		 
		sql += "\"companyid\":" + companyid + ",";
		   
		 			 
		sql += "\"currencyunitid\":" + currencyunitid + ",";
		   
		 			 
		sql += "\"currencyname\":" + "\"" +  EncodeUrl(currencyname) + "\",";
		   
		 			 
		sql += "\"currencysymbol\":" + "\"" +  EncodeUrl(currencysymbol) + "\",";
		   
		 			 
		sql += "\"exchangerate\":" + numToString(  exchangerate )+ ",";
		   
		sql += "\"status\":" + "\"" +  status + "\"";
		sql += "}";
		return sql;
	}
	
	public void replaceBy(CCurrencys object) {
	 		companyid = object.companyid;
		 		currencyunitid = object.currencyunitid;
		 		currencyname = object.currencyname;
		 		currencysymbol = object.currencysymbol;
		 		exchangerate = object.exchangerate;
		 		status = object.status;
		 	   
	}

	public static CCurrencys getByID(int id) {
		return DataCurrencys.getInstance().get(id);
	}
	public static String getNameByID(int id) {
		return DataCurrencys.getInstance().getName(id);
	}
	
/**
 * Picks the flag by symbol: "€" loads EUR.png, and any other symbol is used as the file name, so
 * "USD" loads USD.png. A missing asset raises IOException and yields null.
 */
public Bitmap getFlag(Context context){
		
		try {

			if (currencysymbol.equals("€"))
				return BitmapFactory.decodeStream(context.getAssets().open(
						"EUR.png"));
			return BitmapFactory.decodeStream(context.getAssets().open(
					currencysymbol + ".png"));
		} catch (IOException e) {
			return null;
		}
		
	}


	/**
	 * Sets status to "DE" before serialising so the posted JSON carries the delete flag. On error
	 * the saved status is restored; on success it stays "DE".
	 */
	public void delete(final MyEvents events) {
		final String tmpStatus = this.status;
		this.status = "DE";
		MyLogin.getInstance().doPost("tblCurrencyUnits", "", toJSONString(),
				 new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnDeleted(CCurrencys.this);
					}

					@Override
					public void onError(Object r, String result) {
						CCurrencys.this.status = tmpStatus;
						if (events != null)
							events.OnFail(CCurrencys.this);
					}

				});
	}
	public void save(final MyEvents events) {
		// A negative id, including the default -1, means the row is new, so it gets an id from
		// DBAsync.InitID before the post.
		if (currencyunitid < 0) {
			currencyunitid = DBAsync.InitID();
		}
		MyLogin.getInstance().doPost("tblCurrencyUnits", "", toJSONString(),
				 new CallBack() {
					@Override
					public void onFinish(Object result) {
						if (events != null)
							events.OnSaved(CCurrencys.this);
					}

					@Override
					public void onError(Object r, String result) {
						 
						if (events != null)
							events.OnFail(CCurrencys.this);
					}

				});
	}
}
