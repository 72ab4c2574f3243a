/*
 * Draws an order's items onto a bitmap ticket and sends it to a printer. A separate dialog form
 * previews a bill image and shares it as a PNG. The two item constructors copy the caller's item
 * list and look the order up by id. They also take the earliest call time among the items as the
 * printed time. print() asks the given printer for a paper layout, draws on a white page-sized
 * canvas in the style chosen by the layout's print type, crops the page to the height used, and
 * forwards the printer's save or failure result to the listener from setEvents. A field font size
 * of exactly 1 is replaced in place with a per-layout default before drawing, and Wordwrapped and
 * GetAdjustedFontSize are the measuring helpers the layouts call.
 */
package obronor.com.tools.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.DataParts;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.SDCardSave;
import obronor.com.tools.printer.PrinterBar;
import obronor.com.view.BaseMainView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTicket extends BaseMainView {
    /**
     * Printer list cached by onReloadData on its first call. print() does not read it; it receives
     * its target printer as a parameter instead.
     */
    List<PrinterBar> printers;
    /**
     * Printer the ticket goes to. The dialog constructor picks the first configured one or builds
     * a fallback, and print() overwrites it with its argument before any margin or font value is
     * read.
     */
    PrinterBar printer;
    /**
     * Paper layout fetched from the printer at the start of each print. Its print type selects the
     * layout branch, and its named fields supply visibility, template text, font size and
     * alignment for every printed element.
     */
    ZaPaperSizeBar PaperSize;

    /**
     * Order looked up by id in the item constructors. While it is null, as after the dialog
     * constructor, print() returns without drawing or printing anything.
     */
    public COrders order = null;
    /**
     * The constructors copy the caller's list into a new ArrayList, so adding or removing entries
     * in either list leaves the other unchanged. The item objects themselves are shared, so
     * setting barapply in print() is visible to the caller.
     */
    public List<COrdersMenuItems> Items;
    /**
     * Bill count appended in parentheses to the order or table name in layout 3 when it is
     * non-zero. The four-argument constructor leaves it at 0, which suppresses the suffix.
     */
    double qtyofbill = 0f;
    /**
     * Denominator of the "quantity/total" text printed by layouts 33, 4, 8 and 1; an item quantity
     * of 2 with a total of 5 prints "2/5" after numberFormat. It stays 0 with the four-argument
     * constructor.
     */
    double qtyofitem = 0;
    /**
     * Call time shown on the ticket. It is the earliest getTimecall among the items, or the
     * construction time when the list is empty or no call time is earlier than now.
     */
    Date timePrint = null;
    /**
     * Preview overlay views, created only by the dialog constructor; the item constructors leave
     * this null.
     */
    MyTicketNib view;
    /**
     * Listener that receives this ticket as sender when the printer reports the image saved or
     * failed. While it is null, those results are dropped.
     */
    MyEvents events = null;

    /**
     * The field is read when the printer calls back, not when print() starts, so a listener set
     * after print() still receives results that arrive later.
     */
    public void setEvents(MyEvents value) {
        events = value;
    }


    /**
     * Builds a ticket for the given items of an order. timePrint starts at the current time and is
     * lowered to each earlier call time, so items called ten and twenty-five minutes ago print the
     * time of the older one.
     */
    public MyTicket(Context context, long orderid, boolean lockmenu, List<COrdersMenuItems> items) {
        // The cast requires an Activity; any other Context makes construction fail with
        // ClassCastException.
        super((Activity) context);
        this.Items = new ArrayList<>();
        this.Items.addAll(items);
        order = MyOrders.getInstance().getByID(orderid);
        timePrint = DBAsync.getDateTimeNow();
        for (COrdersMenuItems item : items) {
            // Every item needs a non-null call time, because Date.after throws
            // NullPointerException when given null.
            if (timePrint.after(item.getTimecall())) {
                timePrint = item.getTimecall();
            }
        }


    }

    /**
     * Same as the four-argument constructor, and also stores the per-item total and the bill count
     * that some layouts print.
     */
    public MyTicket(Context context, long orderid, boolean lockmenu, List<COrdersMenuItems> items, double qtyofitem, double qtyofbill) {
        super((Activity) context);
        this.Items = new ArrayList<>();
        this.Items.addAll(items);
        order = MyOrders.getInstance().getByID(orderid);
        this.qtyofitem = qtyofitem;
        this.qtyofbill = qtyofbill;
        timePrint = DBAsync.getDateTimeNow();
        // Iterates the copied list, which holds the same item objects as the argument, so the
        // earliest call time found matches the other constructor's scan.
        for (COrdersMenuItems item : Items) {
            if (timePrint.after(item.getTimecall())) {
                timePrint = item.getTimecall();
            }
        }


    }

    /**
     * Dialog form: builds the preview overlay inside screen and wires its buttons. It sets no
     * order or items, so print() on an instance built this way returns at once.
     */
    public MyTicket(Activity context, ViewGroup screen) {
        super(context);
        this.captionText = "";
        this.isDialog = true;
        view = new MyTicketNib(context, screen);

        // This local list hides the printers field, which stays null until onReloadData runs.
        List<PrinterBar> printers = PrinterBar.getPrinters(context);
        if (printers != null && printers.size() > 0) {
            this.printer = printers.get(0);
            // Only a type-1 printer among the configured ones gets fixed margins of 0.1. print()
            // turns these into (int)(0.1 × 78.7402) = 7 dots per side, while other types keep
            // their configured margins.
            if (this.printer.type == 1) {
                this.printer.vleft = 0.1d;
                this.printer.vright = 0.1d;
            }
        } else {
            // With no configured printer, a type-2 printer is created with the same 0.1 margins. A
            // printer of that type passes the type check in print() without needing a device.
            this.printer = new PrinterBar(context, "PRINTNAME", 2);
            printer.vleft = 0.1d;
            printer.vright = 0.1d;
        }
        // Exit and Back both call setUnFocusExt and so behave the same.
        view.bExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                COrders order = MyTicket.this.order;
            }
        });
        // Share captures the preview image, saves it as a PNG and offers it to other apps through
        // the system share sheet.
        view.bShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When SDCardSave reports missing storage permission, the click stops here and
                // nothing is saved.
                if (!SDCardSave.verifyPermissions(context))
                    return;

                try {
                    // Enabling and building the drawing cache captures the preview view, as
                    // currently drawn, into a bitmap that the save call below writes out.
                    view.billPreview.setDrawingCacheEnabled(true);
                    view.billPreview.buildDrawingCache();
                    Bitmap bm = view.billPreview.getDrawingCache();

                    File pictureFile = Environment.getExternalStorageDirectory();

                    // Saves under a "zapos" folder on external storage, with a file name built
                    // from DBAsync.genaralNo(). A null Uri means nothing was saved, and sharing is
                    // skipped.
                    Uri uri = SDCardSave.SaveFileToUri(context, pictureFile.getAbsolutePath() + "/zapos/", "zapos_" + DBAsync.genaralNo() + ".png", bm);
                    if (uri != null) {
                        shareImageUri(uri);
                    }
                } catch (Exception e) {
                    // Any exception from capture, save or share is shown as a short toast of its
                    // message. String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    Toast.makeText(context, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Starts an ACTION_SEND chooser flow for a PNG at the given Uri, using the context held by
     * BaseMainView.
     */
    private void shareImageUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read-grant flag lets the receiving app open a content Uri it would otherwise have no
        // access to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        context.startActivity(intent);
    }

    @Override
    public void onReloadData() {
        // The list is loaded only once. Later reloads keep the first result even if the printer
        // configuration has changed since.
        if (printers == null) {
            printers = PrinterBar.getPrinters(context);
        }

    }

    /**
     * Holds the views of the print-preview layout. Constructing it inflates the layout, stores it
     * in the outer mView and attaches it to the given screen.
     */
    class MyTicketNib {
        ViewGroup vMain;
        ViewGroup vHeader;

        ViewGroup bExit;
        ViewGroup bBack;
        ViewGroup bShare;
        ViewGroup bPrint;

        ImageView billPreview;

        public MyTicketNib(final Activity context, ViewGroup screen) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's XML layout params are not applied; the
            // match-parent params set below take their place.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_print_preview_nib, null);
            // Starts hidden and stays GONE until other code makes it visible.
            mView.setVisibility(View.GONE);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);

            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            bExit = (ViewGroup) mView.findViewById(R.id.bExit);

            bPrint = (ViewGroup) mView.findViewById(R.id.bPrint);
            bShare = (ViewGroup) mView.findViewById(R.id.bShare);
            billPreview = (ImageView) mView.findViewById(R.id.billPreview);

            // The overlay fills its parent in both directions.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Being clickable, the overlay consumes taps on its empty areas, so they do not reach
            // the views underneath it.
            mView.setClickable(true);

            // Attached right away, still hidden; ZScreen.applyScreenSize then runs on the attached
            // view.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);

        }
    }

    /**
     * Draws the current order and items in the style of the given printer's layout and sends the
     * cropped image to that printer. It does nothing when order is null or the printer fails the
     * type check.
     */
    public void print(PrinterBar printer) {
        if (order == null)
            return;

        // Stored before drawing because the margin and font calculations below read this.printer,
        // not the parameter.
        this.printer = printer;
        // && binds tighter than ||, so the device check applies only to types -1 and 0, and any
        // type of 2 or more passes without a device. Type 1, or -1 and 0 without a device, draws
        // and prints nothing.
        if ((printer.type == -1 || printer.type == 0) && printer.device != null || printer.type >= 2) {
            PaperSize = printer.getZaPaperSizeBar(this.context);

            // the paper size and the margins are converted to dots at this scale
            float scale = 2;
            // Paper size is converted to dots by multiplying by 3.93701 and the scale of 2. A
            // paper width of 48 gives 48 × 7.87402 = 377.95, truncated to 377 dots.
            double dotsPerPaperUnit = 3.9370100000000003 * scale;
            int pWidth = (int) (PaperSize.width * dotsPerPaperUnit);
            int pHeight = (int) (PaperSize.height * dotsPerPaperUnit);

            // Margins use ten times the paper factor: a margin of 0.1 gives (int)(0.1 × 2 ×
            // 39.3701) = 7 dots, and 0.25 gives 19.
            double dotsPerMarginUnit = scale * 39.3701;
            int left = (int) (this.printer.vleft * dotsPerMarginUnit);
            int right = (int) (this.printer.vright * dotsPerMarginUnit);

            // Added to every line height and passed to the field paints. A printer font size of 5
            // adds nothing, 8 adds 3 dots per line, and sizes below 5 shrink every line.
            int fontOffset = this.printer.fontsize - 5;

            // The page is first drawn at the full paper height and cropped to the used height
            // after the switch. RGB_565 has no alpha channel, and its initial zero pixels are
            // black, hence the white fill below.
            Bitmap imageL = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(imageL);
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            background.setStrokeWidth(1);
            // Fills the whole page white so that every area left undrawn prints blank.
            canvas.drawRect(0, 0, pWidth, pHeight, background);

            // Black paint of width 1, used only for separator lines; all text is drawn with each
            // field's own paint.
            Paint fonts = new Paint();
            fonts.setColor(Color.BLACK);
            fonts.setStrokeWidth(1);

            ZaFieldPrint field;
            // Running baseline y of the next line, in dots. Every branch sets it, and its final
            // value becomes the cropped page height.
            float top;

            // Each case draws one ticket style selected by the layout's print type. Any other type
            // falls to default and produces a blank page 20 dots high.
            switch (PaperSize.printtype) {
                // Layout 33: a single label with the table name, an optional order note, the first
                // item's quantity over the total, and its menu name; further items are not
                // printed.
                case 33: {
                    field = PaperSize.getField("tablename");
                    // A size of exactly 1 becomes 12. The new size is written into the layout's
                    // field object, so later reads of that field see 12.
                    if (field.TextFont.getSize() == 1)
                        field.TextFont.size = 12;

                    // An empty table name is replaced by the uppercase take-away string.
                    String tableName = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                    field.getPaint(fontOffset, scale).measureText(tableName);
                    // The table name's baseline y equals the left margin, so the top and side
                    // margins match; with a 7-dot margin it sits at x 7, y 7.
                    canvas.drawText(tableName, left, left, field.getPaint(fontOffset, scale));
                    top = left;

                    // A note goes 22 dots lower in the timecall field's style, and the quantity
                    // text then shares the note's baseline instead of the table name's.
                    if (order.getDescription() != null && order.getDescription() != "") {
                        ZaFieldPrint noteField = PaperSize.getField("timecall");
                        if (noteField.TextFont.getSize() == 1)
                            noteField.TextFont.size = 11;

                        canvas.drawText(order.getDescription(), left, top + 22, noteField.getPaint(fontOffset, scale));
                        top += 22;
                    }

                    if (Items.size() > 0) {
                        field = PaperSize.getField("menuname");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        COrdersMenuItems item = Items.get(0);
                        // Example: quantity 1 with qtyofitem 3 prints "1/3", each number formatted
                        // by DBAsync.numberFormat.
                        String qtytext = DBAsync.numberFormat(item.quantity) + "/" + DBAsync.numberFormat(qtyofitem);
                        // Right-aligned: x = pWidth − right − text width, so the text ends at the
                        // right margin, e.g. 377 − 7 − 30 = 340.
                        canvas.drawText(qtytext, pWidth - right - (int) field.getPaint(fontOffset, scale).measureText(qtytext), top, field.getPaint(fontOffset, scale));

                        // The menu name starts 33 dots lower. Its width limit subtracts the left
                        // margin twice, so the right margin setting does not affect wrapping here.
                        top += 33;
                        double maxwidth = pWidth - left * 2;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, left + 2, top, field.getPaint(fontOffset, scale));
                            top += 28.16F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                canvas.drawText(line, left + 2, top, field.getPaint(fontOffset, scale));
                                top += 25.3F;
                            }
                        }
                    }
                }
                break;

                // Layout 4: two labels side by side, the first item in the left half and the
                // second in the right; items after the second are not printed.
                case 4: {
                    // With perfont 22, the quantity baseline is pHeight − 33, near the bottom
                    // edge.
                    double perfont = 22;
                    if (Items.size() > 0) {
                        //left print
                        field = PaperSize.getField("menuname");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        COrdersMenuItems item = Items.get(0);
                        String tableName = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        field.getPaint(fontOffset, scale).measureText(tableName);
                        canvas.drawText(tableName, left, left, field.getPaint(fontOffset, scale));

                        String qtytext = DBAsync.numberFormat(item.quantity) + "/" + DBAsync.numberFormat(qtyofitem);
                        int len = (int) field.getPaint(fontOffset, scale).measureText(qtytext);
                        // Integer division: an odd width such as 377 gives half 188.
                        int half = pWidth / 2;
                        // The left label's quantity is right-aligned against the middle of the
                        // page: x = half − right − width.
                        canvas.drawText(qtytext, half - right - len, (float) (pHeight - perfont * 1.5), field.getPaint(fontOffset, scale));

                        // The menu name starts 28.16 dots below the table name's baseline.
                        float lineTop = left + 28.16F;
                        // The width limit subtracts both margins and the quantity's width from the
                        // half page: half 188, margins 7, quantity 40 gives 134 dots.
                        double maxwidth = half - left - right - len;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, left + 2, lineTop, field.getPaint(fontOffset, scale));
                            top = lineTop + 28.16F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                canvas.drawText(line, left + 2, lineTop, field.getPaint(fontOffset, scale));
                                lineTop += 25.3F;
                            }
                            top = lineTop;
                        }
                    } else {
                        // With no items nothing is drawn, and the page is cropped to 20 dots.
                        top = 20;
                    }

                    // Runs only when a second item exists, and its lineTop then replaces the left
                    // label's value as the crop height.
                    if (Items.size() > 1) {
                        //right print
                        field = PaperSize.getField("menuname");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        COrdersMenuItems item = Items.get(1);
                        String tableName = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        field.getPaint(fontOffset, scale).measureText(tableName);
                        int half = pWidth / 2;
                        // The right label starts at the middle plus the left margin, e.g. 188 + 7
                        // = 195.
                        float secondLeft = half + left;
                        canvas.drawText(tableName, secondLeft, left, field.getPaint(fontOffset, scale));

                        String qtytext = DBAsync.numberFormat(item.quantity) + "/" + DBAsync.numberFormat(qtyofitem);
                        int len = (int) field.getPaint(fontOffset, scale).measureText(qtytext);
                        // This quantity is right-aligned against the page's right margin, at the
                        // same bottom baseline as the left one.
                        canvas.drawText(qtytext, pWidth - right - len, (float) (pHeight - perfont * 1.5), field.getPaint(fontOffset, scale));

                        float lineTop = left + 28.16F;
                        double maxwidth = half - left - right - len;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, secondLeft, lineTop, field.getPaint(fontOffset, scale));
                            lineTop += 28.16F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                canvas.drawText(line, secondLeft, lineTop, field.getPaint(fontOffset, scale));
                                lineTop += 25.3F;
                            }
                        }
                        top = lineTop;
                    }
                }
                break;

                // Layout 8: two labels like layout 4, with default font size 10. The left shows
                // the first item's price and the right shows quantity over total, both on the
                // table name's top row.
                case 8: {
                    if (Items.size() > 0) {
                        //left print
                        field = PaperSize.getField("menuname");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        COrdersMenuItems item = Items.get(0);
                        String tableName = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        field.getPaint(fontOffset, scale).measureText(tableName);
                        canvas.drawText(tableName, left, left, field.getPaint(fontOffset, scale));

                        // The price is concatenated without numberFormat, so a double price of 12
                        // prints as "12.0".
                        String priceText = "" + item.price;
                        int len = (int) field.getPaint(fontOffset, scale).measureText(priceText);
                        int half = pWidth / 2;
                        // Right-aligned against the middle of the page, on the same top row as the
                        // table name.
                        canvas.drawText(priceText, half - right - len, left, field.getPaint(fontOffset, scale));

                        float lineTop = left + 28.16F;
                        double maxwidth = half - left - right - len;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, left + 2, lineTop, field.getPaint(fontOffset, scale));
                            top = lineTop + 28.16F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                canvas.drawText(line, left + 2, lineTop, field.getPaint(fontOffset, scale));
                                lineTop += 25.3F;
                            }
                            top = lineTop;
                        }
                    } else {
                        top = 20;
                    }

                    if (Items.size() > 1) {
                        //right print
                        field = PaperSize.getField("menuname");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        COrdersMenuItems item = Items.get(1);
                        String tableName = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        field.getPaint(fontOffset, scale).measureText(tableName);
                        int half = pWidth / 2;
                        float secondLeft = half + left;
                        canvas.drawText(tableName, secondLeft, left, field.getPaint(fontOffset, scale));

                        String qtytext = DBAsync.numberFormat(item.quantity) + "/" + DBAsync.numberFormat(qtyofitem);
                        int len = (int) field.getPaint(fontOffset, scale).measureText(qtytext);
                        // Here the quantity sits on the top row, right-aligned to the page's right
                        // margin.
                        canvas.drawText(qtytext, pWidth - right - len, left, field.getPaint(fontOffset, scale));

                        float lineTop = left + 28.16F;
                        double maxwidth = half - left - right - len;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, secondLeft, lineTop, field.getPaint(fontOffset, scale));
                            lineTop += 28.16F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                canvas.drawText(line, secondLeft, lineTop, field.getPaint(fontOffset, scale));
                                lineTop += 25.3F;
                            }
                        }
                        top = lineTop;
                    }
                }
                break;

                // Layouts 5 and -1: a cancellation slip listing every item with a negative
                // quantity, then a note line, the waiter id and two signature captions.
                case 5:
                case -1: {
                    double perfont = 22;
                    field = PaperSize.getField("ordername");
                    if (field.TextFont.getSize() == 1)
                        field.TextFont.size = 10;

                    // A non-empty table name is prefixed with the uppercase table word; otherwise
                    // the take-away string is printed.
                    String tablename = !"".equals(order.getTablename()) ? (context.getString(R.string.zapos_table).toUpperCase() + " " + order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                    canvas.drawText(tablename, left, 20, field.getPaint(fontOffset, scale));

                    // gap = (int)(22 × 1.5) = 33, so the first heading sits at 20, the cancel
                    // heading at 53, the time at 86, and item rows start from 108.
                    float gap = (int) (perfont * 1.5);
                    top = gap + 20;
                    // The x is the page middle, pWidth / 2, with no text width subtracted.
                    canvas.drawText(context.getString(R.string.zapos_cancel).toUpperCase(), pWidth / 2, top, field.getPaint(fontOffset, scale));

                    top += 33;
                    canvas.drawText(context.getString(R.string.zapos_time) + ": " + DBAsync.toDisplayDateTime(timePrint), left, top, field.getPaint(fontOffset, scale));

                    top += 22;

                    for (COrdersMenuItems item : Items) {
                        // Marks each listed item with barapply "IN". These are the caller's
                        // objects, so the mark persists after printing.
                        item.barapply = "IN";
                        // Each item's baseline is 3 dots below the running top.
                        float lineTop = top + 3;
                        // Quantity is prefixed with a minus and followed by the unit name from
                        // DataUnits, then right-aligned to pWidth − right.
                        String qtyName = "-" + DBAsync.numberFormat(item.quantity) + " " + DataUnits.getInstance().getUnitName(item.unitid);
                        int len = (int) field.getPaint(fontOffset, scale).measureText(qtyName);
                        int lineRight = pWidth - right;
                        canvas.drawText(qtyName, lineRight - len, lineTop, field.getPaint(fontOffset, scale));

                        // Name width subtracts twice the left margin and the quantity's width,
                        // e.g. 377 − 14 − 60 = 303.
                        double maxwidth = pWidth - left * 2 - len;
                        String menuprint = "" + item.getMenuname();
                        if ((int) field.getPaint(fontOffset, scale).measureText(menuprint) < maxwidth) {
                            canvas.drawText(menuprint, left, lineTop, field.getPaint(fontOffset, scale));
                            lineTop += 29.7F;
                        } else {
                            //wordwrap
                            for (String line : Wordwrapped(menuprint, (int) maxwidth, field.getPaint(this.printer.fontsize))) {
                                canvas.drawText(line, left, lineTop, field.getPaint(fontOffset, scale));
                                lineTop += 27.5F;
                            }
                        }

                        // The separator is drawn 22 dots above the next baseline, under the item's
                        // last printed line.
                        canvas.drawLine(left, lineTop - 22, lineRight, lineTop - 22, fonts);
                        top = lineTop;
                    }

                    //note
                    top += 5;
                    // Note caption, then a lone "." 22 dots lower, so the space for the note is
                    // kept within the printed height.
                    canvas.drawText(context.getString(R.string.zapos_note) + ": ", left, top, field.getPaint(fontOffset, scale));
                    top += 22;
                    canvas.drawText(".", left, top, field.getPaint(fontOffset, scale));

                    top += 22;
                    // The waiter is printed as the raw worker id, right-aligned to the right
                    // margin; layout 7 looks up the user name instead.
                    String waiterName = context.getString(R.string.zapos_waiter) + ": " + order.workerid;
                    canvas.drawText(waiterName, pWidth - right - (int) field.getPaint(fontOffset, scale).measureText(waiterName), top, field.getPaint(fontOffset, scale));

                    //signature line
                    top += 22 + gap;

                    // Manager caption centred on the quarter mark: x = pWidth/4 − width/2, e.g. 94
                    // − 30 = 64 for a 60-dot caption on a 377-dot page.
                    String s_manager = context.getString(R.string.zapos_manager);
                    int len = (int) field.getPaint(fontOffset, scale).measureText(s_manager);
                    canvas.drawText(s_manager, pWidth / 4 - len / 2, top, field.getPaint(fontOffset, scale));

                    String s_bartender = context.getString(R.string.zapos_bartender);
                    len = (int) field.getPaint(fontOffset, scale).measureText(s_bartender);
                    // Bartender caption centred on the three-quarter mark. pWidth × 3 is computed
                    // before dividing, e.g. 1131 / 4 = 282, minus half the width.
                    canvas.drawText(s_bartender, pWidth * 3 / 4 - len / 2, top, field.getPaint(fontOffset, scale));

                    // 66 more dots of space below the captions, then a final dot whose baseline
                    // becomes the crop height, so that space is kept on the page.
                    top += 66;
                    canvas.drawText(".", left, top, field.getPaint(fontOffset, scale));
                }
                break;

                // Layout 6: a single-item label with company name, table and order names, time, an
                // optional centred caption, the first item's name, toppings, note and price, and
                // the employee name.
                case 6: {
                    //COMPANY NAME
                    if (PaperSize.isVisible("companyname")) {
                        field = PaperSize.getField("companyname");

                        // Double ampersands collapse to a single one.
                        String printText = MyLogin.getInstance().company.getCompanyname();
                        printText = printText.replace("&&", "&");

                        // A configured size above 1 is kept. Otherwise the largest size from 20
                        // down to 8 whose text fits between the margins is stored on the field, or
                        // 8 if none fits.
                        field.TextFont.size = field.TextFont.getSize() > 1 ? field.TextFont.size : GetAdjustedFontSize(printText, field.getPaint(fontOffset, scale), pWidth - left - right, 20, 8, true);

                        float posleft;
                        // CENTER and RIGHT put x at the middle or at the right margin without
                        // subtracting the text width, unlike layouts 1 and 3.
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = (pWidth / 2);
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = (pWidth - right);
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, 25, field.getPaint(fontOffset, scale));
                        // Line height in dots = font size × scale + fontOffset, e.g. size 16,
                        // scale 2 and offset 3 give 35.
                        float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        // With line height 35: top = 25 + 52.5 = 77.5, the rule sits at 42.5 (half
                        // a line under the name), and the next text starts at 95.
                        top = 25 + 1.5F * lineHeight;
                        canvas.drawLine(left, top - lineHeight, pWidth - right, top - lineHeight, fonts);
                        top += lineHeight * 0.5F;
                    } else {
                        top = 20;
                    }

                    // Table and order names share one baseline; nextTop records the line after
                    // whichever of them printed last.
                    float nextTop = top;

                    //TABLES NAME
                    if (PaperSize.isVisible("tablename")) {
                        field = PaperSize.getField("tablename");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 14;

                        String printText = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        // A field text containing "<tablename>" acts as a template, so "Table
                        // <tablename>" becomes "Table 12". It is not applied when the take-away
                        // text is printed.
                        if (field != null && field.fieldvalue.indexOf("<tablename>") >= 0 && !"".equals(order.getTablename())) {
                            printText = field.fieldvalue.replace("<tablename>", printText);
                        }

                        canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                        // With 1.15 spacing, size 14 and offset 3 give a 31-dot line, so the next
                        // line starts 35.65 dots lower.
                        nextTop = (field.TextFont.getSize() * scale + fontOffset) * 1.15F + top;
                    }

                    if (PaperSize.isVisible("ordername")) {
                        field = PaperSize.getField("ordername");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        String printText = order.ordername;
                        if (field != null && field.fieldvalue.indexOf("<ordername>") >= 0) {
                            printText = field.fieldvalue.replace("<ordername>", printText);
                        }

                        // Right-aligned to the right margin on the table name's baseline.
                        canvas.drawText(printText, pWidth - (int) field.getPaint(fontOffset, scale).measureText(printText) - right, top, field.getPaint(fontOffset, scale));
                        nextTop = (field.TextFont.getSize() * scale + fontOffset) * 1.15F + top;
                    }
                    top = nextTop;

                    if (PaperSize.isVisible("timecall")) {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        String printText = DBAsync.toDisplayDateTime(timePrint);
                        if (field != null && field.fieldvalue.indexOf("<timecall>") >= 0) {
                            printText = field.fieldvalue.replace("<timecall>", printText);
                        }

                        // Right-aligned to the page edge itself, without the right margin.
                        canvas.drawText(printText, pWidth - (int) field.getPaint(fontOffset, scale).measureText(printText), top, field.getPaint(fontOffset, scale));
                        top += (field.TextFont.getSize() * scale + fontOffset) * 1.15F;
                    }

                    if (PaperSize.isVisible("caption")) {
                        field = PaperSize.getField("caption");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        String textPrint = field.fieldvalue;
                        float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top = pHeight / 2 - lineHeight;
                        // The x is the page middle, with no text width subtracted.
                        canvas.drawText(textPrint, pWidth / 2, top, field.getPaint(fontOffset, scale));
                        top += lineHeight * 1.15F;
                    }

                    // Only the first item is printed in this layout.
                    if (Items.size() > 0) {
                        COrdersMenuItems item = Items.get(0);

                        int blockwidth = pWidth - left - right;
                        double maxwidth = blockwidth;

                        if (PaperSize.isVisible("menuname")) {
                            field = PaperSize.getField("menuname");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            String printText = "" + item.getMenuname();
                            // The linked menu item's name takes precedence over the name stored on
                            // the order item.
                            if (item.getMenuItem() != null) {
                                printText = item.getMenuItem().getMenuname();
                            }

                            float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            int len = (int) field.getPaint(fontOffset, scale).measureText(printText);
                            if (len < maxwidth) {
                                // Centred by width: x = pWidth/2 − width/2, and each wrapped line
                                // is centred the same way.
                                canvas.drawText(printText, pWidth / 2 - len / 2, top, field.getPaint(fontOffset, scale));
                                top += lineHeight * 1.15F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                    int lineLen = (int) field.getPaint(fontOffset, scale).measureText(line);
                                    canvas.drawText(line, pWidth / 2 - lineLen / 2, top, field.getPaint(fontOffset, scale));
                                    top += lineHeight * 1.15F;
                                }
                            }
                        }

                        // Paid toppings print first, then free ones. Each list moves into a second
                        // column when it passes the page bottom.
                        if (PaperSize.isVisible("topping")) {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            float columnTop = top;
                            float toppingLeft = left;

                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price > 0) {
                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, toppingLeft, top, field.getPaint(fontOffset, scale));
                                        top += lineHeight * 1.15F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, toppingLeft, top, field.getPaint(fontOffset, scale));
                                            top += lineHeight * 1.15F;
                                        }
                                    }

                                    // continue in the second column when the page is full
                                    if (top > pHeight - lineHeight / 2) {
                                        // The second column starts at pWidth / 2. On the first
                                        // overflow, top returns to where the first column began
                                        // and columnTop keeps the first column's end; a further
                                        // overflow swaps them back.
                                        toppingLeft = pWidth / 2;
                                        float swap = columnTop;
                                        columnTop = top;
                                        top = swap;
                                    }
                                }
                            }
                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price <= 0) {
                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, toppingLeft, top, field.getPaint(fontOffset, scale));
                                        // Free toppings advance one plain line height, without the
                                        // 1.15 factor used for paid ones.
                                        top += lineHeight * 1.0F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, toppingLeft, top, field.getPaint(fontOffset, scale));
                                            top += lineHeight * 1.0F;
                                        }
                                    }

                                    if (top > pHeight - lineHeight / 2) {
                                        // The second column's x here is left + blockwidth/2, which
                                        // equals pWidth/2 only when both margins match: 7 + 363/2
                                        // = 188.
                                        toppingLeft = left + blockwidth / 2;
                                        float swap = columnTop;
                                        columnTop = top;
                                        top = swap;
                                    }
                                }
                            }
                        }

                        //note
                        if (item.getDescription() != null && item.getDescription() != "") {
                            // Item notes use the topping field's style, defaulting to 12, wrapped
                            // to the full block width with 1.25 spacing.
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            String printText = item.getDescription();
                            float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += 1.25F * lineHeight;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += lineHeight * 1.25F;
                                }
                            }
                            top += lineHeight * 0.15F;
                        }

                        if (PaperSize.isVisible("price")) {
                            field = PaperSize.getField("price");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            float lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            String printText = DBAsync.numberFormat(item.price);
                            if (field != null && field.fieldvalue.indexOf("<price>") >= 0) {
                                printText = field.fieldvalue.replace("<price>", printText);
                            }

                            float posleft = pWidth - right - (int) field.getPaint(fontOffset, scale).measureText(printText);
                            // The price's baseline is pinned at pHeight − 1.15 lines, and top
                            // takes that value, so the crop keeps nearly the full page height.
                            top = pHeight - lineHeight * 1.15F;
                            canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        }
                    }

                    //USER Name
                    if (PaperSize.isVisible("employee")) {
                        field = PaperSize.getField("employee");
                        // Employee name comes from DataParts by the order's worker id.
                        String printText = DataParts.getInstance().getUserNameByID(order.workerid);
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                        top += (field.TextFont.getSize() * scale + fontOffset) * 1.15F;
                    }
                }
                break;

                // Layouts 0 and 2: a full order ticket with a header, every item with price,
                // quantity, toppings, notes and guest tags, then the employee name and the print
                // time.
                case 0:
                case 2: {
                    // Holds the last line height used, so the separators drawn at top − lineHeight
                    // land one line above the current baseline.
                    float lineHeight;

                    //COMPANY NAME
                    if (PaperSize.isVisible("companyname")) {
                        field = PaperSize.getField("companyname");

                        String printText = MyLogin.getInstance().company.getCompanyname();
                        // The company name is also uppercased in this layout.
                        printText = printText.replace("&&", "&").toUpperCase();

                        // The paint passed in comes from getPaint(this.printer.fontsize);
                        // GetAdjustedFontSize takes only its typeface from it.
                        field.TextFont.size = field.TextFont.getSize() > 1 ? field.TextFont.size : GetAdjustedFontSize(printText, field.getPaint(this.printer.fontsize), pWidth - left - right, 20, 8, true);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = (pWidth / 2);
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = (pWidth - right);
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, 25, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top = 25 + 1.5F * lineHeight;
                        canvas.drawLine(left, top - lineHeight, pWidth - right, top - lineHeight, fonts);
                        top += 0.5F * lineHeight;
                    } else {
                        top = 20;
                        // Without a company line, the fallback height of 22 still gives the header
                        // separator below an offset.
                        lineHeight = 22;
                    }

                    float nextTop = top;

                    //TABLES NAME
                    if (PaperSize.isVisible("tablename")) {
                        field = PaperSize.getField("tablename");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 14;

                        String printText = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        if (field != null && field.fieldvalue.indexOf("<tablename>") >= 0 && !"".equals(order.getTablename())) {
                            printText = field.fieldvalue.replace("<tablename>", printText);
                        }
                        field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right;
                        } else {
                            posleft = left;
                        }

                        // Table name and order name both use the header baseline top, so when both
                        // are visible they share one line.
                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    }

                    if (PaperSize.isVisible("ordername")) {
                        field = PaperSize.getField("ordername");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 13;

                        String printText = order.ordername;
                        if (field != null && field.fieldvalue.indexOf("<ordername>") >= 0) {
                            printText = field.fieldvalue.replace("<ordername>", printText);
                        }

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    }
                    top = nextTop;

                    // The order note prints in the timecall field's style, then advances 1.15
                    // lines.
                    if (order.getDescription() != null && order.getDescription() != "") {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        canvas.drawText(order.getDescription(), left, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top += lineHeight * 1.15F;
                    }

                    if (PaperSize.isVisible("timecall")) {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        String printText = DBAsync.toDisplayDateTime(timePrint);
                        if (field != null && field.fieldvalue.indexOf("<timecall>") >= 0) {
                            printText = field.fieldvalue.replace("<timecall>", printText);
                        }

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        // The time line advances 1.25 lines, and the separator below is then drawn
                        // one line height above the new top.
                        top += lineHeight * 1.25F;
                    }

                    int lineRight = pWidth - right;
                    canvas.drawLine(left, top - lineHeight, lineRight, top - lineHeight, fonts);
                    // A quarter-line gap follows the separator before the first item.
                    top += 0.25F * lineHeight;

                    //main items
                    for (COrdersMenuItems item : Items) {
                        item.barapply = "IN";
                        double maxwidth = 0;
                        int priceWidth = 0;
                        int qtyWidth = 0;
                        // Price, quantity and name print only if the menu name or the menu code is
                        // visible. Otherwise maxwidth stays 0 until a topping sets it.
                        if (PaperSize.isVisible("menuname") || PaperSize.isVisible("menucode")) {
                            if (PaperSize.isVisible("price")) {
                                field = PaperSize.getField("price");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                String priceName = DBAsync.numberFormat(item.price);
                                priceWidth = (int) field.getPaint(fontOffset, scale).measureText(priceName);
                                // The price's x is lineRight itself, with no width subtracted.
                                canvas.drawText(priceName, lineRight, top, field.getPaint(fontOffset, scale));
                            }
                            if (PaperSize.isVisible("quantity")) {
                                field = PaperSize.getField("quantity");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                String quantityName = DBAsync.numberFormat(item.quantity) + " " + DataUnits.getInstance().getUnitName(item.unitid);
                                qtyWidth = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                // Quantity with its unit name is drawn at lineRight − priceWidth,
                                // on the same row as the price.
                                canvas.drawText(quantityName, lineRight - priceWidth, top, field.getPaint(fontOffset, scale));
                            }

                            // The name field's style is used when menuname is visible, otherwise
                            // menucode's.
                            if (PaperSize.isVisible("menuname")) {
                                field = PaperSize.getField("menuname");
                            } else {
                                field = PaperSize.getField("menucode");
                            }
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            // Width left for the name, e.g. 377 − 7 − 7 − 70 − 50 = 243 with a
                            // 70-dot quantity and a 50-dot price.
                            maxwidth = pWidth - left - right - qtyWidth - priceWidth;

                            String printText = "";
                            // When both are visible, the menu code comes first, then ": " and the
                            // name, for example "A12: Soup".
                            if (PaperSize.isVisible("menucode") && item.getMenuItem() != null) {
                                printText = item.getMenuItem().getMenuitemno();
                            }
                            if (PaperSize.isVisible("menuname")) {
                                if (printText != "") {
                                    printText += ": ";
                                }
                                if (item.getMenuItem() != null) {
                                    printText += item.getMenuItem().getMenuname();
                                } else {
                                    printText += item.getMenuname();
                                }
                            }

                            float menuHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += menuHeight * 1.25F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += menuHeight * 1.25F;
                                }
                            }
                            // An extra 0.15 line follows the name, and lineHeight now carries the
                            // name's height.
                            top += 0.15F * menuHeight;
                            lineHeight = menuHeight;
                        }

                        if (PaperSize.isVisible("topping")) {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            // Topping rows start at the item's current top.
                            float toppingTop = top;

                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price > 0) {
                                    // Paid toppings show their price right-aligned and their
                                    // quantity as "x 2" to its left. priceWidth and qtyWidth keep
                                    // the last widths measured, across rows and items.
                                    if (PaperSize.isVisible("price")) {
                                        String priceName = DBAsync.numberFormat(value.price);
                                        priceWidth = (int) field.getPaint(fontOffset, scale).measureText(priceName);
                                        canvas.drawText(priceName, lineRight - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                    }
                                    if (PaperSize.isVisible("quantitytopping")) {
                                        String quantityName = "x " + DBAsync.numberFormat(value.quantity);
                                        int len = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                        canvas.drawText(quantityName, lineRight - len - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                        qtyWidth = len;
                                    }
                                    // maxwidth is set by the first topping only when the name
                                    // block did not set it.
                                    if (maxwidth == 0) {
                                        maxwidth = pWidth - left - right - qtyWidth - priceWidth;
                                    }

                                    String printText = " * " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, left, toppingTop, field.getPaint(fontOffset, scale));
                                        // A one-line paid topping advances 1.28 lines; wrapped
                                        // lines advance 1.15.
                                        toppingTop += 1.28F * lineHeight;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, left, toppingTop, field.getPaint(fontOffset, scale));
                                            toppingTop += lineHeight * 1.15F;
                                        }
                                    }
                                    // Past the page bottom, toppingTop restarts at the item's top,
                                    // and later rows are drawn from there again.
                                    if (toppingTop > pHeight - lineHeight / 2) {
                                        toppingTop = top;
                                    }
                                }
                            }
                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price <= 0) {
                                    if (PaperSize.isVisible("price")) {
                                        // Free toppings show "(FREE)" in the price column instead
                                        // of an amount.
                                        priceWidth = (int) field.getPaint(fontOffset, scale).measureText("(FREE)");
                                        canvas.drawText("(FREE)", lineRight - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                    }
                                    if (PaperSize.isVisible("quantitytopping")) {
                                        String quantityName = "x " + DBAsync.numberFormat(value.quantity);
                                        int len = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                        canvas.drawText(quantityName, lineRight - len - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                        qtyWidth = len;
                                    }
                                    if (maxwidth == 0) {
                                        maxwidth = pWidth - left - right - qtyWidth - priceWidth;
                                    }

                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, left, toppingTop, field.getPaint(fontOffset, scale));
                                        toppingTop += lineHeight * 1.15F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, left, toppingTop, field.getPaint(fontOffset, scale));
                                            toppingTop += lineHeight * 1.15F;
                                        }
                                    }
                                    if (toppingTop > pHeight - lineHeight / 2) {
                                        toppingTop = top;
                                    }
                                }
                            }
                            // After the toppings, top moves to where the topping rows ended.
                            top = toppingTop;
                        }

                        //note
                        if (item.getDescription() != null && item.getDescription() != "") {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            // Notes wrap at the full width between the margins, not at the
                            // narrower name width.
                            double notewidth = pWidth - left - right;
                            String printText = item.getDescription();
                            lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < notewidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += lineHeight * 1.25F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) notewidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += lineHeight * 1.25F;
                                }
                            }
                            top += 0.15F * lineHeight;
                        }

                        // A separator under each item, one line height above the advanced top.
                        canvas.drawLine(left, top - lineHeight, lineRight, top - lineHeight, fonts);
                        top += 0.25F * lineHeight;

                        //guests who ordered this item
                        COrders group_guest = MyOrders.getInstance().find(item.orderid);
                        // Guest tags appear only when the item's order has more than two guests;
                        // guests with negative ids are skipped.
                        if (group_guest != null && group_guest.guests.size() > 2) {
                            String guest_order = "";
                            for (CGuestOrders gguests : group_guest.guests) {
                                if (gguests.guestid < 0) continue;
                                for (COrdersMenuItems itemz : gguests.orderItems) {
                                    // One "[name]" tag per matching item id, so a guest holding
                                    // the same item twice is listed twice.
                                    if (itemz.itemid == item.itemid)
                                        guest_order += "[" + gguests.guestname + "]";
                                }
                            }
                            if (guest_order != "") {
                                field = PaperSize.getField("menuname");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                float guestHeight = field.TextFont.getSize() * scale + fontOffset;
                                // The fit test and the wrap width use the full page width pWidth,
                                // not the width between the margins.
                                if ((int) field.getPaint(fontOffset, scale).measureText(guest_order) < pWidth) {
                                    canvas.drawText(guest_order, left + 2, top, field.getPaint(fontOffset, scale));
                                    top += guestHeight * 1.15F;
                                } else {
                                    //wordwrap
                                    for (String line : Wordwrapped(guest_order, pWidth, field.getPaint(fontOffset, scale))) {
                                        canvas.drawText(line, left + 2, top, field.getPaint(fontOffset, scale));
                                        top += guestHeight * 1.15F;
                                    }
                                }

                                canvas.drawLine(left, top - guestHeight, lineRight, top - guestHeight, fonts);
                                lineHeight = guestHeight;
                            }
                        }
                    }

                    //USER Name
                    if (PaperSize.isVisible("employee")) {
                        field = PaperSize.getField("employee");
                        String printText = DataParts.getInstance().getUserNameByID(order.workerid);
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 12;

                        // The employee name prints at the current top without advancing it, so the
                        // time stamp below shares its baseline, and that baseline is the crop
                        // height.
                        canvas.drawText(printText,
                                field.TextAlign.align.equals("CENTER") ? pWidth / 2
                                        : field.TextAlign.align.equals("RIGHT") ? lineRight : left,
                                top, field.getPaint(fontOffset, scale));
                    }

                    //TimeStamp
                    if (PaperSize.isVisible("timeprint")) {
                        field = PaperSize.getField("timeprint");
                        // The stamp is the current date and time from DBAsync, not timePrint.
                        String printText = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        canvas.drawText(printText,
                                field.TextAlign.align.equals("CENTER") ? pWidth / 2
                                        : field.TextAlign.align.equals("RIGHT") ? lineRight : left,
                                top, field.getPaint(fontOffset, scale));
                    }
                }
                break;

                // Layout 3: a single-item label with company, employee, an order/table line with
                // the bill count, the item's call time, the note, the first item's name and
                // toppings, and the price at the bottom.
                case 3: {
                    float lineHeight;

                    //COMPANY NAME
                    if (PaperSize.isVisible("companyname")) {
                        field = PaperSize.getField("companyname");

                        String printText = MyLogin.getInstance().company.getCompanyname();
                        printText = printText.replace("&&", "&").toUpperCase();

                        field.TextFont.size = field.TextFont.getSize() > 1 ? field.TextFont.size : GetAdjustedFontSize(printText, field.getPaint(fontOffset, scale), pWidth - left - right, 20, 8, true);

                        field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = (pWidth / 2);
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = (pWidth - right);
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, 25, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top = 25 + 1.5F * lineHeight;
                        canvas.drawLine(left, top - lineHeight, pWidth - right, top - lineHeight, fonts);
                        top += 0.5F * lineHeight;
                    } else {
                        top = 20;
                        lineHeight = 22;
                    }

                    //USER Name
                    if (PaperSize.isVisible("employee")) {
                        field = PaperSize.getField("employee");
                        String printText = DataParts.getInstance().getUserNameByID(order.workerid);
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            // Centring here subtracts half the width, e.g. 188 − 40 = 148 for
                            // 80-dot text.
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top += lineHeight * 1.15F;
                    }

                    float nextTop = top;

                    //TABLES NAME
                    if (PaperSize.isVisible("ordername") && PaperSize.isVisible("tablename")) {
                        field = PaperSize.getField("ordername");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 12;

                        String printText = order.getTablename() + "/" + order.ordername + (qtyofbill != 0 ? "(" + qtyofbill + ")" : "");
                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    } else if (PaperSize.isVisible("ordername")) {
                        field = PaperSize.getField("ordername");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 12;

                        // With only the order name visible, the bill count goes through
                        // numberFormat and then the "<ordername>" template is applied.
                        String printText = order.ordername + (qtyofbill != 0 ? "(" + DBAsync.numberFormat(qtyofbill) + ")" : "");
                        if (field != null && field.fieldvalue.indexOf("<ordername>") >= 0) {
                            printText = field.fieldvalue.replace("<ordername>", printText);
                        }

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    } else if (PaperSize.isVisible("tablename")) {
                        field = PaperSize.getField("tablename");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 12;

                        // With only the table name visible, qtyofbill is appended raw and the
                        // "<tablename>" template is applied.
                        String printText = order.getTablename() + (qtyofbill != 0 ? "(" + qtyofbill + ")" : "");
                        if (field != null && field.fieldvalue.indexOf("<tablename>") >= 0) {
                            printText = field.fieldvalue.replace("<tablename>", printText);
                        }

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    }

                    if (Items.size() > 0) {
                        COrdersMenuItems item = Items.get(0);
                        // The first item's timecall string prints on the same baseline. nextTop
                        // then uses the last lineHeight set above, not the time field's own
                        // height.
                        if (PaperSize.isVisible("timecall")) {
                            field = PaperSize.getField("timecall");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            String printText = item.timecall;
                            int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                            float posleft;
                            if (field.TextAlign.align.equals("CENTER")) {
                                posleft = pWidth / 2 - len / 2;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                posleft = pWidth - right - len;
                            } else {
                                posleft = left;
                            }

                            canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                            nextTop = top + lineHeight * 1.15F;
                        }
                    }
                    top = nextTop;

                    if (order.getDescription() != null && order.getDescription() != "") {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        canvas.drawText(order.getDescription(), left, top, field.getPaint(fontOffset, scale));
                        top += (field.TextFont.getSize() * scale + fontOffset) * 1.15F;
                    }

                    if (Items.size() > 0) {
                        COrdersMenuItems item = Items.get(0);

                        int blockwidth = pWidth - left - right;
                        double maxwidth = blockwidth;

                        // The menu name is drawn 2 dots right of the left margin.
                        if (PaperSize.isVisible("menuname")) {
                            field = PaperSize.getField("menuname");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            String printText = "" + item.getMenuname();
                            if (item.getMenuItem() != null) {
                                printText = item.getMenuItem().getMenuname();
                            }

                            float menuHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                canvas.drawText(printText, left + 2, top, field.getPaint(fontOffset, scale));
                                top += menuHeight * 1.15F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left + 2, top, field.getPaint(fontOffset, scale));
                                    top += menuHeight * 1.15F;
                                }
                            }
                        }

                        if (PaperSize.isVisible("topping")) {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            float toppingHeight = field.TextFont.getSize() * scale + fontOffset;
                            // Paid and free toppings use the same two-column flow as layout 6.
                            float columnTop = top;
                            float toppingLeft = left;

                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price > 0) {
                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, toppingLeft, top, field.getPaint(fontOffset, scale));
                                        top += toppingHeight * 1.15F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(this.printer.fontsize))) {
                                            canvas.drawText(line, toppingLeft, top, field.getPaint(fontOffset, scale));
                                            top += toppingHeight * 1.15F;
                                        }
                                    }

                                    // continue in the second column when the page is full
                                    if (top > pHeight - toppingHeight / 2) {
                                        toppingLeft = pWidth / 2;
                                        float swap = columnTop;
                                        columnTop = top;
                                        top = swap;
                                    }
                                }
                            }
                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price <= 0) {
                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, toppingLeft, top, field.getPaint(fontOffset, scale));
                                        top += toppingHeight * 1.0F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(this.printer.fontsize))) {
                                            canvas.drawText(line, toppingLeft, top, field.getPaint(fontOffset, scale));
                                            top += toppingHeight * 1.0F;
                                        }
                                    }

                                    if (top > pHeight - toppingHeight / 2) {
                                        // The second column's x is left + blockwidth/2, while paid
                                        // toppings use pWidth/2; the two match when the margins
                                        // are equal.
                                        toppingLeft = left + blockwidth / 2;
                                        float swap = columnTop;
                                        columnTop = top;
                                        top = swap;
                                    }
                                }
                            }
                        }

                        //note
                        if (item.getDescription() != null && item.getDescription() != "") {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            String printText = item.getDescription();
                            float noteHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += 1.25F * noteHeight;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += noteHeight * 1.25F;
                                }
                            }
                            top += noteHeight * 0.15F;
                        }

                        if (PaperSize.isVisible("price")) {
                            field = PaperSize.getField("price");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            float priceHeight = field.TextFont.getSize() * scale + fontOffset;
                            String printText = DBAsync.numberFormat(item.price);
                            if (field != null && field.fieldvalue.indexOf("<price>") >= 0) {
                                printText = field.fieldvalue.replace("<price>", printText);
                            }

                            float posleft = pWidth - right - (int) field.getPaint(fontOffset, scale).measureText(printText);
                            // The price is pinned near the bottom, and its baseline becomes the
                            // crop height.
                            top = pHeight - priceHeight * 1.15F;
                            canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        }
                    }
                }
                break;

                // Layout 1: an order ticket like layouts 0 and 2, but centred and right-aligned
                // text subtracts its width. Quantities read "quantity/total", and guest tags
                // include every guest.
                case 1: {
                    float lineHeight;

                    //COMPANY NAME
                    if (PaperSize.isVisible("companyname")) {
                        field = PaperSize.getField("companyname");

                        String printText = MyLogin.getInstance().company.getCompanyname();
                        printText = printText.replace("&&", "&").toUpperCase();

                        field.TextFont.size = field.TextFont.getSize() > 1 ? field.TextFont.size : GetAdjustedFontSize(printText, field.getPaint(fontOffset, scale), pWidth - left - right, 20, 8, true);

                        field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = (pWidth / 2);
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = (pWidth - right);
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, 25, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top = 25 + 1.5F * lineHeight;
                        canvas.drawLine(left, top - lineHeight, pWidth - right, top - lineHeight, fonts);
                        top += 0.5F * lineHeight;
                    } else {
                        top = 20;
                        lineHeight = 22;
                    }

                    float nextTop = top;

                    //TABLES NAME
                    if (PaperSize.isVisible("tablename")) {
                        // Same header rules as layouts 0 and 2, except that placement here
                        // accounts for the text width.
                        field = PaperSize.getField("tablename");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 14;

                        String printText = !"".equals(order.getTablename()) ? (order.getTablename()) : context.getString(R.string.zapos_take_away).toUpperCase();
                        if (field != null && field.fieldvalue.indexOf("<tablename>") >= 0 && !"".equals(order.getTablename())) {
                            printText = field.fieldvalue.replace("<tablename>", printText);
                        }
                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            // CENTER gives x = pWidth/2 − width/2 and RIGHT gives x = pWidth −
                            // right − width.
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    }

                    if (PaperSize.isVisible("ordername")) {
                        field = PaperSize.getField("ordername");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        String printText = order.ordername;
                        if (field != null && field.fieldvalue.indexOf("<ordername>") >= 0) {
                            printText = field.fieldvalue.replace("<ordername>", printText);
                        }

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        nextTop = lineHeight * 1.15F + top;
                    }
                    top = nextTop;

                    if (order.getDescription() != null && order.getDescription() != "") {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        canvas.drawText(order.getDescription(), left, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top += lineHeight * 1.15F;
                    }

                    if (PaperSize.isVisible("timecall")) {
                        field = PaperSize.getField("timecall");
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 11;

                        String printText = DBAsync.toDisplayDateTime(timePrint);
                        if (field != null && field.fieldvalue.indexOf("<timecall>") >= 0) {
                            printText = field.fieldvalue.replace("<timecall>", printText);
                        }

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                        lineHeight = field.TextFont.getSize() * scale + fontOffset;
                        top += lineHeight * 1.15F;
                    }

                    for (COrdersMenuItems item : Items) {
                        item.barapply = "IN";
                        double maxwidth = 0;
                        int priceWidth = 0;
                        int qtyWidth = 0;
                        if (PaperSize.isVisible("menuname")) {
                            if (PaperSize.isVisible("price")) {
                                field = PaperSize.getField("price");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                String priceName = DBAsync.numberFormat(item.price);
                                priceWidth = (int) field.getPaint(fontOffset, scale).measureText(priceName);
                                // The price is right-aligned to the right margin.
                                canvas.drawText(priceName, pWidth - right - priceWidth, top, field.getPaint(fontOffset, scale));
                            }
                            if (PaperSize.isVisible("quantity")) {
                                field = PaperSize.getField("quantity");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                // Quantity prints as the item quantity over qtyofitem, left of the
                                // price.
                                String quantityName = DBAsync.numberFormat(item.quantity) + "/" + DBAsync.numberFormat(qtyofitem);
                                qtyWidth = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                canvas.drawText(quantityName, pWidth - right - qtyWidth - priceWidth, top, field.getPaint(fontOffset, scale));
                            }

                            field = PaperSize.getField("menuname");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            maxwidth = pWidth - left - right - qtyWidth - priceWidth;
                            String printText = item.getMenuname();
                            float menuHeight = field.TextFont.getSize() * scale + fontOffset;
                            if (item.getMenuItem() != null) {
                                printText = item.getMenuItem().getMenuname();
                            }

                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += menuHeight * 1.15F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(this.printer.fontsize))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += menuHeight * 1.15F;
                                }
                            }
                            lineHeight = menuHeight;
                        }

                        if (PaperSize.isVisible("topping")) {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 10;

                            lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            float toppingTop = top;

                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price > 0) {
                                    if (PaperSize.isVisible("price")) {
                                        String priceName = DBAsync.numberFormat(value.price);
                                        priceWidth = (int) field.getPaint(fontOffset, scale).measureText(priceName);
                                        canvas.drawText(priceName, pWidth - right - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                    }
                                    if (PaperSize.isVisible("quantitytopping")) {
                                        String quantityName = "x " + DBAsync.numberFormat(value.quantity);
                                        int len = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                        canvas.drawText(quantityName, pWidth - right - len - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                        qtyWidth = len;
                                    }
                                    if (maxwidth == 0) {
                                        maxwidth = pWidth - left - right - qtyWidth - priceWidth;
                                    }

                                    String printText = " * " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, left, toppingTop, field.getPaint(fontOffset, scale));
                                        toppingTop += 1.28F * lineHeight;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, left, toppingTop, field.getPaint(fontOffset, scale));
                                            toppingTop += lineHeight * 1.15F;
                                        }
                                    }
                                    if (toppingTop > pHeight - lineHeight / 2) {
                                        toppingTop = top;
                                    }
                                }
                            }
                            for (COrdersMenuItems value : item.getTopping()) {
                                if (value.price <= 0) {
                                    if (PaperSize.isVisible("price")) {
                                        priceWidth = (int) field.getPaint(fontOffset, scale).measureText("(FREE)");
                                        canvas.drawText("(FREE)", pWidth - right - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                    }
                                    if (PaperSize.isVisible("quantitytopping")) {
                                        String quantityName = "x " + DBAsync.numberFormat(value.quantity);
                                        int len = (int) field.getPaint(fontOffset, scale).measureText(quantityName);
                                        canvas.drawText(quantityName, pWidth - right - len - priceWidth, toppingTop, field.getPaint(fontOffset, scale));
                                        qtyWidth = len;
                                    }
                                    if (maxwidth == 0) {
                                        maxwidth = pWidth - left - right - qtyWidth - priceWidth;
                                    }

                                    String printText = " + " + value.getMenuname();
                                    if ((int) field.getPaint(fontOffset, scale).measureText(printText) < maxwidth) {
                                        canvas.drawText(printText, left, toppingTop, field.getPaint(fontOffset, scale));
                                        toppingTop += lineHeight * 1.15F;
                                    } else {
                                        //wordwrap
                                        for (String line : Wordwrapped(printText, (int) maxwidth, field.getPaint(fontOffset, scale))) {
                                            canvas.drawText(line, left, toppingTop, field.getPaint(fontOffset, scale));
                                            toppingTop += lineHeight * 1.15F;
                                        }
                                    }
                                    if (toppingTop > pHeight - lineHeight / 2) {
                                        toppingTop = top;
                                    }
                                }
                            }
                            // After the toppings, top moves to where the topping rows ended.
                            top = toppingTop;
                        }

                        //note
                        if (item.getDescription() != null && item.getDescription() != "") {
                            field = PaperSize.getField("topping");
                            if (field.TextFont.getSize() == 1)
                                field.TextFont.size = 12;

                            double notewidth = pWidth - left - right;
                            String printText = item.getDescription();
                            lineHeight = field.TextFont.getSize() * scale + fontOffset;
                            if ((int) field.getPaint(fontOffset, scale).measureText(printText) < notewidth) {
                                canvas.drawText(printText, left, top, field.getPaint(fontOffset, scale));
                                top += lineHeight * 1.25F;
                            } else {
                                //wordwrap
                                for (String line : Wordwrapped(printText, (int) notewidth, field.getPaint(fontOffset, scale))) {
                                    canvas.drawText(line, left, top, field.getPaint(fontOffset, scale));
                                    top += lineHeight * 1.25F;
                                }
                            }
                            top += 0.15F * lineHeight;
                        }

                        // The separator is drawn without the quarter-line advance that layouts 0
                        // and 2 add afterwards.
                        int lineRight = pWidth - right;
                        canvas.drawLine(left, top - lineHeight, lineRight, top - lineHeight, fonts);

                        //guests who ordered this item
                        COrders group_guest = MyOrders.getInstance().find(item.orderid);
                        // Unlike layouts 0 and 2, guests with negative ids are included here.
                        if (group_guest != null && group_guest.guests.size() > 2) {
                            String guest_order = "";
                            for (CGuestOrders gguests : group_guest.guests) {
                                for (COrdersMenuItems itemz : gguests.orderItems) {
                                    if (itemz.itemid == item.itemid)
                                        guest_order += "[" + gguests.guestname + "]";
                                }
                            }
                            if (guest_order != "") {
                                field = PaperSize.getField("menuname");
                                if (field.TextFont.getSize() == 1)
                                    field.TextFont.size = 12;

                                float guestHeight = field.TextFont.getSize() * scale + fontOffset;
                                if ((int) field.getPaint(fontOffset, scale).measureText(guest_order) < pWidth) {
                                    canvas.drawText(guest_order, left + 2, top, field.getPaint(fontOffset, scale));
                                    // A one-line guest tag advances 1.35 lines; wrapped tags
                                    // advance 1.15.
                                    top += 1.35F * guestHeight;
                                } else {
                                    //wordwrap
                                    for (String line : Wordwrapped(guest_order, pWidth, field.getPaint(fontOffset, scale))) {
                                        canvas.drawText(line, left + 2, top, field.getPaint(fontOffset, scale));
                                        top += guestHeight * 1.15F;
                                    }
                                }

                                canvas.drawLine(left, top - guestHeight, lineRight, top - guestHeight, fonts);
                                lineHeight = guestHeight;
                            }
                        }
                    }

                    //USER Name
                    if (PaperSize.isVisible("employee")) {
                        field = PaperSize.getField("employee");
                        String printText = DataParts.getInstance().getUserNameByID(order.workerid);
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);
                        // Employee and time stamp below share this baseline, since top is not
                        // advanced between them.
                        canvas.drawText(printText,
                                field.TextAlign.align.equals("CENTER") ? pWidth / 2 - len / 2
                                        : field.TextAlign.align.equals("RIGHT") ? pWidth - right - len : left,
                                top, field.getPaint(fontOffset, scale));
                    }

                    //TimeStamp
                    if (PaperSize.isVisible("timeprint")) {
                        field = PaperSize.getField("timeprint");
                        String printText = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
                        if (field.TextFont.getSize() == 1)
                            field.TextFont.size = 10;

                        int len = (int) field.getPaint(fontOffset, scale).measureText(printText);

                        float posleft;
                        if (field.TextAlign.align.equals("CENTER")) {
                            posleft = pWidth / 2 - len / 2;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            posleft = pWidth - right - len;
                        } else {
                            posleft = left;
                        }

                        canvas.drawText(printText, posleft, top, field.getPaint(fontOffset, scale));
                    }
                }
                break;

                // Layouts 7 and -2: a move slip with the time, a centred move heading, the order
                // note centred below it, and the waiter's user name.
                case 7:
                case -2: {
                    double perfont = 22;
                    field = PaperSize.getField("ordername");
                    if (field.TextFont.getSize() == 1)
                        field.TextFont.size = 10;
                    canvas.drawText(context.getString(R.string.zapos_time) + ": " + DBAsync.toDisplayDateTime(timePrint), left, 20, field.getPaint(fontOffset, scale));

                    // 20 + (int)(1.8 × 22) = 20 + 39 = 59.
                    top = 20 + (int) (1.8 * perfont);
                    String s_move = context.getString(R.string.zapos_move).toUpperCase();
                    int len = (int) field.getPaint(fontOffset, scale).measureText(s_move);
                    // Centred as (pWidth − width) / 2.
                    canvas.drawText(s_move, (pWidth - len) / 2, top, field.getPaint(fontOffset, scale));

                    float gap = (int) (perfont * 1.5);
                    top += gap;
                    // The note must be non-null, because Paint rejects null text when measuring or
                    // drawing.
                    String description = order.getDescription();
                    len = (int) field.getPaint(fontOffset, scale).measureText(description);
                    canvas.drawText(description, (pWidth - len) / 2, top, field.getPaint(fontOffset, scale));

                    top += gap;
                    // The waiter's user name is looked up by worker id, then right-aligned to the
                    // right margin 33 dots below the note.
                    String waiterName = context.getString(R.string.zapos_waiter) + ": " + DataParts.getInstance().getUserNameByID(order.workerid);
                    canvas.drawText(waiterName, pWidth - right - (int) field.getPaint(fontOffset, scale).measureText(waiterName), top, field.getPaint(fontOffset, scale));

                    // 66 more dots, then a final dot whose baseline sets the crop height.
                    top += 66;
                    canvas.drawText(".", left, top, field.getPaint(fontOffset, scale));
                }
                break;

                default:
                    // An unknown type still sends a blank page 20 dots high to the printer.
                    top = 20;
                    break;
            }

            // crop the page to the printed height
            int height = (int) top;
            // The output keeps the full width and the used height, so a final top of 412.7 gives
            // 412 rows.
            Bitmap outputImage = Bitmap.createBitmap(pWidth, height, Bitmap.Config.RGB_565);
            Canvas finalcan = new Canvas(outputImage);

            finalcan.drawRect(0, 0, pWidth, top, background);
            // Both rectangles are pWidth × height, so the top rows of the page are copied without
            // scaling.
            finalcan.drawBitmap(
                    imageL,
                    new Rect(0, 0, outputImage.getWidth(), outputImage.getHeight()),
                    new Rect(0, 0, imageL.getWidth(), height),
                    background);
            // The printer receives the cropped image. Its callbacks are forwarded to events with
            // this ticket as the sender, in place of the printer's own sender.
            printer.Print(context, outputImage, new MyEvents() {
                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);
                    if (MyTicket.this.events != null) {
                        MyTicket.this.events.OnSaved(MyTicket.this);
                    }
                }

                @Override
                public void OnFail(Object sender) {
                    super.OnFail(sender);
                    if (MyTicket.this.events != null) {
                        MyTicket.this.events.OnFail(MyTicket.this);
                    }
                }
            });
        }
    }

    /**
     * Returns the largest whole size from maxFontSize down to minFontSize at which the text is
     * narrower than containerwidth: if widths at 20, 19 and 18 are 320, 304 and 288 for a 300
     * container, it returns 18. If none fits, smallestOnFail returns the last size tried;
     * otherwise, or when min exceeds max, it returns originalFont's size.
     */
    public int GetAdjustedFontSize(String graphicString, Paint originalFont, int containerwidth, int maxFontSize, int minFontSize, boolean smallestOnFail) {
        Paint tempFont = null;

        for (int i = maxFontSize; i >= minFontSize; i--) {

            // A fresh Paint for each size copies only the typeface, so other settings of
            // originalFont do not affect the measurement.
            tempFont = new Paint();
            tempFont.setTypeface(originalFont.getTypeface());
            tempFont.setTextSize(i);

            int stringWidth = (int) tempFont.measureText(graphicString);

            // The comparison is strict, so text exactly as wide as the container does not fit.
            if (containerwidth > stringWidth) {
                return i;
            }
        }

        return (int) (smallestOnFail && tempFont != null ? tempFont.getTextSize() : originalFont.getTextSize());
    }

    /**
     * Greedy word wrap: a word joins the current line while the joined text measures under width.
     * With width 100, "Grilled chicken salad" becomes "Grilled" and "chicken salad" when " Grilled
     * chicken" measures 105. A single word wider than width gets its own line and is not broken.
     */
    public List<String> Wordwrapped(final String originalString, final float width, final Paint f) {

        List<String> lines = new ArrayList<String>();
        // Splits on single spaces, so runs of spaces give empty words, each of which adds one
        // space to the line.
        String[] words = originalString.split(" ");
        String currentLine = "";

        for (String word : words) {
            // The candidate is measured with its leading space; the space is trimmed when the line
            // is stored.
            int lineWidth = (int) f.measureText(currentLine + " " + word);
            if (lineWidth < width)
                currentLine += " " + word;
            else {
                // When the very first word is already too wide, the empty starting line is not
                // added.
                if (currentLine != "") {
                    lines.add(currentLine.trim());
                }
                currentLine = word;
            }
        }

        // The last partial line is added unless it is still the initial empty string.
        if (currentLine != "")
            lines.add(currentLine.trim());

        return lines;

    }
}
