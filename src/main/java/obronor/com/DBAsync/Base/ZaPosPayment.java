/*
 * Payment record bound by Gson to JSON keys of the same names: buyer, currency and bank text, an
 * in-app pay value, a price and a day count.
 */
package obronor.com.DBAsync.Base;

import com.google.gson.annotations.SerializedName;

public class ZaPosPayment {
    @SerializedName("buyname")              public	String	buyname;
    @SerializedName("currency")             public	String	currency;
    @SerializedName("bankname")             public	String	bankname;
    @SerializedName("bankaddress")          public	String	bankaddress;
    @SerializedName("iappay")               public	String	iappay;
    @SerializedName("price")				public	double	price;
    @SerializedName("days")				    public	int	    days;

}
