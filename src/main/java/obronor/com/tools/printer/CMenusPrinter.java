/*
 * Keeps the links between menu items and a printer in a private SQLite database, one row per
 * company, printer, menu item and floor. Each database method opens the same database, creates the
 * table if it is missing and then runs its statement. An instance stands for one link row, and
 * static getAllCMenusPrinters reads back every row for a given PrinterBar's company and printer.
 * save calls checkInDbMenuPrinter first, so the same company, printer and menu item are never
 * inserted twice. Errors are swallowed: the boolean methods return false and the list reader
 * returns whatever it built so far.
 */
package obronor.com.tools.printer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obronor.com.events.MyEvents;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CMenusPrinter  {


    /**
     * Set only by the full constructor; replaceBy and clone leave it untouched, so a clone's
     * context is null.
     */
    Context context=null;
    /**
     * Gson maps these JSON keys onto the link fields; -1 means the value was never set.
     */
    @SerializedName("companyid")
    public int companyid=-1;
    @SerializedName("PrinterID")
    public int printerid=-1;

    @SerializedName("menuitemid")
    public int menuitemid=-1;
    @SerializedName("floorid")
    public int floorid=-1;

    public CMenusPrinter() {
    }
    public CMenusPrinter(Context xContext,int xcompanyid, int xprinteridd, int mmenuitemid, int xfloorid) {
        context = xContext;
        companyid=xcompanyid;
        printerid=xprinteridd;
        menuitemid=mmenuitemid;
        floorid=xfloorid;

    }

    @Override
    public CMenusPrinter clone(){
        CMenusPrinter newCR = new CMenusPrinter();
        newCR.replaceBy(this);
        return newCR;
    }

    public  void replaceBy(CMenusPrinter item) {
        companyid=item.companyid;
        printerid=item.printerid;
        menuitemid=item.menuitemid;
        floorid=item.floorid;
    }

    /**
     * Writes only two fields by hand, e.g. menuitemid 12 and floorid 3 give
     * {"menuitemid":12,"floorid":3}; company and printer are left out.
     */
    public  String  toJSONString () {
        return "{" +
                "\"menuitemid\":" + this.menuitemid + "," +
                "\"floorid\":" + this.floorid +
                "}";
    }

    /**
     * Removes every row with this company, printer and menu item, whatever its floor; the listener
     * is told only when no exception is thrown.
     */
    public  void delete(final Context context, final MyEvents event){
        String itemIDname = "ZaPOSPrinters";
        try {
            SQLiteDatabase myPOSDB = context.openOrCreateDatabase(itemIDname, Context.MODE_PRIVATE, null);

            String myRestaurantTable = "tblZPMenusPrinters";
            String sql = "";
            //create table if not created
            sql = "CREATE TABLE IF NOT EXISTS " + myRestaurantTable + "(companyid INTEGER, printerid INTEGER, menuitemid INTEGER, floorid INTEGER);";
            myPOSDB.execSQL(sql);



            // An unset printer id (-1) deletes nothing, but OnDeleted is still raised below.
            if (!(this.printerid==-1)) {
                sql = "DELETE FROM " + myRestaurantTable + " WHERE companyid=" + this.companyid + " AND printerid=" + this.printerid + " AND menuitemid=" + this.menuitemid;
                myPOSDB.execSQL(sql);

            }

            myPOSDB.close();
            //inform event everything is done!
            if (event!=null)
                event.OnDeleted(this);

        } catch (Exception ex) {
        }
    }

    /**
     * True when at least one row matches company, printer and menu item; floorid is not part of
     * the match, and any exception yields false.
     */
    public  boolean  checkInDbMenuPrinter(Context context){
        boolean returned=false;

        String itemIDname = "ZaPOSPrinters";
        try {
            SQLiteDatabase myPOSDB = context.openOrCreateDatabase(itemIDname, Context.MODE_PRIVATE, null);
            String myRestaurantTable = "tblZPMenusPrinters";

            String sql = "";
            //create table if not created
            sql = "CREATE TABLE IF NOT EXISTS " + myRestaurantTable + "(companyid INTEGER, printerid INTEGER, menuitemid INTEGER, floorid INTEGER);";
            myPOSDB.execSQL(sql);


            Cursor myCursor = null;
            sql="SELECT * FROM " + myRestaurantTable + " WHERE companyid=" + this.companyid + " AND printerid=" + this.printerid +  " AND menuitemid=" +menuitemid ;
            myCursor = myPOSDB.rawQuery(sql, null);
            if (myCursor.getCount()==0) returned= false; else returned=true;

            myPOSDB.close();
        } catch (Exception exMain) {
            returned=false;
        }
        return  returned;

    }

    /**
     * Returns true both when a new row is inserted and when a matching row already exists; it is
     * false only when an exception is thrown.
     */
    public  boolean  save(final Context context){
        boolean returned=true;
        try {
            // Because the check ignores floorid, a second floor for the same company, printer and
            // menu item is not stored.
            if (checkInDbMenuPrinter(context)) {
                //already have, why do again!
                return  returned;

            }
            String itemIDname = "ZaPOSPrinters";
            SQLiteDatabase myPOSDB = context.openOrCreateDatabase(itemIDname, Context.MODE_PRIVATE, null);
            String myRestaurantTable = "tblZPMenusPrinters";
            String sql = "";
            //create table if not created
            sql = "CREATE TABLE IF NOT EXISTS " + myRestaurantTable + "(companyid INTEGER, printerid INTEGER, menuitemid INTEGER, floorid INTEGER" + ");";
            myPOSDB.execSQL(sql);

            //then must insert the new row and table
            sql = "INSERT INTO " + myRestaurantTable + "(companyid, printerid, menuitemid, floorid) VALUES("
                    + this.companyid + "," + this.printerid + "," + this.menuitemid + "," + this.floorid +
                    ");";
            myPOSDB.execSQL(sql);

        } catch (Exception ex) {
            returned=false;
        }

        return  returned;
    }

    /**
     * Reads every row stored for the printer's companyid and printerid, building a full instance
     * with the given context for each.
     */
    public static List<CMenusPrinter> getAllCMenusPrinters(Context context, PrinterBar xPrinterBar) {
        List<CMenusPrinter> returned = new ArrayList<CMenusPrinter>();

        String itemIDname = "ZaPOSPrinters";
        try {
            SQLiteDatabase myPOSDB = context.openOrCreateDatabase(itemIDname, Context.MODE_PRIVATE, null);
            String myRestaurantTable = "tblZPMenusPrinters";

            String sql = "";
            //create table if not created
            sql = "CREATE TABLE IF NOT EXISTS " + myRestaurantTable + "(companyid INTEGER, printerid INTEGER, menuitemid INTEGER, floorid INTEGER" + ");";
            myPOSDB.execSQL(sql);


            Cursor myCursor = null;
            sql = "SELECT * FROM " + myRestaurantTable  + " WHERE companyid=" + xPrinterBar.companyid + " AND printerid=" + xPrinterBar.printerid;
            myCursor = myPOSDB.rawQuery(sql, null);
            if (myCursor.getCount()==0){
                return  returned;
            } else {

                while (myCursor.moveToNext()) {

                    // Columns are read by position, so the order must match the CREATE TABLE
                    // column order: company, printer, menu item, floor.
                    int zcompanyid = Integer.parseInt(myCursor.getString(0));
                    int zprinterid = Integer.parseInt(myCursor.getString(1));
                    int zmenuitemid = Integer.parseInt(myCursor.getString(2));
                    int zfloorid = Integer.parseInt(myCursor.getString(3));
                    CMenusPrinter oneItem = new CMenusPrinter(context , zcompanyid, zprinterid, zmenuitemid, zfloorid);
                    // Inserting at index 0 reverses the cursor order, so rows A, B, C come back as
                    // C, B, A.
                    returned.add(0, oneItem);
                }

            }


        } catch (Exception exMain) {
        }
        return  returned;

    }


}
