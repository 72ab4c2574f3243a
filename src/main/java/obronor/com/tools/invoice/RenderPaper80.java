/*
 * Draws a printed bill for one order onto a bitmap sized from the paper settings, then crops that
 * bitmap to the height actually used. The public render stores the printer, order and guest,
 * resets the item and guest indexes, and gives a canvas to the inner render. The inner render
 * works down the page with a float baseline cursor, ypos: first a header block when page is 0,
 * then a column header, then the item rows with their toppings, then per-guest subtotals for a
 * shared bill, and, when isFooterPrint is set, the totals, payment, debit, signature and closing
 * lines. Each field is drawn only when PaperSize marks it visible, with its template placeholder
 * replaced by order data and a default font size written in when the stored size is 1. When the
 * cursor passes the page limit the inner render increments page and returns early; after a full
 * pass it sets page to -1.
 */
package obronor.com.tools.invoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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

/**
 * Every position here is in bitmap pixels, and every font size from a field is multiplied by
 * defaultZoneScale and offset by printer.fontsize - 5 before it sets a line height. For example, a
 * field of size 10 at scale 1 with printer fontsize 7 gives a line height of 10 × 1 × 1.25 + 2 =
 * 14.5 pixels for the header lines that use the 1.25 factor. Row heights, gaps and rule positions
 * are all derived from these line heights, so changing one factor moves everything drawn below it.
 */
public class RenderPaper80 extends IRender {

    /**
     * Set by the public render before the inner render runs, because the inner render reads
     * printer.fontsize for every paint and printer.iBottom for its bottom-of-page checks. The
     * public render also reads vleft and vright from it to place the margins. If the inner render
     * ran before this field was assigned, the first read of printer would throw a
     * NullPointerException.
     */
    Printer printer;

    public RenderPaper80(Context c, ZaPaperSizeBill paperBill) {
        super(c, paperBill);
    }

    /**
     * Returns the cropped bill image, or null when anything inside throws. In that case the
     * exception message is passed to ZScreen's doWaiting instead of being returned. The method
     * resets indexItem to 0 and indexGuest to -1 but leaves page as it is. The header block is
     * therefore drawn only when page is already 0 on entry; a previous complete pass leaves page
     * at -1.
     */
    public Bitmap render(Printer printer, COrders order, CGuestOrders guest, String printbyuser, float defaultZoneScale) {
        Bitmap photo;

        try {
            this.printer = printer;
            this.order = order;
            this.guest = guest;
            // debitvalue is read only when a customer is attached and is 0 otherwise. In the
            // footer a zero debitvalue hides the whole debit section, and the debit part of the
            // change calculation then adds nothing.
            debitvalue = getCustomer() != null ? getDebitvalue() : 0;
            // Items starts as the order's full print list. The inner render measures every column
            // width from this list before its item loop, even for a shared bill where the loop
            // later replaces Items with each guest's own items.
            Items = order.getPrintItems();
            indexItem = 0;
            indexGuest = -1;

            // Both page sizes are multiplied by 10 × 0.393701 × scale, which is 3.93701 × scale,
            // and then truncated to int when the bitmap is made. For example, width 80 and height
            // 200 at scale 1 give 314.96 and 787.4, so the page bitmap is 314 × 787 pixels.
            double mm_W_in_incport = PaperSize.width * (10.0d * 0.393701d * defaultZoneScale);
            double mm_H_in_incport = PaperSize.height * (10.0d * 0.393701d * defaultZoneScale);
            // The margins use 39.3701 × scale, ten times the factor used for the page sizes, and
            // are truncated to whole pixels. For example, vleft 0.5 at scale 1 gives 19.68, which
            // becomes a 19-pixel left margin.
            int vLeft_in_incport = (int) (this.printer.vleft * (defaultZoneScale * 39.3701d));
            int vRight_in_incport = (int) (this.printer.vright * (defaultZoneScale * 39.3701d));

            // The bitmap has no alpha channel, so the whole page is painted white below before any
            // text or rule is drawn on it.
            photo = Bitmap.createBitmap((int) mm_W_in_incport, (int) mm_H_in_incport, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(photo);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            // A new Paint fills shapes by default, so this rectangle paints the entire page white.
            // The same paint is used again below to fill the cropped bitmap and to copy the page
            // into it.
            canvas.drawRect(0, 0, photo.getWidth(), photo.getHeight(), paint);

            // nZoneHeight is the inner render's final cursor truncated to int. Everything below it
            // on the full page is blank and is dropped by the crop. A zero or negative height
            // makes createBitmap throw, and the catch then returns null.
            int nZoneHeight = this.render(canvas, vLeft_in_incport, vRight_in_incport, (float) photo.getWidth(), (float) photo.getHeight(), defaultZoneScale);


            // The cropped bitmap keeps the full page width but only nZoneHeight rows, and it is
            // filled white first. The source and destination rectangles below are the same size,
            // so the top nZoneHeight rows of the page are copied at 1:1 with no scaling.
            Bitmap photoResize = Bitmap.createBitmap(photo.getWidth(), nZoneHeight, Bitmap.Config.RGB_565);
            Canvas photoBg = new Canvas(photoResize);
            photoBg.drawRect(0, 0, photoResize.getWidth(), photoResize.getHeight(), paint);
            photoBg.drawBitmap(photo, new Rect(0, 0, photoResize.getWidth(), photoResize.getHeight()), new Rect(0, 0, photo.getWidth(), nZoneHeight), paint);

            photo = photoResize;
            canvas = photoBg;


            // A light-gray dashed frame (10 pixels drawn, 10 skipped) is drawn one pixel inside
            // the edges of the cropped image, outlining the paper. It is drawn after the crop so
            // that its bottom edge sits at the new bottom.
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(1);
            linePaint.setColor(Color.LTGRAY);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            canvas.drawLine(0, 1, photo.getWidth(), 1, linePaint);
            canvas.drawLine(1, 1, 1, photo.getHeight(), linePaint);
            canvas.drawLine(photo.getWidth() - 1, 1, photo.getWidth() - 1, photo.getHeight(), linePaint);
            canvas.drawLine(0, photo.getHeight() - 1, photo.getWidth(), photo.getHeight() - 1, linePaint);
        } catch (Exception ex) {
            // Any exception from the layout or from creating a bitmap ends here. The caller
            // receives null rather than a partly drawn image.
            ZScreen.getInstance().doWaiting(ex.getMessage());
            return null;
        }
        return photo;
    }

    /**
     * Lays out one pass onto the canvas and returns the final cursor as an int. It reads page to
     * decide whether to draw the header block. It writes page (increment on overflow, -1 on
     * completion), indexItem and indexGuest (where to resume), Items (the current item list) and,
     * when items overflow, imageHeight. vLeftPort and vRightPort are margin widths in pixels;
     * pageBmWidth and pageBmHeight are the page bitmap's size.
     */
    int render(Canvas canvas, float vLeftPort, float vRightPort, float pageBmWidth, float pageBmHeight, float defaultZoneScale) {
        // At scale 1 the cursor starts 20 pixels down and rows are 22 pixels. Almost every block
        // afterwards sets row_height to the height of the last line it drew. Later gaps and rule
        // positions multiply this value, so it carries from one block into the next.
        float ypos = 20.0f * defaultZoneScale;
        float row_height = 22.0f * defaultZoneScale;
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        black.setStrokeWidth(1);
        // Only page 0 gets the header block with company, customer, employee, table and time
        // lines. Any other page value goes straight to the column header at the starting cursor.
        if (page == 0) {
            ZaFieldPrint field;
            Bitmap logo_image;

            // logoLeft is reused as the x position for every header text line. logoHeight and
            // logoWidth are horizontal shifts that keep text beside a logo set on the left or
            // right. Both stay 0 when there is no logo, when the logo file fails to load, or when
            // the logo is centred.
            float logoLeft = vLeftPort;
            int logoWidth = 0;
            int logoHeight = 0;

            // The logo needs both a visible "logo" field and an existing file in the "logo" folder
            // named "logo_" followed by the company id. A null bitmap from the loader skips the
            // logo silently.
            if (PaperSize.isVisible("logo") && SDCardSave.CheckFileSdcard(context, "logo", "logo_" + MyLogin.getInstance().company.companyid)) {
                logo_image = SDCardSave.GetBitmapFromSdcard(context, "logo", "logo_" + MyLogin.getInstance().company.companyid);

                if (logo_image != null) {
                    field = PaperSize.getField("logo");
                    int logo_height = 0;
                    try {
                        // A centred logo is given a height of 40% of the content width (zone /
                        // 2.5). When the field's font size is above 1, that height is scaled by
                        // size / 10. For example, a zone of 277 pixels gives 110, and font size 12
                        // makes it 132. The width then follows the image's aspect ratio.
                        if (field.TextAlign.align.equals("CENTER")) {
                            float logo_zone = pageBmWidth - vLeftPort - vRightPort;
                            logo_height = (int) (logo_zone / 2.5);
                            if (field.TextFont.getSize() > 1) {
                                logo_height = (int) (((double) field.TextFont.getSize() / 10.0) * (double) logo_height);
                            }
                            // This zone value in logoHeight is only temporary: after drawing, the
                            // centred branch sets logoHeight back to 0, so a centred logo never
                            // shifts the text lines beside it.
                            logoHeight = (int) logo_zone;
                            // The resize keeps the aspect ratio: width = logo_height × original
                            // width / original height, using integer arithmetic with the product
                            // taken before the division. For example, a 400 × 200 image at height
                            // 110 becomes 220 × 110.
                            Bitmap logo = Until.resizeBitmap(logo_image, logo_height * logo_image.getWidth() / logo_image.getHeight(), logo_height);
                            float logo_x_offset = 0;
                            if (field.TextAlign.align.equals("CENTER")) {
                                logo_x_offset = pageBmWidth / 2.0f - logo.getWidth() / 2;
                            } else {
                                if (field.TextAlign.align.equals("RIGHT")) {
                                    logo_x_offset = pageBmWidth - vRightPort - logo.getWidth();
                                    logoWidth = logoHeight;
                                } else {
                                    logo_x_offset = vLeftPort;
                                }
                            }
                            logoLeft = logo_x_offset;
                            canvas.drawBitmap(logo,
                                    new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                                    new Rect((int) logo_x_offset, (int) ypos, (int) logo_x_offset + logo.getWidth(), (int) ypos + logo.getHeight()),
                                    field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            // A centred logo sits above the text rather than beside it, so the
                            // cursor moves down by the logo's full height before the company lines
                            // are drawn.
                            if (field.TextAlign.align.equals("CENTER")) {
                                ypos += ((float) logo_height) * 1.0f;
                                logoHeight = 0;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                logoLeft = pageBmWidth - vRightPort - logo.getWidth();
                                logoWidth = logoHeight;
                            }
                        } else {
                            // A logo that is not centred gets one third of the content width as
                            // its target width, again scaled by font size / 10 when that size is
                            // above 1. Its height follows the aspect ratio. The same value is
                            // stored in logoHeight and later used as the horizontal room left for
                            // the logo. For example, a zone of 277 gives 92.
                            logo_height = (int) ((pageBmWidth - vLeftPort - vRightPort) / 3);
                            if (field.TextFont.getSize() > 1) {
                                logo_height = (int) (((double) field.TextFont.getSize() / 10.0) * (double) logo_height);
                            }
                            logoHeight = logo_height;
                            // The third resize argument is the height, original height ×
                            // logo_height / original width. For example, a 300 × 600 image resized
                            // to width 92 gets height 184.
                            Bitmap logo = Until.resizeBitmap(logo_image, logo_height, logo_image.getHeight() * logo_height / logo_image.getWidth());
                            // The drawn height is capped at the logo's width. A tall logo is
                            // therefore cut to its top square (only the top 92 of 184 rows in the
                            // example above), while a wide logo is drawn whole. The cursor is not
                            // advanced, so the company lines run beside the logo.
                            logo_height = Math.min(logo_height, logo.getHeight());
                            float logo_x_offset = 0;
                            if (field.TextAlign.align.equals("CENTER")) {
                                logo_x_offset = (pageBmWidth / 2.0f) - (logo.getWidth() / 2);
                            } else {
                                // A RIGHT logo sits flush against the right margin and sets
                                // logoWidth to the same shift, which moves the text lines left by
                                // that amount. Any other alignment puts the logo at the left
                                // margin, and then the text is pushed right by logoHeight.
                                if (field.TextAlign.align.equals("RIGHT")) {
                                    logo_x_offset = pageBmWidth - vRightPort - logo.getWidth();
                                    logoWidth = logoHeight;
                                } else {
                                    logo_x_offset = vLeftPort;
                                }
                            }
                            logoLeft = logo_x_offset;
                            canvas.drawBitmap(logo,
                                    new Rect(0, 0, logo.getWidth(), logo_height),
                                    new Rect((int) logo_x_offset, (int) ypos, (int) logo_x_offset + logo.getWidth(), (int) ypos + logo_height),
                                    field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            if (field.TextAlign.align.equals("CENTER")) {
                                ypos += ((float) logo_height) * 1.0f;
                                logoHeight = 0;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                logoLeft = pageBmWidth - vRightPort - logo.getWidth();
                                logoWidth = logoHeight;
                            }
                        }
                    } catch (Exception ex) {
                        // a logo that cannot be drawn is skipped
                    }
                }
            }


            // companyName_size holds the height of the last header line drawn. It starts at
            // row_height, so the gap before the caption still has a value when none of the company
            // lines is visible.
            float companyName_size = row_height;
            if (PaperSize.isVisible("companyname")) {
                field = PaperSize.getField("companyname");
                // A stored size of 1 is treated as unset. The default is written into the field
                // object itself, so it stays in PaperSize for the rest of this pass and for any
                // later render that uses the same settings.
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }
                // The company name is upper-cased, and its x position depends on the alignment and
                // the logo shifts. An alignment that is none of CENTER, RIGHT or LEFT leaves
                // logoLeft at whatever the previous line or the logo set.
                String company_name = MyLogin.getInstance().company.getCompanyname().toUpperCase();
                // CENTER x = logoHeight + (W - logoHeight) / 2 - logoWidth. With W = 315 and no
                // logo this gives 157.5, the middle of the page. A 92-pixel left logo gives 92 +
                // 111.5 = 203.5, the middle of the space to its right. A 92-pixel right logo gives
                // 203.5 - 92 = 111.5, the middle of the space to its left.
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = logoHeight + (pageBmWidth - logoHeight) / 2.0f;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort + logoHeight;
                    logoLeft -= logoWidth;
                }
                canvas.drawText(company_name, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                // Line height = size × scale × 1.25 + (fontsize - 5), and the cursor then moves
                // down 1.25 times that. For example, size 10 at scale 1 with fontsize 5 gives
                // 12.5, so the next line starts 15.625 pixels lower.
                companyName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                ypos += companyName_size * 1.25f;
            }

            // The address, telephone and email lines repeat the company-name rules, including the
            // logo shifts and the 1.25 spacing. Their default size is 9 instead of 10, and their
            // text is not upper-cased.
            if (PaperSize.isVisible("companyaddress")) {
                field = PaperSize.getField("companyaddress");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 9;
                }
                String company_address = MyLogin.getInstance().company.getAddress();

                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = logoHeight + (pageBmWidth - logoHeight) / 2.0f;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort + logoHeight;
                    logoLeft -= logoWidth;
                }
                canvas.drawText(company_address, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                ypos += companyName_size * 1.25f;
            }
            if (PaperSize.isVisible("companytelephone")) {
                field = PaperSize.getField("companytelephone");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 9;
                }
                String zip = MyLogin.getInstance().company.getTelephone();

                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = logoHeight + (pageBmWidth - logoHeight) / 2.0f;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort + logoHeight;
                    logoLeft -= logoWidth;
                }
                canvas.drawText(zip, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                ypos += companyName_size * 1.25f;
            }
            if (PaperSize.isVisible("companyemail")) {
                field = PaperSize.getField("companyemail");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 9;
                }
                String zip = MyLogin.getInstance().company.getEmail();

                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = logoHeight + (pageBmWidth - logoHeight) / 2.0f;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort;
                    logoLeft -= logoWidth;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort + logoHeight;
                    logoLeft -= logoWidth;
                }
                canvas.drawText(zip, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                ypos += companyName_size * 1.25f;
            }


            // The caption starts after an extra gap of 1.5 × the last header line's height. Its
            // text is the field's own value with no placeholder replaced. Its x ignores the logo
            // shifts: the page centre, the right margin less 2, or the left margin.
            if (PaperSize.isVisible("caption_text")) {
                ypos += companyName_size * 1.5f;

                field = PaperSize.getField("caption_text");

                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 12;
                }
                String caption_text = field.fieldvalue;
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = pageBmWidth / 2.0f;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort;
                }
                canvas.drawText(caption_text, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                ypos += companyName_size * 1.25f;
            }

            if (PaperSize.isVisible("ordername")) {
                field = PaperSize.getField("ordername");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 12;
                }

                // The order number is prefixed with "No.". The cursor then moves down only 1.0
                // line height, less than after the company lines.
                String ordername = "No." + order.ordername;
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = pageBmWidth / 2.0f;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = vLeftPort;
                }
                canvas.drawText(ordername, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                companyName_size = (field.TextFont.getSize() * defaultZoneScale * 1.25f) + (printer.fontsize - 5);
                ypos += companyName_size * 1.0f;
            }

            // the customer block advances its own cursor; ypos stays at its top
            float ycustomer = ypos;
            // The customer block runs when either customer field is visible or when a customer is
            // attached, even if both customer fields are hidden.
            if (PaperSize.isVisible("customerid") || PaperSize.isVisible("customername") || getCustomer() != null) {
                String custoName = "";
                // With a customer, the text is built from the id template, then from the name
                // template joined to it with " - ". A null template field contributes nothing.
                if (getCustomer() != null) {
                    if (PaperSize.isVisible("customerid")) {
                        ZaFieldPrint field_cs_no = PaperSize.getField("customerid");
                        if (field_cs_no != null) {
                            custoName = field_cs_no.fieldvalue.replace("<customerid>", getCustomer().getCustomerno());
                        }
                    }
                    // The name part is added when its field is visible or when custoName is still
                    // the initial "" literal. The == compares references, so this is true when no
                    // id text was assigned.
                    if (PaperSize.isVisible("customername") || custoName == "") {
                        if (custoName != "") {
                            custoName += " - ";
                        }
                        ZaFieldPrint field_cs_name = PaperSize.getField("customername");
                        if (field_cs_name != null) {
                            custoName += field_cs_name.fieldvalue.replace("<customername>", getCustomer().getFullname());
                        }
                    }
                } else {
                    // Without a customer, the name template is drawn with its placeholder removed,
                    // leaving only the template's fixed text.
                    custoName = PaperSize.getField("customername").fieldvalue.replace("<customername>", "");
                }
                // The combined id and name line is styled by the id field when that field is
                // visible, and by the name field otherwise.
                if (PaperSize.isVisible("customerid")) {
                    field = PaperSize.getField("customerid");
                } else {
                    field = PaperSize.getField("customername");
                }
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort + 2);
                }

                canvas.drawText(custoName, logoLeft, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = (field.TextFont.getSize() * defaultZoneScale * 1.25f) + (printer.fontsize - 5);
                // ycustomer moves one line height below ypos for the address and telephone lines.
                // ypos itself stays at the top of the block so the frame can be drawn from it.
                ycustomer = companyName_size * 1.0f + ypos;
            }

            // The address and telephone lines are drawn whenever their field is visible or a
            // customer is attached. Without a customer their placeholder becomes empty, so only
            // the template's label text shows.
            if (PaperSize.isVisible("customeraddress") || getCustomer() != null) {
                field = PaperSize.getField("customeraddress");
                String custoName = field.fieldvalue.replace("<customeraddress>", getCustomer() != null ? getCustomer().getAddress() : "");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }

                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort + 2);
                }

                canvas.drawText(custoName, logoLeft, ycustomer, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                companyName_size = (field.TextFont.getSize() * defaultZoneScale * 1.25f) + (printer.fontsize - 5);
                ycustomer += companyName_size * 1.0f;
            }
            if (PaperSize.isVisible("customertelephone") || getCustomer() != null) {
                field = PaperSize.getField("customertelephone");
                String custoName = field.fieldvalue.replace("<customertelephone>", getCustomer() != null ? getCustomer().getTelephone() : "");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort + 2);
                }
                canvas.drawText(custoName, logoLeft, ycustomer, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                // The telephone line uses a factor of 1.15 instead of 1.25, both for its height
                // and for the move. For example, size 10 at scale 1 with fontsize 5 gives 11.5,
                // and the cursor moves 13.225.
                companyName_size = (field.TextFont.getSize() * defaultZoneScale * 1.15f) + (printer.fontsize - 5);
                ycustomer += companyName_size * 1.15f;
            }
            // ypos differs from ycustomer only when at least one customer line was drawn. Every
            // edge sits one companyName_size above its cursor, because the cursors are text
            // baselines; that size comes from the last customer line drawn.
            if (ypos != ycustomer) {
                // frame around the customer block
                canvas.drawLine(vLeftPort, ypos - companyName_size, pageBmWidth - vRightPort, ypos - companyName_size, black);
                canvas.drawLine(vLeftPort, ypos - companyName_size, vLeftPort, ycustomer - companyName_size, black);
                canvas.drawLine(pageBmWidth - vRightPort, ypos - companyName_size, pageBmWidth - vRightPort, ycustomer - companyName_size, black);
                canvas.drawLine(vLeftPort, ycustomer - companyName_size, pageBmWidth - vRightPort, ycustomer - companyName_size, black);
                // A small gap of 0.15 line height is added below the frame's bottom edge so the
                // next line does not touch it.
                ycustomer += companyName_size * 0.15f;
            }
            if (PaperSize.isVisible("employee")) {
                field = PaperSize.getField("employee");
                // The worker name for the order's workerid fills the <employee> placeholder. The
                // default size is 10, and the text is drawn at the customer cursor.
                String employeeName = CWorkers.getWorkerName(order.workerid);
                employeeName = field.fieldvalue.replace("<employee>", employeeName);
                float employeeName_size = 10;
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = employeeName_size;
                }
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort);
                }
                canvas.drawText(employeeName, logoLeft, ycustomer, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                employeeName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                companyName_size = employeeName_size;

                // The cursor moves by 1.0 + 1.15 = 2.15 line heights; the max stops a negative
                // line height from moving it upward. For example, a 12.5-pixel line moves the
                // cursor 26.875 pixels.
                ycustomer = Math.max(ycustomer, employeeName_size * 1.0f + ycustomer + employeeName_size * 1.15f);
            }
            // torder is the cursor for the table, time and description lines, starting at
            // ycustomer.
            float torder = ycustomer;
            if (PaperSize.isVisible("tablename")) {
                field = PaperSize.getField("tablename");
                String tName = field.fieldvalue.replace("<tablename>", order.getTablename());
                float tName_size = 10;
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = tName_size;
                }
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort);
                }
                canvas.drawText(tName, logoLeft, ycustomer, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                tName_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                companyName_size = tName_size;
                // The table line moves torder 1.25 line heights below ycustomer. Each
                // max(ycustomer, torder) that follows keeps torder from rising above the customer
                // and employee lines.
                torder = tName_size * 1.25f + ycustomer;
            }
            torder = Math.max(ycustomer, torder);

            if (PaperSize.isVisible("ordertime")) {
                field = PaperSize.getField("ordertime");
                String zipord = order.timeclose;
                // For a company typeid below 3, the <ordertime> text is "from hh:mm to …" built
                // from localized words and the order's start hour and minute. Other company types
                // use order.timeclose unchanged.
                if (MyLogin.getInstance().company.typeid < 3) {
                    zipord = context.getString(R.string.zapos_from) + " " + order.getHFrom() + ":" + order.getMFrom() + " ";
                    zipord += context.getString(R.string.zapos_to) + " ";
                    // An order whose status is "ON" ends the range with the current time from
                    // DBAsync.getTimeNow(). Any other status uses the order's end hour and minute.
                    if (order.orderstatus.equals("ON")) {
                        zipord += DBAsync.getTimeNow();
                    } else {
                        zipord += order.getHTo() + ":" + order.getMTo();
                    }
                }
                zipord = field.fieldvalue.replace("<ordertime>", zipord);
                float zipord_size = 10;
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = zipord_size;
                }
                if (field.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort);
                }
                canvas.drawText(zipord, logoLeft, torder, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                zipord_size = field.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                companyName_size = zipord_size;
                torder += zipord_size * 1.25f;
            }

            torder = Math.max(ycustomer, torder);
            if (PaperSize.isVisible("order_timeopen")) {
                ZaFieldPrint field_open = PaperSize.getField("order_timeopen");
                // The open-time template accepts the placeholders <hh>, <mm>, <dd>, <MM> and
                // <yyyy>.
                String zip = field_open.fieldvalue.replace("<hh>", order.getHFrom());
                zip = zip.replace("<mm>", order.getMFrom());

                Date d_order = order.getTimeopen();
                String dates = "0";
                int d = DBAsync.getDayOfDate(d_order);
                int m = DBAsync.getMonthOfDate(d_order);
                int my = DBAsync.getYearOfDate(d_order);
                // Day and month are padded to two digits: dates starts as "0" and the number is
                // appended when it is below 10, otherwise dates is replaced by the number. So 7
                // becomes "07" and 15 stays "15". The cursor then moves exactly one line height.
                if (d < 10) {
                    dates += "" + d;
                } else {
                    dates = "" + d;
                }
                zip = zip.replace("<dd>", dates);

                dates = "0";
                if (m < 10) {
                    dates += "" + m;
                } else {
                    dates = "" + m;
                }
                zip = zip.replace("<MM>", dates);
                zip = zip.replace("<yyyy>", "" + my);

                float timeopen_size = 10;
                if (field_open.TextFont.getSize() == 1) {
                    field_open.TextFont.size = timeopen_size;
                }
                if (field_open.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field_open.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field_open.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort);
                }
                canvas.drawText(zip, logoLeft, torder, field_open.getPaint(printer.fontsize - 5, defaultZoneScale));
                timeopen_size = field_open.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                torder += timeopen_size;
                companyName_size = timeopen_size;
            }

            torder = Math.max(ycustomer, torder);
            if (PaperSize.isVisible("order_timeclose")) {
                ZaFieldPrint field_close = PaperSize.getField("order_timeclose");
                String zip = field_close.fieldvalue.replace("<hh>", order.getHTo());
                zip = zip.replace("<mm>", order.getMTo());

                // The close-time line repeats the open-time rules using the order's end hour, end
                // minute and close date, and moves torder by one line height.
                Date d_order = order.getTimeclose();
                String dates = "0";
                int d = DBAsync.getDayOfDate(d_order);
                int m = DBAsync.getMonthOfDate(d_order);
                int my = DBAsync.getYearOfDate(d_order);
                if (d < 10) {
                    dates += "" + d;
                } else {
                    dates = "" + d;
                }
                zip = zip.replace("<dd>", dates);

                dates = "0";
                if (m < 10) {
                    dates += "" + m;
                } else {
                    dates = "" + m;
                }
                zip = zip.replace("<MM>", dates);
                zip = zip.replace("<yyyy>", "" + my);

                float timeclose_size = 10;
                if (field_close.TextFont.getSize() == 1) {
                    field_close.TextFont.size = timeclose_size;
                }
                if (field_close.TextAlign.align.equals("CENTER")) {
                    logoLeft = (pageBmWidth / 2.0f);
                } else if (field_close.TextAlign.align.equals("RIGHT")) {
                    logoLeft = pageBmWidth - vRightPort - 2;
                } else if (field_close.TextAlign.align.equals("LEFT")) {
                    logoLeft = (vLeftPort);
                }
                canvas.drawText(zip, logoLeft, torder, field_close.getPaint(printer.fontsize - 5, defaultZoneScale));

                timeclose_size = field_close.TextFont.getSize() * defaultZoneScale * 1.25f + (printer.fontsize - 5);
                companyName_size = timeclose_size;
                torder += timeclose_size * 1.00f;
            }
            torder = Math.max(ycustomer, torder);
            // description_size starts as the last header line's height, so it is valid even when
            // the description line is skipped. It becomes row_height for the column header.
            float description_size = companyName_size;
            if (PaperSize.isVisible("description_text")) {
                ZaFieldPrint field2 = PaperSize.getField("description_text");
                // The description line is skipped only when its template contains <description>
                // and the order's description is empty. A template without the placeholder is
                // printed as fixed text every time its field is visible.
                if (!order.getDescription().equals("") || field2.fieldvalue.indexOf("<description>") < 0) {
                    String description = field2.fieldvalue;
                    if (field2.fieldvalue.indexOf("<description>") >= 0) {
                        description = field2.fieldvalue.replace("<description>", "" + order.getDescription());
                    }
                    if (field2.TextFont.getSize() == 1) {
                        field2.TextFont.size = 10;
                    }
                    if (field2.TextAlign.align.equals("CENTER")) {
                        logoLeft = (pageBmWidth / 2.0f);
                    } else if (field2.TextAlign.align.equals("RIGHT")) {
                        logoLeft = pageBmWidth - vRightPort - 2;
                    } else if (field2.TextAlign.align.equals("LEFT")) {
                        logoLeft = (vLeftPort);
                    }
                    canvas.drawText(description, logoLeft, torder, field2.getPaint(printer.fontsize - 5, defaultZoneScale));
                    description_size = (field2.TextFont.getSize() * defaultZoneScale * 1.25f) + (printer.fontsize - 5);
                    torder += description_size * 1.00f;

                    // ycustomer is raised to 1.15 line heights below the description, which leaves
                    // a gap under it once the two cursors are merged.
                    ycustomer = Math.max(ycustomer, description_size * 1.15f + torder);
                }
            }

            // The header ends at the lower of the two cursors. row_height becomes the height of
            // the last header line and spaces the rule and column labels that follow.
            ypos = Math.max(ycustomer, torder);
            row_height = description_size;
        }

        // A quarter-row gap is added, then the top rule of the column header is drawn one row
        // above the cursor. For example, with row 12.5 and ypos 200 the cursor becomes 203.125 and
        // yline 190.625.
        ypos += 0.25f * row_height;
        // y of the last horizontal rule; vertical rules start from it
        float yline = ypos - row_height;
        canvas.drawLine(vLeftPort, yline, pageBmWidth - vRightPort, yline, black);


        // The "header" field's paint measures all column widths and draws all column labels, even
        // for columns that have their own fields. Its default size is 10.
        ZaFieldPrint field = PaperSize.getField("header");
        if (field.TextFont.getSize() == 1) {
            field.TextFont.size = 10;
        }

        // Column widths are worked out so that index sits at the left and amount, price, unit and
        // quantity are placed leftward from the right margin. A hidden column keeps width 0 and so
        // takes no space. The name column gets whatever width remains.
        int w_colIndex = 0;
        if (PaperSize.isVisible("column_index")) {
            // The index width is the larger of the template (with "###" in place of <columnindex>)
            // and "00", both measured in the header paint. The "#" label is centred in that width.
            String label_align = "" + PaperSize.getField("column_index").fieldvalue.replace("<columnindex>", "###");
            w_colIndex = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(label_align);
            String zip = "00";
            w_colIndex = Math.max((int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(zip), w_colIndex);
            float x_ColumnIndex = vLeftPort + ((w_colIndex) / 2);
            if (PaperSize.isVisible("header")) {
                canvas.drawText("#", x_ColumnIndex, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        int w_colAmount = 0;
        if (PaperSize.isVisible("column_amount")) {
            ZaFieldPrint field_amount = PaperSize.getField("column_amount");
            // The amount label is the template with the localized word "amount" put in its
            // placeholder, upper-cased.
            String label_align = "" + field_amount.fieldvalue.replace("<columnamount>", context.getString(R.string.zapos_amount)).toUpperCase();
            w_colAmount = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(label_align);
            // The width is sized from the longest string, compared by character count, among the
            // label, this sample and every item amount. A topping counts as its amount (parent
            // quantity × topping price) plus two characters.
            String zip = "00.000.000";
            for (COrdersMenuItems orderitem : Items) {
                String zzip = "" + DBAsync.numberFormat(orderitem.quantity * orderitem.price);
                if (zip.length() < zzip.length()) {
                    zip = zzip;
                }
                if (orderitem.getTopping() != null) {
                    for (COrdersMenuItems topitem : orderitem.getTopping()) {
                        zzip = "" + DBAsync.numberFormat(orderitem.quantity * topitem.price) + "00";
                        if (zip.length() < zzip.length()) {
                            zip = zzip;
                        }
                    }
                }
            }
            w_colAmount = Math.max((int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(zip), w_colAmount);
            // The amount label is centred in the rightmost column, half its width in from the
            // right margin.
            float x_ColumnAmount = pageBmWidth - vRightPort - ((w_colAmount) / 2);
            if (PaperSize.isVisible("header")) {
                canvas.drawText(label_align, x_ColumnAmount, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        int w_colPrice = 0;
        if (PaperSize.isVisible("column_price")) {
            ZaFieldPrint field_price = PaperSize.getField("column_price");
            String label_align = "" + field_price.fieldvalue.replace("<columnprice>", context.getString(R.string.zapos_price)).toUpperCase();
            w_colPrice = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(label_align);
            // The price width uses the same longest-by-character-count rule as the amount width,
            // starting from the sample "00.000.0". Each topping price counts with two extra
            // characters.
            String zip = "00.000.0";
            for (COrdersMenuItems orderitem : Items) {
                String zzip = "" + DBAsync.numberFormat(orderitem.price);
                if (zip.length() < zzip.length()) {
                    zip = zzip;
                }
                if (orderitem.getTopping() != null) {
                    for (COrdersMenuItems topitem : orderitem.getTopping()) {
                        zzip = "" + DBAsync.numberFormat(topitem.price) + "00";
                        if (zip.length() < zzip.length()) {
                            zip = zzip;
                        }
                    }
                }
            }
            w_colPrice = Math.max((int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(zip), w_colPrice);

            // The price column sits directly left of the amount column, so its centre is the right
            // margin minus the amount width minus half the price width.
            float x_ColumnPrice = pageBmWidth - vRightPort - w_colAmount - ((w_colPrice) / 2);

            if (PaperSize.isVisible("header")) {
                canvas.drawText(label_align, x_ColumnPrice, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        int w_colUnit = 0;
        if (PaperSize.isVisible("column_unit")) {
            ZaFieldPrint field_unit = PaperSize.getField("column_unit");
            String label_align = "" + field_unit.fieldvalue.replace("<columnunit>", context.getString(R.string.zapos_unit)).toUpperCase();
            w_colUnit = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(label_align);
            // The unit width compares the sample "0.00" with each item's unit name plus two
            // characters. Toppings are not included.
            String zip = "0.00";
            for (COrdersMenuItems orderitem : Items) {
                String zzip = "" + DataUnits.getInstance().getUnitName(orderitem.unitid) + "00";
                if (zip.length() < zzip.length()) {
                    zip = zzip;
                }
            }
            w_colUnit = Math.max((int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(zip), w_colUnit);
            // The unit column is placed left of price and amount, and its label is centred in it.
            float x_ColumnUnit = pageBmWidth - vRightPort - w_colAmount - w_colPrice - ((w_colUnit) / 2);
            if (PaperSize.isVisible("header")) {
                canvas.drawText(label_align, x_ColumnUnit, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        int w_colQuantity = 0;
        if (PaperSize.isVisible("column_quantity")) {
            ZaFieldPrint field_quantity = PaperSize.getField("column_quantity");
            String label_align = "" + field_quantity.fieldvalue.replace("<columnquantity>", context.getString(R.string.zapos_qty)).toUpperCase();
            w_colQuantity = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(label_align);
            // The quantity width compares "0.00" with each formatted quantity plus two characters.
            // It is the leftmost of the right-anchored columns.
            String zip = "0.00";
            for (COrdersMenuItems orderitem : Items) {
                String zzip = "" + DBAsync.numberFormat(orderitem.quantity) + "00";
                if (zip.length() < zzip.length()) {
                    zip = zzip;
                }
            }
            w_colQuantity = Math.max((int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(zip), w_colQuantity);
            float x_ColumnQuantity = pageBmWidth - vRightPort - w_colAmount - w_colPrice - w_colUnit - (w_colQuantity / 2);
            if (PaperSize.isVisible("header")) {
                canvas.drawText(label_align, x_ColumnQuantity, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        // The name column takes the remaining width. For example, W 315, margins 19 each, index
        // 14, quantity 30, unit 0, price 50 and amount 60 leave 315 - 38 - 154 = 123. If the other
        // columns take more than the content width, this becomes zero or negative and its divider
        // below is skipped.
        int w_colName = (int) (pageBmWidth - w_colIndex - w_colQuantity - w_colUnit - w_colPrice - w_colAmount - vLeftPort - vRightPort);
        if (PaperSize.isVisible("column_name")) {
            ZaFieldPrint field_name = PaperSize.getField("column_name");
            String label_align = "" + field_name.fieldvalue.replace("<columnname>", context.getString(R.string.zapos_content)).toUpperCase();
            float x_ColumnName = vLeftPort + w_colIndex + (w_colName / 2);
            if (PaperSize.isVisible("header")) {
                canvas.drawText(label_align, x_ColumnName, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
            }
        }

        // With a header row, the labels sit on the current baseline. The cursor moves 1.5 rows and
        // the rule under the labels is drawn one row above it, half a row below the labels. Outer
        // verticals join this rule to the top rule at yline.
        if (PaperSize.isVisible("header")) {
            ypos += 1.5f * row_height;
            canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
            canvas.drawLine(vLeftPort, yline, vLeftPort, ypos - row_height, black);
            canvas.drawLine(pageBmWidth - vRightPort, yline, pageBmWidth - vRightPort, ypos - row_height, black);

            // Dividers are drawn only for columns with a positive width. Because the name width is
            // the remainder, the positions summed from the left match the positions measured from
            // the right: for example, vLeft + index + name + quantity + unit + price equals W -
            // vRight - amount.
            if (w_colIndex > 0) {
                canvas.drawLine(vLeftPort + w_colIndex, yline, vLeftPort + w_colIndex, ypos - row_height, black);
            }
            if (w_colIndex > 0) {
                canvas.drawLine(vLeftPort + w_colIndex, yline, vLeftPort + w_colIndex, ypos - row_height, black);
            }
            if (w_colName > 0) {
                canvas.drawLine(vLeftPort + w_colIndex + w_colName, yline, vLeftPort + w_colIndex + w_colName, ypos - row_height, black);
            }
            if (w_colQuantity > 0) {
                canvas.drawLine(vLeftPort + w_colIndex + w_colName + w_colQuantity, yline, vLeftPort + w_colIndex + w_colName + w_colQuantity, ypos - row_height, black);
            }
            if (w_colUnit > 0) {
                canvas.drawLine(vLeftPort + w_colIndex + w_colName + w_colQuantity + w_colUnit, yline, vLeftPort + w_colIndex + w_colName + w_colQuantity + w_colUnit, ypos - row_height, black);
            }
            if (w_colPrice > 0) {
                canvas.drawLine(vLeftPort + w_colIndex + w_colName + w_colQuantity + w_colUnit + w_colPrice, yline, vLeftPort + w_colIndex + w_colName + w_colQuantity + w_colUnit + w_colPrice, ypos - row_height, black);
            }

            // yline becomes the rule under the labels. The cursor steps back half a row, so the
            // header row's net height is one row before the item loop adds its own 0.55-row gap.
            yline = ypos - row_height;
            ypos -= 0.5f * row_height;
        } else {
            // Without a header row nothing is drawn, and the first item's borders start from the
            // current cursor.
            yline = ypos;
        }

        // Each pass handles one list of items: the order's print list, a single given guest, or,
        // for a shared bill without a given guest, one guest after another. When a pass begins
        // with indexItem above 0, it resumes in the middle of the current list.
        while (true) {
            double sumTotal = order.amount;
            double sumPayment = order.totalpay;
            CGuestOrders curGuestOrders = null;
            // The item list is rebuilt only at the start of a list. When resuming mid-list, the
            // Items left by the earlier call are kept.
            if (indexItem == 0) {
                // For a shared bill, the items are copies of the guest's order items, excluding
                // those whose barapply is "DE". Each copy has its quantity set from the original.
                if (order.isSharebill == true) {
                    Items = new ArrayList<>();
                    if (guest == null) {
                        // Items was emptied just above, so the size test always holds, and the
                        // first pass moves indexGuest from -1 to 0. With an empty guests list,
                        // get(0) throws, and the public render returns null.
                        if (indexGuest < 0 && Items.size() == 0) {
                            indexGuest = 0;
                        }
                        if (indexGuest < 0) {
                            curGuestOrders = null;
                        } else {
                            curGuestOrders = order.guests.get(indexGuest);
                            for (COrdersMenuItems oi : curGuestOrders.orderItems) {
                                if (!oi.barapply.equals("DE")) {
                                    COrdersMenuItems ot = new COrdersMenuItems(oi);
                                    ot.quantity = oi.quantity;
                                    Items.add(ot);
                                }
                            }
                        }
                    } else {
                        // A guest given to render limits the pass to that guest's items, and the
                        // loop-exit test below ends after this single pass.
                        curGuestOrders = guest;
                        for (COrdersMenuItems oi : curGuestOrders.orderItems) {
                            if (!oi.barapply.equals("DE")) {
                                COrdersMenuItems ot = new COrdersMenuItems(oi);
                                ot.quantity = oi.quantity;
                                Items.add(ot);
                            }
                        }
                    }

                    // The guest heading gets a quarter-row gap. The name is drawn at the left
                    // margin plus half its measured width plus 3, and the heading's height is at
                    // least the current row_height.
                    ypos += 0.25f * row_height;
                    field = PaperSize.getField("header");

                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }

                    int w_colGuestName = (int) field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(curGuestOrders.guestname);
                    float guestName_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    canvas.drawText(curGuestOrders.guestname, vLeftPort + (w_colGuestName / 2) + 3, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    guestName_size = Math.max(row_height, (int) guestName_size);


                    // The cursor moves 1.25 heading heights, a rule is drawn under the name, and
                    // the outer verticals join it to the previous rule. The heading height becomes
                    // row_height and the new yline for the first item.
                    ypos += guestName_size * 1.25f;

                    canvas.drawLine(vLeftPort, ypos - guestName_size, pageBmWidth - vRightPort, ypos - guestName_size, black);
                    canvas.drawLine(vLeftPort, yline - guestName_size, vLeftPort, ypos - guestName_size, black);
                    canvas.drawLine(pageBmWidth - vRightPort, yline - guestName_size, pageBmWidth - vRightPort, ypos - guestName_size, black);
                    row_height = guestName_size;
                    yline = ypos - guestName_size;
                } else {
                    // A bill that is not shared fetches the order's print list again at the start
                    // of each pass.
                    Items = order.getPrintItems();
                }
            }
            // Each item row begins 0.55 × the previous row_height below the last rule. This gap
            // depends on whatever the previous item or heading left in row_height.
            for (int i = indexItem; i < Items.size(); i++) {
                ypos += 0.55f * row_height;
                COrdersMenuItems orderitem = Items.get(i);


                // The index, amount, price, unit, quantity and name texts are drawn only when the
                // name or menucode column is visible. Otherwise an item shows only its toppings
                // and its row borders.
                if (PaperSize.isVisible("column_name") || PaperSize.isVisible("menucode")) {
                    if (PaperSize.isVisible("column_index")) {
                        ZaFieldPrint field_index = PaperSize.getField("column_index");
                        if (field_index.TextFont.getSize() == 1) {
                            field_index.TextFont.size = 10;
                        }
                        // The row number is i + 1 within the current list, so numbering restarts
                        // at 1 for each guest of a shared bill. It is centred in the index column.
                        String zip = "" + (i + 1);
                        float index_size = field_index.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                        float x_ColumnIndex = vLeftPort + (w_colIndex / 2);
                        canvas.drawText(zip, x_ColumnIndex, ypos, field_index.getPaint(printer.fontsize - 5, defaultZoneScale));
                        index_size = Math.max(row_height, (int) index_size);
                    }

                    if (PaperSize.isVisible("column_amount")) {
                        ZaFieldPrint field_amount = PaperSize.getField("column_amount");
                        if (field_amount.TextFont.getSize() == 1) {
                            field_amount.TextFont.size = 10;
                        }
                        // The amount is price × quantity, formatted by DBAsync, and placed 2
                        // pixels in from the right margin.
                        String zip = "" + DBAsync.numberFormat(orderitem.price * orderitem.quantity);

                        float amount_size = field_amount.TextFont.getSize();
                        amount_size += printer.fontsize - 5;
                        canvas.drawText(zip, pageBmWidth - vRightPort - 2, ypos, field_amount.getPaint(printer.fontsize - 5, defaultZoneScale));
                    }

                    if (PaperSize.isVisible("column_price")) {
                        ZaFieldPrint field_price = PaperSize.getField("column_price");
                        if (field_price.TextFont.getSize() == 1) {
                            field_price.TextFont.size = 10;
                        }
                        String zip = "" + DBAsync.numberFormat(orderitem.price);

                        float price_size = field_price.TextFont.getSize();
                        price_size += printer.fontsize - 5;
                        // The price is placed at the right edge of the price column (the right
                        // margin minus the amount width), with no inset.
                        canvas.drawText(zip, pageBmWidth - vRightPort - w_colAmount, ypos, field_price.getPaint(printer.fontsize - 5, defaultZoneScale));
                    }

                    if (PaperSize.isVisible("column_unit")) {
                        ZaFieldPrint field_unit = PaperSize.getField("column_unit");
                        if (field_unit.TextFont.getSize() == 1) {
                            field_unit.TextFont.size = 10;
                        }
                        String zip = DataUnits.getInstance().getUnitName(orderitem.unitid);

                        // The unit name is centred in the unit column, using the same x as its
                        // label.
                        canvas.drawText(zip, pageBmWidth - vRightPort - w_colAmount - w_colPrice - (w_colUnit / 2), ypos, field_unit.getPaint(printer.fontsize - 5, defaultZoneScale));
                    }

                    if (PaperSize.isVisible("column_quantity")) {
                        ZaFieldPrint field_quantity = PaperSize.getField("column_quantity");
                        if (field_quantity.TextFont.getSize() == 1) {
                            field_quantity.TextFont.size = 10;
                        }
                        String zip = "" + DBAsync.numberFormat(orderitem.quantity);
                        if (orderitem.barapply.equals("TI") || orderitem.barapply.equals("TO")) {
                            // time-billed items: quantity in hours shown as hh:mm
                            int sh = (int) (orderitem.quantity * 60);
                            int hh = sh % 60;
                            sh -= hh;
                            sh = sh / 60;
                            zip = ((sh < 10) ? "0" : "") + sh;
                            zip += ":" + ((hh < 10) ? "0" : "") + hh;
                        }

                        float quantity_size = field_quantity.TextFont.getSize();
                        quantity_size += printer.fontsize - 5;
                        canvas.drawText(zip, pageBmWidth - vRightPort - w_colAmount - w_colPrice - w_colUnit - (w_colQuantity / 2), ypos, field_quantity.getPaint(printer.fontsize - 5, defaultZoneScale));

                    }

                    // The name text uses the column_name field's style, or the menucode field's
                    // style when the name column is hidden.
                    ZaFieldPrint field2 = PaperSize.getField("column_name");
                    if (!PaperSize.isVisible("column_name")) {
                        field2 = PaperSize.getField("menucode");
                    }

                    if (field2.TextFont.getSize() == 1) {
                        field2.TextFont.size = 10;
                    }
                    String menuname = "";
                    // When menucode is visible, the menu item number comes first. With the name
                    // column also visible the text becomes "number: name" followed by the discount
                    // clause. When the number is empty, only the name and clause are shown.
                    if (PaperSize.isVisible("menucode")) {
                        if (orderitem.getMenuItem() != null) {
                            menuname = orderitem.getMenuItem().getMenuitemno();
                        }
                    }

                    if (PaperSize.isVisible("column_name")) {
                        if (!"".equals(menuname)) {
                            menuname = menuname + ": ";
                        }
                        String clause = "";
                        if (orderitem.saleofvalue != 0) {
                            // The clause "(-value%)" is added only for a positive saleofvalue. A
                            // negative value adds nothing.
                            clause += (orderitem.saleofvalue > 0) ? "(-" + orderitem.saleofvalue + "%)" : "";
                        }
                        menuname += orderitem.getMenuname() + clause;
                    }
                    float name_size = field2.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    // Text narrower than the name column is drawn on one baseline. Wider text is
                    // split by Wordwrapped and each returned line is drawn on its own baseline.
                    // The cursor moves one name height per line, and that height becomes
                    // row_height.
                    int wname = (int) field2.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(menuname);
                    if (wname < w_colName) {
                        canvas.drawText(menuname, vLeftPort + w_colIndex + 2, ypos, field2.getPaint(printer.fontsize - 5, defaultZoneScale));
                        ypos += name_size * 1.0f;

                    } else {
                        for (String line : Wordwrapped(menuname, w_colName, field2.getPaint(printer.fontsize - 5, defaultZoneScale))) {
                            canvas.drawText(line, vLeftPort + w_colIndex + 2, ypos, field2.getPaint(printer.fontsize - 5, defaultZoneScale));
                            ypos += name_size * 1.0f;
                        }
                    }
                    row_height = name_size;
                }


                // Toppings are drawn only when their field is visible and the item has at least
                // one. Only toppings with a non-zero price are printed: their name line is
                // indented to the start of the name column and their values go on a line below.
                if (PaperSize.isVisible("topping") && orderitem.getTopping().size() > 0) {
                    ZaFieldPrint field2 = PaperSize.getField("topping");
                    if (field2.TextFont.getSize() == 1) {
                        field2.TextFont.size = 8;
                    }
                    // The topping line height is computed once from the field's size. The default
                    // of 8 is written into the field when its size is 1.
                    float curx = vLeftPort + w_colIndex;
                    float toppingh = field2.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    for (COrdersMenuItems oitem : orderitem.getTopping()) {
                        if (oitem.price != 0) {
                            field2 = PaperSize.getField("topping");
                            if (field2.TextFont.getSize() == 1) {
                                field2.TextFont.size = 8;
                            }
                            String menuname2 = " * " + oitem.getMenuname();

                            int wname2 = (int) field2.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(menuname2);
                            if (wname2 < w_colName) {
                                // A name that fits is drawn after a 1.15-line move. A wrapped name
                                // moves the cursor one line height before each line it draws.
                                ypos += toppingh * 1.15f;

                                canvas.drawText(menuname2, curx, ypos, field2.getPaint(printer.fontsize - 5, defaultZoneScale));
                            } else {
                                for (String line : Wordwrapped(menuname2, w_colName, field2.getPaint(printer.fontsize - 5, defaultZoneScale))) {
                                    ypos += toppingh * 1.0f;
                                    canvas.drawText(line, curx, ypos, field2.getPaint(printer.fontsize - 5, defaultZoneScale));
                                }
                            }

                            ypos += toppingh * 1.15f;
                            if (PaperSize.isVisible("column_amount")) {
                                ZaFieldPrint col_amount = PaperSize.getField("column_amount");
                                if (col_amount.TextFont.getSize() == 1) {
                                    col_amount.TextFont.size = 8;
                                }
                                // The topping amount is the parent's quantity × the topping price;
                                // for example, 2 × 5 prints 10. The amount is placed 2 pixels in
                                // from the right margin.
                                canvas.drawText(DBAsync.numberFormat(orderitem.quantity * oitem.price) + "", pageBmWidth - vRightPort - 2, ypos, col_amount.getPaint(printer.fontsize - 5, defaultZoneScale));
                            }
                            if (PaperSize.isVisible("column_price")) {
                                ZaFieldPrint col_price = PaperSize.getField("column_price");
                                if (col_price.TextFont.getSize() == 1) {
                                    col_price.TextFont.size = 8;
                                }
                                // The price is 2 pixels left of the amount column, the unit column
                                // shows "-", and the quantity column repeats the parent item's
                                // quantity at the column centre.
                                canvas.drawText(DBAsync.numberFormat(oitem.price) + "", pageBmWidth - vRightPort - w_colAmount - 2, ypos, col_price.getPaint(printer.fontsize - 5, defaultZoneScale));
                            }

                            if (PaperSize.isVisible("column_unit")) {
                                ZaFieldPrint field_unit = PaperSize.getField("column_unit");
                                if (field_unit.TextFont.getSize() == 1) {
                                    field_unit.TextFont.size = 8;
                                }
                                String zip = "-";

                                canvas.drawText(zip, pageBmWidth - vRightPort - w_colAmount - w_colPrice - 2, ypos, field_unit.getPaint(printer.fontsize - 5, defaultZoneScale));
                            }

                            if (PaperSize.isVisible("column_quantity")) {
                                ZaFieldPrint col_quantity = PaperSize.getField("column_quantity");
                                if (col_quantity.TextFont.getSize() == 1) {
                                    col_quantity.TextFont.size = 8;
                                }
                                canvas.drawText(DBAsync.numberFormat(orderitem.quantity), pageBmWidth - vRightPort - w_colAmount - w_colPrice - w_colUnit - (w_colQuantity / 2), ypos, col_quantity.getPaint(printer.fontsize - 5, defaultZoneScale));
                            }
                            // A quarter-line gap separates toppings, and after the last topping
                            // row_height becomes the topping line height.
                            ypos += toppingh * 0.25f;
                        }
                    }

                    row_height = toppingh;
                }

                // The row is closed one row lower: a rule is drawn across, and the left, index and
                // right verticals join it to the previous rule. Other column dividers are drawn
                // only in the header row.
                ypos += (1f * row_height);
                canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                if (w_colIndex > 0) {
                    canvas.drawLine(vLeftPort + w_colIndex, yline - row_height, vLeftPort + w_colIndex, ypos - row_height, black);
                }
                canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);

                // indexItem is advanced before the page test, so a break leaves it pointing at the
                // next item to draw.
                indexItem = i + 1;
                yline = ypos;
                // The loop stops when less than 1.5 rows remain on the page. For example, with
                // page height 787 and row 12.5 it breaks once ypos passes 768.25.
                if (ypos > pageBmHeight - 1.5f * row_height) {
                    break;
                }
            }

            // Items still waiting means the page is full, so the guest loop ends without subtotals
            // and the method returns below with page advanced.
            if (indexItem < Items.size()) {
                break;
            }
            if (order.isSharebill == true && curGuestOrders != null) {
                // A shared-bill guest gets a subtotal block from the guest's own total and payment
                // as computed by CGuestOrders for this order.
                double sumTotalGuest = curGuestOrders.getTotal(order);
                double sumPaymentGuest = curGuestOrders.getSum(order);
                if (PaperSize.isVisible("total_text") || PaperSize.isVisible("totalvalue")) {
                    ypos += row_height * 0.15f;
                    if (PaperSize.isVisible("total_text")) {
                        field = PaperSize.getField("total_text");
                        if (field.TextFont.getSize() == 1) {
                            field.TextFont.size = 10;
                        }
                        String total_text = "" + field.fieldvalue;
                        if (total_text.equals("<totaltext>")) {
                            total_text = context.getString(R.string.zapos_total);
                        }
                        // The total label has the guest's name added in parentheses. The
                        // <totaltext> default applies only when the template is exactly that
                        // placeholder.
                        total_text += "(" + curGuestOrders.guestname + ")";
                        float total_text_size = vLeftPort;
                        if (field.TextAlign.align.equals("RIGHT")) {
                            // RIGHT alignment puts the label two thirds of the page width in from
                            // the left margin. Any other alignment puts it at the left margin.
                            total_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                        }
                        canvas.drawText(total_text, total_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                        total_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                        total_text_size = Math.max(row_height, (int) total_text_size);

                        row_height = total_text_size;
                    }

                    if (PaperSize.isVisible("totalvalue")) {
                        field = PaperSize.getField("totalvalue");
                        if (field.TextFont.getSize() == 1) {
                            field.TextFont.size = 10;
                        }
                        String totalvalue = "" + field.fieldvalue;
                        totalvalue = totalvalue.replace("<totalvalue>", DBAsync.numberFormat(sumTotalGuest));

                        canvas.drawText(totalvalue, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                        float totalvalue_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                        totalvalue_size = Math.max(row_height, (int) totalvalue_size);

                        row_height = totalvalue_size;
                    }
                    ypos += row_height * 1.00f;

                    // Equal total and payment means no discount or payment lines follow, so a
                    // closing rule is drawn here. Otherwise the block stays open for those lines.
                    if (sumTotalGuest == sumPaymentGuest) {
                        ypos += row_height * 0.15f;
                        canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                    }
                    canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                    canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);

                    yline = ypos;
                    ypos += (row_height * 0.15f);
                }
                //discount
                if (PaperSize.isVisible("discount_text") || PaperSize.isVisible("discount")) {
                    // The discount line appears only when the guest's total and payment differ.
                    // Its value is the absolute difference: a total of 100 with payment 90 prints
                    // 10 under the discount label, and payment 110 prints 10 under the service
                    // label.
                    if (sumTotalGuest != sumPaymentGuest) {
                        double servicevalue = order.sumDiscount();
                        if (PaperSize.isVisible("discount_text")) {
                            CSales sale = CSales.getByID(order.saleid);
                            field = PaperSize.getField("discount_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String service_text = "" + field.fieldvalue;
                            // A sale found by the order's saleid, with saleid at least 0 and a
                            // non-zero salevalue, supplies the label in place of the template.
                            boolean isservice = false;
                            if (sale != null && sale.saleid >= 0) {
                                if (sale.salevalue != 0) {
                                    isservice = true;
                                    service_text = sale.getSalename();
                                }
                            }
                            if (isservice == false) {
                                if (service_text.equals("<discounttext>")) {
                                    if (sumTotalGuest > sumPaymentGuest) {
                                        service_text = "" + context.getString(R.string.zapos_discount);
                                    } else {
                                        service_text = "" + context.getString(R.string.zapos_service);
                                    }
                                }
                            }
                            float discount_text_size = vLeftPort;
                            if (field.TextAlign.align.equals("RIGHT")) {
                                discount_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                            }
                            canvas.drawText(service_text, discount_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            discount_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            discount_text_size = Math.max(row_height, (int) discount_text_size);
                            // Each line here multiplies row_height by 1.15 after taking the max,
                            // so the block grows a little with every line drawn.
                            row_height = discount_text_size * 1.15f;
                        }
                        if (PaperSize.isVisible("discount")) {
                            field = PaperSize.getField("discount");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String service = "" + field.fieldvalue;
                            service = service.replace("<discount>", DBAsync.numberFormat(Math.abs(sumTotalGuest - sumPaymentGuest)));

                            canvas.drawText(service, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            float service_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            service_size = Math.max(row_height, (int) service_size);
                            row_height = service_size * 1.15f;
                        }
                        ypos += (row_height * 1.0f);
                        canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                        canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        yline = ypos;
                    }
                }
                //payment
                if (PaperSize.isVisible("payment_text") || PaperSize.isVisible("payment")) {
                    // The guest payment line is also drawn only when total and payment differ. It
                    // closes the guest block with a rule and moves yline to it.
                    if (sumTotalGuest != sumPaymentGuest) {
                        if (PaperSize.isVisible("payment_text")) {
                            field = PaperSize.getField("payment_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String cashier_text = "" + field.fieldvalue.replace("<paymenttext>", context.getString(R.string.zapos_payment__f12));
                            float cashier_text_size = vLeftPort;
                            if (field.TextAlign.align.equals("RIGHT")) {
                                cashier_text_size += pageBmWidth * 2.0f / 3.0f;
                            }
                            canvas.drawText(cashier_text, cashier_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            cashier_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            cashier_text_size = Math.max(row_height, (int) cashier_text_size);
                            cashier_text_size *= 1.15f;
                            row_height = cashier_text_size;
                        }
                        if (PaperSize.isVisible("payment")) {
                            field = PaperSize.getField("payment");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            // The payment value is the guest's payment amount, formatted into the
                            // template's <payment> placeholder.
                            String cashier = "" + field.fieldvalue.replace("<payment>", DBAsync.numberFormat(sumPaymentGuest));

                            canvas.drawText(cashier, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            float cashier_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            cashier_size = Math.max(row_height, (int) cashier_size);
                            cashier_size *= 1.15f;
                            row_height = cashier_size;
                        }
                        ypos += (row_height * 1.15f);
                        canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                        canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        yline = ypos;
                    }
                }
            }
            // The loop stops for a bill that is not shared, for a single given guest, or after the
            // last guest. For example, with three guests it ends when indexGuest reaches 2.
            if (order.isSharebill == false || guest != null || indexGuest >= order.guests.size() - 1) {
                break;
            }
            // The next guest starts with indexItem 0 and an empty list, which the top of the loop
            // fills.
            indexGuest++;
            indexItem = 0;
            Items = new ArrayList<>();
        }

        // An unfinished list ends the page: page is incremented, the cursor is added to
        // imageHeight and returned, and the footer is not drawn.
        if (indexItem < Items.size()) {
            page++;
            imageHeight += (int) ypos;
            return (int) ypos;
        }

        // From here on, every line sets row_height to max(row_height, its own height) times a
        // factor of at least 1, so row_height never shrinks in the footer. For example, 12.5
        // becomes 13.125 after one 1.05 step.
        ypos += row_height * 0.15f;
        // The totals, payment and debit sections, the page checks and the closing lines are all
        // skipped when isFooterPrint is false. The method then goes straight to the bottom margin.
        if (isFooterPrint == true) {
            if (PaperSize.isVisible("total_text") || PaperSize.isVisible("totalvalue")) {
                if (PaperSize.isVisible("total_text")) {
                    field = PaperSize.getField("total_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String total_text = "" + field.fieldvalue;
                    if (total_text.equals("<totaltext>")) {
                        total_text = context.getString(R.string.zapos_total);
                    }
                    float total_text_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(total_text);
                    // Footer labels are placed at the left margin by default, at a quarter of the
                    // page width in from the margin for CENTER, and at two thirds for RIGHT.
                    // Values go 2 pixels in from the right margin.
                    total_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        total_text_size = vLeftPort + pageBmWidth / 4.0f;
                    } else if (field.TextAlign.align.equals("RIGHT")) {
                        total_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(total_text, total_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    total_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    total_text_size = Math.max(row_height, (int) total_text_size);

                    total_text_size *= 1.05f;
                    row_height = total_text_size;
                }

                if (PaperSize.isVisible("totalvalue")) {
                    field = PaperSize.getField("totalvalue");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String totalvalue = "" + field.fieldvalue;
                    // The footer total is order.amount itself, not a sum of the guest subtotals.
                    totalvalue = totalvalue.replace("<totalvalue>", DBAsync.numberFormat(order.amount));
                    float totalvalue_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(totalvalue);

                    canvas.drawText(totalvalue, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    totalvalue_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    totalvalue_size = Math.max(row_height, (int) totalvalue_size);

                    totalvalue_size *= 1.05f;
                    row_height = totalvalue_size;
                }
                ypos += row_height * 1.15f;
            }
            //discount
            if (PaperSize.isVisible("discount_text") || PaperSize.isVisible("discount")) {
                double servicevalue = order.sumDiscount();
                if (PaperSize.isVisible("discount_text")) {
                    CSales sale = CSales.getByID(order.saleid);
                    field = PaperSize.getField("discount_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service_text = "" + field.fieldvalue;

                    boolean isservice = false;
                    if (sale != null && sale.saleid >= 0) {
                        if (sale.salevalue != 0) {
                            isservice = true;
                            service_text = sale.getSalename();
                        }
                    }
                    if (isservice == false) {
                        if (service_text.equals("<discounttext>")) {
                            // A sum at or below 0 gets the discount label and a positive sum gets
                            // the service label. This applies only when the template is exactly
                            // <discounttext> and no active sale supplies a name.
                            if (servicevalue <= 0) {
                                service_text = "" + context.getString(R.string.zapos_discount);
                            } else {
                                service_text = "" + context.getString(R.string.zapos_service);
                            }
                        }
                    }
                    float discount_text_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service_text);
                    discount_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        discount_text_size = vLeftPort + pageBmWidth / 4.0f;
                    }
                    if (field.TextAlign.align.equals("RIGHT")) {
                        discount_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(service_text, discount_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    discount_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    discount_text_size = Math.max(row_height, (int) discount_text_size);
                    discount_text_size *= 1.05f;
                    row_height = discount_text_size;
                }
                if (PaperSize.isVisible("discount")) {
                    field = PaperSize.getField("discount");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service = "" + field.fieldvalue;
                    service = service.replace("<discount>", DBAsync.numberFormat(Math.abs(servicevalue)));
                    float service_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service);

                    canvas.drawText(service, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    service_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    service_size = Math.max(row_height, (int) service_size);
                    service_size *= 1.05f;
                    row_height = service_size;
                }
                ypos += row_height * 1.15f;
            }
            // For bill types not ending in "Temp", the tax line shows when either tax field is
            // visible or the tax is non-zero. For "Temp" types it needs both a visible tax field
            // and a non-zero tax.
            if ((!PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("tax_text") || PaperSize.isVisible("taxvalue") || order.tax != 0)) || (PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("tax_text") || PaperSize.isVisible("taxvalue")) && order.tax != 0)) {
                // The tax label comes from the sale found by the order's taxid when the template
                // is exactly <taxtext>, and falls back to the localized tax word. The value is the
                // absolute tax.
                CSales sale = CSales.getByID(order.taxid);
                if (PaperSize.isVisible("tax_text") || order.tax != 0) {
                    field = PaperSize.getField("tax_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service_text = "" + field.fieldvalue;
                    if (service_text.equals("<taxtext>")) {
                        if (sale != null) {
                            service_text = sale.getSalename();
                        } else {
                            service_text = context.getString(R.string.zapos_tax);
                        }
                    }
                    float discount_text_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service_text);
                    discount_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        discount_text_size = vLeftPort + pageBmWidth / 4.0f;
                    }
                    if (field.TextAlign.align.equals("RIGHT")) {
                        discount_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(service_text, discount_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    discount_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    discount_text_size = Math.max(row_height, (int) discount_text_size);
                    discount_text_size *= 1.05f;
                    row_height = discount_text_size;
                }
                if (PaperSize.isVisible("taxvalue") || order.tax != 0) {
                    field = PaperSize.getField("taxvalue");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service = "" + field.fieldvalue;
                    service = service.replace("<taxvalue>", DBAsync.numberFormat(Math.abs(order.tax)));
                    float service_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service);

                    canvas.drawText(service, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    service_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    service_size = Math.max(row_height, (int) service_size);
                    service_size *= 1.05f;
                    row_height = service_size;
                }
                ypos += row_height * 1.15f;
            }
            // The paybycoin line follows the same visibility rule as tax. A positive value gets
            // the discount label and zero or negative gets the add label; the value printed is its
            // absolute amount.
            if ((!PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("incdec_text") || PaperSize.isVisible("incdecvalue") || order.paybycoin != 0)) || (PaperSize.billtype.endsWith("Temp") && (PaperSize.isVisible("incdec_text") || PaperSize.isVisible("incdecvalue")) && order.paybycoin != 0)) {
                double incdecvalue = order.paybycoin;
                if (PaperSize.isVisible("incdec_text") || incdecvalue != 0) {
                    field = PaperSize.getField("incdec_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service_text = "" + field.fieldvalue;
                    if (service_text.equals("<incdectext>")) {
                        if (incdecvalue > 0) {
                            service_text = "" + context.getString(R.string.zapos_discount);
                        } else {
                            service_text = "" + context.getString(R.string.zapos_add);
                        }
                    }
                    float discount_text_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service_text);
                    discount_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        discount_text_size = vLeftPort + pageBmWidth / 4.0f;
                    }
                    if (field.TextAlign.align.equals("RIGHT")) {
                        discount_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(service_text, discount_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    discount_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    discount_text_size = Math.max(row_height, (int) discount_text_size);
                    discount_text_size *= 1.05f;
                    row_height = discount_text_size;
                }
                if (PaperSize.isVisible("incdecvalue") || incdecvalue != 0) {
                    field = PaperSize.getField("incdecvalue");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String service = "" + field.fieldvalue;
                    service = service.replace("<incdecvalue>", DBAsync.numberFormat(Math.abs(incdecvalue)));
                    float service_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(service);
                    canvas.drawText(service, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    service_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    service_size = Math.max(row_height, (int) service_size);
                    service_size *= 1.05f;
                    row_height = service_size;
                }
                ypos += row_height * 1.15f;
            }
            // The paid line is skipped entirely on bill types ending in "Temp". Otherwise it shows
            // when its fields are visible or order.payed is non-zero.
            if (PaperSize.isVisible("paid_text") || PaperSize.isVisible("paid") || order.payed != 0) {
                if (!PaperSize.billtype.endsWith("Temp")) {
                    if (PaperSize.isVisible("paid_text") || order.payed != 0) {
                        field = PaperSize.getField("paid_text");
                        if (field.TextFont.getSize() == 1) {
                            field.TextFont.size = 10;
                        }
                        String guest_text = "" + field.fieldvalue.replace("<paidtext>", context.getString(R.string.zapos_paid));
                        float guest_text_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(guest_text);
                        guest_text_size = vLeftPort;
                        if (field.TextAlign.align.equals("CENTER")) {
                            guest_text_size = vLeftPort + pageBmWidth / 4.0f;
                        } else if (field.TextAlign.align.equals("RIGHT")) {
                            guest_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                        }
                        canvas.drawText(guest_text, guest_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                        guest_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                        guest_text_size = Math.max(row_height, (int) guest_text_size);
                        guest_text_size *= 1.05f;
                        row_height = guest_text_size;
                    }
                    if (PaperSize.isVisible("paid") || order.payed != 0) {
                        field = PaperSize.getField("paid");
                        if (field.TextFont.getSize() == 1) {
                            field.TextFont.size = 10;
                        }
                        String guest = "" + field.fieldvalue.replace("<paid>", DBAsync.numberFormat(order.payed));
                        float guest_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(guest);

                        canvas.drawText(guest, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                        guest_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                        guest_size = Math.max(row_height, (int) guest_size);
                        guest_size *= 1.05f;
                        row_height = guest_size;
                    }
                    ypos += row_height * 1.15f;
                }
            }
            if (PaperSize.isVisible("payment_text") || PaperSize.isVisible("payment")) {
                //payment
                if (PaperSize.isVisible("payment_text")) {
                    field = PaperSize.getField("payment_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String cashier_text = "" + field.fieldvalue.replace("<paymenttext>", context.getString(R.string.zapos_payment__f12));
                    float cashier_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        cashier_text_size = vLeftPort + pageBmWidth / 4.0f;
                    } else if (field.TextAlign.align.equals("RIGHT")) {
                        cashier_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(cashier_text, cashier_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    cashier_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    cashier_text_size = Math.max(row_height, (int) cashier_text_size);
                    cashier_text_size *= 1.05f;
                    row_height = cashier_text_size;
                }
                if (PaperSize.isVisible("payment")) {
                    field = PaperSize.getField("payment");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    // The payment value is order.totalpay passed through MyLogin's LamTron, with
                    // <currency> replaced by the company's currency symbol.
                    String cashier = "" + field.fieldvalue.replace("<payment>", DBAsync.numberFormat(MyLogin.getInstance().LamTron(order.totalpay))).replace("<currency>", MyLogin.getInstance().company.getCurrencysymbol());
                    float cashier_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(cashier);

                    canvas.drawText(cashier, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    cashier_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    cashier_size = Math.max(row_height, (int) cashier_size);
                    cashier_size *= 1.05f;
                    row_height = cashier_size;
                }
                ypos += row_height * 1.15f;
            }
            // The closing rule is drawn only when the lines since the last rule take more than
            // half a row, so an empty section adds no frame.
            if (ypos - yline > row_height * 0.5f) {
                canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                yline = ypos;
                ypos += (row_height * 0.15f);
            }

            // The currency line repeats the payment amount with the currency symbol. Its label
            // placeholder <currencytext> is filled with the same localized payment word.
            if (PaperSize.isVisible("currency_text") || PaperSize.isVisible("currency_value")) {
                if (PaperSize.isVisible("currency_text")) {
                    field = PaperSize.getField("currency_text");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String cashier_text = "" + field.fieldvalue.replace("<currencytext>", context.getString(R.string.zapos_payment__f12));
                    float cashier_text_size = vLeftPort;
                    if (field.TextAlign.align.equals("CENTER")) {
                        cashier_text_size = vLeftPort + pageBmWidth / 4.0f;
                    } else if (field.TextAlign.align.equals("RIGHT")) {
                        cashier_text_size = vLeftPort + (pageBmWidth * 2) / 3;
                    }
                    canvas.drawText(cashier_text, cashier_text_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    cashier_text_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    cashier_text_size = Math.max(row_height, (int) cashier_text_size);
                    cashier_text_size *= 1.05f;
                    row_height = cashier_text_size;
                }
                if (PaperSize.isVisible("currency_value")) {
                    field = PaperSize.getField("currency_value");
                    if (field.TextFont.getSize() == 1) {
                        field.TextFont.size = 10;
                    }
                    String text_format = "" + field.fieldvalue;
                    if (text_format.startsWith("<")) {
                        if (text_format.endsWith(">")) {
                        }
                    }
                    text_format = field.fieldvalue.replace("<currencyvalue>", DBAsync.numberFormat(MyLogin.getInstance().LamTron(order.totalpay))).replace("<currency>", MyLogin.getInstance().company.getCurrencysymbol());
                    float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);

                    canvas.drawText(text_format, pageBmWidth - vRightPort - 2, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                    zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                    zip_size = Math.max(row_height, (int) zip_size);
                    zip_size *= 1.05f;
                    row_height = zip_size;
                }

                ypos += row_height * 1.15f;
            }

            if (ypos - yline > row_height * 0.5f) {
                canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                yline = ypos;
                ypos += (row_height * 0.15f);
            }

            if (order.isSharebill == false) {
                // Debit lines need a bill that is not shared, both debitvalue and debitpayment
                // visible, and a non-zero debitvalue.
                if (PaperSize.isVisible("debitvalue") && PaperSize.isVisible("debitpayment")) {
                    if (debitvalue != 0) {
                        if (PaperSize.isVisible("debit_text")) {
                            field = PaperSize.getField("debit_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue;
                            if (field.fieldvalue.indexOf("<debittext>") >= 0) {
                                text_format = field.fieldvalue.replace("<debittext>", context.getString(R.string.zapos_debit));
                            }
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);
                            zip_size = vLeftPort;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + pageBmWidth / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = vLeftPort + (pageBmWidth * 2) / 3;
                            }
                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;
                        }
                        if (PaperSize.isVisible("debitvalue") || debitvalue != 0) {
                            field = PaperSize.getField("debitvalue");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue.replace("<debitvalue>", DBAsync.numberFormat(debitvalue));
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);

                            // Debit values default to the page centre. CENTER puts them three
                            // quarters of the way across the content width, and RIGHT puts them 2
                            // pixels inside the right margin.
                            zip_size = pageBmWidth / 2.0f;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 3.0f / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = pageBmWidth - vRightPort - 2;
                            }
                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;

                            ypos += (1.0f * row_height);
                        }
                        if (PaperSize.isVisible("debitpayment_text")) {
                            field = PaperSize.getField("debitpayment_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue;

                            if (field.fieldvalue.indexOf("<debitpaymenttext>") >= 0) {
                                text_format = field.fieldvalue.replace("<debitpaymenttext>", context.getString(R.string.zapos_payment__f12));
                            }
                            float zzip = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);
                            zzip = vLeftPort;

                            if (field.TextAlign.align.equals("CENTER")) {
                                zzip = vLeftPort + pageBmWidth / 4.0f;
                            }
                            if (field.TextAlign.align.equals("RIGHT")) {
                                zzip = vLeftPort + (pageBmWidth * 2) / 3;
                            }

                            canvas.drawText(text_format, zzip, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zzip = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zzip = Math.max(row_height, (int) zzip);
                            zzip *= 1.05f;
                            row_height = zzip;
                        }
                        if (PaperSize.isVisible("debitpayment") || debitvalue != 0) {
                            field = PaperSize.getField("debitpayment");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }

                            // The amount due including debit is debitvalue + LamTron(totalpay).
                            // For example, a debit of 50 with a payment of 120 prints 170.
                            String text_format = "" + field.fieldvalue.replace("<debitpayment>", DBAsync.numberFormat(debitvalue + MyLogin.getInstance().LamTron(order.totalpay)));
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);

                            zip_size = pageBmWidth / 2.0f;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 3.0f / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = pageBmWidth - vRightPort - 2;
                            }

                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;
                            ypos += (row_height);

                        }
                        canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                        canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        yline = ypos;
                        ypos += (row_height * 0.15f);
                    }
                }
                // Once the cursor reaches the printer's bottom limit, page is incremented and the
                // method returns, skipping the lines below. Unlike the item overflow, these
                // returns do not add to imageHeight.
                if (ypos >= pageBmHeight - printer.iBottom) {
                    page++;
                    return (int) ypos;
                }


                if (PaperSize.isVisible("guestputvalue") || PaperSize.isVisible("returnvalue")) {
                    // The cash-received and change lines appear only when their fields allow and
                    // the guest's money-in is non-zero.
                    if (order.moneyGuestIn != 0) {
                        if (PaperSize.isVisible("guestput_text")) {
                            field = PaperSize.getField("guestput_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue;
                            if (field.fieldvalue.indexOf("<guestputtext>") >= 0) {
                                text_format = field.fieldvalue.replace("<guestputtext>", context.getString(R.string.zapos_guest_put));
                            }
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);
                            zip_size = vLeftPort;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + pageBmWidth / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = vLeftPort + (pageBmWidth * 2) / 3;
                            }
                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;
                        }
                        if (PaperSize.isVisible("guestputvalue") || order.moneyGuestIn != 0) {
                            field = PaperSize.getField("guestputvalue");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue.replace("<guestputvalue>", DBAsync.numberFormat(order.moneyGuestIn));
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);

                            zip_size = pageBmWidth / 2.0f;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 3.0f / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = pageBmWidth - vRightPort - 2;
                            }
                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;

                            ypos += (1.0f * row_height);

                        }
                        if (PaperSize.isVisible("return_text")) {
                            field = PaperSize.getField("return_text");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }
                            String text_format = "" + field.fieldvalue;
                            if (field.fieldvalue.indexOf("<returntext>") >= 0) {
                                text_format = field.fieldvalue.replace("<returntext>", context.getString(R.string.zapos_return));
                            }
                            float zzip = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);
                            zzip = vLeftPort;

                            if (field.TextAlign.align.equals("CENTER")) {
                                zzip = vLeftPort + pageBmWidth / 4.0f;
                            }
                            if (field.TextAlign.align.equals("RIGHT")) {
                                zzip = vLeftPort + (pageBmWidth * 2) / 3;
                            }

                            canvas.drawText(text_format, zzip, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zzip = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zzip = Math.max(row_height, (int) zzip);
                            zzip *= 1.05f;
                            row_height = zzip;
                        }
                        if (PaperSize.isVisible("returnvalue") || order.moneyGuestIn != 0) {
                            field = PaperSize.getField("returnvalue");
                            if (field.TextFont.getSize() == 1) {
                                field.TextFont.size = 10;
                            }

                            // The change is money-in - (debitvalue + LamTron(totalpay)). For
                            // example, 200 received against 170 due prints 30; money-in below the
                            // amount due prints a negative value.
                            String text_format = "" + field.fieldvalue.replace("<returnvalue>", DBAsync.numberFormat(order.moneyGuestIn - (debitvalue + MyLogin.getInstance().LamTron(order.totalpay))));
                            float zip_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(text_format);

                            zip_size = pageBmWidth / 2.0f;
                            if (field.TextAlign.align.equals("CENTER")) {
                                zip_size = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 3.0f / 4.0f;
                            } else if (field.TextAlign.align.equals("RIGHT")) {
                                zip_size = pageBmWidth - vRightPort - 2;
                            }

                            canvas.drawText(text_format, zip_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));

                            zip_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                            zip_size = Math.max(row_height, (int) zip_size);
                            zip_size *= 1.05f;
                            row_height = zip_size;

                            ypos += (1.0f * row_height);
                        }

                        // This frame closes the cash block without moving yline or adding a gap
                        // after it.
                        canvas.drawLine(vLeftPort, ypos - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                        canvas.drawLine(vLeftPort, yline - row_height, vLeftPort, ypos - row_height, black);
                        canvas.drawLine(pageBmWidth - vRightPort, yline - row_height, pageBmWidth - vRightPort, ypos - row_height, black);
                    }
                }
                if (ypos >= pageBmHeight - printer.iBottom) {
                    page++;
                    return (int) ypos;
                }
            }


            // The bottom-limit check runs for shared bills as well, before the closing-time and
            // signature lines.
            if (ypos >= pageBmHeight - printer.iBottom) {
                page++;
                return (int) ypos;
            }


            // The closing-time line uses the order's end time, and the current time replaces it
            // only when time_close is hidden and time_print is visible. The day and month are
            // padded the same way as in the header.
            if (PaperSize.isVisible("time_close")) {
                ZaFieldPrint field_close = PaperSize.getField("time_close");
                if (field_close.TextFont.getSize() == 1) {
                    field_close.TextFont.size = 10;
                }
                String zip = field_close.fieldvalue.replace("<hh>", order.getHTo());
                zip = zip.replace("<mm>", order.getMTo());

                Date d_order = order.getTimeclose();
                String dates = "0";
                int d = DBAsync.getDayOfDate(d_order);
                int m = DBAsync.getMonthOfDate(d_order);
                int my = DBAsync.getYearOfDate(d_order);
                if (d < 10) {
                    dates += "" + d;
                } else {
                    dates = "" + d;
                }

                zip = zip.replace("<dd>", dates);

                dates = "0";
                if (m < 10) {
                    dates += "" + m;
                } else {
                    dates = "" + m;
                }
                zip = zip.replace("<MM>", dates);
                zip = zip.replace("<yyyy>", "" + my);

                // The time line defaults to one third of the page width. CENTER puts it two thirds
                // of the way across the content width, and RIGHT puts it 2 pixels inside the right
                // margin.
                float xpos = pageBmWidth / 3.0f;
                if (field_close.TextAlign.align.equals("CENTER")) {
                    xpos = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 2.0f / 3;
                } else if (field_close.TextAlign.align.equals("RIGHT")) {
                    xpos = pageBmWidth - vRightPort - 2;
                }
                canvas.drawText(zip, xpos, ypos, field_close.getPaint(printer.fontsize - 5, defaultZoneScale));
                float close_size = field_close.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                close_size = Math.max(row_height, (int) close_size);
                row_height = 1.0f * close_size;
                ypos += row_height * 1.0f;
            } else if (PaperSize.isVisible("time_print")) {
                ZaFieldPrint field_close = PaperSize.getField("time_print");
                if (field_close.TextFont.getSize() == 1) {
                    field_close.TextFont.size = 10;
                }
                // The printed time is taken when this line runs. Hour and minute come from the HH
                // and mm patterns, and day, month and year from DBAsync.
                Date d_order = new Date();
                String zip = field_close.fieldvalue.replace("<hh>", new SimpleDateFormat("HH").format(d_order));
                zip = zip.replace("<mm>", new SimpleDateFormat("mm").format(d_order));

                String dates = "0";
                int d = DBAsync.getDayOfDate(d_order);
                int m = DBAsync.getMonthOfDate(d_order);
                int my = DBAsync.getYearOfDate(d_order);
                if (d < 10) {
                    dates += "" + d;
                } else {
                    dates = "" + d;
                }

                zip = zip.replace("<dd>", dates);

                dates = "0";
                if (m < 10) {
                    dates += "" + m;
                } else {
                    dates = "" + m;
                }
                zip = zip.replace("<MM>", dates);
                zip = zip.replace("<yyyy>", "" + my);

                float xpos = pageBmWidth / 3.0f;
                if (field_close.TextAlign.align.equals("CENTER")) {
                    xpos = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 2.0f / 3;
                } else if (field_close.TextAlign.align.equals("RIGHT")) {
                    xpos = pageBmWidth - vRightPort - 2;
                }
                canvas.drawText(zip, xpos, ypos, field_close.getPaint(printer.fontsize - 5, defaultZoneScale));
                float close_size = field_close.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                close_size = Math.max(row_height, (int) close_size);
                row_height = 1.0f * close_size;
                ypos += row_height * 1.0f;
            }

            if (PaperSize.isVisible("cashier_text")) {
                field = PaperSize.getField("cashier_text");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }
                String cashier = "" + field.fieldvalue;
                if (cashier.equals("<cashiertext>")) {
                    cashier = context.getString(R.string.zapos_cashier);
                }
                // The cashier label defaults to the page centre, is set further right for CENTER
                // and RIGHT, and does not move the cursor. The buyer label below therefore shares
                // its baseline.
                float cashier_size = pageBmWidth / 2.0f;
                if (field.TextAlign.align.equals("CENTER")) {
                    cashier_size = vLeftPort + (pageBmWidth - vLeftPort - vRightPort) * 2.0f / 3;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    cashier_size = pageBmWidth - vRightPort - 2;
                }
                canvas.drawText(cashier, cashier_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                cashier_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                cashier_size = Math.max(row_height, (int) cashier_size);
                row_height = 1.15f * cashier_size;
            }

            if (PaperSize.isVisible("buyer_text")) {
                field = PaperSize.getField("buyer_text");
                if (field.TextFont.getSize() == 1) {
                    field.TextFont.size = 10;
                }
                String cashier = "" + field.fieldvalue;
                if (cashier.equals("<buyer>")) {
                    cashier = context.getString(R.string.zapos_buyer);
                }
                float cashier_size = field.getPaint(printer.fontsize - 5, defaultZoneScale).measureText(cashier);
                // The buyer label defaults to the left margin, at a sixth of the page width in for
                // CENTER and at a third of the page width for RIGHT, so it sits left of the
                // cashier label.
                cashier_size = vLeftPort;
                if (field.TextAlign.align.equals("CENTER")) {
                    cashier_size = vLeftPort + pageBmWidth / 6.0f;
                } else if (field.TextAlign.align.equals("RIGHT")) {
                    cashier_size = pageBmWidth / 3.0f;
                }
                canvas.drawText(cashier, cashier_size, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                cashier_size = field.TextFont.getSize() * defaultZoneScale + (printer.fontsize - 5);
                cashier_size = Math.max(row_height, (int) cashier_size);
                row_height = 1.15f * cashier_size;
            }
            // A gap of 2.5 rows is left under the cashier and buyer labels before the footer text.
            if (PaperSize.isVisible("footer_text")) {
                ypos += 2.5f * row_height;
                field = PaperSize.getField("footer_text");
                String zip = "" + field.fieldvalue;
                if (field.fieldvalue.equals("<footertext>")) {
                    // A template that is exactly <footertext> is replaced by a fixed English
                    // thank-you line. Any other non-empty text is printed as is at the page
                    // centre.
                    zip = "Thank you! See you again";
                }
                if (zip != null) {
                    if (zip.equals("") == false) {
                        canvas.drawText(zip, pageBmWidth / 2.0f, ypos, field.getPaint(printer.fontsize - 5, defaultZoneScale));
                    }
                }
            }
            // A final margin of 2.5 rows is included in the returned height, so the crop in the
            // public render keeps blank space below the last line.
            ypos += 2.5f * row_height;
        }
        // page -1 marks a completed pass.
        page = -1;
        return (int) ypos;
    }
}
