/*
 * Keeps string key-value pairs in a table of a private SQLite database, opening and closing the
 * database on every call. Save and get each create the table if it is missing, so either may be
 * called first.
 */
package obronor.com.server.untils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MySaveLocal {
    static String dbtablename = "congig";
    static String tablename = "bksd";
    public static boolean Save(Context context,String skey, String svalue){
        SQLiteDatabase db = null;
        Cursor rs = null;
        try {
            db = context.openOrCreateDatabase(dbtablename,0,null);
            db.execSQL("CREATE TABLE IF NOT EXISTS "+tablename+"(skey VARCHAR, svalue VARCHAR);");
            String sql;
            sql = "SELECT * FROM "+tablename+" WHERE skey=?";
            rs = db.rawQuery(sql,new String[]{String.valueOf(skey)});
            // An existing key is updated (every row with that key), otherwise a new row is
            // inserted, so saving the same key twice updates rather than adds.
            if (rs.getCount()>0) {
                sql="UPDATE "+tablename+" SET svalue=? WHERE skey=?";
                db.execSQL(sql, new Object[]{String.valueOf(svalue), String.valueOf(skey)});
            } else {
                sql = "INSERT INTO "+tablename+"(skey, svalue) VALUES(?,?);";
                db.execSQL(sql, new Object[]{String.valueOf(skey), String.valueOf(svalue)});
            }
            rs.close();
            db.close();
            return true;
        } catch (Exception e) {
            if (rs != null) rs.close();
            if (db != null && db.isOpen()) db.close();
            Log.d("ERROR",e.getMessage());
        }
        return false;
    }

    public static String get(Context context,String skey){
        SQLiteDatabase db = null;
        Cursor rs = null;
        try {
            db = context.openOrCreateDatabase(dbtablename,0,null);
            db.execSQL("CREATE TABLE IF NOT EXISTS "+tablename+"(skey VARCHAR, svalue VARCHAR);");
            String sql = "SELECT * FROM " + tablename + " WHERE skey=?";
            rs = db.rawQuery(sql, new String[]{String.valueOf(skey)});
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                // Column 1 is svalue, per the table layout created above; only the first matching
                // row is read.
                String value = rs.getString(1);
                rs.close();
                db.close();
                return value;
            }
            rs.close();
            db.close();
        } catch (Exception e) {
            if (rs != null) rs.close();
            if (db != null && db.isOpen()) db.close();
        }
        // An empty string stands for both a missing key and a failed read, so callers cannot tell
        // them apart.
        return "";
    }
}
