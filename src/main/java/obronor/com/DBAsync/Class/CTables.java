/*
 * Keeps one restaurant table's record and the view that draws it on a floor plan or order list,
 * and posts the record to the server. Fields carrying @SerializedName are the persisted record;
 * replaceBy, clone and toJSONString copy or write only those. getView inflates the view and wires
 * its gestures to the MyEventTableView listener, and setOrdersView paints the bound order's state
 * into that view. The static TableActived holds the one focused table, and setFocus, Focus and
 * setUnFocus hand it over. When a QR image is wanted, loadQRPhoto is tried first, then loadQRCode,
 * then renderQRCode, which calls loadQRPhoto again.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEventTableView;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.urlimageviewhelper.UrlImageViewCallback;
import obronor.com.server.urlimageviewhelper.UrlImageViewHelper;
import obronor.com.zapos.pos.MyPosView;

import com.google.gson.annotations.SerializedName;

public class CTables extends IClass {
    /**
     * Shared by every instance: the table last given focus. Each focus method unfocuses the
     * previous holder before replacing it, so at most one of them keeps its highlight.
     */
    public static CTables TableActived=null;

    //***************************************field***********************************************
    @SerializedName("companyid")
    private int companyid=-1;
    /**
     * Starts at -1, meaning not yet saved; save swaps any negative id for DBAsync.InitID(), and
     * delete sets -2 once the server accepts the deletion.
     */
    @SerializedName("table_id")
    private int tableid=-1;
    /**
     * Holds the EncodeUrl form when set through setServicename; getServicename decodes it.
     */
    @SerializedName("servicename")
    String servicename;
    @SerializedName("tablename")
    String tablename;
    @SerializedName("floorid")
    public int floorid=-1;
    @SerializedName("pricemode")
    public int pricemode=1;
    @SerializedName("pricehour1")
    public double pricehour1=0;
    /**
     * Set to "DE" by delete and written into the JSON it posts; restored if the post fails.
     */
    @SerializedName("status")
    String status="ON";

    //***********************************ORder********************************

    private COrders _order=null;
    /**
     * The order drawn on this table, set only by setOrdersView; getOrder returns it as is, without
     * the status check that getOrders makes.
     */
    COrders order=null;
    public COrders getOrder(){
        return order;
    }
    public COrders getOrders(){
        // Only orders with status "ON" or "NA" stay bound; any other status drops the reference
        // here before it is returned.
        if(order!=null&&!order.orderstatus.equals("ON")&&!order.orderstatus.equals("NA")) order=null;
        return order;
    }
    public boolean isChoosed(){
        // The focus border being visible is the sign of selection; a table without a view, or
        // whose lookup throws, counts as not chosen.
        if(view!=null){
            try{
                ViewGroup vBor = (ViewGroup) view.findViewById(R.id.lvBorderFocus);
                if(vBor!=null&&vBor.getVisibility()==View.VISIBLE)
                    return true;
            }catch (Exception er){

            }
        }
        return false;
    }

    //***************************************control**********************************************
    CFloors floor=null;
    MyEventTableView _event=null;
    public Bitmap photo=null;
    /**
     * Leaves floor null and floorid at -1.
     */
    public CTables(Context context) {
        super(context);
    }

    //*****************************get&set**************************************************************
    public CTables(Context context,CFloors _floor) {
        super(context);
        floor=_floor;
        // A null floor leaves floorid at -1, which setOrdersView treats as a table that is not on
        // a floor plan.
        if(_floor!=null)
            floorid=_floor.getFloorid();

    }

    /**
     * Only the serialized fields are copied; order, floor, view, listener and photo stay unset.
     */
    public CTables(CTables obj) {
        super(obj.context);
        replaceBy(obj);
    }

    public int getTableid() {
        return tableid;
    }

    public void setTableid(int tableid) {
        this.tableid = tableid;
    }
    public String getServicename() {
        return DeEncodeUrl(servicename);
    }

    public void setServicename(String servicename) {
        this.servicename =EncodeUrl( servicename);
    }

    public String getTablename() {
        return DeEncodeUrl(tablename);
    }

    public void setTablename(String tablename) {
        this.tablename =      EncodeUrl(tablename);
    }

    //***********************************system **************************************************************

    public String toJSONString(){
        // Built by hand in the same key order as the @SerializedName fields. The strings go
        // between quotes as stored, so the EncodeUrl form written by the setters is what the
        // server receives, and a null name is written as the text null.
        String jsnItem="{\"companyid\":"+companyid+",";
        jsnItem+="\"table_id\":"+tableid+",";
        jsnItem+="\"tablename\":\""+tablename+"\",";
        jsnItem+="\"floorid\":"+floorid+",";
        jsnItem+="\"servicename\":\""+servicename+"\",";
        jsnItem+="\"pricehour1\":"+pricehour1+",";
        jsnItem+="\"pricemode\":"+pricemode+",";
        jsnItem+="\"status\":\""+status+"\"";
        jsnItem+="}";

        return jsnItem;
    }
    @Override
    public CTables clone(){
            // Same shallow copy as the copy constructor: the clone shares no view, order or floor
            // with this table.
            CTables obj=new CTables(context);
           obj.replaceBy(this);
            return obj;
    }
    public void replaceBy(CTables obj){
        companyid=obj.companyid;
        tableid=obj.tableid;
        tablename=obj.tablename;
        floorid=obj.floorid;
        servicename=obj.servicename;
        pricemode=obj.pricemode;
        pricehour1=obj.pricehour1;
        status=obj.status;
    }

    @Override
    public  void setUnFocus(){

        super.setUnFocus();
        // Company types 3, 4 and 5 draw tables as list rows that show focus through the background
        // colour, not through the lvBorderFocus border.
        int typ=MyLogin.getInstance().company.typeid;
        if(typ==3||typ==4||typ==5) {
            if (view != null){
                // While orders are being merged, focused rows keep their highlight so several can
                // stay selected.
                if(MyPosView.action== MyPosView.ACTION.MEGER_ORDER)
                    return ;
                view.setBackgroundColor(Color.WHITE);
            }

            return;
        }
        if(view!=null){
            if(MyPosView.action== MyPosView.ACTION.MEGER_ORDER)
                return ;
            ViewGroup vViewBor = (ViewGroup) view.findViewById(R.id.lvBorderFocus);
           if(vViewBor!=null&&vViewBor.getVisibility()== View.VISIBLE){
               vViewBor.setVisibility(View.GONE);
               // The floor is told the order lost focus only when the border was actually showing,
               // so repeated calls do not notify it twice.
               if(getOrder()!=null&&floor!=null)
               floor.applyOrderUnFocus(getOrder());
               // The listener's OnEventUnFocus fires under the same condition, once per
               // visible-to-hidden change.
               if(_event!=null) _event.OnEventUnFocus(this);

           }
        }

    }
    @Override
    public  void setFocus(){
        // A table without a view cannot show focus and does not become TableActived.
        if(view==null)
            return;
        int typ=MyLogin.getInstance().company.typeid;
        if(typ==3||typ==4||typ==5) {
            if (view != null) view.setBackgroundColor(Color.LTGRAY);
            // The previous table is unfocused when it holds a different order, or when it is
            // another table with no order; two tables sharing one order keep their highlights
            // together.
            if(TableActived!=null&&TableActived.getOrder()!=getOrder()){
                TableActived.setUnFocus();
            }else if(TableActived!=null&&TableActived!=this&&TableActived.getOrder()==null){
                TableActived.setUnFocus();
            }
            TableActived=this;
            return;
        }
        // During a table move a table that already has an order cannot be picked as the target, so
        // focus is refused.
        if(getOrder()!=null&& MyPosView.action== MyPosView.ACTION.MOVE_TABLE){
            return ;
        }
        if(view!=null){
            ViewGroup vViewBor = (ViewGroup) view.findViewById(R.id.lvBorderFocus);
            if(vViewBor!=null&&vViewBor.getVisibility()== View.GONE){
                vViewBor.setVisibility(View.VISIBLE);
                // Lets the floor mark the order's other tables as well.
                if(getOrder()!=null&&floor!=null)
                    floor.applyOrderFocus(getOrder());
            }
        }
        if(TableActived!=null&&TableActived.getOrder()!=getOrder()){
            TableActived.setUnFocus();
        }else if(TableActived!=null&&TableActived!=this&&TableActived.getOrder()==null){
            TableActived.setUnFocus();
        }
        TableActived=this;
    }
    /**
     * Does the same as setFocus except that it never calls floor.applyOrderFocus, so only this
     * table gets the highlight, not the rest of its order.
     */
    public void Focus(){
        if(view==null)
            return;
        int typ=MyLogin.getInstance().company.typeid;
        if(typ==3||typ==4||typ==5) {
            if (view != null) view.setBackgroundColor(Color.LTGRAY);
            if(TableActived!=null&&TableActived.getOrder()!=getOrder()){
                TableActived.setUnFocus();
            }else if(TableActived!=null&&TableActived!=this&&TableActived.getOrder()==null){
                TableActived.setUnFocus();
            }
            TableActived=this;
            return;
        }
        if(getOrder()!=null&& MyPosView.action== MyPosView.ACTION.MOVE_TABLE){
            return ;
        }
        if(view!=null){
            ViewGroup vViewBor = (ViewGroup) view.findViewById(R.id.lvBorderFocus);
            if(vViewBor!=null&&vViewBor.getVisibility()== View.GONE){
                vViewBor.setVisibility(View.VISIBLE);
            }
        }
        if(TableActived!=null&&TableActived.getOrder()!=getOrder()){
            TableActived.setUnFocus();
        }else if(TableActived!=null&&TableActived!=this&&TableActived.getOrder()==null){
            TableActived.setUnFocus();
        }
        TableActived=this;
    }
    /**
     * Shows (true) or hides the focus border, marking the table as held during a table move.
     */
    public void setHold(boolean b){
        if(view!=null){
            ViewGroup vViewBor = (ViewGroup) view.findViewById(R.id.lvBorderFocus);
            // Only the border is changed; TableActived and the floor's other tables are left
            // alone.
            if(vViewBor!=null) vViewBor.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public void setOrdersView(COrders vorder){
        // A null order, or one whose status is not "ON" or "NA", clears the table back to its
        // empty look.
        if(vorder==null||(!vorder.orderstatus.equals("ON")&&!vorder.orderstatus.equals("NA"))){
            order=null;
            if(view!=null){
                // A table on a floor gets its empty background again and its item count cleared.
                if(floorid>=0){

                    int resid=R.drawable.za_rounded_corner_all_lgray;
                    view.setBackground(view.getContext().getResources().getDrawable(resid));

                    view.setBackgroundResource(R.drawable.res_bg_table_view);

                    TextView vItems=(TextView) view.findViewById(R.id.lbItems);
                    vItems.setText("");

                    TextView vName=(TextView) view.findViewById(R.id.lbTableName);
                    vName.setTextColor(Color.BLACK);
                }else {
                    ((ViewGroup)view.getParent()).removeView(view);
                    view=null;
                    if(floor!=null) floor.clearAll();
                }
            }
            setUnFocus();
            return;
        }
        // From here the order is live and is drawn in one of the two layouts.
        order=vorder;
        int typ=MyLogin.getInstance().company.typeid;
        if(typ==3||typ==4||typ==5) {
            if(view!=null){
                TextView vDateCreate=(TextView) view.findViewById(R.id.lbOrderName);
                TextView vTableNames=(TextView) view.findViewById(R.id.txtTables);
                TextView vTimeClose=(TextView) view.findViewById(R.id.txtThoiGian);
                TextView vCashier=(TextView) view.findViewById(R.id.txtThuNgan);
                TextView vTotalAmount=(TextView) view.findViewById(R.id.txtTToan);
                // A known customer, meaning customerid 0 or more, shows name and address, with the
                // telephone added when it is not empty; otherwise the generic customer label
                // follows the order name.
                if(vorder.customer!=null&&vorder.customer.customerid>=0){
                    if(!"".equals(vorder.customer.getTelephone())){
                        vDateCreate.setText(vorder.ordername + ": " +vorder.customer.getFullname()+
                                "\n(Tel: "+vorder.customer.getTelephone()+ ") Add: " + vorder.customer.getAddress());
                    }else
                    vDateCreate.setText(vorder.ordername + ": " +vorder.customer.getFullname()+
                            "\nAdd: "+vorder.customer.getAddress());
                }else{
                    vDateCreate.setText(vorder.ordername+": "+view.getContext().getResources().getString(R.string.zapos_customer));
                }
                vTimeClose.setText(vorder.timeclose);
                if(vorder.prinded==0){
                    vCashier.setText(view.getContext().getResources().getString(R.string.zapos_print));
                }else {
                    vCashier.setText(view.getContext().getResources().getString(R.string.zapos_print));
                }
                // The percent sign shows which way salevalue moved the bill. For example, amount
                // 100, totalpay 90 and salevalue 10 give "(-10%)" before the formatted 90 and the
                // currency symbol; a totalpay above the amount gives "(+10%)", and a zero
                // salevalue gives the total alone.
                if(vorder.salevalue>0&&vorder.amount>vorder.totalpay){
                    vTotalAmount.setText("(-"+vorder.salevalue+"%) "+ DBAsync.numberFormat(vorder.totalpay)+" "+MyLogin.getInstance().company.getCurrencysymbol());
                }else if(vorder.salevalue>0&&vorder.amount<vorder.totalpay){
                    vTotalAmount.setText("(+"+vorder.salevalue+"%) "+ DBAsync.numberFormat(vorder.totalpay)+" "+MyLogin.getInstance().company.getCurrencysymbol());
                }else
                    vTotalAmount.setText(DBAsync.numberFormat(vorder.totalpay)+" "+MyLogin.getInstance().company.getCurrencysymbol());
                // Row colours follow the order status: "DE" is red, "ON" is blue, and any other
                // status is grey.
                if(vorder.orderstatus.equals("DE")){
                    vDateCreate.setTextColor(Color.argb(255,205,0,0));
                    vTableNames.setTextColor(Color.argb(255,205,0,0));
                    vTimeClose.setTextColor(Color.argb(255,205,0,0));
                    vCashier.setTextColor(Color.argb(255,205,0,0));
                    vTotalAmount.setTextColor(Color.argb(255,205,0,0));
                }else if(vorder.orderstatus.equals("ON")){
                    vDateCreate.setTextColor(Color.parseColor("#2489ae"));
                    vTableNames.setTextColor(Color.parseColor("#2489ae"));
                    vTimeClose.setTextColor(Color.parseColor("#2489ae"));
                    vCashier.setTextColor(Color.argb(255,0,0,255));
                    vTotalAmount.setTextColor(Color.argb(255,0,0,255));
                }else {
                    vDateCreate.setTextColor(Color.argb(255,100,100,100));
                    vTableNames.setTextColor(Color.argb(255,100,100,100));
                    vTimeClose.setTextColor(Color.argb(255,100,100,100));
                    vCashier.setTextColor(Color.argb(255,100,100,100));
                    vTotalAmount.setTextColor(Color.argb(255,100,100,100));
                }

                // The view may have just been rebuilt, so if this table is the focused one its
                // highlight is applied again.
                if (TableActived!=null&&TableActived.tableid==tableid){
                    setFocus();
                }
            }
            // Links the order back to the view showing it.
            vorder.TableView=this;
            return;
        }
        if(view!=null){

            // On the floor plan the order decides the background drawable, and the label shows
            // total quantity "=" total to pay.
            int resid=vorder.getBackColorResID();

            view.setBackground(view.getContext().getResources().getDrawable(resid));

            if(vorder.prinded==0){
                // An unprinted order with zero quantity is drawn with red labels; every other case
                // uses white.
                if(vorder.getTotalQuantity()==0) {
                    TextView vItems=(TextView) view.findViewById(R.id.lbItems);
                    vItems.setText(DBAsync.numberFormat(vorder.getTotalQuantity()) + "=" + DBAsync.numberFormat(vorder.totalpay));

                    TextView vName=(TextView) view.findViewById(R.id.lbTableName);
                    vItems.setTextColor(Color.RED);
                    vName.setTextColor(Color.RED);
                }else{
                    TextView vItems=(TextView) view.findViewById(R.id.lbItems);
                    vItems.setText(DBAsync.numberFormat(vorder.getTotalQuantity()) + "=" + DBAsync.numberFormat(vorder.totalpay));

                    vItems.setTextColor(Color.WHITE);
                    TextView vName=(TextView) view.findViewById(R.id.lbTableName);
                    vName.setTextColor(Color.WHITE);

                }

            }else{
                TextView vItems=(TextView) view.findViewById(R.id.lbItems);
                vItems.setText(DBAsync.numberFormat(vorder.getTotalQuantity()) + "=" + DBAsync.numberFormat(vorder.totalpay));

                vItems.setTextColor(Color.WHITE);
                TextView vName=(TextView) view.findViewById(R.id.lbTableName);
                vName.setTextColor(Color.WHITE);
            }
            // Same reapplying of the highlight as in the list layout.
            if (TableActived!=null&&TableActived.tableid==tableid){
                setFocus();
            }
        }
        vorder.TableView=this;
    }

    //***************************************control event***********************************************
    public void delete(final MyEvents event){
        final String tmpstatus=status;
        // The status is changed before posting so the JSON carries "DE"; tmpstatus keeps the old
        // value in case the post fails.
        status="DE";
        MyLogin.getInstance().doPost("tblTables", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object result) {
                if(view!=null){
                    ViewGroup pViewGroup= (ViewGroup) view.getParent();
                    if(pViewGroup!=null){
                        pViewGroup.removeView(view);
                    }
                }
                // -2 marks the table as deleted; a later save would give it a fresh id through the
                // tableid<0 check.
                tableid=-2;
                if(event!=null)
                    event.OnDeleted(CTables.this);
            }

            @Override
            public void onError(Object sender, String errStr) {
                // On failure only the status is put back; the view stays attached.
                status=tmpstatus;
                if(event!=null)
                    event.OnFail(CTables.this);
            }
        });
    }
    public void save(final MyEvents event){

        // Covers both a new table (-1) and a deleted one (-2). The id is assigned before posting,
        // so the server receives it inside the JSON.
        if(tableid<0)
            tableid = DBAsync.InitID();
        MyLogin.getInstance().doPost("tblTables", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object result) {
                if(event!=null)
                    event.OnSaved(CTables.this);
            }

            @Override
            public void onError(Object sender, String errStr) {
                if(event!=null)
                    event.OnFail(CTables.this);
            }
        });
    }

    public CFloors getFloor() {
        return floor;
    }
    public  void setEvent(MyEventTableView event){
        _event=event;
    }

    /**
     * Detaches and forgets the view and the listener. The record and the bound order are kept, so
     * a later getView can redraw the table with its order.
     */
    public void clearView(){
        if(view!=null){
            try{
                if(view.getParent()!=null)
                    ((ViewGroup)view.getParent()).removeView(view);
            }catch (Exception ei){}
            view=null;
        }
        _event=null;
        _order=null;
    }

    /**
     * fixwidth and dropwidth become the view's width and height, and the text sizes scale with the
     * height.
     */
    public ViewGroup getView(final Context context,int fixwidth,int dropwidth){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup itemview = (ViewGroup)inflater.inflate(R.layout.zapos_table_view, null);
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(fixwidth,dropwidth);
        itemview.setLayoutParams(lp);

        TextView vName=(TextView) itemview.findViewById(R.id.lbTableName);
        vName.setText(getTablename());
        // Pixel sizes come from the height: a dropwidth of 90 gives the name 20 px (90/4.5) and
        // the items 12 px (90/7 in integer division).
        vName.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)((double)dropwidth/4.5));
        TextView vItems=(TextView) itemview.findViewById(R.id.lbItems);
        vItems.setTextSize(TypedValue.COMPLEX_UNIT_PX,dropwidth/7);

        itemview.setOnTouchListener(new View.OnTouchListener() {
            // The detector tells a double tap from a confirmed single tap, so a double tap never
            // also fires OnOneTouch.
            private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if(_event!=null)
                        _event.OnDupTouch(CTables.this);
                    return super.onDoubleTap(e);
                }


                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    {
                        if(_event!=null)
                            _event.OnOneTouch(CTables.this);

                    }
                    return false;
                }
            });
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // The touch is not consumed here, so the view's own long-click handling still runs.
                return false;
            }
        });
        // The edit and menu buttons focus the table first, so the listener sees it as
        // TableActived.
        ViewGroup bEdit = (ViewGroup) itemview.findViewById(R.id.bEdit);
        bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus();
                if(_event!=null)
                    _event.OnEditor(CTables.this);
            }
        });
        ViewGroup vdMenu = (ViewGroup) itemview.findViewById(R.id.vMenu);
        vdMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus();
                if(_event!=null)
                    _event.OnLongTouch(CTables.this);
            }
        });

        // Returns true to consume the long press, so it does not also go on as a click.
        itemview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFocus();
                if(_event!=null)
                    _event.OnLongTouch(CTables.this);
                return true;
            }
        });
        // The new view replaces the old reference, and an already bound order is painted into it
        // straight away.
        view=itemview;
        if(order!=null)
            setOrdersView(order);
        return view;
    }

    public void loadQRPhoto(final ImageView viewImage){
        try{
            // Lookup order: the photo kept in memory, then the file TQR_<tableid>.png in the
            // company's folder on the SD card, then loadQRCode. A table with a negative id has no
            // QR, so the image is cleared.
            if(photo!=null)
                viewImage.setImageBitmap(photo);
            else if(tableid>=0){
                if(photo!=null)
                    viewImage.setImageBitmap(photo);
                else{
                if(SDCardSave.CheckFileSdcard(viewImage.getContext(), MyLogin.getInstance().company.companyid+"", "TQR_" + tableid + ".png")){
                    Bitmap bm=SDCardSave.GetBitmapFromSdcard(viewImage.getContext(), MyLogin.getInstance().company.companyid+"", "TQR_" + tableid + ".png");
                    if(bm!=null){
                        // A bitmap read from the file is kept in photo, so later calls skip the
                        // file read.
                        viewImage.setImageBitmap(bm);
                        photo=bm;
                    }else
                        loadQRCode(viewImage);
                }else{

                    loadQRCode(viewImage);
                }
                }
            }

            else{
                viewImage.setImageBitmap(null);
            }
        }catch (Exception er){

        }
    }

    void renderQRCode(final ImageView viewImage){
        String url=MyLogin.getInstance().getServer();
        // Asks the server to produce the QR image for this table, sending the session keycode in
        // the URL and the table id as a post parameter.
        url+="?action=RES_RENDERQROFTABLE&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl doUrl=new DoServerUrl(viewImage.getContext(),url, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {

            }

            @Override
            public void onFinish(String sdata) {
                // A non-null reply counts as success: qrRendered is set so the next miss will not
                // ask again, and loading restarts from loadQRPhoto.
                if(sdata!=null)
                {
                    try{
                        qrRendered = true;
                        loadQRPhoto(viewImage);
                    }catch (Exception er){

                    }
                }
            }

            @Override
            public void onError(String errStr) {
                Toast.makeText(viewImage.getContext(),errStr,Toast.LENGTH_LONG).show();
            }
        });
        doUrl.addParaPost("tableid",tableid+"");
        MyLogin.getInstance().doPost(doUrl);
    }
    /**
     * Stops loadQRCode and renderQRCode from looping. On a first miss it is false, so a render is
     * requested; a successful render sets it to true and loads again; if the image is still
     * missing, no render is asked for and the flag goes back to false for the next try.
     */
    boolean qrRendered = false;
    void loadQRCode(final ImageView viewImage){

        try {
            if (photo != null) {
                viewImage.setImageBitmap(photo);
            } else {
                if (tableid >= 0) {
                    String keycode=(MyLogin.getInstance().company.companyid)+"";
                    // The image is fetched from the photo server under
                    // qrcode/<companyid>/<tableid>.png; its file name matches the one loadQRPhoto
                    // checks on the SD card.
                    UrlImageViewHelper.setUrlDrawable(viewImage, MyLogin.getInstance().serverPhoto+"/qrcode/"+keycode+"/" + tableid + ".png", new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            if(loadedBitmap!=null)
                                try{
                                    // A loaded image is kept in memory and written to the SD card,
                                    // so later loads take the earlier steps of loadQRPhoto.
                                    photo=loadedBitmap;
                                    imageView.setImageBitmap(photo);

                                    SDCardSave.SaveFileToSdcard(imageView.getContext(), MyLogin.getInstance().company.companyid+"", "TQR_" + tableid + ".png", loadedBitmap);


                                }catch (Exception er){
                                    // If showing or saving fails, photo is cleared so the next
                                    // call loads again instead of using a half-handled bitmap.
                                    photo=null;
                                }
                            else{
                                // No image on the server, so the server is asked to render one,
                                // once per attempt; renderQRCode then retries through loadQRPhoto.
                                if (!qrRendered)
                                    renderQRCode(imageView);
                                qrRendered = false;
                                imageView.setImageBitmap(null);
                            }
                        }
                    });
                }
            }
        }catch (Exception er){
            // Any exception while starting the download is handled like a missing image: the
            // server is asked to render one, and photo is cleared.
            renderQRCode(viewImage);
            photo=null;
        }
    }
}
