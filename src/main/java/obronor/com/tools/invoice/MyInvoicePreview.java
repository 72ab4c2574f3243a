/*
 * Shows a full-screen preview of an order's bill. setOrder renders the order to a bitmap and shows
 * it, using the renderer that the first configured printer's bill type selects. Print lets the
 * user choose a printer and then prints the order. Share saves the bitmap as a PNG and sends it
 * through a share intent. Setting opens the printer list. The printer field is shared by all of
 * these paths and is reset on each setOrder. billImage keeps the last render.
 */
package obronor.com.tools.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.untils.Until;
import obronor.com.tools.printer.MyPrintersView;
import obronor.com.tools.printer.Printer;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChoosePrinter;

import java.util.List;

public class MyInvoicePreview extends BaseMainView {
	/**
	 * Inflates the preview layout hidden (GONE), binds its buttons and image, and makes it fill
	 * the parent. It stores the layout in mView before adding it to mainView.
	 */
	class MyInvoicePreNib {
		ImageView billPreview;
		ViewGroup vMain, vHeader, bSetting, bExit, bPrint, bShare;
		TextView lbCaption;

		public MyInvoicePreNib(Activity context, ViewGroup mainView) {
			mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_print_preview_nib, null);
			mView.setVisibility(View.GONE);

			vMain = (ViewGroup) mView.findViewById(R.id.vMain);
			vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);

			bSetting = (ViewGroup) mView.findViewById(R.id.bSetting);
			bExit = (ViewGroup) mView.findViewById(R.id.bExit);
			lbCaption = (TextView) mView.findViewById(R.id.lbCaption);

			bPrint = (ViewGroup) mView.findViewById(R.id.bPrint);
			bShare = (ViewGroup) mView.findViewById(R.id.bShare);
			billPreview = (ImageView) mView.findViewById(R.id.billPreview);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp);
			// A clickable overlay consumes touches, so taps do not reach the views underneath it.
			mView.setClickable(true);

			mainView.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}

	public COrders getOrder() {
		return order;
	}

	COrders order = null;
	MyInvoicePreNib view;
	MyPrintersView mMyPrintersView;

	Printer printer;
	Bitmap billImage = null;

	public MyInvoicePreview(final Activity context, ViewGroup mainView) {
		super(context);
		captionText = "Xem ho\u0301a \u0111\u01a1n tr\u01b0\u01a1\u0301c khi in".toUpperCase();
		view = new MyInvoicePreNib(context, mainView);
		List<Printer> lis = Printer.getPrinters(context);
		// If no printer is saved, this falls back to a placeholder printer with 0.2 margins, so
		// setOrder can still render a preview.
		if (lis != null && lis.size() > 0) {
			printer = lis.get(0);
		} else {
			printer = new Printer("PRINTNAME", 2);
			printer.vleft = 0.2;
			printer.vright = 0.2;
		}

		view.bExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setUnFocusExt();
			}
		});
		view.bSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSetting();
			}
		});

		view.bPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until setOrder has supplied an order. With no saved printers it
				// opens the settings instead of the chooser.
				if (order != null) {
					final List<Printer> list = Printer.getPrinters(context);
					if(list.size() < 1){
						openSetting();
					}else{
						// Anchors the chooser at the button's screen position, moved left by the
						// dialog's dp200 width.
						Point p = convertToScreenPoint(new Point(0, 0), v);
						int ww = (int) context.getResources().getDimension(R.dimen.dp200);
						DialogChoosePrinter dialog = new DialogChoosePrinter(context, list, new Point(p.x - ww, p.y), ww, new MyEvents() {
							@Override
							public void OnTap(Object object, String value) {
								// The chosen printer replaces the shared field that doPrint reads.
								// The delayed post runs the print after this tap handler has
								// returned.
								printer = (Printer) object;
								if(printer != null){
									new Handler().postDelayed(doPrint, 100);
								}
							}
						});
						dialog.show();
					}
				}
			}
		});

		view.bShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share works only after a render has set billImage. Any exception, including a
				// failed save, is shown as a toast.
				try {
					if(billImage != null){
						Uri uri = SDCardSave.SaveFileToUri(context, "ZaPOS", "ZAPOS_" + order.ordername + "_" + DBAsync.genaralNo() + ".png", billImage);
						if(uri != null){
							shareImageUri(uri);
						}
					}
				} catch (Exception e) {
					Until.showToast(context, e.getMessage());
				}
			}
		});
	}

	/**
	 * Sets the caption to the order name, adding the table name when it is non-empty. It then
	 * re-selects the first saved printer, which replaces one picked in the print dialog, and
	 * renders the preview.
	 */
	public void setOrder(COrders order) {
		this.order = order;
		if (order != null) {
			view.lbCaption.setText(order.ordername);
			if(order.getTablename() != null && !order.getTablename().equals("")){
				view.lbCaption.setText(order.ordername + " " + order.getTablename());
			}
		}
		List<Printer> lis = Printer.getPrinters(context);
		if (lis != null && lis.size() > 0) {
			printer = lis.get(0);
		}

		// A null order leaves the previous billImage and preview unchanged.
		if (order != null && printer != null) {
			String billtype = printer.getZaPaperSizeBill(context).billtype;
			// An "80KM" layout whose column_saleof field is hidden renders as "58". With that
			// column visible it renders on the 80 path.
			if(billtype.equals("80KM") && !printer.getZaPaperSizeBill(context).isVisible("column_saleof")){
				billtype = "58";
			}

			// Only "58" and "58Temp" use RenderPaper58. Every other bill type, known or not, uses
			// RenderPaper80.
			if (billtype.equals("58") || billtype.equals("58Temp")) {
				RenderPaper58 print = new RenderPaper58(context, printer.getZaPaperSizeBill(context));
				billImage = print.render(printer, order, null, "", 2.5f);
				view.billPreview.setImageBitmap(billImage);
			} else if (billtype.equals("80") || billtype.equals("80Temp")) {
				RenderPaper80 print = new RenderPaper80(context, printer.getZaPaperSizeBill(context));
				billImage = print.render(printer, order, null, "", 2.5f);
				view.billPreview.setImageBitmap(billImage);
			} else {
				RenderPaper80 print = new RenderPaper80(context, printer.getZaPaperSizeBill(context));
				billImage = print.render(printer, order, null, "", 2.5f);
				view.billPreview.setImageBitmap(billImage);
			}
		}
	}

	/**
	 * Sends the PNG as EXTRA_STREAM and grants the receiving app read access to the URI.
	 */
	private void shareImageUri(Uri uri){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/png");
		context.startActivity(intent);
	}
	
	/**
	 * Creates the printer list popup once, in dialog mode, and reuses it on later calls.
	 */
	public void openSetting(){
		if(mMyPrintersView == null){
			mMyPrintersView = new MyPrintersView(context, ZScreen.getInstance().getPopup());
			mMyPrintersView.isDialog = true;
		}
		mMyPrintersView.setFocusExt(this, true);
	}

	/**
	 * Rechecks printer and order because this runs after a delay. Print failures become toasts.
	 */
	Runnable doPrint = new Runnable() {

		@Override
		public void run() {
			try {
				if(printer != null && order != null){
					MyOrders.getInstance().print(printer, order);
				}
			} catch (Exception e) {
				Until.showToast(context, e.getMessage());
			}
		}
	};
}
