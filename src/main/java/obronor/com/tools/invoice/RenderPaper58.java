/*
 * Draws a receipt for an order onto an Android bitmap sized from a paper layout, where each
 * printable element is a named field that supplies its visibility, template text, font size and
 * alignment. The public render stores the order, guest, customer debit and item cursor in
 * inherited state, paints a full-height white scratch page through the canvas render, then crops
 * the result to the height that call returns and frames it with a dashed grey border. The canvas
 * render works top to bottom with one running baseline y: a header block (only when page is 0),
 * the item table, per-guest subtotals for shared bills, footer totals and footer text. When rows
 * pass the page bottom it stops and increments page, keeping indexItem, indexGuest and Items so a
 * further call on the same object resumes the table; finishing sets page to -1. The printer field
 * must be set before the canvas render runs, because every font size and the bottom limit come
 * from it.
 */
package obronor.com.tools.invoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataUnits;
import obronor.com.restaurant.R;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.untils.Until;
import obronor.com.tools.printer.Printer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RenderPaper58 extends IRender
{
    /**
     * Printer settings for the render in progress; assigned by the public render and read
     * throughout the canvas render for the font offset (fontsize - 5) and the bottom limit
     * iBottom, so the canvas render must not run before it is set.
     */
    Printer printer;

    /**
     * Only hands the context and paper layout to IRender; the order, guest and printer are
     * supplied on each call to render.
     */
    public RenderPaper58(Context ctx, ZaPaperSizeBill PaperSize) {
        super(ctx, PaperSize);
    }

    /**
     * Returns the receipt image with its height trimmed to the drawn content, or null when any
     * exception is thrown on the way, whose message is then passed to ZScreen.doWaiting. The
     * customer debit is read only when getCustomer() returns a customer and is 0 otherwise.
     * indexItem is reset to 0 and indexGuest to -1 here, so each call starts a fresh receipt from
     * the first item and, for shared bills, from the first guest.
     */
    public Bitmap render(Printer printer, COrders order, CGuestOrders guest, String printbyuser, float displayDensity)
    {
        try
        {
            this.printer = printer;
            this.order = order;
            this.guest = guest;
            debitvalue = getCustomer() != null ? getDebitvalue() : 0;
            // Starts from the order's print list; the canvas render rebuilds Items per guest for
            // shared bills and reloads this list for normal bills whenever a table starts at item
            // 0.
            Items = order.getPrintItems();
            indexItem = 0;
            indexGuest = -1;

            // paper size and printer margins are scaled with different factors
            int width = (int)(PaperSize.width * (3.9370100000000003 * displayDensity));
            // Both paper dimensions use the same factor, so at density 2 a paper dimension of 50
            // gives (int)(50 * 7.87402) = 393 pixels; this full height is only scratch space,
            // since the returned image is cut to what is drawn.
            int height = (int)(PaperSize.height * (3.9370100000000003 * displayDensity));

            // Margins use a factor ten times the paper one: printer.vleft = 0.2 at density 2
            // becomes (int)(0.2 * 78.7402) = 15 pixels.
            int vleft = (int)(printer.vleft * (displayDensity * 39.3701));
            int vright = (int)(printer.vright * (displayDensity * 39.3701));


            // RGB_565 has no alpha channel, so the page is painted white explicitly before
            // drawing; the scratch page is as tall as the paper because the content height is
            // known only after the canvas render returns it.
            Bitmap tmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas temCanvas = new Canvas(tmp);

            Paint bg = new Paint();

            bg.setColor(Color.WHITE);
            bg.setStrokeWidth(1);

            temCanvas.drawRect(0, 0, width, height, bg);



            // Draws the page and returns the final baseline as an int; that value becomes the
            // height of the output image, and rows of the scratch page below it are not copied.
            int heightImage = render(temCanvas,vleft,vright,width,height,displayDensity);


            // createBitmap throws on a zero or negative height, which the catch below turns into a
            // null result; the canvas render starts y at 20 * density, so its return is normally
            // positive.
            Bitmap bmOverlay = Bitmap.createBitmap(width, heightImage, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmOverlay);

            bg.setStrokeWidth(1);

            canvas.drawRect(0, 0, width, heightImage, bg);

            // Source and destination rectangles are both width by heightImage (tmp and bmOverlay
            // have the same width), so this is an unscaled copy of the top heightImage rows of the
            // scratch page.
            canvas.drawBitmap(tmp, new Rect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight()), new Rect(0, 0, tmp.getWidth(), heightImage), bg);



            Paint p = new Paint();
            p.setStrokeWidth(1);
            // Dash pattern of 10 pixels drawn and 10 skipped, giving the light grey frame around
            // the receipt.
            DashPathEffect dash = new DashPathEffect(new float[] { 10, 10 }, 0);
            p.setPathEffect(dash);
            p.setColor(Color.LTGRAY);

            // The four frame lines sit one pixel inside the image, so the right and bottom strokes
            // at width - 1 and heightImage - 1 stay within the bitmap.
            int linesize = 1;
            Point startl = new Point(0, linesize);
            Point endl = new Point(width, linesize);
            canvas.drawLine(startl.x, startl.y, endl.x, endl.y, p);

            startl = new Point(linesize, linesize);
            endl = new Point(linesize, heightImage);
            canvas.drawLine(startl.x, startl.y, endl.x, endl.y, p);

            startl = new Point(width - linesize, linesize);
            endl = new Point(width - linesize, heightImage);
            canvas.drawLine(startl.x, startl.y, endl.x, endl.y, p);

            startl = new Point(0, heightImage - linesize);
            endl = new Point(width, heightImage - linesize);
            canvas.drawLine(startl.x, startl.y, endl.x, endl.y, p);


            return bmOverlay;
        } catch (Exception ex) {
            // Any exception while drawing, for example from reading a guest that the order does
            // not have, is reported through ZScreen with its message, and the method then returns
            // null.
            ZScreen.getInstance().doWaiting(ex.getMessage());
        }
        return null;
    }

    /**
     * Draws one page of the receipt on canvas and returns the final baseline truncated to int,
     * which the caller uses as the image height. Every element draws at y and then moves y down by
     * a multiple of lineh, and lineh is recomputed from the font of the last field drawn, so each
     * gap depends on the element before it. The page counter decides whether the header block is
     * drawn (only at 0), and indexItem, indexGuest and Items let a later call resume the item
     * table after a page break.
     */
    int render(Canvas canvas,float leftMargin,float rightMargin,float width,float height,float displayDensity)
    {
        float y,x;

        // The first baseline sits 20 density-scaled pixels from the top, e.g. 40 pixels at density
        // 2.
        y = 20f*displayDensity;

        // Fallback line step used only until the first visible field sets its own; density 2 gives
        // 44 pixels.
        float lineh = 22*displayDensity;

        Paint brush = new Paint();
        brush.setColor(Color.BLACK);
        brush.setStrokeWidth(1);

        // Horizontal room taken by a side logo; company lines move right by it for a left logo,
        // and shift_logo moves them back for a right logo. It stays 0 without a logo, and the
        // centered case resets it to 0 after drawing because that logo sits above the text rather
        // than beside it.
        int width_logo=0;
        // offset taken back from the company lines when the logo is right aligned
        int shift_logo=0;
        // The shop header, customer block and order details are drawn only on the first page;
        // later pages start directly with the item table.
        if (page == 0)
        {
            // Anchor x shared by all header lines; when a field's alignment is none of CENTER,
            // RIGHT or LEFT the previous value is kept, so the line takes the position of the line
            // above, initially the left margin or the logo x.
            float xa = leftMargin;

            // The logo is a per-company image file; the existence check skips loading when none
            // was saved, and a null decode also skips the logo.
            if (PaperSize.isVisible("logo") && SDCardSave.CheckFileSdcard(context, "logo", ("logo_" + MyLogin.getInstance().company.companyid)))
            {
                Bitmap bm = SDCardSave.GetBitmapFromSdcard(context, "logo", ("logo_" + MyLogin.getInstance().company.companyid));
                if (bm != null)
                {
                    ZaFieldPrint field = PaperSize.getField("logo");

                    // Centered logos are drawn above the company lines and push y down; other
                    // alignments sit beside the lines and leave y unchanged.
                    if (field.TextAlign.align.equals("CENTER"))
                    {
                        // Logo height is the printable width divided by 2.5, scaled by font size /
                        // 10 when the font size is above 1: a 300 pixel printable width gives 120,
                        // and font size 15 makes it 180. The width then follows the bitmap's
                        // aspect ratio.
                        int h = (int)((width - leftMargin - rightMargin)/2.5);

                        if (field.TextFont.getSize()>1)
                            h = (int)(h*(field.TextFont.getSize()/10.0));

                        int maxw = (int)(width - leftMargin - rightMargin);
                        width_logo = maxw;

                        try
                        {
                            // Integer arithmetic keeps the aspect ratio: a 400 by 200 logo at h =
                            // 120 is resized to 240 by 120.
                            Bitmap resized = Until.resizeBitmap(bm, bm.getWidth()*h/bm.getHeight(), h);

                            // Centers on the full image width, not on the printable area between
                            // the margins.
                            float posx = width/2.0f - resized.getWidth()/2;
                            float posy = y;

                            xa = posx;

                            canvas.drawBitmap(resized, new Rect(0, 0, resized.getWidth(), resized.getHeight()), new Rect((int) posx, (int) posy, (int) posx + resized.getWidth(), (int) posy + h), field.getPaint(printer.fontsize-5,displayDensity));

                            // y moves past the logo so the company name starts below it, and
                            // width_logo returns to 0 so the text uses the full width; an
                            // exception from resizing is ignored and these steps are skipped.
                            y += h*1.0f;
                            width_logo = 0;
                        }
                        catch (Exception ignored){}
                    }
                    else
                    {
                        // Side logos get a third of the printable width, again scaled by font size
                        // / 10 above size 1: 300 pixels gives 100, and font size 12 gives 120.
                        int w = (int)((width - leftMargin - rightMargin)/3);

                        if (field.TextFont.getSize()>1)
                            w = (int)(w*(field.TextFont.getSize()/10.0));

                        width_logo = w;

                        try
                        {
                            Bitmap resized = Until.resizeBitmap(bm, w, bm.getHeight()*w/bm.getWidth());

                            // The drawn height is capped at the logo width, so a tall logo is
                            // shown from its top as a square: 100 wide by 250 high shows only the
                            // upper 100 rows.
                            int h = Math.min(w, resized.getHeight());

                            float posx = leftMargin;
                            float posy = y;

                            // Right-aligned logos hug the right margin; shift_logo then lets the
                            // company lines move back left by the logo width so they stay beside
                            // it.
                            if (field.TextAlign.align.equals("RIGHT"))
                            {
                                posx = (width - rightMargin) - resized.getWidth();
                                shift_logo = w;
                            }

                            xa = posx;

                            canvas.drawBitmap(resized, new Rect(0, 0, resized.getWidth(), h), new Rect((int) posx, (int) posy, (int) posx + resized.getWidth(), (int) posy + h), field.getPaint(printer.fontsize-5,displayDensity));
                        }
                        catch (Exception ignored){}
                    }
                }
            }

            if (PaperSize.isVisible("companyname"))
            {
                ZaFieldPrint field = PaperSize.getField("companyname");
                // A font size of 1 counts as unset and is replaced by this field's default,
                // written into the field's font before the paint and line step read it.
                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                String vitems = MyLogin.getInstance().company.getCompanyname().toUpperCase();

                float posx = leftMargin + width_logo;
                float posy = y;


                // With width 384 and a 100 pixel logo, centered text anchors at 100 + 284 / 2 =
                // 242 beside a left logo and at 242 - 100 = 142 beside a right logo, the middle of
                // the free space; LEFT beside a right logo gives leftMargin + 100 - 100 =
                // leftMargin.
                if (field.TextAlign.align.equals("CENTER"))
                {
                    posx = width_logo + (width - width_logo) / 2.0f;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    posx = width - rightMargin;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    posx = leftMargin + width_logo;
                    xa = posx - shift_logo;
                }



                canvas.drawText(vitems,xa,posy,field.getPaint(printer.fontsize-5,displayDensity));
                // Line step grows with the field's font and the printer offset: density 2, size 10
                // and printer.fontsize 12 give 2 * 10 * 1.25 + 7 = 32 pixels.
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;
            }


            if (PaperSize.isVisible("companyaddress"))
            {
                ZaFieldPrint field = PaperSize.getField("companyaddress");
                // Address, telephone and email repeat the company name layout with a default size
                // of 9, each on its own line below the previous one.
                if (field.TextFont.getSize()==1) field.TextFont.size =9;

                String vitems = MyLogin.getInstance().company.getAddress();

                float posx = leftMargin + width_logo;
                float posy = y;


                if (field.TextAlign.align.equals("CENTER"))
                {
                    posx = width_logo + (width - width_logo) / 2.0f;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    posx = width - rightMargin;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    posx = leftMargin + width_logo;
                    xa = posx - shift_logo;
                }



                canvas.drawText(vitems,xa,posy,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;
            }



            if (PaperSize.isVisible("companytelephone"))
            {
                ZaFieldPrint field = PaperSize.getField("companytelephone");
                if (field.TextFont.getSize()==1) field.TextFont.size =9;

                String vitems = MyLogin.getInstance().company.getTelephone();

                float posx = leftMargin + width_logo;
                float posy = y;


                if (field.TextAlign.align.equals("CENTER"))
                {
                    posx = width_logo + (width - width_logo) / 2.0f;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    posx = width - rightMargin;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    posx = leftMargin + width_logo;
                    xa = posx - shift_logo;
                }



                canvas.drawText(vitems,xa,posy,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;
            }




            if (PaperSize.isVisible("companyemail"))
            {
                ZaFieldPrint field = PaperSize.getField("companyemail");
                if (field.TextFont.getSize()==1) field.TextFont.size =9;

                String vitems = MyLogin.getInstance().company.getEmail();

                float posx = leftMargin + width_logo;
                float posy = y;


                if (field.TextAlign.align.equals("CENTER"))
                {
                    posx = width_logo + (width - width_logo) / 2.0f;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    posx = width - rightMargin;
                    xa = posx - shift_logo;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    posx = leftMargin + width_logo;
                    xa = posx - shift_logo;
                }



                canvas.drawText(vitems,xa,posy,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;
            }


            if (PaperSize.isVisible("caption_text"))
            {
                // A gap of 1.15 times the previous line step comes before the caption; the caption
                // text is the field's value as written, with no placeholder.
                y += 1.15f*lineh;
                ZaFieldPrint field = PaperSize.getField("caption_text");
                if (field.TextFont.getSize()==1) field.TextFont.size =12;

                String vitems = field.fieldvalue;

                // Caption and order lines ignore the logo and align on the full width or the
                // margins; RIGHT keeps 2 pixels inside the right margin.
                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = (width - rightMargin - 2);
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems, xa, y, field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;

            }



            if (PaperSize.isVisible("ordername"))
            {
                ZaFieldPrint field = PaperSize.getField("ordername");
                if (field.TextFont.getSize()==1) field.TextFont.size =12;

                // The order number is prefixed with "No." and is not taken from the field
                // template.
                String vitems = "No."+this.order.ordername;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;

            }

            // top of the framed customer block
            float ytop = y;

            // Customer lines appear when a customer is attached or the id or name field is
            // visible; without a customer the name template is printed with its placeholder
            // emptied, leaving only its fixed text.
            if (PaperSize.isVisible("customerid") || PaperSize.isVisible("customername") || this.getCustomer() != null)
            {
                String vitems = "";

                if (this.getCustomer() != null)
                {
                    if (PaperSize.isVisible("customerid"))
                    {
                        ZaFieldPrint field = PaperSize.getField("customerid");
                        // The id text comes from the customerid template; a null field leaves
                        // vitems at its initial empty value.
                        if (field != null) vitems = field.fieldvalue.replace("<customerid>", this.getCustomer().getCustomerno());
                    }

                    // The name is added when its field is visible or while vitems still holds its
                    // initial empty value, and " - " joins it to the id text, as in "C12 - "
                    // followed by the name.
                    if (PaperSize.isVisible("customername") || vitems == "")
                    {
                        if (vitems != "") vitems += " - ";
                        ZaFieldPrint field = PaperSize.getField("customername");
                        if (field != null) vitems += field.fieldvalue.replace("<customername>", this.getCustomer().getFullname());
                    }
                }
                else
                {
                    vitems = PaperSize.getField("customername").fieldvalue.replace("<customername>", "");
                }



                // Styling comes from the id field when it is visible, otherwise from the name
                // field, even when both texts are joined on one line.
                ZaFieldPrint field = (PaperSize.isVisible("customerid")?PaperSize.getField("customerid"):PaperSize.getField("customername"));
                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    // Inside the customer frame, left-aligned text keeps 2 pixels away from the
                    // left border line.
                    xa = leftMargin + 2;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;

            }



            // Address and telephone lines are printed whenever a customer is attached even if
            // their fields are hidden, and with an empty value when there is no customer.
            if (PaperSize.isVisible("customeraddress") || this.getCustomer() != null)
            {
                String vitems = "";


                ZaFieldPrint field = PaperSize.getField("customeraddress");

                vitems = field.fieldvalue.replace("<customeraddress>", this.getCustomer() != null ? this.getCustomer().getAddress() : "");




                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin + 2;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y += lineh*1.0f;

            }




            if (PaperSize.isVisible("customertelephone") || this.getCustomer() != null)
            {
                String vitems = "";


                ZaFieldPrint field = PaperSize.getField("customertelephone");

                vitems = field.fieldvalue.replace("<customertelephone>", this.getCustomer() != null ? this.getCustomer().getTelephone() : "");




                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin + 2;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                // The telephone line computes its step with 1.15 and then advances 1.25 of it,
                // leaving extra room below the last customer line: density 2, size 10 and fontsize
                // 12 give (23 + 7) * 1.25 = 37.5 pixels.
                lineh = displayDensity*field.TextFont.getSize()*1.15f + (printer.fontsize-5);
                y += lineh*1.25f;

            }



            // A box is drawn only when some customer line moved y. Borders sit one line step above
            // the baselines so they enclose the text: top at ytop - lineh, bottom at y - lineh,
            // both using the step of the last customer line.
            if (y != ytop)
            {
                canvas.drawLine(leftMargin, ytop - lineh, width - rightMargin, ytop - lineh, brush);
                canvas.drawLine(leftMargin, ytop - lineh, leftMargin, y - lineh, brush);
                canvas.drawLine(width - rightMargin, ytop - lineh, width - rightMargin, y - lineh, brush);
                canvas.drawLine(leftMargin, y - lineh, width - rightMargin, y - lineh, brush);
                y += lineh * 0.15f;

            }

            if (PaperSize.isVisible("employee"))
            {

                ZaFieldPrint field = PaperSize.getField("employee");

                // The worker name is looked up from the order's worker id.
                String vitems = field.fieldvalue.replace("<employee>", CWorkers.getWorkerName(this.order.workerid));

                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                // Leaves a gap of 2.15 line steps after the employee line while lineh is positive,
                // e.g. 68.8 pixels for a 32 pixel step.
                y = Math.max(y, y + lineh * 1.0f + lineh * 1.15f);
            }

            // the following lines never go above this position
            float ymin = y;

            if (PaperSize.isVisible("tablename"))
            {

                ZaFieldPrint field = PaperSize.getField("tablename");

                String vitems = field.fieldvalue.replace("<tablename>", this.order.getTablename());

                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                // ymin keeps each following line from rising above the position reached after the
                // employee line; with a positive lineh this is simply y + lineh.
                y = Math.max(ymin, y + lineh*1.0f);
            }


            if (PaperSize.isVisible("ordertime"))
            {

                ZaFieldPrint field = PaperSize.getField("ordertime");


                String vitems = this.order.timeclose;


                // For company types below 3 the time is rebuilt as "from HH:MM to HH:MM" from
                // localized words, and an order whose status is ON ends at the current time
                // instead of its close time; other types print timeclose as stored.
                if (MyLogin.getInstance().company.typeid < 3)
                {
                    vitems = this.context.getString(R.string.zapos_from)+" " + this.order.getHFrom() + ":" + this.order.getMFrom() + " " + this.context.getString(R.string.zapos_to) + " " + ((this.order.orderstatus.equals("ON")) ? DBAsync.getTimeNow() : this.order.getHTo() + ":" + this.order.getMTo());
                }

                vitems = field.fieldvalue.replace("<ordertime>", vitems);

                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y = Math.max(ymin, y + lineh*1.0f);
            }




            if (PaperSize.isVisible("order_timeopen"))
            {

                ZaFieldPrint field = PaperSize.getField("order_timeopen");

                // Placeholders <hh>, <mm>, <dd>, <MM> and <yyyy> are filled from the open time;
                // day and month are zero padded, so the 5th prints as 05, while the year is
                // printed as is.
                String vitems = field.fieldvalue.replace("<hh>", this.order.getHFrom()).replace("<mm>", this.order.getMFrom());

                Date datetime = this.order.getTimeopen();

                vitems = vitems.replace("<dd>",(DBAsync.getDayOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getDayOfDate(datetime)) : String.valueOf(DBAsync.getDayOfDate(datetime)));

                vitems = vitems.replace("<MM>",(DBAsync.getMonthOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getMonthOfDate(datetime)) : String.valueOf(DBAsync.getMonthOfDate(datetime)));

                vitems = vitems.replace("<yyyy>", String.valueOf(DBAsync.getYearOfDate(datetime)));




                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                // This line advances by the raw font size in pixels instead of lineh, so with size
                // 10 the next line is 10 pixels lower at any density.
                float posy = y + field.TextFont.getSize()*1.0f;
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y = Math.max(ymin, posy);
            }


            if (PaperSize.isVisible("order_timeclose"))
            {

                ZaFieldPrint field = PaperSize.getField("order_timeclose");

                // Same template handling as the open time, filled from the close time and
                // advancing a full line step.
                String vitems = field.fieldvalue.replace("<hh>", this.order.getHTo()).replace("<mm>", this.order.getMTo());

                Date datetime = this.order.getTimeclose();

                vitems = vitems.replace("<dd>",(DBAsync.getDayOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getDayOfDate(datetime)) : String.valueOf(DBAsync.getDayOfDate(datetime)));

                vitems = vitems.replace("<MM>",(DBAsync.getMonthOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getMonthOfDate(datetime)) : String.valueOf(DBAsync.getMonthOfDate(datetime)));

                vitems = vitems.replace("<yyyy>", String.valueOf(DBAsync.getYearOfDate(datetime)));




                if (field.TextFont.getSize()==1) field.TextFont.size =10;

                if (field.TextAlign.align.equals("CENTER"))
                {
                    xa = width/2.0f;
                }
                else if (field.TextAlign.align.equals("RIGHT"))
                {
                    xa = width - rightMargin - 2;
                }
                else if (field.TextAlign.align.equals("LEFT"))
                {
                    xa = leftMargin;
                }


                canvas.drawText(vitems,xa,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = displayDensity*field.TextFont.getSize()*1.25f + (printer.fontsize-5);
                y = Math.max(ymin, y + lineh*1.0f);
            }



            if (PaperSize.isVisible("description_text"))
            {

                ZaFieldPrint field = PaperSize.getField("description_text");

                String vitems = "";

                // The description line is skipped only when the template contains <description>
                // and the order has no description; a template without the placeholder is printed
                // as fixed text every time.
                if (!this.order.getDescription().equals("") || field.fieldvalue.indexOf("<description>") < 0) {

                    if (field.fieldvalue.indexOf("<description>") >= 0)
                        vitems = field.fieldvalue.replace("<description>", this.order.getDescription());
                    else
                        vitems = field.fieldvalue;


                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;

                    if (field.TextAlign.align.equals("CENTER")) {
                        xa = width / 2.0f;
                    } else if (field.TextAlign.align.equals("RIGHT")) {
                        xa = width - rightMargin - 2;
                    } else if (field.TextAlign.align.equals("LEFT")) {
                        xa = leftMargin;
                    }


                    canvas.drawText(vitems, xa, y, field.getPaint(printer.fontsize - 5, displayDensity));
                    lineh = displayDensity * field.TextFont.getSize() * 1.25f + (printer.fontsize - 5);
                    y += lineh * 1.0f;
                    // Raises ymin to 1.15 line steps below the new y, and the max after the block
                    // applies it, so a description is followed by an extra gap: with a 32 pixel
                    // step, y ends 36.8 pixels lower than the description line alone would leave
                    // it.
                    ymin = Math.max(ymin, lineh * 1.15f + y);
                }
            }

            // Commits ymin, so the header never ends above the position recorded after the
            // employee line or extended by the description.
            y = Math.max(ymin, y);

        }

        // From here on the code runs on every page; the table's top rule is one line step above
        // the next baseline, so it sits above the header text.
        y += lineh*0.25f;

        // top of the item table frame
        float linetop = y - lineh;

        canvas.drawLine(leftMargin,linetop,width - rightMargin,linetop,brush);


        // The header field supplies the font used both to draw the column titles and to measure
        // every column width.
        ZaFieldPrint field = PaperSize.getField("header");

        if (field.TextFont.getSize()==1) field.TextFont.size =10;

        int column_index = 0;
        // The index column is as wide as the wider of the template with three placeholder
        // characters and the string 00; its title # is centered in it.
        if (PaperSize.isVisible("column_index"))
        {
            String vitems = PaperSize.getField("column_index").fieldvalue.replace("<columnindex>", "###");
            int wthLeft = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);
            vitems = "00";
            wthLeft = Math.max((int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems), wthLeft);

            column_index = wthLeft;
            x = leftMargin + column_index/2;

            if (PaperSize.isVisible("header")) canvas.drawText("#",x,y,field.getPaint(printer.fontsize-5,displayDensity));
        }


        int column_amount = 0;
        // The amount column is as wide as the widest of its title and the longest, by character
        // count, of the title plus 00 and each formatted line total, including toppings priced at
        // the parent quantity. Its title is centered in the column against the right margin.
        if (PaperSize.isVisible("column_amount"))
        {
            String vitems = PaperSize.getField("column_amount").fieldvalue.replace("<columnamount>", this.context.getString(R.string.zapos_amount)).toUpperCase();
            vitems = vitems.toUpperCase();

            int wth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);



            // Candidates are compared by string length, not pixel width, and only the winner is
            // measured.
            String str = vitems + "00";

            for (COrdersMenuItems item : Items)
            {
                String temp = DBAsync.numberFormat(item.quantity * item.price);
                if (str.length() < temp.length()) str = temp;

                if(item.getTopping()!=null)
                    for (COrdersMenuItems toppingitem : item.getTopping())
                    {
                        temp = DBAsync.numberFormat(item.quantity * toppingitem.price);
                        if (str.length() < temp.length()) str = temp;
                    }

            }

            wth = Math.max((int)field.getPaint(printer.fontsize-5,displayDensity).measureText(str), wth);


            column_amount = wth;
            x = (width - rightMargin) - column_amount/2;

            if (PaperSize.isVisible("header"))canvas.drawText(vitems,x,y,field.getPaint(printer.fontsize-5,displayDensity));
        }


        int column_price = 0;
        // Price width is found like the amount but from unit prices, seeded with the title plus 0;
        // this column is only measured, no title text is drawn for it.
        if (PaperSize.isVisible("column_price"))
        {
            String vitems = PaperSize.getField("column_price").fieldvalue.replace("<columnprice>", this.context.getString(R.string.zapos_price)).toUpperCase();
            vitems = vitems.toUpperCase();

            int wth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);



            String str = vitems + "0";

            for (COrdersMenuItems item : Items)
            {
                String temp = DBAsync.numberFormat(item.price);
                if (str.length() < temp.length()) str = temp;

                if(item.getTopping()!=null)
                    for (COrdersMenuItems toppingitem : item.getTopping())
                    {
                        temp = DBAsync.numberFormat(toppingitem.price);
                        if (str.length() < temp.length()) str = temp;
                    }

            }



            vitems = str;

            wth = Math.max((int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems), wth);


            column_price = wth;
        }


        int column_unit = 0;
        // Unit width is the larger of the title and the longest unit name, with UNIT as the
        // minimum candidate; like price, no title is drawn.
        if (PaperSize.isVisible("column_unit"))
        {
            String vitems = PaperSize.getField("column_unit").fieldvalue.replace("<columnunit>", this.context.getString(R.string.zapos_unit)).toUpperCase();
            vitems = vitems.toUpperCase();

            int wth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);



            String str = "UNIT";

            for (COrdersMenuItems item : Items)
            {
                String temp = DataUnits.getInstance().getUnitName(item.unitid);

                if (str.length() < temp.length()) str = temp;
            }

            vitems = str;

            wth = Math.max((int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems), wth);


            column_unit = wth;


        }


        int column_quantity = 0;
        // Quantity width comes from the longest formatted quantity, with 000 as the minimum;
        // vitems is replaced by that string before measuring, so only quantities set the width.
        if (PaperSize.isVisible("column_quantity"))
        {
            String vitems = PaperSize.getField("column_quantity").fieldvalue.replace("<columnquantity>", this.context.getString(R.string.zapos_qty)).toUpperCase();

            String str = "000";

            for (COrdersMenuItems item : Items)
            {
                String temp = DBAsync.numberFormat(item.quantity);
                if (str.length() < temp.length()) str = temp;
            }

            vitems = str;

            int wth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);


            column_quantity = wth;


        }


        // The name column takes everything between the index and amount columns: width 384,
        // margins 10 and 10, index 20 and amount 80 give 264. Price, unit and quantity are not
        // subtracted; they are drawn inside this span, laid out leftward from the amount column.
        int column_name = (int)(width - column_index - column_amount - leftMargin- rightMargin);
        if (PaperSize.isVisible("column_name"))
        {
            String vitems = PaperSize.getField("column_name").fieldvalue.replace("<columnname>", this.context.getString(R.string.zapos_content)).toUpperCase();

            x = leftMargin + column_index + column_name / 2;

            if (PaperSize.isVisible("header")) canvas.drawText(vitems, x, y, field.getPaint(printer.fontsize - 5, displayDensity));
        }

        // top of the vertical lines of the current row
        float liney;
        float liney_next;

        // With a visible header the title row is closed: the baseline moves 1.5 steps, a rule goes
        // one step above it, the side borders join it to linetop, and dividers follow the index
        // and the name column (the left edge of the amount column). y then steps back half a step,
        // for a net advance of one line step.
        if (PaperSize.isVisible("header"))
        {
            y = y + lineh*1.5f;
            liney = y - lineh;
            canvas.drawLine(leftMargin,liney,width - rightMargin,liney,brush);
            canvas.drawLine(leftMargin,linetop,leftMargin,liney,brush);
            canvas.drawLine(width - rightMargin,linetop,width - rightMargin,liney,brush);

            if (column_index > 0) {
                canvas.drawLine(leftMargin + column_index, linetop, leftMargin + column_index, liney, brush);
            }
            if (column_name > 0) {
                canvas.drawLine(leftMargin + column_index + column_name, linetop, leftMargin + column_index + column_name, liney, brush);
            }

            y = y - lineh*0.5f;

        }
        else
        {
            // Without a header, the first row's borders start from the current baseline.
            liney = y;
        }

        // The outer loop runs once per guest for shared bills without a chosen guest and once
        // otherwise; the inner loop draws rows until the items run out or the page is full.
        for (; ;)
        {
            CGuestOrders _guest = null;

            // Guest items are collected only when a guest's table starts (indexItem 0), so a
            // resumed page keeps the list it stopped in. Items marked DE are left out, and the
            // rest are copied with their quantity.
            if(this.order.isSharebill && indexItem == 0)
            {

                Items = new ArrayList<COrdersMenuItems> ();


                if (this.guest == null)
                {
                    // Items was just replaced by an empty list, so on the first pass indexGuest
                    // moves from -1 to 0; later guests are chosen by the increment at the end of
                    // the outer loop.
                    if (indexGuest < 0 && Items.size() == 0) indexGuest = 0;

                    if (indexGuest >= 0)
                    {
                        _guest = this.order.guests.get(indexGuest);

                        for (COrdersMenuItems item : _guest.orderItems)
                        {
                            if (!item.barapply.equals("DE"))
                            {
                                COrdersMenuItems newitem = new COrdersMenuItems(item);
                                newitem.quantity = item.quantity;
                                Items.add(newitem);
                            }
                        }
                    }



                }
                else
                {
                    // A given guest limits the bill to that guest's items.
                    _guest = this.guest;


                    for (COrdersMenuItems item : _guest.orderItems)
                    {

                        if (!item.barapply.equals("DE"))
                        {
                            COrdersMenuItems newitem = new COrdersMenuItems(item);
                            newitem.quantity = item.quantity;
                            Items.add(newitem);
                        }


                    }
                }



                // Quarter-step gap before the guest name row.
                y += 0.25f*lineh;

                ZaFieldPrint fieldguest = PaperSize.getField("header");

                if (fieldguest.TextFont.getSize() == 1) fieldguest.TextFont.size = 10;

                // The anchor is the margin plus half the measured name width plus 3 pixels, which
                // puts the name's left edge just inside the margin when the paint centers text on
                // x.
                canvas.drawText(_guest.guestname,leftMargin + (int)fieldguest.getPaint(printer.fontsize-5,displayDensity).measureText(_guest.guestname)/2 + 3,y,fieldguest.getPaint(printer.fontsize-5,displayDensity));


                // The step never shrinks here: it becomes the larger of the current step and this
                // font's height without the 1.25 factor.
                lineh = Math.max(lineh,(int)(displayDensity*fieldguest.TextFont.getSize() + (printer.fontsize-5)));

                // Closes the guest name row with a rule one step above the new baseline and side
                // borders from the previous row's bottom down to it.
                y += lineh*1.25f;

                liney_next = y-lineh;

                canvas.drawLine(leftMargin,liney_next,width - rightMargin,liney_next,brush);
                canvas.drawLine(leftMargin,liney - lineh,leftMargin,liney_next,brush);


                canvas.drawLine(width - rightMargin,liney - lineh,width - rightMargin,liney_next,brush);


                liney = liney_next;

            }
            else
            {
                // Normal bills reload the print list whenever a table starts from the first item.
                if (this.order.isSharebill == false && indexItem == 0)
                {
                    Items = this.order.getPrintItems();
                }
            }



            for (; ;)
            {
                if (indexItem < Items.size())
                {

                    // Small gap of 0.15 steps before every row.
                    y += lineh*0.15f;

                    COrdersMenuItems item = Items.get(indexItem);


                    // The name line and its numbers are drawn only when the name or menu code
                    // column is visible; otherwise the row holds only toppings and its borders.
                    if (PaperSize.isVisible("column_name") || PaperSize.isVisible("menucode"))
                    {

                        if (PaperSize.isVisible("column_index"))
                        {
                            field = PaperSize.getField("column_index");

                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;

                            // Row numbers are 1-based and keep counting across page breaks,
                            // because indexItem carries over into a continued table.
                            String vitemindex = ""+(indexItem+1);

                            x = leftMargin + column_index/2;

                            canvas.drawText(vitemindex,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                        }




                        // The menu code field styles the line only when the name column is hidden.
                        field = PaperSize.getField(PaperSize.isVisible("column_name")?"column_name":"menucode");

                        if (field.TextFont.getSize() == 1) field.TextFont.size = 10;


                        // The text is the menu code followed by ": " and the name when both are
                        // shown; a positive saleofvalue adds "(-" + value + "%)" after the name,
                        // while a negative one adds nothing.
                        String vitems = (PaperSize.isVisible("menucode") && item.getMenuItem() != null)?item.getMenuItem().getMenuitemno():"";

                        if (PaperSize.isVisible("column_name"))
                        {
                            vitems += (!"".equals(vitems))?": ":"";

                            String temp = "";
                            if (item.saleofvalue != 0)
                                temp = "" + ((item.saleofvalue > 0) ? "(-" + item.saleofvalue + "%)" : "");

                            vitems += item.getMenuname() + temp;

                        }



                        int wth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vitems);
                        // Item text steps by the font height without the 1.25 factor: density 2,
                        // size 10 and fontsize 12 give 27 pixels.
                        float hmenuitem = displayDensity*field.TextFont.getSize() + (printer.fontsize-5);

                        // The name may span the name and amount columns together, because the
                        // numbers go on the next baseline rather than beside it; text that doesn't
                        // fit is split by Wordwrapped to that width, one step per piece.
                        if (wth < column_amount + column_name)
                        {
                            canvas.drawText(vitems,leftMargin + column_index + 2,y,field.getPaint(printer.fontsize-5,displayDensity));

                            y += hmenuitem*1.15f;
                        }
                        else{
                            java.util.List<String> linewords = Wordwrapped(vitems,column_amount + column_name,field.getPaint(printer.fontsize-5,displayDensity));
                            for (String vline : linewords)
                            {
                                canvas.drawText(vline,leftMargin + column_index + 2,y,field.getPaint(printer.fontsize-5,displayDensity));

                                y += hmenuitem*1.0f;
                            }
                        }

                        if (PaperSize.isVisible("column_amount"))
                        {

                            field = PaperSize.getField("column_amount");

                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;


                            // Numbers are drawn at the y reached after the name, i.e. on the line
                            // below it; the amount is price times quantity, 2 pixels inside the
                            // right margin.
                            vitems = "" + DBAsync.numberFormat(item.price*item.quantity);


                            canvas.drawText(vitems,width - rightMargin - 2,y,field.getPaint(printer.fontsize-5,displayDensity));

                            hmenuitem = displayDensity*field.TextFont.getSize() + (printer.fontsize-5);


                        }



                        if (PaperSize.isVisible("column_price"))
                        {

                            field = PaperSize.getField("column_price");

                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;


                            vitems = "" + DBAsync.numberFormat(item.price);


                            // Price sits at the left edge of the amount column; its field's height
                            // becomes lineh, otherwise the item text height does, and that value
                            // sets the row's closing step.
                            canvas.drawText(vitems,width - rightMargin - column_amount,y,field.getPaint(printer.fontsize-5,displayDensity));

                            lineh = displayDensity*field.TextFont.getSize() + (printer.fontsize-5);

                        }
                        else
                        {
                            lineh = hmenuitem;
                        }


                        if (PaperSize.isVisible("column_unit"))
                        {

                            field = PaperSize.getField("column_unit");

                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;


                            vitems = "" + DataUnits.getInstance().getUnitName(item.unitid);


                            // Unit is centered in its slot left of the amount and price columns;
                            // quantity follows the same pattern one slot further left.
                            canvas.drawText(vitems,width - rightMargin - column_amount - column_price - column_unit/2,y,field.getPaint(printer.fontsize-5,displayDensity));


                        }

                        if (PaperSize.isVisible("column_quantity"))
                        {

                            field = PaperSize.getField("column_quantity");

                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;


                            vitems = "" + DBAsync.numberFormat(item.quantity);

                            // time based items show the quantity as hh:mm
                            if(item.barapply.equals("TI") || item.barapply.equals("TO"))
                            {
                                // Converts an hour quantity to hh:mm: 1.5 gives 90 minutes,
                                // remainder 30 and 1 hour, printed 01:30. Fractions of a minute
                                // are dropped by the int casts.
                                double o_minute = item.quantity*60.0f;
                                double vs = ((int)o_minute%60);
                                double vm = (o_minute-vs)/60.0f;
                                vitems = ((vm<10)?"0":"")+((int)vm)+":"+((vs<10)?"0":"")+((int)vs);
                            }

                            canvas.drawText(vitems,width - rightMargin - column_amount - column_price - column_unit - column_quantity/2,y,field.getPaint(printer.fontsize-5,displayDensity));

                            lineh = displayDensity*field.TextFont.getSize() + (printer.fontsize-5);

                        }

                    }


                    float hline;
                    if (PaperSize.isVisible("topping") && item.getTopping().size() > 0)
                    {

                        field = PaperSize.getField("topping");

                        if (field.TextFont.getSize() == 1) field.TextFont.size = 8;

                        x = leftMargin + column_index;

                        // Topping lines step by the topping font height, with a default size of 8.
                        float hmenuitem = (displayDensity*field.TextFont.getSize() + (printer.fontsize-5));

                        for(COrdersMenuItems toppingitem : item.getTopping())
                        {
                            // Toppings with a price of 0 are not listed.
                            if(toppingitem.price!=0)
                            {
                                field = PaperSize.getField("topping");

                                if (field.TextFont.getSize() == 1) field.TextFont.size = 8;

                                String vitem = " * " + toppingitem.getMenuname();


                                int wth = (int)field.getPaint(printer.fontsize - 5,displayDensity).measureText(vitem);

                                // Each topping name is drawn after moving y down, unlike item
                                // names, and wraps when it is at least as wide as the name column
                                // alone.
                                if (wth < column_name)
                                {
                                    y += hmenuitem * 1.15f;

                                    canvas.drawText(vitem, x, y, field.getPaint(printer.fontsize - 5,displayDensity));
                                }
                                else
                                {
                                    java.util.List<String> linewords = Wordwrapped(vitem, column_name, field.getPaint(printer.fontsize - 5,displayDensity));
                                    for (String vline : linewords)
                                    {
                                        y += hmenuitem * 1.0f;

                                        canvas.drawText(vline, x, y, field.getPaint(printer.fontsize - 5,displayDensity));
                                    }
                                }

                                ZaFieldPrint fieldtopping = null;
                                // Topping numbers go one more line below the topping name. The
                                // amount is the parent's quantity times the topping price, and
                                // column_amount grows when that text is wider, moving the price,
                                // unit and quantity positions left for this and every later row.
                                y+=hmenuitem*1.15f;


                                if (PaperSize.isVisible("column_amount"))
                                {

                                    fieldtopping = PaperSize.getField("column_amount");

                                    if (fieldtopping.TextFont.getSize() == 1) fieldtopping.TextFont.size = 8;

                                    vitem = "" + DBAsync.numberFormat(item.quantity*toppingitem.price);
                                    column_amount = Math.max(column_amount, (int)fieldtopping.getPaint(printer.fontsize - 5,displayDensity).measureText(vitem));

                                    canvas.drawText(vitem, width - rightMargin - 2, y, fieldtopping.getPaint(printer.fontsize-5,displayDensity));


                                }

                                if (PaperSize.isVisible("column_price"))
                                {

                                    fieldtopping = PaperSize.getField("column_price");

                                    if (fieldtopping.TextFont.getSize() == 1) fieldtopping.TextFont.size = 8;

                                    vitem = "" + DBAsync.numberFormat(toppingitem.price);
                                    column_price = Math.max(column_price, (int)fieldtopping.getPaint(printer.fontsize - 5,displayDensity).measureText(vitem));



                                    canvas.drawText(vitem, width - rightMargin - column_amount - 2, y, fieldtopping.getPaint(printer.fontsize-5,displayDensity));

                                }

                                if (PaperSize.isVisible("column_unit"))
                                {

                                    fieldtopping = PaperSize.getField("column_unit");

                                    if (fieldtopping.TextFont.getSize() == 1) fieldtopping.TextFont.size = 8;


                                    // Toppings show "-" in the unit column and the parent's
                                    // quantity in the quantity column.
                                    canvas.drawText("-", width - rightMargin - column_amount - column_price - column_unit - 2, y, fieldtopping.getPaint(printer.fontsize-5,displayDensity));


                                }

                                if (PaperSize.isVisible("column_quantity"))
                                {

                                    fieldtopping = PaperSize.getField("column_quantity");

                                    if (fieldtopping.TextFont.getSize() == 1) fieldtopping.TextFont.size = 8;


                                    canvas.drawText("" + DBAsync.numberFormat(item.quantity), width - rightMargin - column_amount - column_price - column_unit - column_quantity/2, y, fieldtopping.getPaint(printer.fontsize-5,displayDensity));

                                }

                            }
                        }

                        // The row's closing step uses the topping height when toppings were
                        // listed, else the current lineh.
                        hline = hmenuitem;
                    }
                    else
                    {
                        hline = lineh;
                    }


                    // Closes the row: the baseline moves 1.25 steps, the rule goes one step above
                    // it, and the side borders and index divider run down from one step above the
                    // previous row's baseline.
                    y += hline*1.25f;

                    liney_next = y-hline;

                    canvas.drawLine(leftMargin,liney_next,width - rightMargin,liney_next,brush);
                    canvas.drawLine(leftMargin,liney - hline,leftMargin,liney_next,brush);

                    if (column_index > 0) canvas.drawLine(leftMargin + column_index,liney - hline,leftMargin + column_index,liney_next,brush);
                    canvas.drawLine(width - rightMargin,liney - hline,width - rightMargin,liney_next,brush);

                    lineh = hline;

                    indexItem++;
                    // Page-break test after each row: with height 2000 and a 24 pixel step the
                    // table stops once y passes 1964, and indexItem already points at the next
                    // item, so a later call continues there.
                    if (y > height - 1.5f*hline)
                    {
                        liney = y;
                        break;
                    }
                    liney = y;
                }
                else
                    break;
            }

            // Items still left mean the page is full; guest totals and the remaining guests wait
            // for a later page.
            if (indexItem < Items.size())
                break;


            // Per-guest summary after each guest's items: a total row, then discount and payment
            // rows only when the guest's total and paid sum differ.
            if (this.order.isSharebill && _guest != null)
            {
                double amountguest = _guest.getTotal(this.order);
                double paymentguest = _guest.getSum(this.order);


                if (PaperSize.isVisible("total_text") || PaperSize.isVisible("totalvalue"))
                {
                    y += lineh*0.15f;

                    if (PaperSize.isVisible("total_text"))
                    {
                        field = PaperSize.getField("total_text");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;
                        // The template <totaltext> stands for the localized total word, any other
                        // value is printed as written, and the guest's name is appended in
                        // parentheses.
                        String vtext = field.fieldvalue.equals("<totaltext>")?this.context.getString(R.string.zapos_total):field.fieldvalue;

                        vtext+="("+_guest.guestname+")";

                        // CENTER and unknown alignments start at the left margin; RIGHT starts at
                        // the margin plus half the width.
                        x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?0:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                        canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }

                    if (PaperSize.isVisible("totalvalue"))
                    {
                        field = PaperSize.getField("totalvalue");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;

                        String vtext = field.fieldvalue.replace("<totalvalue>", DBAsync.numberFormat(amountguest));

                        canvas.drawText(vtext,(width - rightMargin) - 2,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }

                    y += lineh*1.0f;

                    // When the guest paid exactly the total, the rule closing the summary is drawn
                    // here, because no discount or payment rows follow.
                    if (amountguest == paymentguest)
                    {
                        y += lineh * 0.15f;
                        liney_next = y - lineh;
                        canvas.drawLine(leftMargin, liney_next, width - rightMargin, liney_next, brush);

                    }


                    // Side borders run from one step above the previous row's bottom to one step
                    // above the new baseline.
                    canvas.drawLine(leftMargin, liney - lineh, leftMargin, y - lineh, brush);
                    canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, y - lineh, brush);

                    liney = y;
                    y += lineh*0.15f;
                }


                if ((PaperSize.isVisible("discount_text") || PaperSize.isVisible("discount")) && amountguest != paymentguest)
                {
                    this.order.sumDiscount();

                    if (PaperSize.isVisible("discount_text"))
                    {
                        CSales discount = CSales.getByID(this.order.saleid);
                        field = PaperSize.getField("discount_text");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;
                        String vtext = "";
                        // A sale linked to the order with a non-negative id and non-zero value
                        // names the row; otherwise the default text says discount when the guest
                        // paid less than the total and service when more.
                        if(discount!=null && discount.saleid >= 0 && discount.salevalue != 0f) vtext = discount.getSalename();
                        else
                        {
                            if(field.fieldvalue.equals("<discounttext>"))
                            {
                                 vtext = amountguest > paymentguest?this.context.getString(R.string.zapos_discount):this.context.getString(R.string.zapos_service);
                            }
                            else vtext = field.fieldvalue;
                        }
                        x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?0:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                        canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                        // Each visible field multiplies the step by 1.15, so text and value
                        // together compound: a 30 pixel step becomes 34.5 and then 39.675 when
                        // both font heights are below it.
                        lineh = 1.15f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }


                    if (PaperSize.isVisible("discount"))
                    {
                        field = PaperSize.getField("discount");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;
                        // The difference is printed without sign: total 100 and payment 90 print
                        // 10.
                        String vtext = field.fieldvalue.replace("<discount>", DBAsync.numberFormat(Math.abs(amountguest - paymentguest)));
                        canvas.drawText(vtext,(width - rightMargin) - 2,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = 1.15f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                    }

                    y += lineh*1.0f;

                    canvas.drawLine(leftMargin, liney - lineh, leftMargin, y - lineh, brush);
                    canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, y - lineh, brush);
                    liney = y;

                }


                if ((PaperSize.isVisible("payment_text") || PaperSize.isVisible("payment")) && amountguest != paymentguest)
                {
                    if (PaperSize.isVisible("payment_text"))
                    {
                        field = PaperSize.getField("payment_text");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;
                        String vtext = field.fieldvalue.replace("<paymenttext>",this.context.getString(R.string.zapos_payment__f12));
                        x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true) ? 0 : ((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                        canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = 1.15f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }


                    if (PaperSize.isVisible("payment"))
                    {
                        field = PaperSize.getField("payment");
                        if (field.TextFont.getSize()==1) field.TextFont.size = 10;
                        String vtext = field.fieldvalue.replace("<payment>", DBAsync.numberFormat(paymentguest));
                        canvas.drawText(vtext,(width - rightMargin) -2,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = 1.15f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }
                    // The payment row ends the guest summary with a rule one step above the
                    // advanced baseline.
                    y+=lineh*1.15f;

                    liney_next = y - lineh;

                    canvas.drawLine(leftMargin, liney_next, width - rightMargin, liney_next, brush);

                    canvas.drawLine(leftMargin, liney - lineh, leftMargin, liney_next, brush);
                    canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, liney_next, brush);

                    liney = y;


                }
            }


            // Moves on to the next guest when the bill is shared with no chosen guest; the emptied
            // Items and indexItem 0 make the next pass collect that guest's items.
            if (this.order.isSharebill && guest==null && indexGuest < this.order.guests.size() - 1) {
                indexGuest++;
                indexItem = 0;
                Items = new ArrayList<COrdersMenuItems>();

                continue;
            }



            break;
        }



        // A page break inside the table ends this call: page grows, imageHeight accumulates this
        // page's height, and the footer is left for a later page.
        if (indexItem < Items.size())
        {
            page++;

            imageHeight += (int)y;

            return (int)y;
        }

        y += lineh*0.15f;

        // Footer rows draw a label at an alignment-dependent x (CENTER: margin + width / 4, RIGHT:
        // margin + width / 2, otherwise the margin) and a value 2 pixels inside the right margin,
        // then advance 1.15 steps; lineh becomes 1.05 times the largest height met.
        if (isFooterPrint)
        {
            if (PaperSize.isVisible("total_text") || PaperSize.isVisible("totalvalue"))
            {
                if (PaperSize.isVisible("total_text"))
                {
                    field = PaperSize.getField("total_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = (field.fieldvalue.equals("<totaltext>") == true) ? this.context.getString(R.string.zapos_total) : field.fieldvalue;
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                    canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }

                if (PaperSize.isVisible("totalvalue"))
                {
                    field = PaperSize.getField("totalvalue");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    // The footer total is the order's amount, not a sum of the rows drawn.
                    String vtext = field.fieldvalue.replace("<totalvalue>", DBAsync.numberFormat(this.order.amount));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext,(width - rightMargin) - 2,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }

                y += lineh*1.15f;
            }

            if (PaperSize.isVisible("discount_text") || PaperSize.isVisible("discount"))
            {
                // The label depends on the sign of sumDiscount's result: 0 or below says discount,
                // above says service; the value is printed as absolute.
                double discountvalue = this.order.sumDiscount();

                if (PaperSize.isVisible("discount_text"))
                {
                    CSales discount = CSales.getByID(this.order.saleid);
                    field = PaperSize.getField("discount_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = "";

                    if(discount!=null && discount.saleid >= 0 && discount.salevalue != 0f) vtext = discount.getSalename();
                    else
                    {
                        vtext = (field.fieldvalue.equals("<discounttext>"))?((discountvalue <= 0f)?this.context.getString(R.string.zapos_discount):this.context.getString(R.string.zapos_service)):field.fieldvalue;
                    }
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                    canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }

                if (PaperSize.isVisible("discount"))
                {
                    field = PaperSize.getField("discount");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<discount>", DBAsync.numberFormat(Math.abs(discountvalue)));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext,(width - rightMargin) - 2,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }

                y += lineh*1.15f;
            }


            // Bills whose type ends in Temp show tax only when a tax field is visible and the tax
            // is non-zero; other bills show it when either field is visible or whenever a tax
            // exists, even with hidden fields. && binds tighter than ||, which gives exactly these
            // two cases.
            if (!(PaperSize.billtype.endsWith("Temp")) && (PaperSize.isVisible("tax_text") || PaperSize.isVisible("taxvalue") || this.order.tax != 0f) || PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("tax_text") || PaperSize.isVisible("taxvalue")) && this.order.tax != 0f)
            {
                CSales tax = CSales.getByID(this.order.taxid);
                if (PaperSize.isVisible("tax_text") || this.order.tax != 0f)
                {
                    field = PaperSize.getField("tax_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = "";
                    // The <taxtext> template takes the name of the tax sale found by taxid, or the
                    // localized tax word when none is found.
                    if (field.fieldvalue.equals("<taxtext>")) {
                        if (tax != null) vtext = tax.getSalename();
                        else vtext = this.context.getString(R.string.zapos_tax);
                    } else vtext = field.fieldvalue;
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true) ? width / 4.0f : ((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0f));
                    canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }
                if (PaperSize.isVisible("taxvalue") || this.order.tax != 0f)
                {
                    field = PaperSize.getField("taxvalue");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<taxvalue>", DBAsync.numberFormat(Math.abs(this.order.tax)));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext, (width - rightMargin) - 2, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }

                y += lineh*1.15f;

            }




            // Same visibility rule as tax, applied to paybycoin; a positive amount is labelled
            // discount and any other amount add, and the value is printed as absolute.
            if (!(PaperSize.billtype.endsWith("Temp")) && (PaperSize.isVisible("incdec_text") || PaperSize.isVisible("incdecvalue") || this.order.paybycoin != 0f) || PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("incdec_text") || PaperSize.isVisible("incdecvalue")) && this.order.paybycoin != 0f)
            {
                double vincdec = this.order.paybycoin;
                if (PaperSize.isVisible("incdec_text") || vincdec != 0f)
                {
                    field = PaperSize.getField("incdec_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = (field.fieldvalue.equals("<incdectext>") == true)?(vincdec>0f)?this.context.getString(R.string.zapos_discount):this.context.getString(R.string.zapos_add):field.fieldvalue;
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                    canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }
                if (PaperSize.isVisible("incdecvalue") || vincdec != 0f)
                {
                    field = PaperSize.getField("incdecvalue");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<incdecvalue>", DBAsync.numberFormat(Math.abs(vincdec)));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext,(width - rightMargin) - 2,y,field.getPaint(printer.fontsize-5,displayDensity));
                    lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                }
                y += lineh*1.15f;

            }


            // The paid row never appears on Temp bills; on others it also appears, with both texts
            // forced on, whenever the order has a paid amount.
            if ((PaperSize.isVisible("paid_text") || PaperSize.isVisible("paid") || this.order.payed != 0f) && !(PaperSize.billtype.endsWith("Temp"))) {
                if (PaperSize.isVisible("paid_text") || this.order.payed != 0f) {
                    field = PaperSize.getField("paid_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<paidtext>", this.context.getString(R.string.zapos_paid));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                    canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }

                if (PaperSize.isVisible("paid") || this.order.payed != 0f)
                {
                    field = PaperSize.getField("paid");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<paid>", DBAsync.numberFormat(this.order.payed));
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext, (width - rightMargin) - 2, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }
                y += lineh*1.15f;

            }

            if (PaperSize.isVisible("payment_text") || PaperSize.isVisible("payment"))
            {
                if (PaperSize.isVisible("payment_text"))
                {
                    field = PaperSize.getField("payment_text");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    String vtext = field.fieldvalue.replace("<paymenttext>", this.context.getString(R.string.zapos_payment__f12));
                    x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));
                    canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }

                if (PaperSize.isVisible("payment"))
                {
                    field = PaperSize.getField("payment");
                    if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                    // The payment value is totalpay passed through LamTron before formatting, and
                    // <currency> is replaced by the company's currency symbol.
                    String vtext = field.fieldvalue.replace("<payment>", DBAsync.numberFormat(MyLogin.getInstance().LamTron(this.order.totalpay)))
                                .replace("<currency>",MyLogin.getInstance().company.getCurrencysymbol());
                    int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);
                    canvas.drawText(vtext, (width - rightMargin) - 2, y, field.getPaint(printer.fontsize - 5,displayDensity));
                    lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                }

                y += lineh*1.15f;

            }

            // Frames the totals only when they took more than half a step, joining them to the
            // previous border at liney.
            if (y - liney > lineh*0.5f)
            {
                liney_next = y - lineh;
                canvas.drawLine(leftMargin, liney_next, width - rightMargin, liney_next, brush);
                canvas.drawLine(leftMargin, liney - lineh, leftMargin, liney_next, brush);
                canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, liney_next, brush);
                liney = y;
                y += lineh*0.15f;
            }

            if (!this.order.isSharebill)
            {

                // The debit section needs both the debit value and debit payment fields visible
                // and a non-zero debit, and it is skipped for shared bills.
                if (PaperSize.isVisible("debitvalue") && PaperSize.isVisible("debitpayment"))
                {
                    if (debitvalue != 0f)
                    {
                        if (PaperSize.isVisible("debit_text"))
                        {
                            field = PaperSize.getField("debit_text");
                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                            String vtext = (field.fieldvalue.indexOf("<debittext>") >= 0) ? field.fieldvalue.replace("<debittext>", this.context.getString(R.string.zapos_debit)) : field.fieldvalue;
                            int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);

                            x = leftMargin + ((field.TextAlign.align.equals("CENTER")) ? width / 4.0f : ((field.TextAlign.align.equals("RIGHT")) ? width / 2.0f : 0));

                            canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));

                            lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                        }

                        if (PaperSize.isVisible("debitvalue") || debitvalue != 0)
                        {
                            field = PaperSize.getField("debitvalue");
                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                            String vtext = field.fieldvalue.replace("<debitvalue>", DBAsync.numberFormat(debitvalue));
                            int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);
                            // Values in this section use their own x: CENTER at three quarters of
                            // the printable width, RIGHT 2 pixels inside the margin, otherwise the
                            // middle of the image.
                            x = (field.TextAlign.align.equals("CENTER") == true) ? leftMargin + (width - leftMargin - rightMargin) * 3 / 4.0f : ((field.TextAlign.align.equals("RIGHT") == true) ? (width - rightMargin) - 2 : width / 2.0f);

                            canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));

                            lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                            y += lineh*1.0f;
                        }
                        if (PaperSize.isVisible("debitpayment_text"))
                        {
                            field = PaperSize.getField("debitpayment_text");
                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                            String vtext = (field.fieldvalue.indexOf("<debitpaymenttext>") >= 0) ? field.fieldvalue.replace("<debitpaymenttext>", this.context.getString(R.string.zapos_payment__f12)) : field.fieldvalue;
                            int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);

                            x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true) ? width / 4.0f : ((field.TextAlign.align.equals("RIGHT") == true) ? width / 2.0f : 0));

                            canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));

                            lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                        }

                        if (PaperSize.isVisible("debitpayment") || debitvalue != 0)
                        {
                            field = PaperSize.getField("debitpayment");
                            if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                            // The payable sum adds the customer debit to the processed totalpay: a
                            // debit of 30 and a processed total of 150 print 180.
                            String vtext = field.fieldvalue.replace("<debitpayment>", DBAsync.numberFormat(debitvalue + MyLogin.getInstance().LamTron(this.order.totalpay)));
                            int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);
                            x = (field.TextAlign.align.equals("CENTER") == true)?leftMargin + (width - leftMargin - rightMargin)*3/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width - rightMargin - 2:width/2);
                            canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));
                            lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                            y += lineh*1.0f;
                        }

                        liney_next = y - lineh;
                        canvas.drawLine(leftMargin, liney_next, width - rightMargin, liney_next, brush);
                        canvas.drawLine(leftMargin, liney - lineh, leftMargin, liney_next, brush);
                        canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, liney_next, brush);
                        liney = y;
                        y += lineh*0.15f;

                    }

                }

                // Once the footer reaches the bottom area kept free by printer.iBottom, this call
                // ends with page increased and the later footer lines are not drawn in it.
                if (y >= height - printer.iBottom)
                {
                    page++;
                    return (int)y;
                }


                // Cash given and change appear only when money was put in; the change is that
                // money minus debit plus processed total, so 200 against a sum of 150 prints 50.
                if ((PaperSize.isVisible("guestputvalue") || PaperSize.isVisible("returnvalue")) && this.order.moneyGuestIn != 0f)
                {
                    if (PaperSize.isVisible("guestput_text"))
                    {
                        field = PaperSize.getField("guestput_text");
                        if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                        String vtext = (field.fieldvalue.indexOf("<guestputtext>") >= 0) ? field.fieldvalue.replace("<guestputtext>", this.context.getString(R.string.zapos_guest_put)) : field.fieldvalue;
                        int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);
                        x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true) ? width / 4.0f : ((field.TextAlign.align.equals("RIGHT") == true) ? width / 2.0f : 0));
                        canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));
                        lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                    }

                    if (PaperSize.isVisible("guestputvalue") || this.order.moneyGuestIn != 0 )
                    {
                        field = PaperSize.getField("guestputvalue");
                        if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                        String vtext = field.fieldvalue.replace("<guestputvalue>", DBAsync.numberFormat(this.order.moneyGuestIn));
                        int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);

                        x = (field.TextAlign.align.equals("CENTER") == true)?leftMargin + (width - leftMargin - rightMargin)*3/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width - rightMargin - 2:width/2);

                        canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));

                        lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                        y += lineh * 1.0f;
                    }
                    if (PaperSize.isVisible("return_text"))
                    {
                        field = PaperSize.getField("return_text");
                        if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                        String vtext = (field.fieldvalue.indexOf("<returntext>") >= 0) ? field.fieldvalue.replace("<returntext>", this.context.getString(R.string.zapos_return)) : field.fieldvalue;
                        int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);

                        x = leftMargin + ((field.TextAlign.align.equals("CENTER") == true)?width/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/2.0f:0));

                        canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                        lineh = 1.05f*Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                    }

                    if (PaperSize.isVisible("returnvalue") || this.order.moneyGuestIn != 0f)
                    {
                        field = PaperSize.getField("returnvalue");
                        if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                        String vtext = field.fieldvalue.replace("<returnvalue>", DBAsync.numberFormat(this.order.moneyGuestIn - (debitvalue + MyLogin.getInstance().LamTron(this.order.totalpay))));
                        int vWidth = (int) field.getPaint(printer.fontsize - 5, displayDensity).measureText(vtext);
                        x = (field.TextAlign.align.equals("CENTER") == true)?leftMargin + (width - leftMargin - rightMargin)*3/4.0f:((field.TextAlign.align.equals("RIGHT") == true)?width - rightMargin - 2:width/2);

                        canvas.drawText(vtext, x, y, field.getPaint(printer.fontsize - 5, displayDensity));

                        lineh = 1.05f * Math.max(lineh, (int) (displayDensity * field.TextFont.getSize() + (printer.fontsize - 5)));
                        y += lineh * 1.0f;
                    }

                    liney_next = y - lineh;
                    canvas.drawLine(leftMargin, liney_next, width - rightMargin, liney_next, brush);
                    canvas.drawLine(leftMargin, liney - lineh, leftMargin, liney_next, brush);
                    canvas.drawLine(width - rightMargin, liney - lineh, width - rightMargin, liney_next, brush);
                }

                if (y >= height - printer.iBottom)
                {
                    page++;
                    return (int)y;
                }

            }

            if (y >= height - printer.iBottom)
            {
                page++;
                return (int)y;
            }

            // Close time takes precedence; print time is used only when time_close is hidden.
            if (PaperSize.isVisible("time_close"))
            {
                field = PaperSize.getField("time_close");
                if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                String vtext = field.fieldvalue.replace("<hh>", this.order.getHTo()).replace("<mm>", this.order.getMTo());

                Date datetime = this.order.getTimeclose();

                vtext = vtext.replace("<dd>",(DBAsync.getDayOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getDayOfDate(datetime)) : String.valueOf(DBAsync.getDayOfDate(datetime)));

                vtext = vtext.replace("<MM>",(DBAsync.getMonthOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getMonthOfDate(datetime)) : String.valueOf(DBAsync.getMonthOfDate(datetime)));

                vtext = vtext.replace("<yyyy>", String.valueOf(DBAsync.getYearOfDate(datetime)));


                x = (field.TextAlign.align.equals("CENTER") == true)?width/2.0f:((field.TextAlign.align.equals("RIGHT") == true)?width - rightMargin - 2:width/3);

                canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                lineh *= 1.0f;
                y += lineh*1.0f;

            }
            else if (PaperSize.isVisible("time_print"))
            {
                field = PaperSize.getField("time_print");
                if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                Date datetime = new Date();

                // Print time uses the current clock through SimpleDateFormat HH and mm, so hours
                // run 00 to 23 and both parts are zero padded.
                String vtext = field.fieldvalue.replace("<hh>", new SimpleDateFormat("HH").format(datetime)).replace("<mm>", new SimpleDateFormat("mm").format(datetime));

                vtext = vtext.replace("<dd>",(DBAsync.getDayOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getDayOfDate(datetime)) : String.valueOf(DBAsync.getDayOfDate(datetime)));

                vtext = vtext.replace("<MM>",(DBAsync.getMonthOfDate(datetime) < 10) ? "0" + String.valueOf(DBAsync.getMonthOfDate(datetime)) : String.valueOf(DBAsync.getMonthOfDate(datetime)));

                vtext = vtext.replace("<yyyy>", String.valueOf(DBAsync.getYearOfDate(datetime)));


                // CENTER places the print time at two thirds of the printable width; an unknown
                // alignment uses a third of the image width.
                x = (field.TextAlign.align.equals("CENTER") == true)?leftMargin + (width - leftMargin - rightMargin)*2/3.0f:((field.TextAlign.align.equals("RIGHT") == true)?width - rightMargin - 2:width/3);

                canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                lineh *= 1.0f;
                y += lineh*1.0f;

            }

            if (PaperSize.isVisible("cashier_text"))
            {
                field = PaperSize.getField("cashier_text");
                if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                String vtext = (field.fieldvalue.equals("<cashiertext>") == true)?this.context.getString(R.string.zapos_cashier):field.fieldvalue;

                // Cashier and buyer labels share one baseline because y is not advanced after
                // them: the cashier sits in the middle unless RIGHT, the buyer further left. Their
                // enlarged lineh widens the gap before the footer text.
                x = (field.TextAlign.align.equals("CENTER") || !field.TextAlign.align.equals("RIGHT"))?width/2:width - rightMargin - 2;
                canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                lineh *= 1.15f;

            }

            if (PaperSize.isVisible("buyer_text"))
            {
                field = PaperSize.getField("buyer_text");
                if (field.TextFont.getSize() == 1) field.TextFont.size = 10;
                String vtext = (field.fieldvalue.equals("<buyer>") == true)?this.context.getString(R.string.zapos_buyer):field.fieldvalue;
                int vWidth = (int)field.getPaint(printer.fontsize-5,displayDensity).measureText(vtext);

                x = (field.TextAlign.align.equals("CENTER"))?leftMargin + width/6.0f:((field.TextAlign.align.equals("RIGHT") == true)?width/3:leftMargin);

                canvas.drawText(vtext,x,y,field.getPaint(printer.fontsize-5,displayDensity));
                lineh = Math.max(lineh,(int)(displayDensity*field.TextFont.getSize() + (printer.fontsize-5)));
                lineh *= 1.15f;

            }
        }

        if (PaperSize.isVisible("footer_text"))
        {
            // Footer text is drawn 2.5 steps below the last line and outside the isFooterPrint
            // check, so it also appears when the totals are skipped; the <footertext> template is
            // replaced by a fixed English greeting.
            y += 2.5f*lineh;
            field = PaperSize.getField("footer_text");


            String vFooter = field.fieldvalue;

            if (field.fieldvalue.equals("<footertext>"))
                vFooter = "Thank you! See you again";

            if (vFooter != null && !vFooter.equals(""))
                canvas.drawText(vFooter,width/2,y,field.getPaint(printer.fontsize-5,displayDensity));
        }
        // A bottom margin of 2.5 steps is part of the returned height, so the crop keeps space
        // under the last text.
        y += 2.5f*lineh;

        // page -1 marks the receipt as complete.
        page = -1;
        return (int)y;
    }
}
