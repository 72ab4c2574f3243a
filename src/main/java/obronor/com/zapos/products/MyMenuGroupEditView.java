/*
 * Edits one menu group on a full-screen panel and lists the menu items that belong to it. setGroup
 * stores the chosen group, edits its clone (copyGroup), and fills the list, so it must run before
 * any button or list action, because copyGroup starts as null. Save and delete hand copyGroup to
 * MyMenus and wait for a callback. On success the callback sends the original group to the
 * delegate, or closes the panel when there is no delegate. Tapping a list row, or onTapM, opens
 * one shared MyProductEditView on the popup screen, with either the tapped item or a new item
 * already tied to this group.
 */
package obronor.com.zapos.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.products.Dialogs.DialogCatGroupContext;

import java.util.ArrayList;
import java.util.List;

public class MyMenuGroupEditView extends BaseMainView {
    /* ------------ UI ZONE ------------ */
    MyMenuGroupEditNib view;

    /* ------------ VAR ZONE ------------ */
    CMenuGroups group = null;
    /**
     * The object that name and category edits are written to and that save and delete receive,
     * while group is the one reported to the delegate.
     */
    CMenuGroups copyGroup = null;
    /* ------------ LINK ZONE ------------ */
    MyProductEditView pMyMenusEditView = null;
    /**
     * When non-null, it receives OnDataChanged(group) after a successful save or delete, and the
     * panel does not close itself.
     */
    MyEvents delegate = null;
    /* ------------ ADAPTER ZONE ------------ */
    MyAdapter pMyAdapter = null;
    /**
     * Every button listener set here uses copyGroup, so a tap before setGroup has run would throw
     * a NullPointerException.
     */
    public MyMenuGroupEditView(final Activity context, ViewGroup screen, MyEvents events) {
        super(context);
        captionText = context.getString(R.string.zapos_product_groups).toUpperCase();
        delegate = events;
        view = new MyMenuGroupEditNib(context, screen);
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read from the text field only at save time, whereas the category was
                // already written into copyGroup by the category picker.
                copyGroup.setGroupname(view.tfName.getText().toString());
                // Both OnSaved and OnFail call waitstop, so the wait indicator started here ends
                // on either outcome.
                waitstart();
                MyMenus.getInstance().save(context, copyGroup, new MyEvents(){
                    @Override
                    public void OnSaved(Object obj) {
                        super.OnSaved(obj);
                        // The delegate gets the original group rather than copyGroup.
                        if( delegate != null )
                            delegate.OnDataChanged(group);
                        else
                            setUnFocusExt();
                        waitstop();
                    }
                    @Override
                    public void OnFail(Object obj) {
                        super.OnFail(obj);
                        waitstop();
                    }
                });
            }
        });
        view.vCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens right under the category row: the screen position of the row's
                // top-left corner plus its measured height, with the row's measured width and a
                // row height taken from the dp45 dimension.
                Point point  = convertToScreenPoint(new Point(0,0), view.vCategories);
                DialogCatGroupContext dlg = new DialogCatGroupContext(context,
                        new Point(point.x,point.y + view.vCategories.getMeasuredHeight()),
                        view.vCategories.getMeasuredWidth(),
                        (int)context.getResources().getDimension(R.dimen.dp45)
                        ,new MyEvents(){
                    @Override
                    public void OnTap(Object obj, String code) {
                            // Picking a category only updates copyGroup and the label; nothing is
                            // stored until Save is tapped.
                            CCategories cat = (CCategories)obj;
                            copyGroup.categoriesid = cat.getCategoriesid();
                            view.lbCategoriesName.setText(cat.getCategoriesname());
                        }
                    });
                dlg.show();
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative id is treated as a group that was never stored, so Delete just closes
                // the panel without asking or calling MyMenus.
                if( copyGroup.menugroupid < 0 ) {
                    setUnFocusExt();
                    return;
                }
                String msg = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents d = new MyEvents(){
                    @Override
                    public void OnTap(Object obj, String code) {
                        // Only the "OK" code deletes; any other code leaves the group untouched.
                        if( code.equals("OK")) {
                            MyMenus.getInstance().delete(context, copyGroup, new MyEvents() {
                                @Override
                                public void OnDeleted(Object obj) {
                                    super.OnDeleted(obj);
                                    if( delegate != null )
                                        delegate.OnDataChanged(group);
                                    else
                                        setUnFocusExt();
                                    waitstop();
                                }
                                @Override
                                public void OnFail(Object obj) {
                                    super.OnFail(obj);
                                    waitstop();
                                }
                            });
                        }
                    }
                };
                dialog_messagebox dlg = new dialog_messagebox(context, msg, d);
                dlg.show();
            }
        });
    }
    /**
     * false swaps the back icon and disables the button; true enables it again but keeps whatever
     * icon is currently set.
     */
    public void setGoBack( boolean b ) {
        if(!b)
            ((ImageView)view.bBack.findViewById(R.id.icon)).setImageResource(R.drawable.za_icon_calevents);
        view.bBack.setEnabled(b);
    }
    @Override
    public void onTapM() {
        super.onTapM();
        // A new item with id -1 takes this group's menugroupid, so the product editor creates it
        // inside this group.
        CMenuItems cus = new CMenuItems(context, -1);
        cus.menugroupid = copyGroup.menugroupid;
        open(cus);
    }
    @Override
    public void onReloadData() {
        super.onReloadData();
        if( pMyAdapter != null )
            bindData();
    }
    @Override
    public void refresh() {
        super.refresh();
        bindData();
    }
    public void setGroup( CMenuGroups data ) {
        // A null argument is ignored, and the panel keeps the group it already had.
        if( data == null) {
            return;
        }
        group = data;
        copyGroup = group.clone();
        view.tfName.setText(copyGroup.getGroupname());
        // A categoriesid of -1 means no category, and the label shows the zapos_none string
        // instead of a lookup.
        if( copyGroup.categoriesid != -1) {
            view.lbCategoriesName.setText(MyMenus.getInstance().getCategoriesName(copyGroup.categoriesid));
        }
        else {
            view.lbCategoriesName.setText(context.getString(R.string.zapos_none));
        }
        bindData();
    }
    void open(CMenuItems cus) {
        // The product editor is created once with no events and is reused for every later open.
        if(pMyMenusEditView== null)
            pMyMenusEditView = new MyProductEditView(context, ZScreen.getInstance().getPopup(), null);
        pMyMenusEditView.setFocusExt(this, true);
        pMyMenusEditView.setMenu(cus);
    }
    void bindData() {
        // The first call creates the adapter and the row click listener. Later calls only filter
        // the items again, so the listener is attached just once.
        if( pMyAdapter == null ) {
            pMyAdapter = new MyAdapter(context, MyMenus.getInstance(), copyGroup);
            view.table.setAdapter(pMyAdapter);
            view.table.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                    CMenuItems cus = (CMenuItems) pMyAdapter.getItem(postion);
                    open(cus);
                }
            });
        }
        else {
            pMyAdapter.setData(MyMenus.getInstance(), copyGroup);
        }
        // The header shows the list label followed by the row count, e.g. three matching items
        // give "<list label> (3)".
        view.lbGroupText.setText(context.getString(R.string.zapos_list) + " (" + pMyAdapter.getCount() + ")");
    }
    class MyMenuGroupEditNib {
        public EditText tfNo;
        public TextView lbNameText;
        public TextView lbCategoriesName;
        public TextView lbGroupText;
        public ViewGroup bDel;
        public ViewGroup bBack;
        public ViewGroup bSave;
        public ViewGroup vCategories;
        public EditText tfName;
        public ListView table;

        /**
         * The inflated layout starts hidden (GONE) and is added to the screen at full width and
         * height, so it takes no space until something makes it visible.
         */
        public MyMenuGroupEditNib(Activity context, ViewGroup screen ) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)mInflater.inflate(R.layout.zapos_editor_mgroup, null);
            mView.setVisibility(View.GONE);
            lbNameText = (TextView)mView.findViewById(R.id.lbNameText);
            lbCategoriesName = (TextView)mView.findViewById(R.id.lbCategoriesName);
            lbGroupText = (TextView)mView.findViewById(R.id.lbGroupText);
            bDel = (ViewGroup)mView.findViewById(R.id.bDel);
            bBack = (ViewGroup)mView.findViewById(R.id.bBack);
            bSave = (ViewGroup)mView.findViewById(R.id.bSave);
            vCategories = (ViewGroup)mView.findViewById(R.id.vCategories);
            tfName = (EditText)mView.findViewById(R.id.tfName);
            table = (ListView)mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
    /* ---------------- ADAPTER ----------------- */
    class MyAdapter extends BaseAdapter {
        private Context context;
        List<CMenuItems> menus = null;

        /**
         * Keeps only the items whose menugroupid matches the group's id. For example, items with
         * ids 4, 7 and 4 and a group id of 4 leave two rows.
         */
        public MyAdapter(Context c, MyMenus data, CMenuGroups group) {
            context = c;
            menus = new ArrayList<>();
            for( CMenuItems m: data.menus) {
                if( m.menugroupid == group.menugroupid)
                    menus.add(m);
            }
        }
        public void setData(MyMenus data, CMenuGroups group) {
            // With a null group, the MyMenus list itself becomes the row source rather than a
            // filtered list.
            if( group == null)
                menus = data.menus;
            else {
                menus = new ArrayList<>();
                for (CMenuItems m : data.menus) {
                    if (m.menugroupid == group.menugroupid)
                        menus.add(m);
                }
            }
            // notifyDataSetChanged makes the ListView ask for the count and rows again, so the new
            // list is shown.
            notifyDataSetChanged();
        }
        public int getCount() {
            return menus.size();
        }
        public Object getItem(int position) {
            return menus.get(position);
        }
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids change whenever the list is filtered
            // again.
            return position;
        }
        /**
         * A recycled row reuses the ViewHolder kept in its tag, so findViewById and
         * applyScreenSize run only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            CMenuItems cus = menus.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.a1_zapos_item_menu, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.edit = (ImageView) convertView.findViewById(R.id.bEditAdd);
                holder.txtID = (TextView) convertView.findViewById(R.id.txtID);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Status "OF" draws the row as locked, with a lock icon, gray name and ID, and a red
            // locked label. Any other status shows an arrow and the sale name. Both branches set
            // every color, so a recycled row never keeps the previous row's colors.
            if( cus.menustatus.equals("OF")) {
                holder.lbName.setText(cus.getMenuname());
                holder.txtID.setText(context.getString(R.string.zapos_id) + ": " + cus.getMenuitemno());
                holder.txtStatus.setText(context.getString(R.string.zapos_locked));
                // The price is formatted by DBAsync.numberFormat and followed by the company's
                // currency symbol from the logged-in session.
                holder.txtPrice.setText(DBAsync.numberFormat(cus.price) + " " + MyLogin.getInstance().company.getCurrencysymbol());
                holder.edit.setImageResource(R.drawable.za_icon_lock);
                holder.lbName.setTextColor(Color.GRAY);
                holder.txtID.setTextColor(Color.GRAY);
                holder.txtStatus.setTextColor(Color.RED);
            }
            else {
                holder.edit.setImageResource(R.drawable.za_icon_arrow);
                holder.lbName.setText(cus.getMenuname());
                holder.txtID.setText(context.getString(R.string.zapos_id) + ": " + cus.getMenuitemno());
                holder.txtStatus.setText(cus.getSaleName());
                holder.txtPrice.setText(DBAsync.numberFormat(cus.price) + " " + MyLogin.getInstance().company.getCurrencysymbol());
                holder.lbName.setTextColor(Color.parseColor("#2489ae"));
                holder.txtID.setTextColor(Color.BLACK);
                holder.txtStatus.setTextColor(Color.GRAY);
            }

            // The photo is loaded for every bound row, recycled or new, so a reused view shows the
            // current item's picture.
            cus.loadPhoto(holder.photo);
            return convertView;
        }

        // Holder class that keeps the row views to avoid unnecessary findViewById calls
        class ViewHolder {
            ImageView photo;
            ImageView edit;
            TextView txtID;
            TextView lbName;
            TextView txtStatus;
            TextView txtPrice;
        }
    }
}
