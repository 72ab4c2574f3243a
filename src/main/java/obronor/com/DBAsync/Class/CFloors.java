/*
 * Holds one restaurant floor, Gson-mapped, together with its list of CTables. getView renders it
 * as a RelativeLayout with a header row and a grid of table views placed by absolute margins, and
 * wires edit, rename, delete and add-table buttons into that view. save and delete post
 * toJSONString to "tblFloors" through MyLogin and report back through MyEvents. The applyOrder
 * methods match an order's table ids against this floor's tables to update their order view, focus
 * or hold state. A floorid of -1 marks a floor not yet saved, and -2 marks the orders floor or a
 * floor removed from the screen.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.MyFloors;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEventTableView;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CFloors extends IClass {
    /**
     * Floor whose icon is highlighted; focus() unhighlights the previous holder before taking its
     * place.
     */
    public   static   CFloors focus = null;
    @SerializedName("companyid")
    public int companyid = -1;
    @SerializedName("floorid")
    public int floorid = -1;
    @SerializedName("partid")
    private int partid = -1;

    @SerializedName("saleid")
    int     saleid    = -1;

    /**
     * Whether the edit strip is shown; getView reapplies it through setEditor, so a rebuilt view
     * keeps this state.
     */
    boolean edit = false;
    /**
     * Column count from the last getView, reused by sort.
     */
    int     col = 1;

    @SerializedName("status")
    public String status = "ON";

    /**
     * Swaps a null list for an empty one; the other methods read tables directly, without this
     * guard.
     */
    public      List<CTables> getTables() {
        if (tables == null) {
            tables = new ArrayList<>();
        }
        return tables;
    }

    public int getSaleid() {
        return saleid;
    }

    public int getFloorid() {
        return floorid;
    }
    public void setFloorid(int f) {
        this.floorid = f;
    }

    @SerializedName("floorname")
    String floorname;
    /**
     * floorname is kept URL-encoded: the getter decodes it and the setter encodes it, while the
     * constructors assign it without encoding.
     */
    public String getFloorname() {
        return DeEncodeUrl(floorname);
    }
    public void setFloorname(String n) {
        this.floorname = EncodeUrl(n);
    }
    /**
     * Writes the floor without its tables; floorname passes through EncodeUrl when written.
     */
    public String toJSONString()
    {
        String r = "";
        r += "{\"companyid\":" + companyid+",";
        r += "\"floorid\":" + floorid+",";
        r += "\"floorname\":\"" + EncodeUrl(floorname)+"\",";
        r += "\"partid\":" + partid+",";
        r += "\"saleid\":" + saleid+",";
        r += "\"status\":\""+status+"\"";
        r+= "}";
        return r;
    }

    @SerializedName("tables")
    private List<CTables> tables = new ArrayList<>();
    /**
     * Same fields plus a tables array built from CTables.toJSONString, with commas only between
     * items: two tables give [t0,t1] and an empty list gives [].
     */
    public String toJSONStringAll()
    {
        String r = "";
        r += "{\"companyid\":" + companyid+",";
        r += "\"floorid\":" + floorid+",";
        r += "\"floorname\":\"" + EncodeUrl(floorname)+"\",";
        r += "\"partid\":" + partid+",";
        r += "\"saleid\":" + saleid+",";
        r += "\"status\":\""+status+"\",";
        r += "\"tables\":[";
        for (int i=0; i< tables.size();i++)
        {
            r += tables.get(i).toJSONString();
            if (i<tables.size()-1)
            {
                r += ",";
            }
        }
        r += "]";
        r+= "}";
        return r;
    }

    /**
     * Builds the orders floor: a localized name and floorid -2, which hides the edit and add
     * buttons in getView.
     */
    public CFloors(Context context) {
        super(context);
        floorname = context.getResources().getString(R.string.zapos_orders);
        this.floorid = -2;
    }

    /**
     * Builds a new floor with floorid -1; save replaces that id with DBAsync.InitID(), and add
     * refuses to run while it stays -1.
     */
    public CFloors(Context context, String floorname)
    {
        super(context);
        this.floorname = floorname;
        this.floorid = -1;
    }

    /**
     * Copies the scalar fields only; tables, view and event are left unchanged.
     */
    public void replaceBy(CFloors c)
    {
        this.companyid = c.companyid;
        this.floorid    = c.floorid;
        this.floorname  = c.floorname;
        this.partid     = c.partid;
        this.saleid     = c.saleid;
        this.status     = c.status;
    }

    /**
     * Ids of the chosen tables, in list order.
     */
    public List<Integer> getListTableIdChoose() {
        List<Integer> ar = new ArrayList<>();
        for (int i=0;i< tables.size();i++) {
            if (tables.get(i).isChoosed()){
                ar.add(tables.get(i).getTableid());
            }
        }
        return ar;
    }

    /**
     * Linear search of the MyFloors list; returns the first match or null.
     */
    public static  CFloors getByID(int iid) {
        List<CFloors> ar = MyFloors.getInstance().getFloors();
        for (int i=0;i< ar.size();i++) {
            if (ar.get(i).floorid == iid) {
                return ar.get(i);
            }
        }
        return null;
    }
    /**
     * Same search, returning "___" when no floor has the id.
     */
    public static  String getNameByID(int iid) {
        List<CFloors> ar = MyFloors.getInstance().getFloors();
        for (int i=0;i< ar.size();i++) {
            if (ar.get(i).floorid == iid) {
                return ar.get(i).getFloorname();
            }
        }
        return "___";
    }


    /**
     * Detaches the table views and the floor view but keeps the table list. An error while
     * detaching is ignored and view is cleared anyway.
     */
    public void clearView() {
        if (tables != null) {
            for (CTables t : tables) {
                t.clearView();
            }
        }
        if (view != null) {
            try {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } catch (Exception ex) {

            }
            view = null;

        }
    }

    /**
     * Also empties the table list and removes the floor view's children before detaching it.
     */
    public void     clearAll() {
        tables.clear();
        if (view != null) {
            try {
                view.removeAllViews();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } catch (Exception ex) {

            }
            view = null;
        }
    }

    public void setTables(List<CTables> tables) {
        this.tables = tables;
    }



    /**
     * Returns the first table with the id, or null. Tables added by add all carry id -1, so the
     * most recently added one is found first.
     */
    public CTables getTableId(int id) {

        for (int i=0;i<tables.size();i++)
        {
            if (id == tables.get(i).getTableid()) return tables.get(i);
        }

        return null;
    }

    /**
     * Removes only the first table with a matching id; a table that is not found is ignored.
     */
    public void remove(CTables t) {

        for (int i=0;i<tables.size();i++)
        {
            if (t.getTableid() == tables.get(i).getTableid()) {
                tables.remove(i);
                return;
            }
        }
    }

    /**
     * First clears the order view of every table bound to this order id or bound to no order.
     * Then, only for status "ON" or "NA", it binds the order to each of its tables found on this
     * floor. For example, order 7 with status "DE" on tables 3 and 4 is cleared from both and not
     * bound again. A null order does nothing.
     */
    public   void    applyOrder(COrders order) {
        if (order   != null) {
            for (int j=0;j<tables.size();j++)
            {
                if (tables.get(j).getOrders() != null) {
                    if (tables.get(j).getOrders().orderid == order.orderid)
                    {
                        tables.get(j).setOrdersView(null);
                    }
                }else{
                    tables.get(j).setOrdersView(null);
                }
            }
        }
        if (order != null && (order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))) {
            for (int i=0;i<order.tables.size();i++)
            {
                CTables t = getTableId(order.tables.get(i).table_id);
                if (t != null) {
                    t.setOrdersView(order);
                }
            }
        }
    }

    /**
     * Tables of the order that are not on this floor are skipped; the order must not be null.
     */
    public   void   applyOrderUnFocus(COrders order) {
        for (int i=0;i<order.tables.size();i++) {
            CTables t = getTableId(order.tables.get(i).table_id);
            if (t != null) {
                t.setUnFocus();
            }
        }
    }

    public   void   applyOrderFocus(COrders order) {
        for (int i=0;i<order.tables.size();i++) {
            CTables t = getTableId(order.tables.get(i).table_id);
            if (t != null) {
                t.Focus();
            }
        }
    }
    public   void   applyOrderHold(COrders order) {
        for (int i=0;i<order.tables.size();i++) {
            CTables t = getTableId(order.tables.get(i).table_id);
            if (t != null) {
                t.setHold(true);
            }
        }
    }

    MyEventTableView    event=null;
    /**
     * Also points each current table's floor back to this one; add passes the stored event to
     * tables created later.
     */
    public void    setEvent(MyEventTableView e) {
        for (int i=0;i<tables.size();i++) {
            tables.get(i).floor = this;
            tables.get(i).setEvent(e);
        }
        event = e;
    }

    /**
     * Any negative id, -2 included, gets a new id before posting. events may be null.
     */
    public void save(final MyEvents events) {
        if (this.floorid < 0) {
            this.floorid = DBAsync.InitID();
        }
        MyLogin.getInstance().doPost("tblFloors", "", toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) {
                    events.OnSaved(CFloors.this);
                }
            }

            @Override
            public void onError(Object call, String s) {
                if (events != null) {
                    events.OnFail(CFloors.this);
                }
            }
        });
    }

    /**
     * Soft delete: status is set to "DE" before toJSONString, so the post carries it, and the
     * previous status is restored if the post fails.
     */
    public void delete(final MyEvents  events) {
        final String tmpStatus = status;
        status = "DE";
        MyLogin.getInstance().doPost("tblFloors", "", toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) {
                    events.OnDeleted(CFloors.this);
                }
            }

            @Override
            public void onError(Object call, String s) {
                status = tmpStatus;
                if (events != null) {
                    events.OnFail(CFloors.this);
                }
            }
        });
    }

    /**
     * Also hides the edit button on each table view that exists.
     */
    @Override
    public  void    setUnFocus() {
        super.setUnFocus();
        for (int i=0;i<tables.size();i++) {
            if (tables.get(i).view != null) {
                ViewGroup btnEdit = (ViewGroup) tables.get(i).view.findViewById(R.id.bEdit);
                if (btnEdit != null) {
                    btnEdit.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The view part needs getView to have run, because vEdit is looked up inside view; the flag is
     * stored either way.
     */
    public  void    setEditor(boolean b) {
        if (view != null) {
            ViewGroup   v = view.findViewById(R.id.vEdit);
            v.setVisibility(b?View.VISIBLE:View.GONE);
        }

        edit = b;
    }

    /**
     * The parent's width is read now, so it should already be measured. The header spans the full
     * width at height dp45 times zScale. Tables start at y = header + 2, each WT = (width-10)/col
     * wide, dp70 tall for one column and square otherwise. Example: width 1000 and col 4 give WT
     * 247 and x positions 2, 251, 500, 749. Then xx reaches 998 > 995, so the next table starts a
     * new row at x 2.
     */
    public ViewGroup getView(final Context context, final ViewGroup parrent, int col)
    {
        this.col = col;
        RelativeLayout  vFloor = new RelativeLayout(context);
        vFloor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,320));
        vFloor.setBackgroundColor(Color.WHITE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View _view = inflater.inflate(R.layout.aaires_item_floor_view, null);
        TextView lbFloorName = _view.findViewById(R.id.lbName);
        lbFloorName.setText(this.getFloorname());
        vFloor.addView(_view);

        ZScreen.applyScreenSize(_view);
        int     xx = 0;
        int     yy = 0;
        int     WT = (parrent.getWidth()-10)/col;
        int     HT = (int)(context.getResources().getDimension(R.dimen.dp45)*ZScreen.zScale);

        setViewRect(_view,xx,yy, parrent.getWidth()  ,HT);
        yy = yy + HT + 2;

        if (col == 1) {
            HT =   (int)context.getResources().getDimension(R.dimen.dp70);
        } else {
            HT = WT;
        }
        xx = 2;
        for (int i=0;i<tables.size();i++) {

            ViewGroup vT = tables.get(i).getView(context, WT, HT);
            setViewRect(vT,xx,yy,WT,HT);
            vFloor.addView(vT);
            xx += WT + 2 ;
            if (xx > parrent.getWidth()-5 && i< tables.size()-1) {
                yy += HT + 2;
                xx = 2;
            }
        }
        // Final height covers the last row plus a 2-pixel gap, replacing the 320 set at creation.
        setViewRect(vFloor,0,0,parrent.getWidth(),yy + HT +2);
        this.view = vFloor;

        // Edit strip hidden first; setEditor(edit) at the end shows it again if edit mode was on.
        ViewGroup vEdit = (ViewGroup)view.findViewById(R.id.vEdit);
        vEdit.setVisibility(View.GONE);
        ViewGroup btnE = (ViewGroup) view.findViewById(R.id.bEdit);
        // Enters edit mode: the delete button is shown only for role 0, the name field is filled
        // with the cursor at its end, and a table's edit button is shown only when that table has
        // no order.
        btnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFloors.this.setFocusEdit();

                ViewGroup btnDel = (ViewGroup)view.findViewById(R.id.btnDel);
                btnDel.setVisibility(MyLogin.getInstance().user.role == 0 ? View.VISIBLE : View.GONE);

                EditText    edName = (EditText)view.findViewById(R.id.tfName);
                edName.setText(CFloors.this.getFloorname());
                edName.setSelection(edName.getText().length());

                for (int i=0;i<tables.size();i++) {
                    if (tables.get(i).view  != null) {
                        ViewGroup btnEdit = (ViewGroup) tables.get(i).view.findViewById(R.id.bEdit);
                        if (btnEdit != null) {
                            btnEdit.setVisibility(tables.get(i).getOrders() == null?View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        });
        // Edit and add buttons are visible only for role 0, and not on the orders floor (-2).
        btnE.setVisibility(MyLogin.getInstance().user.role == 0 && floorid != -2? View.VISIBLE : View.INVISIBLE);
         ViewGroup btnDel = (ViewGroup)view.findViewById(R.id.btnDel);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A negative id (never saved or already removed) is dropped from the screen
                // without a server call and marked -2.
                if (CFloors.this.floorid < 0 ) {
                    ((ViewGroup)view.getParent()).removeView(view);
                    CFloors.this.floorid = -2;
                    return;
                }
                // A saved floor asks for confirmation. On OK, delete posts status "DE"; on success
                // the view is removed and the floor is marked -2.
                String msg = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents    e = new MyEvents() {
                    @Override
                    public void OnTap(Object vIndi, String key)
                    {
                        if (key.equals("OK")) {
                            delete(new MyEvents() {
                                @Override
                                public void OnDeleted(Object vIndi)
                                {
                                    super.OnDeleted(vIndi);
                                    ((ViewGroup) view.getParent()).removeView(view);
                                    CFloors.this.floorid = -2;
                                    Until.showToast(view.getContext(), "Deleted successfully!");
                                }

                                @Override
                                public void OnFail(Object vIndi)
                                {
                                    super.OnFail(vIndi);
                                }
                            });
                        }
                    }
                };
                dialog_messagebox   m = new dialog_messagebox(context,msg,e);
                m.show();
            }
        });


        ViewGroup vBtnSave =   (ViewGroup)view.findViewById(R.id.bSave);
        vBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edName = (EditText)view.findViewById(R.id.tfName);
                String s = edName.getText().toString();
                // An empty name is rejected. A name equal to the stored floorname field skips the
                // save.
                if (s.equals("")) {
                    Until.showToast(context,context.getString(R.string.zapos_invalid_name));
                    return;
                }
                if (!s.equals(floorname)) {
                    setFloorname(s);
                    // The label is updated and edit mode left only after a successful save; on
                    // failure the edit strip stays open.
                    save(new MyEvents(){
                        @Override
                        public void OnSaved(Object vIndi)
                        {
                            super.OnSaved(vIndi);
                            TextView lbName = (TextView)view.findViewById(R.id.lbName);
                            lbName.setText(CFloors.this.getFloorname());
                            CFloors.this.setUnFocus();
                        }

                        @Override
                        public void OnFail(Object vIndi)
                        {
                            super.OnFail(vIndi);

                        }
                    });
                }
            }
        });

        // Both add buttons call add with the same context and parent.
        ViewGroup btnAdd =  (ViewGroup)view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(context, parrent);
            }
        });
        ViewGroup btnAdd1 =  (ViewGroup)view.findViewById(R.id.btnAdd1);
        btnAdd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               add(context, parrent);
            }
        });
        btnAdd1.setVisibility(MyLogin.getInstance().user.role == 0 && floorid != -2? View.VISIBLE : View.INVISIBLE);

        setEditor(edit);

        return view;
    }

    /**
     * Colours fvIcon's label white and its parent background, after unfocusing the previously
     * focused floor.
     */
    public void     focus() {
        if (focus != null) {
            focus.unFocus();
        }
        if (fvIcon != null) {
            TextView tvText = fvIcon.findViewById(R.id.lbName);
            tvText.setTextColor(tvText.getContext().getResources().getColor(R.color.white));

            ViewGroup root = (ViewGroup) tvText.getParent();
            root.setBackgroundColor(tvText.getContext().getResources().getColor(R.color.ZA_BG_COLOR_C2));
        }

        focus = this;
    }
    /**
     * Restores the normal colours and clears the static focus, even when another floor holds it.
     */
    public void     unFocus() {
        if (fvIcon != null) {
            TextView tvText = fvIcon.findViewById(R.id.lbName);
            tvText.setTextColor(tvText.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));

            ViewGroup root = (ViewGroup) tvText.getParent();
            root.setBackgroundColor(tvText.getContext().getResources().getColor(R.color.ZA_COLOR_LGRAY));

        }
        focus = null;
    }

    ViewGroup   fvIcon = null;

    /**
     * Floors with id -1 are refused. Otherwise it inserts a table named "x" with id -1 at the
     * front, makes it the active table and adds its view at size (width-30)/5 square. sort then
     * lays out all tables, and the new table is focused and reported through OnOneTouch. view must
     * already exist from getView.
     */
    void    add(final Context context, final ViewGroup parrent) {
        if (this.floorid == -1) {
            Until.showToast(context,context.getString(R.string.zapos_invalid_name));
            return;
        }

        this.setUnFocus();

        CTables t = new CTables(context,this);
        t.floor  = this;
        t.setTablename("x");
        t.setTableid(-1);

        this.tables.add(0,t);
        t.setEvent(this.event);
        CTables.TableActived = t;
        int wh = (parrent.getWidth()-30)/5;
        ViewGroup vT = t.getView(context,wh,wh);
        this.view.addView(vT);
        this.sort(parrent);

        t.setFocus();

        if (this.event != null) {
            event.OnOneTouch(t);
        }
    }

    /**
     * Same grid as getView, but every cell is WT by WT whatever col is, and the header height only
     * offsets the first row. Every table must already have a view.
     */
    void    sort(ViewGroup parrent) {
        int     xx = 0;
        int     yy = 0;
        int     WT = (parrent.getWidth()-10)/col;
        int     HT = (int)(parrent.getContext().getResources().getDimension(R.dimen.dp45)*ZScreen.zScale);

        yy = yy + HT + 2;

        xx = 2;
        for (int i=0;i<tables.size();i++) {

            ViewGroup vT = tables.get(i).view;
            setViewRect(vT,xx,yy,WT,WT);
            xx += WT + 2 ;
            if (xx > parrent.getWidth()-5 && i< tables.size()-1) {
                yy += WT + 2 ;
                xx = 2;
            }
        }
    }

    /**
     * Places v absolutely in a RelativeLayout: size, plus left and top margins measured from the
     * parent's top. Float values are truncated to int.
     */
    public void     setViewRect(View v, float  x, float y, float w, float h) {
        final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int)w, (int)(h));
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        p.leftMargin = (int)x;
        p.topMargin  = (int)y;
        v.setLayoutParams(p);
    }

}
