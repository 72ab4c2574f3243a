/*
 * Holds the state for rendering one bill (order, items, guest, paper layout, paging counters) and
 * provides helpers that fit or wrap text to a pixel width by measuring it with a Paint.
 * getCustomer resolves the customer to print and caches it in _customer. getDebitvalue reads only
 * that cache.
 */
package obronor.com.tools.invoice;

import android.content.Context;
import android.graphics.Paint;

import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class IRender {
	CCustomers _customer = null;

	/**
	 * Looks the customer up by order.customerid and falls back to order.customer when the lookup
	 * fails and the id is non-negative. It then drops negative ids and a few fixed walk-in names.
	 * A null result is not cached, so each call repeats the lookup.
	 */
	CCustomers getCustomer() {
		if(_customer == null){
			if(order != null){
				_customer = DataCustomers.getInstance().getCustomer(order.customerid);
				if(_customer == null && order.customerid >= 0){
					_customer = order.customer;
				}
			}

			// walk-in customers are not printed
			if(_customer != null){
				if(_customer.customerid < 0 || _customer.getFullname().equals("KH\u00c1CH L\u1eba") || _customer.getFullname().equals("KHACH LE") || _customer.getFullname().equals(context.getString(R.string.zapos_flt))){
					_customer = null;
				}
			}
		}
		return _customer;
	}
	
	/**
	 * Does not call getCustomer, so this returns 0 until getCustomer has cached a customer, and
	 * also when that customer was cleared as walk-in.
	 */
	double getDebitvalue() {
		if(_customer != null){
			return _customer.debt;
		}else{
			return 0;
		}
	}

	CGuestOrders guest;
	Context context;
	ZaPaperSizeBill PaperSize;

	List<COrdersMenuItems> Items;
	COrders order;
	double debitvalue;

	boolean isFooterPrint = true;
	int page = 0;
	int indexItem = 0;
	
	int indexGuest = -1;
	int imageHeight = 0;

	public IRender(Context context, ZaPaperSizeBill paper) {
		this.context = context;
		PaperSize = paper;
	}

	/**
	 * Tries whole sizes from MaxFontSize down to MinFontSize and keeps the first whose width is
	 * strictly below Container_Width. Example: widths 50 at size 12 and 45 at size 11 in a 48 px
	 * container give size 11. If nothing fits, the result is the MinFontSize paint or
	 * OriginalFont. If MaxFontSize is below MinFontSize, testFont stays null.
	 */
	public Paint GetAdjustedFont(String GraphicString, Paint OriginalFont, int Container_Width, int MaxFontSize, int MinFontSize, boolean smallestOnFail) {
		Paint testFont = null;
		for (int ii = MaxFontSize; ii >= MinFontSize; ii--) {
			testFont = new Paint();
			testFont.setTypeface(OriginalFont.getTypeface());
			testFont.setTextSize(ii);
			if (Container_Width > (int) testFont.measureText(GraphicString)) {
				return testFont;
			}
		}

		if (smallestOnFail) {
			return testFont;
		} else {
			return OriginalFont;
		}
	}

	/**
	 * Greedy wrap on single spaces: a word is appended while the line stays below Width. A word
	 * wider than Width on its own still gets a line of its own, unsplit.
	 */
	public List<String> Wordwrapped(String original, float Width, Paint f) {

		List<String> output = new ArrayList<>();

		String[] intext_split = original.split(" ");
		String Line = "";
		for (String word : intext_split) {
			int len = (int) f.measureText(Line + " " + word);
			if (len < Width) {
				Line += " " + word;
			} else {
				// Before any word is taken, Line is still the initial literal, so an empty first
				// line is never added.
				if (Line != "") {
					output.add(Line.trim());
				}
				Line = word;
			}
		}
		if (Line != "") {
			output.add(Line.trim());
		}
		return output;
	}
}
