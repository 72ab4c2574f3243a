/*
 * Represents one line of an order (a menu item with quantity, price, discount, toppings and a
 * status code in barapply) and moves it between memory, Android views and a server. A line is
 * built from a menu entry, copied from another line, or filled by init from an order, a menu entry
 * and a sale, which also works out discounts and expands combo components into toppings.
 * toJSONString builds the JSON by hand for uploads. The async methods post form fields through
 * DoServerUrl and MyLogin, report back through MyEvents callbacks and, on several success paths,
 * emit a "command" message through ZCloudSV. Shared state to watch is the static lastTempId
 * counter and oldQuantity, which lets updateAsync send only the change in quantity.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.MyConvertFont;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Gson annotations drive reading (updateAsync parses a server reply into this class), while
 * uploads go through the hand-built toJSONString rather than Gson.
 */
public class COrdersMenuItems extends IClass{
    @SerializedName("companyid") public int companyid = -1;
    /**
     * A negative orderid means the line belongs to no order yet; Write refuses to store it in that
     * state.
     */
    @SerializedName("orderid") public long  orderid = -1;
    @SerializedName("ordername") public String ordername = "";

    /**
     * Negative values mark a line the server has not saved: -1 by default, or below -1 from
     * newTempId. Every upload and post sends any negative id as -1, and updateAsync and
     * updateAsync_ne replace it with the id the server returns.
     */
    @SerializedName("itemid") public long itemid = -1;
    // The last temporary id that newTempId handed out; it starts at the field's default, -1.
    static long lastTempId = -1;
    @SerializedName("refitemid") public long refitemid = -1;    //reference itemid;
    @SerializedName("guestid") public int guestid = -1;

    @SerializedName("menuitemid") public int  menuitemid = -1;
    @SerializedName("menuname") String  menuname = "";
    String  menunameEn = "";
    @SerializedName("description") String  description = "";

    /**
     * Status code of the line. "TI" and "TO" make quantity a duration in hours and lock editing;
     * isEdit also checks "SA", "NA" and "IN"; finish sets "OF" and notfinish sets "ON".
     */
    @SerializedName("barapply") public String barapply = "NA";
    @SerializedName("quantity") public double quantity = 0;
    /**
     * Quantity the server last confirmed. updateAsync posts quantity - oldQuantity and then sets
     * this to quantity. It is transient, so Java serialisation and a default Gson instance skip
     * it.
     */
    @SerializedName("quantity") public transient double oldQuantity = 0;
    @SerializedName("price") public double price = 0;
    /**
     * The declared default string acts as "not set": getTimecall returns the current time while
     * the field still holds it.
     */
    @SerializedName("itimecall") public String timecall = "00:00 01/01/2016";
    @SerializedName("duration") public int duration = 15;
    /**
     * Discount percentage on the line: positive lowers the total, negative raises it (sumTotal and
     * getViewPrint both read it that way).
     */
    @SerializedName("saleofvalue") public double saleofvalue = 0;
    /**
     * Signed money amount of the discount or surcharge that init applied: negative for a discount,
     * positive for a surcharge.
     */
    @SerializedName("sumsale") public double sumsale = 0;
    @SerializedName("unitid") public int unitid = -1;

    @SerializedName("barid") public int barid = -1;
    @SerializedName("workerid") public int workerid = -1;
    /**
     * Parsed by getLastUpdate with the same HH:mm date parser used for timecall.
     */
    @SerializedName("lastmodify") public String lastmodify = "00:00 1/1/2016";


    /**
     * Cached menu entry; getMenuItem and getMenuNameExt fill it lazily from menuitemid.
     */
    public CMenuItems _menu = null;

    public double sum = 0;
    public int tag = -1;

    // topping
    @SerializedName("itopping") List<COrdersMenuItems> topping =new ArrayList<COrdersMenuItems>();
    public COrders order = null;


    /**
     * Stamps the current time and the logged-in worker's account id, so MyLogin must already hold
     * a user or this throws. clone starts from this constructor before replaceBy overwrites the
     * fields.
     */
    public COrdersMenuItems(Context context){
        super(context);
        timecall = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
        workerid =  MyLogin.getInstance().user.accountid;

    }
    /**
     * Builds one component line of a combo menu. The price is fixed at 0 and company and unit come
     * from the parent menu, while the name comes from the component's own menu only if it is
     * loaded. init then sets orderid and scales the quantity.
     */
    public COrdersMenuItems(Context context, CMenuItems menu, CCategories.MenuTOPCOM item){
        super(context);
        companyid = menu.companyid;
        menuitemid = item.refmenuitemid;
        if(item._menu!=null)
            menuname = item._menu.menuname;
        else
            menuname= "";
        quantity = item.quantity;
        price = 0;
        unitid = menu.unitid;
        barapply = "NA";
        workerid =  MyLogin.getInstance().user.accountid;
        timecall = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
    }
    /**
     * Temporary id before the server assigns one: negative, and a new one for each line, so that
     * addItem never takes two unsaved lines for one and no line passes as saved (0).
     */
    public static long newTempId() {
        // Pre-decrement, so with lastTempId at -1 the first call returns -2, the next -3, and so
        // on; the counter is static, so the sequence is shared by all lines.
        return --lastTempId;
    }
    /**
     * Line for a fresh pick from the menu: a new temporary id, quantity 1, and prices instead of
     * price when the menu's sile flag is set. addTopping builds its topping lines here.
     */
    public COrdersMenuItems(CMenuItems menu){
        super(menu.context);
        itemid = newTempId();
        menuitemid = menu.menuitemid;
        menuname = menu.getMenuname();
        quantity = 1;
        price = menu.sile? menu.prices : menu.price;
        saleofvalue=0;
        unitid = menu.unitid;
        _menu = menu;
        barapply = "NA";
        workerid =  MyLogin.getInstance().user.accountid;
        timecall = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
    }
    /**
     * Copies only the fields listed; others such as companyid, guestid, workerid and timecall keep
     * their declared defaults. The topping list is the same object in both lines, so adding or
     * removing a topping shows in both.
     */
    public COrdersMenuItems(COrdersMenuItems mItem){
        super(mItem.context);
        this.orderid = mItem.orderid;
        this.ordername = mItem.ordername;
        this.itemid = mItem.itemid;
        this.menuitemid = mItem.menuitemid;
        this.menuname = mItem.menuname;
        this.barapply = mItem.barapply;
        this.barid = mItem.barid;


        this.quantity = mItem.quantity;
        this.price = mItem.price;
        this.saleofvalue = mItem.saleofvalue;
        this.unitid = mItem.unitid;
        this.topping = mItem.topping;
        this.description = mItem.description;
    }

    /**
     * menuname is held URL-encoded; this returns the decoded text, and setMenuname encodes on the
     * way in.
     */
    public String getMenuname(){
        return DeEncodeUrl(menuname);
    }
    public void setMenuname(String mName){
        // Clears the cached plain name so getNameEn rebuilds it from the new name.
        menunameEn = "";
        menuname = EncodeUrl(mName);
    }

    /**
     * Lazily builds the MyConvertFont.VNo form of the decoded name and caches it in menunameEn
     * until setMenuname resets it.
     */
    public String getNameEn(){
        if(menunameEn=="" || menunameEn==null){
            menunameEn = MyConvertFont.VNo(getMenuname());
        }
        return menunameEn;
    }
    //des
    public String getDescription(){
        return DeEncodeUrl(description);
    }
    public void setDescription(String mName){
        description = EncodeUrl(mName);
    }

    /**
     * Returns the current time while timecall still holds its default string; otherwise parses the
     * stored HH:mm date text.
     */
    public Date getTimecall(){
        if(timecall.equals("00:00 01/01/2016"))
            return  DBAsync.TimeNow();
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(timecall);
    }
    public void setTimecall(Date  time){
        timecall = DBAsync.toDisplayDateTime(time);
    }

    public Date getLastUpdate(){
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(lastmodify);
    }

    /**
     * Looks the menu up only once; with no cached menu and a negative menuitemid it returns null.
     */
    public CMenuItems getMenuItem(){
        if(_menu==null && menuitemid>=0)
            _menu = CMenuItems.getByID(menuitemid);
        return _menu;
    }

    /**
     * Never returns null: a null list is replaced by a new empty one, which is then stored.
     */
    public List<COrdersMenuItems> getTopping(){
        if(topping==null)
            topping = new ArrayList<COrdersMenuItems>();
        return topping;
    }
    public void setTopping(List<COrdersMenuItems> mTopping){
        topping = mTopping;
    }


    /**
     * Starts from the context constructor and then copies with replaceBy, so the copy shares the
     * topping list with this line.
     */
    @Override
    public COrdersMenuItems clone(){
        COrdersMenuItems mItem = new COrdersMenuItems(context);
        mItem.replaceBy(this);
        return mItem;
    }
    /**
     * Rules in order: "TI" or "TO" is never editable; otherwise a worker with role below 2 may
     * edit any status; otherwise "SA" and "NA" are editable by anyone, and "IN" only by roles up
     * to 2 or role 4. Example: role 3 on an "IN" line gives false; with no logged-in user only
     * "SA" and "NA" pass.
     */
    public boolean isEdit(){
        if(barapply.equals("TI") || barapply.equals("TO"))
            return false;

        CWorkers worker = MyLogin.getInstance().user;
        if(worker!=null){
            if(worker.role < 2)
                return true;
        }
        return (barapply.equals("SA") || barapply.equals("NA") || (barapply.equals("IN") && worker!=null && (worker.role<= 2 || worker.role==4)));
    }

    /**
     * Needs a non-negative companyid and orderid. The record is stored under the path
     * companyid/tblOrdersMenuItems/orderid with itemid as the key, so companyid 5 and orderid 42
     * give "5/tblOrdersMenuItems/42".
     */
    @Override
    public boolean Write(Context context)
    {
        if(companyid<0) return false;
        if(orderid<0) return false;
        // An unsaved line takes a local id from id() so that it has a usable key for this store.
        if(itemid<0) itemid = id();
        return Write(context, companyid+"/tblOrdersMenuItems/"+orderid, ""+itemid, toJSONString());
    }

    /**
     * Overwrites this line's persisted fields with those of mItem. The topping list is shared by
     * reference, not copied.
     */
    public void replaceBy(COrdersMenuItems mItem){
        this.companyid = mItem.companyid;
        this.orderid = mItem.orderid;
        this.ordername = mItem.ordername;
        this.itemid = mItem.itemid;
        this.guestid = mItem.guestid;
        this.menuitemid = mItem.menuitemid;
        this.menuname = mItem.menuname;
        this.description = mItem.description;
        this.barapply = mItem.barapply;
        this.barid = mItem.barid;
        this.workerid = mItem.workerid;

        this.quantity = mItem.quantity;
        this.oldQuantity = mItem.oldQuantity;
        this.unitid = mItem.unitid;
        this.price = mItem.price;
        this.saleofvalue = mItem.saleofvalue;
        this.timecall = mItem.timecall;
        this.duration = mItem.duration;
        this.topping = mItem.topping;
    }
    public boolean EqualsExt(COrdersMenuItems mItem){
        return false;
    }


    public boolean save(){
        return true;
    }



    /**
     * Case-insensitive substring match on the decoded name, then on the plain VNo form. An empty
     * sText matches every line, since indexOf("") is 0.
     */
    public boolean indexOfText(String sText){
        if(getMenuname().toLowerCase().indexOf(sText.toLowerCase())>=0) return true;
        if(getNameEn().toLowerCase().indexOf(sText.toLowerCase())>=0) return true;
        return false;
    }
    /**
     * Builds the upload JSON by string concatenation in a fixed key order. Numbers go through
     * numToString, and toppings are nested as an "itopping" array with commas only between
     * elements.
     */
    public  String toJSONString(){
        String sc = "{";
        sc+= "\"companyid\":"+companyid+",";
        sc+= "\"orderid\":"+orderid+",";
        sc+= "\"ordername\":\""+ordername+"\",";
        // Any negative temporary id goes out as -1, so the server treats the line as new.
        sc+= "\"itemid\":"+(itemid< 0? -1:itemid)+",";
        sc+= "\"refitemid\":"+refitemid+",";
        sc+= "\"menuitemid\":"+menuitemid+",";
        sc+= "\"menuname\":\""+EncodeUrl(menuname)+"\",";
        sc+= "\"description\":\""+EncodeUrl(description)+"\",";
        sc+= "\"barapply\":\""+barapply+"\",";
        sc+= "\"price\":"+numToString(price)+",";
        sc+= "\"quantity\":"+numToString(quantity)+",";
        sc+= "\"saleofvalue\":"+numToString(saleofvalue)+",";

        sc+= "\"sumsale\":"+numToString(sumsale)+",";
        sc+= "\"barid\":"+barid+",";
        sc+= "\"workerid\":"+workerid+",";
        sc+= "\"unitid\":"+unitid+",";
        sc+= "\"itimecall\":\""+timecall+"\",";
        sc+= "\"duration\":"+duration+",";

        sc+= "\"lastmodify\":\""+lastmodify+"\",";

        /// TOPPING
        sc+= "\"itopping\":[";
        // getTopping is called on each pass, which also swaps a null list for an empty one before
        // counting.
        for(int i=0; i< getTopping().size();i++){
            sc+= getTopping().get(i).toJSONStringTopping();
            if(i<getTopping().size()-1) sc+=",";
        }
        sc+="]";

        sc+= "}";
        return sc;
    }
    /**
     * Reduced record for a topping: no description, saleofvalue, sumsale, duration, lastmodify or
     * nested toppings, and the last field carries no trailing comma.
     */
    public String toJSONStringTopping(){
        String sc = "{";
        sc+= "\"companyid\":"+companyid+",";
        sc+= "\"orderid\":"+orderid+",";
        sc+= "\"ordername\":\""+ordername+"\",";
        sc+= "\"itemid\":"+(itemid< 0? -1:itemid)+",";
        sc+= "\"refitemid\":"+refitemid+",";
        sc+= "\"menuitemid\":"+menuitemid+",";
        sc+= "\"menuname\":\""+EncodeUrl(menuname)+"\",";
        sc+= "\"barapply\":\""+barapply+"\",";
        sc+= "\"price\":"+numToString(price)+",";
        sc+= "\"quantity\":"+numToString(quantity)+",";
        sc+= "\"barid\":"+barid+",";
        sc+= "\"workerid\":"+workerid+",";
        sc+= "\"unitid\":"+unitid+",";
        sc+= "\"itimecall\":\""+timecall+"\"";
        sc+= "}";
        return sc;
    }


    public  void setQuantity(double newQty){
        quantity=newQty;
    }
    public  void setPrice(double newPrice){
        price=newPrice;
    }
    public void setSaleofvalue(double mSale){
        saleofvalue = mSale;
    }



    /**
     * Builds one printed row: index, extended name, quantity with unit (or HH:mm), unit price
     * including toppings, and a total from sumTotal. isIcon picks between the two print layouts.
     */
    public ViewGroup getViewPrint(Context context, COrders order, int index, boolean isIcon, int fontSize){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = null;
        if(!isIcon){
            layout = (ViewGroup) li.inflate(R.layout.my_order_menuitem_print_cell, null);
        }
        else {
            layout = (ViewGroup) li.inflate(R.layout.my_order_menuitem_print_cell_image, null);
        }

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView lbIndex = ((TextView)layout.findViewById(R.id.lbIndex));
        lbIndex.setText(""+index);
        // A fontSize of 0 or less keeps the layout's own text size; a positive value is applied in
        // pixels to each label.
        if(fontSize>0) lbIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        TextView lbName = ((TextView)layout.findViewById(R.id.lbName));
        lbName.setText(getMenuNameExt());
        if(fontSize>0) lbName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        TextView lbQuantity = ((TextView)layout.findViewById(R.id.lbQuantity));
        if(barapply.equals("TI") || barapply.equals("TO")){
            // quantity is in hours, shown as HH:mm
            int totalMinutes = (int) (quantity * 60);
            int minute = totalMinutes % 60;
            int hour = (totalMinutes - minute) / 60;
            lbQuantity.setText(""+(hour<10?"0":"") +hour+":"+ (minute>=10?"":"0")+minute);
        }else
            lbQuantity.setText(DBAsync.numberFormat(quantity)+" "+ DataUnits.getInstance().getUnitName(unitid));
        if(fontSize>0) lbQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        TextView lbPrice =((TextView)layout.findViewById(R.id.txtPrice));
        // The price label is left empty; the unit price is appended to the quantity label instead,
        // giving the form "quantity unit x price".
        lbPrice.setText("");
        if(fontSize>0) lbPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // getPriceExt adds topping prices unless the menu is a combo (typeid 2).
        lbQuantity.setText(lbQuantity.getText().toString()+" x "+ DBAsync.numberFormat(getPriceExt()));

        TextView lbTotals = ((TextView)layout.findViewById(R.id.txtTotals));
        lbTotals.setText("= " + DBAsync.numberFormat(getPriceExt()*quantity));
        if(fontSize>0) lbTotals.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // The sign of saleofvalue chooses the label: 10 prints "(-10%)" before the total, and -10
        // prints "(+10%)", negated so the number shows without a minus sign.
        if(saleofvalue>0)
            lbTotals.setText("= (-"+ DBAsync.numberFormat(saleofvalue) +"%)"+DBAsync.numberFormat(this.sumTotal(order)));
        else if(saleofvalue<0){
            lbTotals.setText("= (+"+ DBAsync.numberFormat(-saleofvalue) +"%)"+DBAsync.numberFormat(this.sumTotal(order)));
        }else
            lbTotals.setText("= "+DBAsync.numberFormat(this.sumTotal(order)));

        return layout;
    }

    /**
     * Fixed-size tile (dp120 by dp80 from resources) for picking a line. Clicking it passes this
     * line to event.OnSelectChanged when an event is given.
     */
    public ViewGroup getViewIcon(Context context,final MyEvents event){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) li.inflate(R.layout.a1_zapos_item_icon, null);
        layout.setLayoutParams(new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.dp120),(int)context.getResources().getDimension(R.dimen.dp80)));
        TextView mMenuName = ((TextView)layout.findViewById(R.id.lbName));
        mMenuName.setText(getMenuNameExt());
        // The tile text is quantity (or HH:mm) then "x" then the line's own price, without topping
        // prices.
        String temp = "";
        if(barapply.equals("TI") || barapply.equals("TO")){
            // quantity is in hours, shown as HH:mm
            int totalMinutes = (int) (quantity * 60);
            int minute = totalMinutes % 60;
            int hour = (totalMinutes - minute) / 60;
            temp = ""+(hour<10?"0":"") +hour+":"+ (minute>=10?"":"0")+minute;
        }else
            temp = DBAsync.numberFormat(quantity);
        ((TextView)layout.findViewById(R.id.txtPrice)).setText(temp+"x"+ DBAsync.numberFormat(price));

        // Shows the edit icon when isEdit allows changes and the lock icon otherwise.
        ImageView mIcon = ((ImageView)layout.findViewById(R.id.btnEdit));
        mIcon.setImageResource(isEdit() ? R.drawable.za_icon_edit : R.drawable.za_icon_lock);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(event!=null)
                    event.OnSelectChanged(COrdersMenuItems.this);
            }
        });
        return layout;
    }


    /**
     * Adds or updates the line on the server through RES_ADDMENUTOORDER2. Because only quantity -
     * oldQuantity is posted, repeated calls without a successful reply in between resend the same
     * change. On success the reply supplies the itemid, OnSaved fires, an optional command is
     * emitted, and oldQuantity catches up.
     */
    public void updateAsync(final Context context, final MyEvents event, final boolean SendData){
        String sTop="";
        // Toppings travel as one string of topString blocks joined with no separator.
        for(COrdersMenuItems mtop: getTopping())
            sTop += mtop.topString();

        DoServerUrl dw = new DoServerUrl(context, MyLogin.getInstance().getServer() +"?action=RES_ADDMENUTOORDER2&keycode="+MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {

            }

            @Override
            public void onFinish(String urlCatch) {
                if(urlCatch!=null){
                    try{
                        // Any exception in the try, from parsing or from the OnSaved listener,
                        // falls through to OnFail below.
                        COrdersMenuItems mItem = IClass.gson().fromJson(urlCatch, COrdersMenuItems.class);
                        if(COrdersMenuItems.this.itemid != mItem.itemid)
                            COrdersMenuItems.this.itemid = mItem.itemid;

                        if(event!=null)
                            event.OnSaved(COrdersMenuItems.this);
                        if(SendData){
                            try {
                                // Command format: email|keycode|order|item|orderid|0|(quantity).
                                // Emit errors are swallowed so they cannot turn a saved line into
                                // a failure.
                                String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                                ZCloudSV.getInstance().emit("command", sData);
                            } catch (Exception e) {  }
                        }
                        // Set only after a successful reply, so a failed post leaves the delta in
                        // place for the next try.
                        COrdersMenuItems.this.oldQuantity = quantity;
                        return;
                    }catch (Exception ex){
                    }
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }else {
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            }

            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        dw.addParaPost("orderid", ""+orderid);
        dw.addParaPost("itemid", itemid<0? "-1": ""+itemid);
        dw.addParaPost("guestid", ""+guestid);
        dw.addParaPost("menuitemid", ""+ menuitemid);
        dw.addParaPost("menuname", ""+ getMenuname());
        dw.addParaPost("description", ""+ getDescription());
        dw.addParaPost("price", ""+ Double.toString(price));
        dw.addParaPost("saleofvalue", "" + Double.toString(saleofvalue));
        // Example: oldQuantity 2 and quantity 5 post "3.0"; a line whose quantity was lowered
        // posts a negative delta.
        dw.addParaPost("quantity", Double.toString( quantity - oldQuantity));
        dw.addParaPost("topping", sTop);
        dw.addParaPost("barapply", barapply);

        MyLogin.getInstance().doPost(dw);

    }
    /**
     * Uploads the whole JSON record to RES_UPLOAD under the key tblOrdersMenuItems. A reply whose
     * status is 0 supplies the new itemid in idd; any other status, a null reply or a parse error
     * reports OnFail.
     */
    public void updateAsync_ne(Context context, final MyEvents event, final boolean SendData) {
        DoServerUrl dw = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {

            }

            @Override
            public void onFinish(String urlCatch) {
                if (urlCatch != null) {
                    try {
                        MyReturn mReturn = new Gson().fromJson(urlCatch, MyReturn.class);
                        // Only status 0 counts as saved; it also moves oldQuantity so a later
                        // updateAsync sends only new changes.
                        if (mReturn.status == 0) {
                            COrdersMenuItems.this.itemid = mReturn.idd;
                            if (event != null)
                                event.OnSaved(COrdersMenuItems.this);
                            if (SendData) {
                                try {
                                    String sData = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|item|" + orderid + "|0|(" + quantity + ")";
                                    ZCloudSV.getInstance().emit("command", sData);
                                } catch (Exception e) { }
                            }
                            COrdersMenuItems.this.oldQuantity = quantity;
                            return;
                        }
                    } catch (Exception ex) { }
                    if (event != null)
                        event.OnFail(COrdersMenuItems.this);
                    return;
                }
                if (event != null)
                    event.OnFail(COrdersMenuItems.this);

            }

            @Override
            public void onError(String errorcatch) {
                if (event != null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        dw.addParaPost("key", "tblOrdersMenuItems");
        dw.addParaPost("data", toJSONString());

        MyLogin.getInstance().doPost(dw);
    }

    /**
     * Same upload as updateAsync_ne, but the reply's id is not taken, oldQuantity is left alone
     * and no command is emitted.
     */
    public void up_New(Context context, final MyEvents event){
        DoServerUrl dw = new DoServerUrl(context,MyLogin.getInstance().getServer() +"?action=RES_UPLOAD&keycode="+MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {

            }
            @Override
            public void onFinish(String urlCatch) {
                try {
                    // Status 0 reports OnSaved. A null response, a parse error or any other
                    // status reports OnFail.
                    if(urlCatch!=null && event!=null){
                        MyReturn mReturn = new Gson().fromJson(urlCatch, MyReturn.class);
                        if (mReturn.status == 0){
                            if(event!=null)
                                event.OnSaved(COrdersMenuItems.this);
                            return;
                        }
                    }
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                } catch (Exception ex) {
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            }
            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });
        dw.addParaPost("key", "tblOrdersMenuItems");
        dw.addParaPost("data", toJSONString());
        MyLogin.getInstance().doPost(dw);
    }

    /**
     * Posts the itemid as idd with apply "0" to RES_BARAPPLYMENUITEM. The local barapply is not
     * changed here.
     */
    public void apply(final Context context , final MyEvents event, final boolean SendData){
        String sUrl = MyLogin.getInstance().getServer()+"?action=RES_BARAPPLYMENUITEM&keycode="+ MyLogin.getInstance().keycode;
        DoServerUrl dw = new DoServerUrl(context, sUrl, new EventDownload() {
            @Override
            public void onStart(String urlCatch) { }

            @Override
            public void onFinish(String urlCatch) {
                // Runs on any completed request, whatever the reply text, even null; only onError
                // reports OnFail.
                if(SendData){
                    try {
                        String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                        ZCloudSV.getInstance().emit("command", sData);
                    } catch (Exception e) {  }
                }
                if(event!=null)
                    event.OnSaved(COrdersMenuItems.this);
            }

            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        // A temporary negative itemid is sent as is here, unlike the posts that clamp it to -1.
        dw.addParaPost("idd", ""+itemid);
        dw.addParaPost("apply", "0");
        MyLogin.getInstance().doPost(dw);
    }
    /**
     * Asks the server to mark the line finished. On any completed request the local status becomes
     * "OF", a command is emitted and OnDataChanged fires. An exception while building the request
     * is swallowed and no callback fires.
     */
    public void finish(final Context context, final MyEvents event){
        try {
            String sUrl = MyLogin.getInstance().getServer() + "?action=RES_BARFINISHMENUITEM&keycode=" + MyLogin.getInstance().keycode;
            DoServerUrl dw = new DoServerUrl(context, sUrl, new EventDownload() {
                @Override
                public void onStart(String urlCatch) {
                }

                @Override
                public void onFinish(String urlCatch) {
                    // Set before the command is emitted and before OnDataChanged, so listeners
                    // already see the new status.
                    COrdersMenuItems.this.barapply = "OF";
                    try {
                        String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                        ZCloudSV.getInstance().emit("command", sData);
                    } catch (Exception e) {  }
                    if(event!=null)
                        event.OnDataChanged(COrdersMenuItems.this);
                }

                @Override
                public void onError(String errorcatch) {
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            });
            dw.addParaPost("idd", "" + itemid);
            MyLogin.getInstance().doPost(dw);
        }catch (Exception e){

        }
    }

    /**
     * Mirror of finish for RES_BARNOTFINISHMENUITEM: the same flow, setting the local status to
     * "ON".
     */
    public void notfinish(final Context context, final MyEvents event){
        try {

            String sUrl = MyLogin.getInstance().getServer() + "?action=RES_BARNOTFINISHMENUITEM&keycode=" + MyLogin.getInstance().keycode;
            DoServerUrl dw = new DoServerUrl(context, sUrl, new EventDownload() {
                @Override
                public void onStart(String urlCatch) { }

                @Override
                public void onFinish(String urlCatch) {
                    // Set before the command and OnDataChanged, as in finish.
                    COrdersMenuItems.this.barapply = "ON";
                    try {
                        String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                        ZCloudSV.getInstance().emit("command", sData);
                    } catch (Exception e) {  }
                    if(event!=null)
                        event.OnDataChanged(COrdersMenuItems.this);

                }

                @Override
                public void onError(String errorcatch) {
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            });

            dw.addParaPost("idd", "" + itemid);
            MyLogin.getInstance().doPost(dw);
        }catch (Exception e){

        }
    }

    /**
     * Deletes the line from its order on the server. Any non-null reply counts as success and
     * fires OnDeleted; the caller must still drop the line from its local lists.
     */
    public void delete(Context context, final MyEvents event){
        DoServerUrl dw = new DoServerUrl(context,MyLogin.getInstance().getServer() +"?action=RES_DELMENUFROMORDER&keycode="+MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {

            }
            @Override
            public void onFinish(String urlCatch) {
                // An exception from the OnDeleted listener is caught and reported as OnFail as
                // well.
                if(urlCatch!=null){
                    try {
                        if(event!=null)
                            event.OnDeleted(COrdersMenuItems.this);
                        return;
                    } catch (Exception ex) {
                    }
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }else{
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            }
            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        dw.addParaPost("orderid", ""+ orderid);
        dw.addParaPost("itemid",itemid<0? "-1": ""+ itemid);
        MyLogin.getInstance().doPost(dw);
    }

    /**
     * Moves the whole quantity to another guest. The server gets the target guestid and this
     * line's current guestid as fromguestid, and the local guestid is not updated.
     */
    public void moveToGuestAsync(Context context, int toguestid, final MyEvents event)
    {
        DoServerUrl dw = new DoServerUrl(context,MyLogin.getInstance().getServer() +"?action=RES_MOVEMENUTOGUEST&keycode="+MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {
            }
            @Override
            public void onFinish(String urlCatch) {
                if(urlCatch!=null){
                    try {
                        if(event!=null)
                            event.OnSaved(COrdersMenuItems.this);
                        String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                        ZCloudSV.getInstance().emit("command", sData);
                        return;
                    } catch (Exception ex) {   }
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                } else {
                    if(event!=null)
                        event.OnFail(COrdersMenuItems.this);
                }
            }
            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        dw.addParaPost("orderid", ""+ orderid);
        dw.addParaPost("itemid", itemid<0? "-1": ""+itemid);
        dw.addParaPost("guestid", ""+ toguestid);
        // Must be read before any local change to guestid, since it names the guest the line
        // leaves.
        dw.addParaPost("fromguestid", ""+ guestid);
        dw.addParaPost("quantity", Double.toString(quantity));
        MyLogin.getInstance().doPost(dw);
    }
    /**
     * Moves the whole quantity to another order: orderid1 is the source, orderid2 the target and
     * qtymove the current quantity. The local orderid is not changed.
     */
    public void moveAsync(final Context context, long toorderid, final MyEvents event){
        DoServerUrl dw = new DoServerUrl(context,MyLogin.getInstance().getServer() +"?action=RES_MOVEMENUTOORDER&keycode="+MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String urlCatch) {

            }

            @Override
            public void onFinish(String urlCatch) {
                // A null reply fires neither OnSaved nor OnFail; only onError reports a failure
                // for this call.
                if(urlCatch!=null){
                    try {
                        if(event!=null)
                            event.OnSaved(COrdersMenuItems.this);
                    } catch (Exception ex) {
                        if(event!=null)
                            event.OnFail(COrdersMenuItems.this);
                        return;
                    }

                    try {
                        String sData = MyLogin.getInstance().user.email+"|" + MyLogin.getInstance().keycode+"|order|item|"+ orderid+"|0|("+quantity+")";
                        ZCloudSV.getInstance().emit("command", sData);
                    } catch (Exception e) {  }
                }
            }

            @Override
            public void onError(String errorcatch) {
                if(event!=null)
                    event.OnFail(COrdersMenuItems.this);
            }
        });

        dw.addParaPost("orderid1", ""+ orderid);
        dw.addParaPost("orderid2", ""+ toorderid);
        dw.addParaPost("itemid", itemid<0? "-1": ""+itemid);
        dw.addParaPost("qtymove", Double.toString(quantity));
        MyLogin.getInstance().doPost(dw);
    }

    /**
     * Builds the display name: the decoded name followed by " + name" for each topping, so "Tea"
     * with "Milk" and "Ice" gives "Tea + Milk + Ice". Combo menus (typeid 2) show only their own
     * name.
     */
    public String getMenuNameExt(){
        String name = getMenuname();
        if(topping != null){
            // Loads the menu through MyMenus so the combo check below can run; getMenuItem uses
            // CMenuItems.getByID instead.
            if(this.menuitemid>=0 && _menu==null)
                _menu = MyMenus.getInstance().getMenu(this.menuitemid);
            // With no menu found, the line is treated as a plain item and its toppings are listed.
            if(_menu == null || _menu.typeid !=2){
                if(topping!=null){
                    for(COrdersMenuItems mItem : topping)
                    {
                        name += " + " +mItem.getMenuname();
                    }
                }
            }
        }
        return name;
    }
    /**
     * Unit price plus the price of each topping, so 20 with toppings of 5 and 3 gives 28. A combo
     * menu (typeid 2) returns only its own price. _menu is not loaded here, and when it is null
     * the toppings are added.
     */
    public double getPriceExt(){
        double price = this.price;
        if(topping != null) {
            if(_menu == null || _menu.typeid !=2){
                for(COrdersMenuItems mItem : topping)
                {
                    price += mItem.price;
                }
            }
        }
        return price;
    }

    /**
     * Matches by menuitemid only, so two topping lines from the same menu count as one.
     */
    public boolean checkTopping(CMenuItems menu){
        if (topping!=null){
            for(COrdersMenuItems item : this.topping) {
                if (item.menuitemid == menu.menuitemid) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns false for a null menu or a menu already in the list. A new topping gets a temporary
     * id, quantity 1 and the menu's current price.
     */
    public boolean addTopping(CMenuItems menu){
        if(menu==null) return false;
        if(topping!=null){
            for(COrdersMenuItems item : topping)
                if(item.menuitemid==menu.menuitemid)
                    return false;
        }
        if(topping==null)
            topping = new ArrayList<COrdersMenuItems>();
        // The topping has no orderid of its own; its parent's id travels with it in topString.
        topping.add(new COrdersMenuItems(menu));
        return true;
    }
    /**
     * Removes the first topping with the same menuitemid and returns false when there is none.
     */
    public boolean delTopping(CMenuItems menu){
        if(menu==null) return false;
        if(topping!=null){
            for(COrdersMenuItems item : topping){
                if(item.menuitemid==menu.menuitemid){
                    // Returning right after remove stops the for-each loop before the iterator
                    // moves on, which would otherwise throw ConcurrentModificationException.
                    topping.remove(item);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Encodes a topping as "{itemid;menuitemid;price;quantity}", with price and quantity cast to
     * int. Example: itemid -2, menuitemid 7, price 12.5, quantity 2 gives "{-2;7;12;2}".
     */
    public String topString(){
        String sTop = "{";
        sTop+= this.itemid+";";
        sTop+= this.menuitemid+";";
        sTop+= (int)this.price+";";
        sTop+= (int)this.quantity+"}";
        return sTop;
    }


    /**
     * Line total from the unit price with toppings. A non-zero saleofvalue on the line takes
     * priority; otherwise a sale attached to the menu may apply; otherwise the total is quantity
     * times price.
     */
    public double sumTotal(COrders _Order){
        double price = getPriceExt();
        // Example: quantity 2, price 100 and saleofvalue 10 give 200 - 20 = 180; saleofvalue -10
        // gives 220.
        if(this.saleofvalue!=0)
            return quantity * price - quantity * price * this.saleofvalue /100;
        // The local _menu hides the field and is always fetched fresh through CMenuItems.getByID.
        if(this.menuitemid>=0){
            CMenuItems _menu = CMenuItems.getByID(this.menuitemid);
            if(_menu!=null && _menu.saleid!= -1){
                CSales _sale = CSales.getByID(_menu.saleid);
                // Modes 2 and 3 were already folded into price by init, so they are skipped. Other
                // modes add salevalue percent: quantity 2, price 100 and salevalue 10 give 220.
                if(_sale!=null && _sale.mode!=2 && _sale.mode!=3){
                    return quantity * price + quantity * price * _sale.salevalue /100;
                }
            }
        }

        return quantity * price;
    }

    public boolean init(Context context, COrders order, CMenuItems _menu, CSales _sale, double qty){
        if(init(context, order, _menu,_sale,qty,null)) return true;
        return false;
    }

    /**
     * Fills the line from an order, a menu entry and an optional sale, and returns true. order and
     * _menu must not be null, and a user must be logged in. Combo components become toppings, then
     * the discount is applied: either the menu's own sale or, when the menu has none, an
     * order-level sale.
     */
    public boolean init(Context context, COrders order, CMenuItems _menu, CSales _sale, double qty, COrdersMenuItems _refVouncher){
        this.companyid = order.companyid;
        this.orderid =  order.orderid;
        this.ordername = order.ordername;

        this.menuitemid = _menu.menuitemid;
        this.menuname = _menu.menuname;
        this.quantity = qty;
        this.price = _menu.sile? _menu.prices : _menu.price;
        this.unitid = _menu.unitid;
        this.timecall = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
        this.workerid =  MyLogin.getInstance().user.accountid;
        // set topping
        if (_menu.typeid == 2 && _menu.MenuTOC != null)
        {
            for (CCategories.MenuTOPCOM item : _menu.MenuTOC)
            {
                // One topping per combo component, each tied to this order.
                COrdersMenuItems mItem = new COrdersMenuItems(context, _menu, item);
                mItem.orderid = this.orderid;
                // Component quantity scales with the combo: 2 combos of a component counted 3
                // gives 6.
                mItem.quantity = this.quantity * item.quantity;
                this.topping.add(mItem);
            }
        }

        // Fallback order when the menu has no sale of its own: the _sale argument, then the sale
        // cached on the order, then a lookup by order.saleid, which is cached on the order for
        // later lines.
        if(_menu.saleid== -1){
            if(_sale==null) _sale = order._sale;
            if(_sale==null){
                if (order.saleid>=0) {
                    _sale = CSales.getByID(order.saleid);
                    order._sale = _sale;
                }
            }

            if(_sale!=null){
                switch (_sale.mode){
                    // Fixed amount off each unit, never below zero. Price 50, salevalue 20 and
                    // quantity 3 give price 30 and sumsale -60; price 15 gives sumsale -45 and
                    // price 0.
                    case 2://valuediscount
                        if(this.price > _sale.salevalue)
                        {
                            this.price -= _sale.salevalue;
                            this.sumsale = - this.quantity * _sale.salevalue;
                        }
                        else
                        {
                            this.sumsale = - this.quantity*this.price;
                            this.price = 0;
                        }
                        break;
                    // Fixed surcharge per unit: price 50 and salevalue 5 at quantity 2 give price
                    // 55 and sumsale 10.
                    case 3:
                        this.price = this.price + _sale.salevalue;
                        this.sumsale = this.quantity * _sale.salevalue;
                        break;
                    // Percentage discount kept in saleofvalue so that sumTotal applies it: price
                    // 100, quantity 2 and salevalue 10 give sumsale -20.
                    case 8:
                        this.saleofvalue = _sale.salevalue;
                        this.sumsale = - this.quantity*this.price* _sale.salevalue /100;
                        break;
                    // Fixed price for menus not listed in the sale: price 80, salevalue 50 and
                    // quantity 2 give sumsale 60 and price 50. Listed menus keep their price.
                    case 9:
                        if(!_sale.checkInMenu(_menu.menuitemid)){
                            this.sumsale =  this.quantity * (this.price-_sale.salevalue);
                            this.price = _sale.salevalue;
                        }
                        break;
                    default:
                        break;
                }
            }
        }else {
            // The menu's own sale takes over and any order-level sale is ignored.
            CSales mSale = CSales.getByID(_menu.saleid);
            if(mSale!=null){
                switch (mSale.mode){
                    // Modes 0 and 1 both store the percentage in saleofvalue and a negative
                    // sumsale, as in mode 8 above.
                    case 0:
                    case 1://percentdiscount:
                        this.saleofvalue =  mSale.salevalue;
                        this.sumsale = - this.quantity*this.price* mSale.salevalue /100;
                        break;

                    // Subtracts the fixed amount from the unit price and leaves sumsale at its
                    // current value.
                    case 2://valuediscount
                        this.price = price - mSale.salevalue;
                        break;
                    case 3:
                        this.price = this.price + mSale.salevalue;
                        break;
                    default:
                        break;
                }
            }
        }

        // Discount modes not handled above leave price and sumsale as they are.
        return true;
    }

}
