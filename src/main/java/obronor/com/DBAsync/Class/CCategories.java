/*
 * Models one menu category of the logged-in company: JSON-mapped fields, a serializer for posting
 * it to the tblCategories endpoint, and inflated Android cells that show it. A static focus
 * reference shared by all instances keeps at most one category cell highlighted, and getView must
 * run before focus or unFocus can restyle anything. Group and menu counts are computed from a
 * MyMenus snapshot passed in, not from this object's own groups list. The nested MenuTOPCOM class
 * is a tappable topping cell whose taps add or remove its menu item on a linked COrdersMenuItems.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CCategories extends IClass {

    @SerializedName("companyid")
    public int companyid = -1;

    @SerializedName("categoriesid")
    private int categoriesid = -1;

    public int getCategoriesid(){
        return categoriesid;
    }

    public void setCategoriesid(int id){
        categoriesid = id;
    }

    @SerializedName("categoriesname")
    String categoriesname;;

    public String getCategoriesname(){
        return DeEncodeUrl(categoriesname);
    }

    public void setCategoriesname(String value){
        categoriesname = EncodeUrl(value);
    }

    @SerializedName("partid")
    public int partid = -1;

    @SerializedName("status")
    public String status = "ON";

    /**
     * Filled only by replaceBy with cloned groups; getGroupCount and getMenuCount ignore it.
     */
    public List<CMenuGroups> groups = new ArrayList<>();

    public View      tag = null;
    ViewGroup   fvIcon = null;
    /**
     * Shared by every instance; focus() and unFocus() keep it pointing at the single highlighted
     * category, or null.
     */
    public static CCategories focus;

    /**
     * Builds the JSON by string concatenation in a fixed key order; only the name is quoted
     * through EncodeUrl, and status is written as is.
     */
    public String toJSONString(){
        String src = "{";
        src += "\"companyid\":" + companyid + ",";
        src += "\"categoriesid\":" + categoriesid + ",";
        src += "\"categoriesname\":\"" + EncodeUrl(categoriesname) + "\",";
        src += "\"partid\":" + partid + ",";
        src += "\"status\":\"" + status + "\"";
        src += "}";
        return src;
    }


    /**
     * Defaults come from the current login: role 0 gets partid -1, which locked() treats as never
     * locked; any other role is tied to the user's own partid. The id starts at -1 so save() knows
     * to allocate one.
     */
    public CCategories(Context _context){
        super(_context);
        companyid  = MyLogin.getInstance().company.companyid;
        status     = "ON";
        if(MyLogin.getInstance().user.role == 0){
            this.partid = -1;
        }
        else
            partid  = MyLogin.getInstance().user.partid;

        categoriesid  = -1;

    }

    /**
     * The copy shares this object's context; replaceBy then overwrites the constructor's
     * login-based defaults.
     */
    public CCategories clone(){
        CCategories obj = new CCategories(context);
        obj.replaceBy(this);
        return obj;
    }

    /**
     * Groups are deep-copied with clone() and replaced only when the source has at least one; with
     * an empty or null source list the target keeps whatever groups it already had.
     */
    public void replaceBy(CCategories cat){
        companyid     = cat.companyid;
        setCategoriesname(cat.getCategoriesname());
        categoriesid  = cat.categoriesid;
        status        = cat.status;
        partid        = cat.partid;

        if(cat.groups!=null && cat.groups.size()>0) {
            List<CMenuGroups> newDataSrc = new ArrayList<>();
            for (CMenuGroups aCat : cat.groups) {
                CMenuGroups item = aCat.clone();
                newDataSrc.add(item);
            }
            groups =  newDataSrc;
        }
    }

    //lock access data
    public boolean locked(){
        // Returns true only when the category has a non-negative partid equal to the current
        // user's partid. For example, partid 3 with user partid 3 gives true, and partid -1 gives
        // false for every user.
        boolean _rs = false;
        if(partid<0)
            return false;

        if(partid == MyLogin.getInstance().user.partid){
            _rs = true;
        }

        return _rs;
    }

    /**
     * Counts groups in the given snapshot whose categoriesid matches; with null groups the result
     * is 0.
     */
    public int getGroupCount(MyMenus data){
        int rs = 0;
        if(data.groups!=null) {
            for (CMenuGroups _e : data.groups) {
                if (_e.categoriesid == this.categoriesid)
                    rs++;
            }
        }
        return rs;
    }

    /**
     * Sums each matching group's count field. For example, two matching groups with counts 4 and 6
     * give 10.
     */
    public int getMenuCount(MyMenus data){
        int rs = 0;
        if(data.groups!=null) {
            for (CMenuGroups _e : data.groups) {
                if (_e.categoriesid == this.categoriesid)
                    rs += _e.count;
            }
        }
        return rs;
    }

    /**
     * Checks the shared MyMenus instance rather than this object's groups, returning true when the
     * menu's group belongs to this category.
     */
    public boolean indexOf(CMenuItems menu){
        for (CMenuGroups _e : MyMenus.getInstance().groups) {
            if(_e.menugroupid == menu.menugroupid && _e.categoriesid == this.categoriesid)
                return true;
        }
        return false;
    }

    public boolean indexOf(int groupid){
        if(groups == null)
            return false;
        for (CMenuGroups _e : groups) {
            if(_e.menugroupid == groupid)
                return true;
        }
        return false;
    }

    //save data to server
    public void save(final MyEvents event){
        // The id is allocated locally before the post, so it stays assigned even if the request
        // fails.
        if(categoriesid<0)
            categoriesid = DBAsync.InitID();

        MyLogin.getInstance().doPost("tblCategories", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object v) {
                if(event!=null)
                    event.OnSaved(CCategories.this);
            }

            @Override
            public void onError(Object v, String er) {
                if(event!=null)
                    event.OnFail(CCategories.this);
            }
        });
    }

    /**
     * Deletion is sent as the same upsert with status "DE"; the previous status is saved so a
     * failed request can restore it.
     */
    public void delete(final MyEvents event){
        final  String tmpStatus = status;
        status = "DE";
        MyLogin.getInstance().doPost("tblCategories", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object v) {
                if(event!=null)
                    event.OnDeleted(CCategories.this);
            }

            @Override
            public void onError(Object v, String er) {
                // Only the error path rolls back; on success the object keeps "DE".
                status = tmpStatus;
                if(event!=null)
                    event.OnFail(CCategories.this);
            }
        });
    }


    public void focus(){
        // Clearing the previous holder first also sets the static focus to null, so focus ends on
        // this instance even when it was already focused.
        if(focus!=null) {
            focus.unFocus();
        }

        // Nothing is restyled if getView has not yet inflated a cell for this instance.
        if(fvIcon!=null) {
            ((TextView)fvIcon.findViewById(R.id.lbName)).setTextColor(Color.WHITE);
            ViewGroup cg = ((ViewGroup) fvIcon.findViewById(R.id.bg));
            cg.setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_orange));
        }

        focus =this;

    }

    public void unFocus(){
        if(fvIcon!=null) {

            ((TextView)fvIcon.findViewById(R.id.lbName)).setTextColor(fvIcon.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
            ViewGroup cg = ((ViewGroup) fvIcon.findViewById(R.id.bg));
            cg.setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_white));

        }
        focus = null;
    }

    public ViewGroup getView(Context context, final  MyEvents event, boolean showcount){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the most recently inflated cell is remembered; focus styling applies to that one.
        fvIcon =  (ViewGroup) inflater.inflate(R.layout.my_categories_cell, null);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        fvIcon.setLayoutParams(lp);

        ((TextView)fvIcon.findViewById(R.id.lbName)).setText(this.getCategoriesname());

        // Focus is applied before the listener is told, so handlers reading CCategories.focus see
        // the new selection.
        fvIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CCategories.this.focus();
                if(event!=null)
                    event.OnSelectChanged(CCategories.this);
            }
        });

        return fvIcon;
    }



    public ViewGroup getItemView(Context context, final  MyEvents ievent){

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup view =  (ViewGroup) inflater.inflate(R.layout.a1_zapos_item_groups_3, null);

        ((TextView)view.findViewById(R.id.lbName)).setText(this.getCategoriesname());

        ((TextView)view.findViewById(R.id.txtSaleName)).setText("None");

        // Returning true consumes every touch event; OnTap fires only on release.
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // We're only interested in when the button is released.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    ievent.OnTap(CCategories.this,CCategories.this.getCategoriesname());
                }
                return true;
            }
         });

        return view;

    }

    /**
     * Serialized fields link this topping cell to a menu item by refmenuitemid; _menu, focus and
     * _OrdersMenuItem are view-side state that replaceBy does not copy.
     */
    public static class MenuTOPCOM extends IClass {

        @SerializedName("menuitemid")
        public int menuitemid = -1;

        @SerializedName("refmenuitemid")
        public int refmenuitemid = -1;

        @SerializedName("quantity")
        public double quantity = 0;

        CMenuItems _menu = null;

        boolean focus = false;

        COrdersMenuItems _OrdersMenuItem = null;

        MyEvents event = null;

        public MenuTOPCOM(Context _context){
            super(_context);
        }

        public MenuTOPCOM(Context _context,int mid){
            super(_context);
            refmenuitemid = mid;
            quantity = 0;
        }

        public MenuTOPCOM(Context _context,MyEvents ev){
            super(_context);
            event = ev;
        }

        public MenuTOPCOM(MenuTOPCOM obj){
            super(obj.context);
            replaceBy(obj);
        }

        public MenuTOPCOM clone(){
            MenuTOPCOM obj = new  MenuTOPCOM(context);
            obj.replaceBy(this);
            return obj;
        }

        public void replaceBy(MenuTOPCOM item){
            menuitemid    = item.menuitemid;
            refmenuitemid = item.refmenuitemid;
            quantity      = item.quantity;
        }

        public String toJSONString(){
            String src = "{";
            src += "\"menuitemid\":" + menuitemid + ",";
            src += "\"refmenuitemid\":" + refmenuitemid + ",";
            src += "\"quantity\":" + numToString(quantity);
            src += "}";
            return src;
        }

        /**
         * Marks the cell as selected and, once the view exists, restyles its label and the label's
         * parent background.
         */
        @Override
        public void setFocus(){
            focus = true;
            if(view!=null){
                TextView lb = ((TextView) view.findViewById(R.id.lbName));
                lb.setTextColor(lb.getContext().getResources().getColor(R.color.white));
                ((ViewGroup)lb.getParent()).setBackgroundColor(lb.getContext().getResources().getColor(R.color.ZA_BG_COLOR_C2));
            }
        }

        @Override
        public void setUnFocus(){
            focus = false;
            if(view!=null){
                TextView lb = ((TextView) view.findViewById(R.id.lbName));
                lb.setTextColor(lb.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                ((ViewGroup)lb.getParent()).setBackgroundColor(lb.getContext().getResources().getColor(R.color.ZA_COLOR_LGRAY));
            }
        }

        /**
         * The link must be set before the cell is tapped, because the click handler calls it
         * directly; the initial highlight comes from whether the order already holds _menu as a
         * topping.
         */
        public void setOrdersMenuItem(COrdersMenuItems OrdersMenuItem){
            _OrdersMenuItem = OrdersMenuItem;
            if(_OrdersMenuItem.checkTopping(_menu))
                setFocus();
            else
                setUnFocus();
        }

        /**
         * Called before getView, the view lookup throws and is swallowed, so only _menu is stored.
         * A null menu shows the delete string instead of a name.
         */
        public void setMenu(CMenuItems menu)  {
            _menu = menu;
            try {
                if (menu != null){
                    ((TextView) view.findViewById(R.id.lbName)).setText(_menu.getMenuname());
                }
                else{
                    ((TextView) view.findViewById(R.id.lbName)).setText(context.getString(R.string.zapos_delete));
                }
            }
            catch (Exception e){}
        }

        public ViewGroup getView(final  Context _context){
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view =  (ViewGroup) inflater.inflate(R.layout.my_order_topping_cell, null);

            // Resolves the referenced menu item by id after inflation so setMenu can write its
            // label.
            setMenu(CMenuItems.getByID(refmenuitemid));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the highlight first, then uses the new focus state to decide between
                    // adding and removing the topping.
                    if(focus) setUnFocus(); else setFocus();
                    if(focus){
                        _OrdersMenuItem.addTopping(_menu);
                    }
                    else
                        _OrdersMenuItem.delTopping(_menu);

                }
            });
            // Stores this object as the view tag so code holding only the view can get back to the
            // model.
            view.setTag(this);

            return view;
        }

    }

}
