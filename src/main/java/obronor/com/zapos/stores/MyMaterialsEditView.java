package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialMenuItem;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogMenuGroupContext;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.common.DialogChooseStoreView;
import obronor.com.zapos.common.DialogChooseUnitView;
import obronor.com.zapos.products.MyMenuView;
import obronor.com.zapos.stores.dialog.MyChooseMTypesView;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing a single material; the picker callbacks, the save flow and the link editor
 * all act on the shared fields declared below.
 */
public class MyMaterialsEditView extends BaseMainView {

    /**
     * Holder of the form's widgets; its constructor also inflates the layout into mView and
     * attaches it to the container passed to this class.
     */
    MyMaterialEditNib view;
    /**
     * Link used in mode 0 to tie this material to its one sale menu item; onTapOK can replace it
     * with a fresh link shared with view._menu.
     */
    CMaterialMenuItem _menu = null;

    /**
     * Material as handed to setItem; setMenuLink compares link ids against its materialid.
     */
    CMaterials material = null;
    /**
     * Working clone that every picker, link edit and save writes to; deleting also uses it.
     */
    CMaterials _copyTemp = null;

    /**
     * Only wires listeners; no data is shown until setItem is called.
     */
    public MyMaterialsEditView(final Activity context, ViewGroup view) {
        super(context);

        captionText = context.getString(R.string.zapos_list_of_goods);

        this.view = new MyMaterialEditNib(context, view);

        this.view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without saving, so changes held only in _copyTemp are not
                // stored.
                setUnFocusExt();
            }
        });

        this.view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative id means the material was never saved, so there is nothing to delete;
                // the screen just closes.
                if (_copyTemp.materialid<0){
                    setUnFocusExt();
                    return;
                }

                String sMessage = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents selectEvent = new MyEvents(){
                    @Override
                    public void OnTap(Object object, String sTap) {
                        // Only the OK answer deletes; any other tap leaves the material as it is.
                        if (sTap.equals("OK")) {
                            // waitstart is paired with a waitstop in both callbacks, so the wait
                            // indicator ends whether the delete succeeds or fails; only success
                            // closes the screen.
                            waitstart();
                            DataMaterials.getInstance().delete(_copyTemp, new MyEvents() {
                                @Override
                                public void OnDeleted(Object object) {
                                    super.OnDeleted(object);
                                    setUnFocusExt();
                                    waitstop();
                                }

                                @Override
                                public void OnFail(Object object) {
                                    super.OnFail(object);
                                    waitstop();
                                }
                            });
                        }
                    }
                };
                dialog_messagebox dialog = new dialog_messagebox(context, sMessage, selectEvent);
                dialog.show();

            }
        });

        this.view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu picker is built once inside vMenu and reused on later taps.
                if (mMyMenuView ==null){
                    mMyMenuView = new MyMenuView(context, MyMaterialsEditView.this.view.vMenu, new MyEvents(){
                        @Override
                        public void OnSelectChanged(Object object) {
                            super.OnSelectChanged(object);
                            // The picked menu item goes to OnSelectChanged, which opens the link
                            // editor with quantity 1; the picker then hides so the editor is in
                            // front.
                            CMenuItems menu = (CMenuItems) object;
                            MyMaterialsEditView.this.OnSelectChanged(menu);

                            mMyMenuView.setUnFocusExt();
                        }
                    });
                }

                mMyMenuView.setFocusExt(MyMaterialsEditView.this, true);
            }
        });

        this.view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapOK(v);
            }
        });

        this.view.vUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places the unit list under vUnit with its right edge on vUnit's right edge: for
                // p.x 200, a width of 300 and dp100 of 150, the list starts at x 350 and, being
                // dp100 wide, ends at 500.
                Point p = convertToScreenPoint(new Point(0,0), MyMaterialsEditView.this.view.vUnit);
                DialogChooseUnitView dialog = new DialogChooseUnitView(context,
                        new Point(p.x + MyMaterialsEditView.this.view.vUnit.getMeasuredWidth() - (int)context.getResources().getDimension(R.dimen.dp100), p.y + MyMaterialsEditView.this.view.vUnit.getMeasuredHeight()),
                        (int)context.getResources().getDimension(R.dimen.dp100),
                        (int)context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents(){
                    @Override
                    public void OnSelectChanged(Object object) {
                        CUnits unit = (CUnits) object;
                        // The unit goes straight into the copy, and both unit labels show it,
                        // since a sale item made in onTapOK takes _copyTemp.unitid as its unit.
                        _copyTemp.unitid = unit.unitid;
                        MyMaterialsEditView.this.view.lbDvtValue.setText(unit.getUnitname());
                        MyMaterialsEditView.this.view.lbUnitSellValue.setText(unit.getUnitname());
                    }
                });
                dialog.show();
            }
        });

        this.view.vGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The material type chooser is created once in the shared popup layer from ZScreen
                // and reused.
                if (myChooseMTypesView==null){
                    myChooseMTypesView = new MyChooseMTypesView(context, ZScreen.getInstance().getPopup(), new MyEvents(){
                        @Override
                        public void OnSelectChanged(Object object) {
                            super.OnSelectChanged(object);
                            // The instanceof check lets the chooser report other objects without
                            // this handler casting them.
                            if (object instanceof CMaterialTypes){
                                CMaterialTypes type = (CMaterialTypes) object;
                                _copyTemp.materialtypeid = type.materialtypeid;
                                MyMaterialsEditView.this.view.lbGroupValue.setText(type.getMaterialtypename());
                            }
                        }
                    });
                }

                myChooseMTypesView.setFocusExt(MyMaterialsEditView.this, true);
            }
        });

        this.view.vGroupSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Point p = convertToScreenPoint(new Point(0,0), MyMaterialsEditView.this.view.vGroupSell);

                // The chosen group is kept only as the tag of vGroupSell; onTapOK later reads its
                // menugroupid and refuses a mode 0 save while that tag is null.
                DialogMenuGroupContext dialog = new DialogMenuGroupContext(context,
                        new Point(p.x, p.y + MyMaterialsEditView.this.view.vGroupSell.getMeasuredHeight()),
                        MyMaterialsEditView.this.view.vGroupSell.getMeasuredWidth(),
                        (int)context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents(){
                    @Override
                    public void OnTap(Object object, String sTap) {
                        CMenuGroups group = (CMenuGroups) object;
                        MyMaterialsEditView.this.view.vGroupSell.setTag(group);

                        MyMaterialsEditView.this.view.lbGroupSellValue.setText(group.getGroupname());
                    }
                });
                dialog.show();
            }
        });

        this.view.vStoreSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Point p = convertToScreenPoint(new Point(0,0), MyMaterialsEditView.this.view.vStoreSell);

                // The chosen store is kept as the tag of vStoreSell; onTapOK copies its storeid
                // into the sale link.
                DialogChooseStoreView dialog = new DialogChooseStoreView(context,
                        new Point(p.x, p.y + MyMaterialsEditView.this.view.vStoreSell.getMeasuredHeight()),
                        MyMaterialsEditView.this.view.vStoreSell.getMeasuredWidth(),
                        (int)context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents(){
                    @Override
                    public void OnSelectChanged(Object object) {
                        CStores store = (CStores) object;
                        MyMaterialsEditView.this.view.vStoreSell.setTag(store);

                        MyMaterialsEditView.this.view.lbStoreSellValue.setText(store.getStorename());
                    }
                });
                dialog.show();
            }
        });

        this.view.vType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Point p = convertToScreenPoint(new Point(0,0), MyMaterialsEditView.this.view.vType);

                // The switch below treats item.id 0, 1 and 2 as these three entries in this order,
                // so adding or moving an entry changes which mode it selects.
                List<String> list = new ArrayList<String>();
                list.add(context.getString(R.string.zapos_direct_selling_imported_products));
                list.add(context.getString(R.string.zapos_processed___processed_products));
                list.add(context.getString(R.string.zapos_other));

                DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                        list, new Point(p.x, p.y + MyMaterialsEditView.this.view.vType.getMeasuredHeight()),
                        MyMaterialsEditView.this.view.vType.getMeasuredWidth(),
                        (int)context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents(){
                    @Override
                    public void OnTap(Object object, String sTap) {
                        ItemView item = (ItemView) object;

                        MyMaterialsEditView.this.view.lbTypeValue.setText(item.text);
                        // The Integer tag set here is the mode that onTapOK reads; the pages shown
                        // must match it, since mode 0 saves the sale fields from vPage1.
                        switch (item.id){
                            case 0:{
                                //mua ban
                                MyMaterialsEditView.this.view.vPage1.setVisibility(View.VISIBLE);
                                MyMaterialsEditView.this.view.vPage2.setVisibility(View.GONE);
                                MyMaterialsEditView.this.view.vType.setTag(0);
                                break;
                            }
                            case 1:{
                                //che bien - san xuat
                                MyMaterialsEditView.this.view.vPage1.setVisibility(View.GONE);
                                MyMaterialsEditView.this.view.vPage2.setVisibility(View.VISIBLE);
                                MyMaterialsEditView.this.view.vType.setTag(1);
                                break;
                            }
                            case 2:{
                                //khac
                                MyMaterialsEditView.this.view.vPage1.setVisibility(View.GONE);
                                MyMaterialsEditView.this.view.vPage2.setVisibility(View.GONE);
                                MyMaterialsEditView.this.view.vType.setTag(2);
                                break;
                            }
                        }
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Entry point for editing: the form is bound to the clone, not to the original, and
     * setMenuLink then chooses the mode from the clone's links.
     */
    public void setItem(CMaterials material){
        this.material = material;
        _copyTemp = this.material.clone();
        view.setMaterial(_copyTemp);

        setMenuLink();
    }

    /**
     * Makes the given link the sale link, fills the sale fields from it and stores its menu group
     * and store as tags, so a save can reuse them without picking again. A null argument leaves
     * the tags alone and only refreshes the two labels from whatever tags are already set.
     */
    public void setMenu (CMaterialMenuItem _menu){
        this._menu = _menu;

        if (this._menu != null){
            view.setMenu(this._menu);

            // The group is taken from the linked menu item, not from the link itself.
            CMenuItems menu = CMenuItems.getByID(this._menu.menuitemid);
            if (menu != null){
                CMenuGroups group = CMenuGroups.getByID(menu.menugroupid);
                if (group != null && view.vGroupSell != null)
                    view.vGroupSell.setTag(group);
                // A photo that fails to load is ignored so the form still opens.
                try{
                    menu.loadPhoto(view.photo);
                }catch (Exception ex){}

            }else{
                // No menu item behind the link, so any photo from an earlier material is cleared.
                view.photo.setImageBitmap(null);
            }

            CStores store = CStores.getByID(this._menu.storeid);
            // Only a store with storeid 0 or more replaces the tag; for storeid -1 an earlier tag,
            // if any, stays and is shown below.
            if (store != null && store.storeid >=0)
                view.vStoreSell.setTag(store);
        }

        // The labels are refreshed from the tags, which also covers tags set earlier by the
        // pickers and not overwritten above.
        if (view.vGroupSell.getTag()!=null){
            CMenuGroups group = (CMenuGroups) view.vGroupSell.getTag();
            view.lbGroupSellValue.setText(group.getGroupname());
        }

        if (view.vStoreSell.getTag() != null){
            CStores store = (CStores) view.vStoreSell.getTag();
            view.lbStoreSellValue.setText(store.getStorename());
        }
    }

    /**
     * Chooses the mode from the copy's links: a link to a menu item with proid 0 means mode 0 with
     * that link as the sale link; other links mean mode 1 with the list shown; a null list means
     * mode 0 with a new blank link.
     */
    void setMenuLink(){
        if (_copyTemp.getMenus() != null){
            for (CMaterialMenuItem mmenu : _copyTemp.getMenus()){
                // Only links whose materialid equals the original material's id are considered for
                // mode 0.
                if (mmenu.materialid == material.materialid){
                    CMenuItems menu = CMenuItems.getByID(mmenu.menuitemid);
                    if (menu != null){
                        // proid 0 marks the direct sale item; mode 0 saves in onTapOK write proid
                        // 0, so a material saved in mode 0 reopens here in mode 0. Links whose
                        // menu item is not in the cache are skipped.
                        if (menu.proid == 0){
                            setMenu(mmenu);
                            view.vType.setTag(0);
                            return;
                        }
                    }
                }
            }

            // The adapter and its click listener are created once; a tapped row sends its existing
            // link to OnSelectChanged for editing.
            if (mMyAdapterMaterialMenus == null){
                mMyAdapterMaterialMenus = new MyAdapterMaterialMenus(context);
                view.table.setAdapter(mMyAdapterMaterialMenus);
                view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
                        CMaterialMenuItem item = (CMaterialMenuItem) mMyAdapterMaterialMenus.getItem(postion);
                        OnSelectChanged(item);
                    }
                });
            }
            // The list shows the copy, so link edits appear before they are saved.
            mMyAdapterMaterialMenus.setMaterial(_copyTemp);
            view.vPage1.setVisibility(View.GONE);
            view.vPage2.setVisibility(View.VISIBLE);
            view.vType.setTag(1);
        }
        else{
            // With no link list at all, a blank link puts the form into mode 0 with empty sale
            // fields.
            setMenu(new CMaterialMenuItem(context));
            view.vType.setTag(0);
        }
    }

    @Override
    public void onReloadData(){
        super.onReloadData();

        // setMenuLink looks up menu items through CMenuItems.getByID, so it runs again whenever
        // MyMenus reports changed data, refreshing the mode and fields against the current menu
        // items.
        MyMenus.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                setMenuLink();
            }
        });
    }

    /**
     * Validates the form, saves the sale menu item in mode 0, then calls doSave. Any exception
     * inside is caught at the end with no message, so a failed step simply leaves the screen open.
     */
    private void onTapOK(View sender)
    {
        try {
            // Only an exactly empty name is rejected; a name of spaces passes.
            if (view.tfName.getText().toString().equals("")) {
                Toast.makeText(context, context.getString(R.string.zapos_invalid_name), Toast.LENGTH_LONG).show();
                return;
            }
            // -1 means no unit was picked; the unit from CUnits.getTOPID is used instead.
            if (_copyTemp.unitid == -1){
                _copyTemp.unitid = CUnits.getTOPID();
            }

            // setMenuLink sets this tag on every path and the type picker overwrites it, so it
            // holds 0, 1 or 2 once setItem has run; without it the cast throws and the outer catch
            // ends the save.
            int iType = (Integer) view.vType.getTag();
            if (iType == 0){
                //kim hang - sell
                if (_menu == null || view._menu == null){
                    _menu = new CMaterialMenuItem(context);
                    view._menu = _menu;
                }
                //xu ly
                if (view.vGroupSell.getTag() == null){
                    Toast.makeText(context, context.getString(R.string.zapos_please_enter_a_group_name_to_continue), Toast.LENGTH_LONG).show();
                    return;
                }
                // A store is required unless the link already has one: with no tag and storeid -1
                // the save stops, while storeid 3 and no tag keep store 3.
                if (view.vStoreSell.getTag() == null && _menu.storeid <0){
                    Toast.makeText(context, context.getString(R.string.zapos_please_select_warehouse_sales_to_continue), Toast.LENGTH_LONG).show();
                    return;
                }
                if (view.vStoreSell.getTag() instanceof CStores){
                    CStores store = (CStores) view.vStoreSell.getTag();
                    _menu.storeid = store.storeid;
                }

                //set product
                if (view._menu.menuitemid != -1){
                    final CMenuItems menu = CMenuItems.getByID(view._menu.menuitemid);
                    if (menu!=null){
                        // The cached menu item is changed only after MyMenus reports the save, by
                        // replaceBy with the edited clone.
                        final CMenuItems clone = menu.clone();

                        // The sale name falls back to the material name when the sale name field
                        // is blank or only spaces.
                        if (!view.tfNameSell.getText().toString().trim().equals(""))
                            clone.setMenuname(view.tfNameSell.getText().toString());
                        else
                            clone.setMenuname(view.tfName.getText().toString());

                        // The price text is parsed as a double: "12.5" gives 12.5, while "" or
                        // "abc" throws and gives 0.
                        try{
                            clone.price = Double.parseDouble(view.tfPriceSell.getText().toString());
                        }catch (Exception ex){
                            clone.price = 0;
                        }
                        clone.menugroupid = ((CMenuGroups) view.vGroupSell.getTag()).menugroupid;
                        // The tag is 0 in this branch, which keeps the proid 0 marker that
                        // setMenuLink looks for.
                        clone.proid = (Integer) view.vType.getTag();

                        // No wait indicator runs during this save and a failure does nothing else,
                        // so the form stays open and doSave is not reached.
                        MyMenus.getInstance().save(context, clone, new MyEvents(){
                            @Override
                            public void OnSaved(Object object) {
                                super.OnSaved(object);
                                menu.replaceBy(clone);

                                doSave();
                            }
                            @Override
                            public void OnFail(Object object) {
                                super.OnFail(object);
                            }
                        });
                    }
                    else{
                        // The linked id no longer resolves, so a new menu item is built from the
                        // form, numbered with the material number and using the material's unit.
                        final CMenuItems clone = new CMenuItems(context);
                        clone.setMenuitemno(view.tfNo.getText().toString());
                        if (!view.tfNameSell.getText().toString().trim().equals(""))
                            clone.setMenuname(view.tfNameSell.getText().toString());
                        else
                            clone.setMenuname(view.tfName.getText().toString());

                        try{
                            clone.price = Double.parseDouble(view.tfPriceSell.getText().toString());
                        }catch (Exception ex){
                            clone.price = 0;
                        }
                        clone.menugroupid = ((CMenuGroups) view.vGroupSell.getTag()).menugroupid;
                        clone.proid = 0;
                        clone.unitid = _copyTemp.unitid;

                        MyMenus.getInstance().save(context, clone, new MyEvents(){
                            @Override
                            public void OnSaved(Object object) {
                                super.OnSaved(object);
                                // The new item's id, as it stands after the save, is copied into
                                // the link, and the link joins the copy's list once; contains
                                // prevents a second entry on a repeated save.
                                _menu.menuitemid = clone.menuitemid;
                                if (_copyTemp.getMenus().contains(_menu) ==false)
                                    _copyTemp.getMenus().add(_menu);
                                doSave();
                            }
                            @Override
                            public void OnFail(Object object) {
                                super.OnFail(object);
                            }
                        });
                    }
                }
                else{
                    // No menu item yet: a new one is built from the form, the same way as the
                    // branch above.
                    final CMenuItems clone = new CMenuItems(context);
                    clone.setMenuitemno(view.tfNo.getText().toString());
                    if (!view.tfNameSell.getText().toString().trim().equals(""))
                        clone.setMenuname(view.tfNameSell.getText().toString());
                    else
                        clone.setMenuname(view.tfName.getText().toString());

                    try{
                        clone.price = Double.parseDouble(view.tfPriceSell.getText().toString());
                    }catch (Exception ex){
                        clone.price = 0;
                    }
                    clone.menugroupid = ((CMenuGroups) view.vGroupSell.getTag()).menugroupid;
                    clone.proid = 0;
                    clone.unitid = _copyTemp.unitid;

                    MyMenus.getInstance().save(context, clone, new MyEvents(){
                        @Override
                        public void OnSaved(Object object) {
                            super.OnSaved(object);
                            _menu.menuitemid = clone.menuitemid;
                            // The store is copied again after the save, so the link carries the
                            // current vStoreSell choice.
                            if (MyMaterialsEditView.this.view.vStoreSell.getTag() instanceof CStores)
                                _menu.storeid = ((CStores) MyMaterialsEditView.this.view.vStoreSell.getTag()).storeid;
                            if (_copyTemp.getMenus().contains(_menu) ==false)
                                _copyTemp.getMenus().add(_menu);
                            doSave();
                        }
                        @Override
                        public void OnFail(Object object) {
                            super.OnFail(object);
                        }
                    });
                }
            }
            else{
                // Modes 1 and 2 save the material with its link list exactly as edited in the list
                // view.
                doSave();
            }

        }catch (Exception ex){}

    }

    /**
     * Saves the material and then updates the cached menu items so their links to this material
     * match the copy's list.
     */
    void doSave(){
        // Number, name and price are read from the form only here, at save time; an unparsable
        // price becomes 0.
        _copyTemp.setMaterialno(view.tfNo.getText().toString());
        _copyTemp.setMaterialname(view.tfName.getText().toString());
        try{
            _copyTemp.price = Double.parseDouble(view.tfPrice.getText().toString());
        }catch (Exception ex){
            _copyTemp.price = 0;
        }


        waitstart();
        // The wait indicator ends in both callbacks; the screen closes only on success.
        DataMaterials.getInstance().save(_copyTemp, new MyEvents(){
            @Override
            public void OnSaved(Object object) {
                super.OnSaved(object);

                // Each link gets the material's id as it stands after the save and is added to its
                // menu item; links whose menu item is missing from the cache are skipped.
                for (CMaterialMenuItem mmenu : _copyTemp.getMenus()){
                    CMenuItems menu = CMenuItems.getByID(mmenu.menuitemid);
                    if (menu != null){
                        mmenu.materialid = _copyTemp.materialid;
                        menu.add(mmenu);
                    }
                }

                // Cached links that point to this material are kept in step with the copy: for
                // example, if the copy links items 5 and 7 and item 9 still holds a link to this
                // material, the links on 5 and 7 are replaced by the copy's and the one on 9 is
                // removed.
                for (CMenuItems menu : MyMenus.getInstance().menus){
                    if (menu == null)
                        continue;
                    if (menu.getMaterials() == null)
                        continue;
                    for (CMaterialMenuItem mmenu : menu.getMaterials()){
                        if (mmenu.materialid == _copyTemp.materialid){
                            boolean deleteMe = true;

                            for (CMaterialMenuItem ncc : _copyTemp.getMenus()){
                                if (ncc.menuitemid == menu.menuitemid){
                                    ncc.materialid = _copyTemp.materialid;
                                    mmenu.replaceBy(ncc);

                                    deleteMe = false;
                                }
                            }

                            // After removing a link, the scan of that menu's list stops at once,
                            // so iteration never goes on over a list that was just changed; at
                            // most one link per menu item is removed in a save.
                            if (deleteMe){
                                menu.remove(mmenu);
                                break;
                            }
                        }
                    }
                }

                // The screen closes only after the material save and the cache update are done.
                setUnFocusExt();
                waitstop();
            }
            @Override
            public void OnFail(Object object) {
                super.OnFail(object);
                waitstop();
            }
        });
    }

    /**
     * Created on first use in setMenuLink and reused.
     */
    MyAdapterMaterialMenus mMyAdapterMaterialMenus = null;
    /**
     * Created on the first tap on vGroup.
     */
    MyChooseMTypesView myChooseMTypesView = null;
    /**
     * Created on the first tap on bAdd.
     */
    MyMenuView mMyMenuView = null;
    /**
     * Created on the first call to OnSelectChanged; all three branches there give it the same
     * callbacks.
     */
    MyAddMaterialToMenulView mMyAddMaterialToMenulView = null;

    /**
     * Opens the link editor for a picked menu item, a material or an existing link, and routes the
     * editor's save and delete requests back to didSaveRequest and didDeleteRequet.
     */
    void OnSelectChanged(Object object){
        if (object instanceof CMenuItems){
            CMenuItems menu = (CMenuItems) object;
            // A new link from a picked menu item starts at quantity 1 for this material.
            CMaterialMenuItem link = new CMaterialMenuItem(context);
            link.materialid = _copyTemp.materialid;
            link.menuitemid = menu.menuitemid;
            link.quantity = 1;

            if (mMyAddMaterialToMenulView == null)
                mMyAddMaterialToMenulView = new MyAddMaterialToMenulView(context, (ViewGroup) mView.getParent(), new MyEvents(){
                    @Override
                    public void didDeleteRequet(Object object) {
                        super.didDeleteRequet(object);
                        MyMaterialsEditView.this.didDeleteRequet(object);
                    }

                    @Override
                    public void didSaveRequest(Object object) {
                        super.didSaveRequest(object);
                        MyMaterialsEditView.this.didSaveRequest(object);
                    }
                });
            mMyAddMaterialToMenulView.setMenu(link);
            mMyAddMaterialToMenulView.showFaceIn();
        }

        if (object instanceof CMaterials){
            // The link is built from the given material by CMaterialMenuItem's own constructor.
            CMaterialMenuItem link = new CMaterialMenuItem(context, (CMaterials) object);

            if (mMyAddMaterialToMenulView == null)
                mMyAddMaterialToMenulView = new MyAddMaterialToMenulView(context, (ViewGroup) mView.getParent(), new MyEvents(){
                    @Override
                    public void didDeleteRequet(Object object) {
                        super.didDeleteRequet(object);
                        MyMaterialsEditView.this.didDeleteRequet(object);
                    }

                    @Override
                    public void didSaveRequest(Object object) {
                        super.didSaveRequest(object);
                        MyMaterialsEditView.this.didSaveRequest(object);
                    }
                });
            mMyAddMaterialToMenulView.setMenu(link);
            mMyAddMaterialToMenulView.showFaceIn();
        }

        if (object instanceof CMaterialMenuItem){
            // The existing link object is passed as is; its changes come back through
            // didSaveRequest, which matches by menuitemid.
            CMaterialMenuItem link = (CMaterialMenuItem) object;

            if (mMyAddMaterialToMenulView == null)
                mMyAddMaterialToMenulView = new MyAddMaterialToMenulView(context, (ViewGroup) mView.getParent(), new MyEvents(){
                    @Override
                    public void didDeleteRequet(Object object) {
                        super.didDeleteRequet(object);
                        MyMaterialsEditView.this.didDeleteRequet(object);
                    }

                    @Override
                    public void didSaveRequest(Object object) {
                        super.didSaveRequest(object);
                        MyMaterialsEditView.this.didSaveRequest(object);
                    }
                });
            mMyAddMaterialToMenulView.setMenu(link);
            mMyAddMaterialToMenulView.showFaceIn();
        }
    }

    /**
     * Removes from the copy the first link for the same menu item; the cached menu items change
     * only when doSave runs.
     */
    void didDeleteRequet(Object object){
        if (object instanceof CMaterialMenuItem){
            CMaterialMenuItem menu = (CMaterialMenuItem) object;

            // The break right after the removal keeps the index loop from stepping over a list
            // that just shrank.
            for (int i=0;i<_copyTemp.getMenus().size();i++){
                CMaterialMenuItem link = _copyTemp.getMenus().get(i);
                if (link.menuitemid == menu.menuitemid){
                    _copyTemp.getMenus().remove(link);
                    if (mMyAdapterMaterialMenus != null)
                        mMyAdapterMaterialMenus.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Updates or adds a link keyed by menuitemid, so the copy keeps at most one link per menu item
     * added here: saving a link for item 7 with quantity 3 when one for item 7 exists changes that
     * link's quantity and store, and otherwise appends the link.
     */
    void didSaveRequest(Object object){
        if (object instanceof CMaterialMenuItem){
            CMaterialMenuItem menu = (CMaterialMenuItem) object;

            boolean needAdd = true;
            for (int i = 0;i<_copyTemp.getMenus().size();i++){
                CMaterialMenuItem link = _copyTemp.getMenus().get(i);
                if (link.menuitemid == menu.menuitemid){
                    link.quantity = menu.quantity;
                    link.storeid = menu.storeid;
                    if (mMyAdapterMaterialMenus != null)
                        mMyAdapterMaterialMenus.notifyDataSetChanged();
                    needAdd = false;
                    break;
                }
            }

            if (needAdd) {
                _copyTemp.getMenus().add(menu);
                if (mMyAdapterMaterialMenus != null)
                    mMyAdapterMaterialMenus.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lists the links of one material, one row per link, showing the menu item name, its store and
     * the quantity times the price.
     */
    class MyAdapterMaterialMenus extends BaseAdapter{
        CMaterials item = null;
        private Context context;

        public MyAdapterMaterialMenus(Context c) {
            context = c;
            // Starts on the original material; setMenuLink switches it to the copy right after
            // creating it.
            this.item = MyMaterialsEditView.this.material;
        }

        public void setMaterial (CMaterials item){
            this.item = item;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no material there are no rows.
            if (item != null){
                return item.getMenus().size();
            }

            return 0;
        }

        @Override
        public Object getItem(int index) {
            if (item != null){
                return item.getMenus().get(index);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Rows are read from the current material's link list on each call, so
            // notifyDataSetChanged is enough after that list changes.
            CMaterialMenuItem menu = item.getMenus().get(position);
            if (menu == null)
                return convertView;

            if(convertView == null)
            {
                viewHolder = new ViewHolder();
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.my_menu_material_cell, null);

                viewHolder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                viewHolder.lbStoreName = (TextView) convertView.findViewById(R.id.lbStoreName);
                viewHolder.lbQty = (TextView) convertView.findViewById(R.id.lbQty);

                convertView.setTag(viewHolder);
                ZScreen.applyScreenSize(convertView);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // This local shadows the adapter's item field for the rest of the method; the link
            // itself was already read from the field above.
            CMenuItems item = CMenuItems.getByID(menu.menuitemid);
            if (item != null){
                viewHolder.lbName.setText(item.getMenuname());

                // For quantity 2 and a price of 15000 this shows 2 x followed by 15000 as
                // DBAsync.numberFormat renders it.
                viewHolder.lbQty.setText(menu.quantity + " x " + DBAsync.numberFormat(item.price));
            }
            else{
                // A link whose menu item is not in the cache shows the delete text and ??? in
                // place of the price.
                viewHolder.lbName.setText(context.getString(R.string.zapos_delete));

                viewHolder.lbQty.setText(menu.quantity + " x ???");
            }

            CStores store = CStores.getByID(menu.storeid);
            if (store != null){
                viewHolder.lbStoreName.setText(store.getStorename());
            }else{
                viewHolder.lbStoreName.setText(context.getString(R.string.zapos_delete));
            }

            return convertView;
        }

        /**
         * Caches a row's text views in the row's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            TextView lbNo;
            TextView lbName;
            TextView lbStoreName;
            TextView lbQty;
        }
    }

    /**
     * Inflates the edit layout, holds its widgets and fills them from a material and from its sale
     * link.
     */
    class MyMaterialEditNib{
        CMaterials _material = null;
        /**
         * Sale link shown in the form; onTapOK reads its menuitemid and may replace it with a new
         * shared link.
         */
        CMaterialMenuItem _menu = null;

        public TextView lbHeaderText;
        public TextView lbPriceText;
        public TextView lbNameText;
        public TextView lbGroupText;
        public TextView lbCurrencyValue;
        public TextView lbTypeText;
        public TextView lbGroupValue;
        public TextView lbDvtValue;
        public TextView lbTypeValue;
        public ViewGroup vNameSell;
        public ViewGroup vPriceSell;
        public ViewGroup vGroupSell;
        public ViewGroup vStoreSell;
        public ViewGroup vPhoto;
        public ImageView photo;
        public TextView lbListSellText;
        public TextView lbNameSellText;
        public TextView lbPriceSellText;
        public TextView lbStoreSellText;
        public TextView lbUnitSellValue;
        public TextView lbGroupSellText;
        public TextView lbGroupSellValue;
        public TextView lbStoreSellValue;
        public TextView lbCaptionText;

        public EditText tfNameSell, tfPriceSell;
        public ViewGroup bBack;
        public ViewGroup bAdd, bSave, bDel;
        public EditText tfNo, tfName, tfPrice;
        public ListView table;

        public ViewGroup vScreen;
        public ViewGroup vCurrency;
        public ViewGroup vGroup;
        public ViewGroup vType;
        public ViewGroup vUnit;

        public ViewGroup vPage1, vPage2;

        public ViewGroup vMenu;

        public MyMaterialEditNib(Activity a, ViewGroup view){
            LayoutInflater layoutInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated root is stored in the enclosing screen's mView, which OnSelectChanged
            // later uses to find the parent for the link editor.
            mView = (ViewGroup) layoutInflater.inflate(R.layout.zapos_material_edit_nib, null);

            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbGroupText = (TextView) mView.findViewById(R.id.lbGroupText);
            lbCurrencyValue = (TextView) mView.findViewById(R.id.lbCurrencyValue);
            lbTypeText = (TextView) mView.findViewById(R.id.lbTypeText);
            lbGroupValue = (TextView) mView.findViewById(R.id.lbGroupValue);
            lbDvtValue = (TextView) mView.findViewById(R.id.lbDvtValue);
            lbTypeValue = (TextView) mView.findViewById(R.id.lbTypeValue);
            vNameSell = (ViewGroup) mView.findViewById(R.id.vNameSell);
            vPriceSell = (ViewGroup) mView.findViewById(R.id.vPriceSell);
            vGroupSell = (ViewGroup) mView.findViewById(R.id.vGroupSell);
            vStoreSell = (ViewGroup) mView.findViewById(R.id.vStoreSell);
            vPhoto = (ViewGroup) mView.findViewById(R.id.vPhoto);

            photo = (ImageView)mView.findViewById(R.id.photo);
            lbListSellText = (TextView) mView.findViewById(R.id.lbListSellText);
            lbNameSellText = (TextView) mView.findViewById(R.id.lbNameSellText);
            lbPriceSellText = (TextView) mView.findViewById(R.id.lbPriceSellText);
            lbStoreSellText = (TextView) mView.findViewById(R.id.lbStoreSellText);
            lbUnitSellValue = (TextView) mView.findViewById(R.id.lbUnitSellValue);

            lbGroupSellText = (TextView) mView.findViewById(R.id.lbGroupSellText);
            lbGroupSellValue = (TextView) mView.findViewById(R.id.lbGroupSellValue);
            lbStoreSellValue = (TextView) mView.findViewById(R.id.lbStoreSellValue);

            tfNameSell = (EditText) mView.findViewById(R.id.tfNameSell);
            tfPriceSell = (EditText) mView.findViewById(R.id.tfPriceSell);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            tfNo = (EditText) mView.findViewById(R.id.tfNo);
            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);
            table = (ListView) mView.findViewById(R.id.table);

            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
            vCurrency = (ViewGroup) mView.findViewById(R.id.vCurrency);
            vGroup = (ViewGroup) mView.findViewById(R.id.vGroup);
            vType = (ViewGroup) mView.findViewById(R.id.vType);
            vUnit = (ViewGroup) mView.findViewById(R.id.vUnit);

            vPage1 = (ViewGroup) mView.findViewById(R.id.vPage1);
            vPage2 = (ViewGroup) mView.findViewById(R.id.vPage2);
            vMenu  = (ViewGroup) mView.findViewById(R.id.vMenu);

            // The sale page starts hidden; setMaterial and setMenu decide later which page shows.
            vPage1.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Being clickable, the root takes touches itself, so taps on empty areas do not reach
            // views underneath.
            mView.setClickable(true);

            // The form fills the container it is added to, and ZScreen.applyScreenSize then scales
            // it.
            view.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        /**
         * Fills the material fields, then resets the form to the mode 2 look with no sale link;
         * setMenuLink runs after this in setItem and sets the real mode.
         */
        public void setMaterial(CMaterials material){
            _material = material;
            if (_material != null){
                tfNo.setText(_material.getMaterialno());
                tfName.setText(_material.getMaterialname());
                lbGroupValue.setText(DataMaterialTypes.getInstance().getName(_material.materialtypeid));
                tfPrice.setText(_material.price + "");
                lbDvtValue.setText(DataUnits.getInstance().getUnitName(_material.unitid));

                tfNameSell.setText("");
            }
            // Dropping the link here is what makes onTapOK create a new sale link when this
            // material is saved in mode 0 without one.
            _menu = null;
            vPage1.setVisibility(View.GONE);
            vPage2.setVisibility(View.GONE);
            lbTypeValue.setText(context.getString(R.string.zapos_other));

        }

        /**
         * Fills the sale fields from the link's menu item and shows the sale page; a null link
         * shows the list page with the processed label instead.
         */
        public void setMenu(CMaterialMenuItem menu){
            _menu = menu;

            if (menu != null){
                CMenuItems item = CMenuItems.getByID(menu.menuitemid);
                if (item != null){
                    tfNameSell.setText(item.getMenuname());
                    tfPriceSell.setText(item.price + "");
                    lbUnitSellValue.setText(DataUnits.getInstance().getUnitName(item.unitid));

                    CMenuGroups group = CMenuGroups.getByID(item.menugroupid);
                    if (group != null)
                        lbGroupSellValue.setText(group.getGroupname());
                    else
                        lbGroupSellValue.setText("__________");

                    // The store comes from the link, not from the menu item.
                    CStores store = CStores.getByID(_menu.storeid);
                    if (store != null)
                        lbStoreSellValue.setText(store.getStorename());
                    else
                        lbStoreSellValue.setText("__________");
                }
                else{
                    // With no menu item behind the link, the sale fields are prefilled from the
                    // material only when the link's materialid differs from the material's;
                    // otherwise they keep their current text.
                    if (_menu.materialid != _material.materialid){
                        tfNameSell.setText(tfName.getText().toString());
                        tfPriceSell.setText("0");
                        lbUnitSellValue.setText(DataUnits.getInstance().getUnitName(_material.unitid));

                        lbGroupSellValue.setText("___________");
                        lbStoreSellValue.setText("___________");
                    }
                }

                // Any non-null link shows the direct sale label and page, whether or not its menu
                // item was found.
                lbTypeValue.setText(context.getString(R.string.zapos_direct_selling_imported_products));

                vPage1.setVisibility(View.VISIBLE);
                vPage2.setVisibility(View.GONE);
            }else{
                // With no link the list page is shown, matching mode 1.
                lbTypeValue.setText(context.getString(R.string.zapos_processed___processed_products));

                vPage1.setVisibility(View.GONE);
                vPage2.setVisibility(View.VISIBLE);
            }

        }
    }
}
