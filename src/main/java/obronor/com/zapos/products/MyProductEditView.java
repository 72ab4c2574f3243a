/*
 * Edits one menu item in a product form. setMenu clones the given item into a working copy and
 * fills the form from it, and the text fields and pickers then write into that copy. Save checks
 * the copy according to proid: for proid 0 it first saves a material that mirrors the item's
 * number, name, unit and entered price, and links it. It then saves the menu item, copies the
 * result into the original with replaceBy, and either notifies the delegate or closes. Material
 * links are shown through an adapter over the copy's list and edited in a pop-up dialog, and new
 * toppings open in a nested editor of this same class.
 */
package obronor.com.zapos.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CMaterialMenuItem;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogChooseSales;
import obronor.com.view.popup.DialogMenuGroupContext;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.common.DialogChooseStoreView;
import obronor.com.zapos.common.DialogChooseUnitView;
import obronor.com.zapos.common.MyTopBarView;
import obronor.com.zapos.stores.MyAddMaterialToMenulView;
import obronor.com.zapos.stores.dialog.MyChooseMaterialsView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

public class MyProductEditView extends BaseMainView {
    /**
     * The item the caller passed in. It changes only through replaceBy after a successful save,
     * and bDel deletes this original rather than the copy.
     */
    CMenuItems _menu = null;
    /**
     * Working clone made in setMenu. Form widgets, pickers and the material and topping lists all
     * edit it. Handlers such as bSave use it without a null check, so setMenu must run before the
     * user can act.
     */
    CMenuItems _copyTemp = null;
    MyEvents _event = null;
    /**
     * The stored material that the proid 0 save resolves. The material-save callback reads this
     * field, not a local variable.
     */
    CMaterials material = null;
    /**
     * Nested editor for a new topping. It is created once in setEditTopping and reused after that.
     */
    MyProductEditView pMyProductEditView = null;
    /**
     * Receives OnDataChanged after a save or delete. When it is null, as for the nested topping
     * editor, the view closes itself with setUnFocusExt instead.
     */
    MyEvents delegate = null;
    MyProductEditNib view;

    /**
     * The nib must be built first, because it inflates the layout into mView, and the photo lookup
     * and the tab pages below read mView.
     */
    public MyProductEditView(Activity context, ViewGroup screen, MyEvents event) {
        super(context);
        captionText = context.getString(R.string.zapos_products).toUpperCase();
        delegate = event;
        view = new MyProductEditNib(context, screen);
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });
        // mView already holds the nib's layout here, so photo is the same widget as the nib's
        // photoView; tapping it starts the crop-image picker.
        ImageView i = (ImageView) mView.findViewById(R.id.photo);
        i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An item number that is set must pass MyMenus.checkNo against the working copy,
                // and a true result blocks the save. An empty number skips this check, though the
                // proid 0 branch rejects it just below.
                if (!_copyTemp.getMenuitemno().equals("")) {
                    if (MyMenus.getInstance().checkNo(_copyTemp.getMenuitemno(), _copyTemp)) {
                        Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                        return;
                    }

                }
                // proid decides how the material links are stored. Cases 0 and 1 reduce the links
                // to one, case 2 leaves them as they are, and any other value drops them all.
                // Cases 1, 2 and default go on to the shared menu save after the switch, while
                // case 0 returns after starting its own two-step save.
                switch (_copyTemp.proid) {
                    case 0: {
                        // Sản phẩm bán trực tiếp --> nhập trực tiếp
                        if (_copyTemp.getMenuitemno().equals("")) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        // With no link yet, a placeholder with materialid -1 is added. At each
                        // save it takes its store from the vStoreIn tag if a store was picked
                        // there; otherwise storeid stays as the CMaterialMenuItem constructor set it.
                        if (_copyTemp.getMaterials().size() == 0) {
                            CMaterialMenuItem ma = new CMaterialMenuItem(context);
                            ma.materialid = -1;
                            ma.menuitemid = _copyTemp.menuitemid;
                            _copyTemp.add(ma);
                        }
                        // From here on only the first link counts; any other links are dropped
                        // once the material save succeeds.
                        CMaterialMenuItem ma = _copyTemp.getMaterials().get(0);
                        if (ma.materialid < 0 && view.vStoreIn.getTag() instanceof CStores) {
                            CStores s = (CStores) view.vStoreIn.getTag();
                            ma.storeid = s.storeid;
                        }
                        // storeid -1 means no store, and the save stops. For example, a new link
                        // for which no store was picked in vStoreIn keeps the constructor's
                        // storeid, and if that is -1 the toast shows.
                        if (ma.storeid == -1) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        // Resolves the material that mirrors this item. With no linked material,
                        // getBy looks one up from the menu item, and create makes one when none is
                        // found. A linked material is kept only while it exists and its materialno
                        // still equals the item number; if the number is edited, e.g. from A01 to
                        // A02, the lookup runs again for A02.
                        CMaterials materials;
                        if (ma.materialid < 0) {
                            material = CMaterials.getBy(_copyTemp);
                            if (material != null) {
                                materials = material.clone();
                            } else {
                                material = CMaterials.create(_copyTemp);
                                materials = material.clone();
                            }
                        } else {
                            material = CMaterials.getByID(ma.materialid);
                            if (material == null || !material.getMaterialno().equals(_copyTemp.getMenuitemno())) {
                                material = CMaterials.getBy(_copyTemp);
                                if (material != null) {
                                    materials = material.clone();
                                } else {
                                    material = CMaterials.create(_copyTemp);
                                    materials = material.clone();
                                }
                            } else {
                                materials = material.clone();
                            }
                        }

                        // The edits go to a clone, so the stored material changes only after the
                        // save succeeds. A purchase price that is not a number, such as an empty
                        // field, stops the save; '12.5' gives 12.5.
                        try {
                            materials.price = Double.parseDouble(view.tfPriceIn.getText().toString());
                        } catch (NumberFormatException ex) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        // The material takes the item's number, name and unit, so the two records
                        // stay matched under the same number.
                        materials.setMaterialno(_copyTemp.getMenuitemno());
                        materials.setMaterialname(_copyTemp.getMenuname());
                        materials.unitid =  _copyTemp.unitid;

                        // Final copies so the nested callbacks can use them.
                        final CMaterialMenuItem ma2 = ma;
                        final CMaterials materialCopy = materials;
                        DataMaterials.getInstance().save(materials, new MyEvents(){
                            @Override
                            public void OnSaved(Object obj) {
                                super.OnSaved(obj);
                                // A material with a negative id is added to DataMaterials, then
                                // replaceBy is given the saved copy. The link then points at this
                                // material with quantity 1, and the link list is cut down to this
                                // single link.
                                if (material.materialid < 0) DataMaterials.getInstance().add(material);
                                material.replaceBy(materialCopy);

                                ma2.materialid = material.materialid;
                                ma2.quantity = 1;
                                _copyTemp.getMaterials().clear();
                                _copyTemp.getMaterials().add(ma2);
                                // The busy indicator starts only once the material save has
                                // succeeded. The menu save runs as the second step.
                                waitstart();
                                MyMenus.getInstance().save(context, _copyTemp, new MyEvents() {
                                    @Override
                                    public void OnSaved(Object obj) {
                                        super.OnSaved(obj);
                                        // Copies the saved working copy into the original item the
                                        // caller holds, and the delegate receives that original.
                                        _menu.replaceBy(_copyTemp);
                                        if (delegate != null) {
                                            delegate.OnDataChanged(_menu);
                                        } else {
                                            setUnFocusExt();
                                        }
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
                        // Returns here so the shared save below does not run for proid 0;
                        // otherwise the menu would be saved a second time.
                        return;
                    }
                    case 1: {
                        // Sản phẩm tự sản xuất
                        if (_copyTemp.getMaterials().size() == 0) {
                            // A new link takes its store from the vStoreIn tag only when it is
                            // created here. An existing link keeps its storeid even if a store is
                            // picked later.
                            CMaterialMenuItem ma = new CMaterialMenuItem(context);
                            ma.materialid = -1;
                            ma.menuitemid = _copyTemp.menuitemid;
                            if (view.vStoreIn.getTag() instanceof CStores) {
                                CStores s = (CStores) view.vStoreIn.getTag();
                                ma.storeid = s.storeid;
                            }
                            _copyTemp.add(ma);
                        }
                        final CMaterialMenuItem ma2 = _copyTemp.getMaterials().get(0);
                        try {
                            // The quantity comes from tfDinhMuc. For example, '0.25' gives 0.25
                            // and passes, while '0' or text that is not a number stops the save. A
                            // negative value is not rejected.
                            ma2.quantity = Double.parseDouble(view.tfDinhMuc.getText().toString());
                        } catch (NumberFormatException ex) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        if (ma2.quantity == 0) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        // materialid -1 means no source material has been picked through vSPGoc
                        // yet.
                        if (ma2.materialid == -1) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        if (ma2.storeid == -1) {
                            Until.showToast(context, context.getString(R.string.zapos_invalid_data));
                            return;
                        }
                        // Keeps only the first link, so the proid 1 save always sends one link.
                        _copyTemp.getMaterials().clear();
                        _copyTemp.getMaterials().add(ma2);
                        break;
                    }
                    case 2:
                        // sản phẩm sơ chế
                        break;
                    default:
                        // Any proid other than 0, 1 or 2 saves with no material links.
                        _copyTemp.getMaterials().clear();
                        break;
                }
                // Shared save for proid 1, 2 and other values. On success the original item takes
                // the copy's values, and then the delegate is told or the view closes. The busy
                // indicator stops on both success and failure.
                waitstart();
                MyMenus.getInstance().save(context, _copyTemp, new MyEvents() {
                    @Override
                    public void OnSaved(Object obj) {
                        super.OnSaved(obj);
                        _menu.replaceBy(_copyTemp);
                        if (delegate != null) {
                            delegate.OnDataChanged(_menu);
                        } else {
                            setUnFocusExt();
                        }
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
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item with menuitemid -1 has never been saved, so there is nothing to delete
                // and the form just closes.
                if (_menu.menuitemid == -1) {
                    setUnFocusExt();
                } else {
                    String message = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                    MyEvents confirm = new MyEvents() {
                        @Override
                        public void OnTap(Object obj, String tag) {
                            // Only the dialog's OK tag deletes; any other tag does nothing. The
                            // delete goes to the original item, and the delegate receives that
                            // same object.
                            if (tag.equals("OK")) {
                                waitstart();
                                MyMenus.getInstance().delete(context, _menu, new MyEvents() {
                                    @Override
                                    public void OnDeleted(Object obj) {
                                        super.OnDeleted(obj);
                                        if (delegate != null) {
                                            delegate.OnDataChanged(_menu);
                                        } else {
                                            setUnFocusExt();
                                        }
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
                    dialog_messagebox box = new dialog_messagebox(context, message, confirm);
                    box.show();
                }
            }
        });

        view.lbUnitValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unit pop-up opens just below vName, with its right edge on vName's right
                // edge. For example, vName at x 40 with width 500, and dp100 resolving to 100 px,
                // puts a 100 px wide pop-up at x 440.
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vName);

                Point p2 = new Point();
                p2.x = p.x + MyProductEditView.this.view.vName.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp100);
                p2.y = p.y + MyProductEditView.this.view.vName.getMeasuredHeight();
                int width = (int) context.getResources().getDimension(R.dimen.dp100);
                int height = (int) context.getResources().getDimension(R.dimen.dp45);

                DialogChooseUnitView box = new DialogChooseUnitView(context, p2, width, height, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        CUnits u = (CUnits) obj;
                        // The unit label and the unit-in label both show the chosen unit. The
                        // proid 0 save also copies this unitid into the material.
                        _copyTemp.unitid = u.unitid;
                        MyProductEditView.this.view.lbUnitValue.setText(u.getUnitname());
                        MyProductEditView.this.view.lbUnitInText.setText(u.getUnitname());
                    }
                });
                box.show();
            }
        });
        view.vGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group pop-up sits directly under vGroup and matches its width.
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vGroup);
                Point p2 = new Point();
                p2.x = p.x;
                p2.y = p.y + MyProductEditView.this.view.vGroup.getMeasuredHeight();
                int width = MyProductEditView.this.view.vGroup.getMeasuredWidth();
                int height = (int) context.getResources().getDimension(R.dimen.dp45);
                DialogMenuGroupContext box = new DialogMenuGroupContext(context, p2, width, height, new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String keyTag) {
                        CMenuGroups u = (CMenuGroups) obj;
                        _copyTemp.menugroupid = u.menugroupid;
                        MyProductEditView.this.view.lbGroupValue.setText(u.getGroupname());
                    }
                });
                box.show();

            }
        });
        view.vSaleOF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vSaleOF);
                String name = context.getString(R.string.zapos_default);
                Point p2 = new Point((p.x), p.y + MyProductEditView.this.view.vSaleOF.getMeasuredHeight());
                int width = MyProductEditView.this.view.vSaleOF.getMeasuredWidth();
                int height = (int) context.getResources().getDimension(R.dimen.dp45);
                // The default label is passed to the sale dialog. setMenu shows the same label
                // when saleid is negative.
                DialogChooseSales dialog = new DialogChooseSales(context, name, false, p2, width, height, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        CSales s = (CSales) obj;
                        _copyTemp.saleid = s.saleid;
                        MyProductEditView.this.view.lbSaleOFValue.setText(s.getSalename());
                    }
                });
                dialog.show();
            }
        });


        view.bAddMaterial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The material chooser is created once, hosted in the parent of mView, and reused.
                // Its picks go to OnSelectChanged, which opens the link dialog for the picked
                // material.
                if (pMyChooseMaterialsView == null)
                    pMyChooseMaterialsView = new MyChooseMaterialsView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object obj) {
                            super.OnSelectChanged(obj);
                            MyProductEditView.this.OnSelectChanged(obj);
                        }
                    });

                pMyChooseMaterialsView.setFocusExt(MyProductEditView.this, true);
            }
        });


        mMyTopBarView = new MyTopBarView(context, new MyEvents() {
            @Override
            public void OnTap(Object obj, String tag) {
                super.OnTap(obj, tag);
                // Tabs do nothing until setMenu has made a working copy. The tag is read as an int
                // page index: 0 is the first input page and 1 the second.
                if (_copyTemp == null) return;
                switch (Integer.parseInt(tag)) {
                    case 0:
                        // A negative proid, as onTapM gives a new topping, has no product kind
                        // yet. In that case page 0 shows the warning and bUpdate instead of the
                        // inputs.
                        if (_copyTemp.proid >= 0) {
                            view.vInput_1.setVisibility(View.VISIBLE);
                            view.vWarring.setVisibility(View.GONE);
                        } else {
                            view.vWarring.setVisibility(View.VISIBLE);
                            view.bUpdate.setVisibility(View.VISIBLE);
                            view.vInput_1.setVisibility(View.GONE);
                        }
                        view.vInput_2.setVisibility(View.GONE);
                        break;
                    case 1:
                        view.vInput_1.setVisibility(View.GONE);
                        view.vWarring.setVisibility(View.GONE);
                        view.vInput_2.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Pages are added in order, tabDinhLuong first and tabTopping second, and setFocus(0)
        // opens on the first.
        mMyTopBarView.addPage(mView.findViewById(R.id.tabDinhLuong), R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage(mView.findViewById(R.id.tabTopping), R.drawable.za_rounded_corner_top_right_focus);
        mMyTopBarView.setFocus(0);
        view.vType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vType);
                // The choices are listed as main product, topping and combo. setTypeView then
                // shows or hides the combo and materials sections for the chosen typeid.
                List<String> data = new ArrayList<String>();
                data.add(context.getString(R.string.zapos_main_product));
                data.add(context.getString(R.string.zapos_topping));
                data.add(context.getString(R.string.zapos_combined_products___combo));

                Point p2 = new Point((p.x), p.y + MyProductEditView.this.view.vType.getMeasuredHeight());
                int width = MyProductEditView.this.view.vType.getMeasuredWidth();
                int height = (int) context.getResources().getDimension(R.dimen.dp45);
                DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context, data, p2, width, height, new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String keyTag) {
                        ItemView i = (ItemView) obj;
                        MyProductEditView.this.view.lbTypeValue.setText(i.text);
                        _copyTemp.typeid = i.id;
                        setTypeView();
                    }
                });
                dialog.show();
            }
        });
        view.vProductType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vProductType);
                List<String> data = new ArrayList<String>();
                data.add(context.getString(R.string.zapos_direct_selling_imported_products));
                data.add(context.getString(R.string.zapos_ancillary_products__retail));
                data.add(context.getString(R.string.zapos_processed___processed_products));

                // This pop-up is dp200 wide, placed under vProductType and aligned to its right
                // edge. For example, vProductType at x 100 with width 600, and dp200 at 200 px,
                // gives x 500.
                Point p2 = new Point((p.x + MyProductEditView.this.view.vProductType.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200)), (p.y + MyProductEditView.this.view.vProductType.getMeasuredHeight()));
                int width = (int) context.getResources().getDimension(R.dimen.dp200);
                int height = (int) context.getResources().getDimension(R.dimen.dp45);
                DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context, data, p2, width, height, new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String keyTag) {
                        ItemView i = (ItemView) obj;
                        MyProductEditView.this.view.lbProductTypeValue.setText(i.text);

                        // Each choice sets proid and the matching layout: 0 shows the purchase
                        // price, 1 shows the source product, and 2 switches to the second page. An
                        // id outside 0 to 2 changes only the label.
                        switch (i.id) {
                            case 0:
                                //Bán trực tiếp
                                MyProductEditView.this.view.vPage1.setVisibility(View.VISIBLE);
                                MyProductEditView.this.view.vPage2.setVisibility(View.GONE);
                                MyProductEditView.this.view.vProductIn.setVisibility(View.GONE);
                                MyProductEditView.this.view.vPriceIn.setVisibility(View.VISIBLE);
                                _copyTemp.proid = 0;
                                break;
                            case 1:
                                //bán tự sản xuất (bán lẻ)
                                MyProductEditView.this.view.vPage1.setVisibility(View.VISIBLE);
                                MyProductEditView.this.view.vPage2.setVisibility(View.GONE);
                                MyProductEditView.this.view.vProductIn.setVisibility(View.VISIBLE);
                                MyProductEditView.this.view.vPriceIn.setVisibility(View.GONE);
                                _copyTemp.proid = 1;
                                break;
                            case 2:
                                //bán sơ chế
                                MyProductEditView.this.view.vPage1.setVisibility(View.GONE);
                                MyProductEditView.this.view.vPage2.setVisibility(View.VISIBLE);
                                _copyTemp.proid = 2;
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
        view.bUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns an item with no product kind into a direct-selling one: proid 0, first
                // page, the price-in row shown and the warning hidden.
                MyProductEditView.this.view.vWarring.setVisibility(View.GONE);
                MyProductEditView.this.view.vPage1.setVisibility(View.VISIBLE);
                MyProductEditView.this.view.vPage2.setVisibility(View.GONE);

                MyProductEditView.this.view.vProductIn.setVisibility(View.GONE);
                MyProductEditView.this.view.vPriceIn.setVisibility(View.VISIBLE);
                MyProductEditView.this.view.vInput_1.setVisibility(View.VISIBLE);
                _copyTemp.proid = 0;
                MyProductEditView.this.view.lbProductTypeValue.setText(context.getString(R.string.zapos_direct_selling_imported_products));
            }
        });
        view.bAddNewTopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTapM();
            }
        });

        view.bChooseToppingForMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created once and reused. Each time it opens, setMenu hands it the current
                // working copy, not the original item.
                if (pMyChooseToppingForMenuView == null)
                    pMyChooseToppingForMenuView = new MyChooseToppingForMenuView(context, (ViewGroup) mView.getParent());

                pMyChooseToppingForMenuView.setMenu(_copyTemp);
                pMyChooseToppingForMenuView.setFocusExt(MyProductEditView.this, false);
            }
        });
        view.vSPGoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second chooser, separate from the one behind bAddMaterial. Its picks set the
                // source material of the first link instead of opening the link dialog.
                if (pMyChooseMaterialsView2 == null)
                    pMyChooseMaterialsView2 = new MyChooseMaterialsView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object obj) {
                            super.OnSelectChanged(obj);
                            CMaterials m = (CMaterials) obj;
                            MyProductEditView.this.view.lbFromProductValue.setText(m.getMaterialname());
                            MyProductEditView.this.view.vSPGoc.setTag(m);
                            // A pick replaces the material of the first link, or adds a link
                            // setting only materialid and menuitemid when there is none. The
                            // proid 1 save uses only the first link and checks its quantity and
                            // store.
                            if (_copyTemp.getMaterials().size() > 0) {
                                _copyTemp.getMaterials().get(0).materialid = m.materialid;
                            } else {
                                CMaterialMenuItem mm = new CMaterialMenuItem(context);
                                mm.materialid = m.materialid;
                                mm.menuitemid = _copyTemp.menuitemid;
                                _copyTemp.add(mm);
                            }
                        }
                    });

                pMyChooseMaterialsView2.setFocusExt(MyProductEditView.this, true);
            }
        });
        view.vStoreIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point p = convertToScreenPoint(new Point((0), (0)), MyProductEditView.this.view.vStoreIn);
                // Placed like the product-type pop-up: dp200 wide, right-aligned to vStoreIn and
                // just below it.
                Point p2 = new Point((p.x + MyProductEditView.this.view.vStoreIn.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200)), (p.y + MyProductEditView.this.view.vStoreIn.getMeasuredHeight()));
                int width = (int) context.getResources().getDimension(R.dimen.dp200);
                int height = (int) context.getResources().getDimension(R.dimen.dp45);
                DialogChooseStoreView box = new DialogChooseStoreView(context, p2, width, height, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        CStores s = (CStores) obj;
                        MyProductEditView.this.view.lbStoreInValue.setText(s.getStorename());
                        // The store is kept as the view's tag. bSave reads it from there only for
                        // a link that has no material yet.
                        MyProductEditView.this.view.vStoreIn.setTag(s);
                    }
                });
                box.show();
            }
        });
    }
    /**
     * Pop-ups created on first use and then reused for the life of this view.
     */
    MyChooseMaterialsView pMyChooseMaterialsView;
    MyChooseMaterialsView pMyChooseMaterialsView2;
    MyChooseToppingForMenuView pMyChooseToppingForMenuView;
    /**
     * Shows and enables the back button, or hides and disables it.
     */
    public void setGoBack(boolean val) {
        view.bBack.setVisibility(val ? View.VISIBLE : View.GONE);
        view.bBack.setEnabled(val);
    }
    public void setEvents(MyEvents _event) {
        this._event = _event;
    }
    /**
     * Opens a new topping in a nested editor hosted in the popup layer. The nested editor has no
     * delegate, so its save and delete close it with setUnFocusExt, and prev points back to this
     * view. It is built once, then refocused and given each new item.
     */
    private void setEditTopping(CMenuItems m) {
        if (pMyProductEditView == null) {
            pMyProductEditView = new MyProductEditView(context, ZScreen.getInstance().getPopup(), null);
            pMyProductEditView.setFocusExt(this, true);
            pMyProductEditView.setEvents(new MyEvents() {
                @Override
                public void OnSaved(Object obj) {
                    super.OnSaved(obj);
                }
            });
        } else {
            pMyProductEditView.setFocusExt(this, true);
        }
        pMyProductEditView.prev = this;
        pMyProductEditView.setMenu(m);
    }
    /**
     * Holds the inflated form's widgets and keeps the form matched to one item. Its text watchers
     * and status switch write straight into the item given to setMenu, and the outer setMenu
     * passes the working copy.
     */
    class MyProductEditNib {
        public TextView lbHeaderText;
        public TextView lbTypeText;
        public TextView lbNameText;
        public TextView lbPriceText;
        public TextView lbPricesText;
        public TextView lbPriceInText;
        public TextView lbCurrencyValue;
        public TextView lbStoreInText;
        public TextView lbStypeText;
        public TextView lbCaptionDLText;
        public TextView lbCaptionToppingText;
        public TextView lbTypeValue;
        public TextView lbUnitValue;
        public TextView lbGroupText;
        public TextView lbGroupValue;
        public TextView lbSaleOFText;
        public TextView lbSaleOFValue;
        public TextView lbStoreInValue;
        public TextView lbDinhMucText;
        public TextView lbFromProductText;
        public TextView lbFromProductValue;
        public TextView lbUnitInText;
        public TextView lbComboListText;
        public ViewGroup bSave;
        public ViewGroup bDel;
        public ViewGroup bAddNewTopping;
        public ViewGroup bBack;
        public ViewGroup bAddMaterial;
        public EditText tfNo;
        public EditText tfName;
        public EditText tfPrice;
        public EditText tfPrices;
        public EditText tfPriceIn;
        public EditText tfDinhMuc;
        public ViewGroup vInput_1;
        public ViewGroup vInput_2;
        public ListView table;
        public ViewGroup bChooseToppingForMenu;
        public ViewGroup topView;
        public ViewGroup vPage1;
        public ViewGroup vPage2;
        public ViewGroup vHaderPage;
        public ViewGroup vType;
        public ViewGroup vID;
        public ViewGroup vName;
        public ViewGroup vPrice;
        public ViewGroup vTaskPrices;
        public ViewGroup vGroup;
        public ViewGroup vSaleOF;
        public ViewGroup vPhoto;
        public ImageView photoView;
        public ViewGroup vTabInput;
        public ViewGroup vProductType;
        public TextView lbProductTypeValue;
        public ViewGroup vPriceIn;
        public ViewGroup vStoreIn;
        public ViewGroup vProductIn;
        public ViewGroup vCombo;
        public ViewGroup vMaterials;
        public ViewGroup vDinhMuc;
        public ViewGroup vSPGoc;
        public ViewGroup vWarring;
        public ViewGroup bUpdate;
        public ImageView iStatus;
        /**
         * The item the watchers and the switch write to. It shadows the outer _menu and holds the
         * working copy, not the original.
         */
        CMenuItems _menu = null;
        public Switch swOnOff;
        public MyProductEditNib(Activity context, ViewGroup screen) {
            // Sets the enclosing view's mView, so the outer constructor can read the layout only
            // after this line runs.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_product_edit_nib, null);
            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbTypeText = (TextView) mView.findViewById(R.id.lbTypeText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);
            lbPricesText = (TextView) mView.findViewById(R.id.lbPricesText);
            lbPriceInText = (TextView) mView.findViewById(R.id.lbPriceInText);
            lbCurrencyValue = (TextView) mView.findViewById(R.id.lbCurrencyValue);
            lbStoreInText = (TextView) mView.findViewById(R.id.lbStoreInText);
            lbStypeText = (TextView) mView.findViewById(R.id.lbStypeText);
            lbCaptionDLText = (TextView) mView.findViewById(R.id.lbCaptionDLText);
            lbCaptionToppingText = (TextView) mView.findViewById(R.id.lbCaptionToppingText);
            lbTypeValue = (TextView) mView.findViewById(R.id.lbTypeValue);
            lbUnitValue = (TextView) mView.findViewById(R.id.lbUnitValue);
            lbGroupText = (TextView) mView.findViewById(R.id.lbGroupText);
            lbGroupValue = (TextView) mView.findViewById(R.id.lbGroupValue);
            lbSaleOFText = (TextView) mView.findViewById(R.id.lbSaleOFText);
            lbSaleOFValue = (TextView) mView.findViewById(R.id.lbSaleOFValue);
            lbStoreInValue = (TextView) mView.findViewById(R.id.lbStoreInValue);
            lbDinhMucText = (TextView) mView.findViewById(R.id.lbDinhMucText);
            lbFromProductText = (TextView) mView.findViewById(R.id.lbFromProductText);
            lbFromProductValue = (TextView) mView.findViewById(R.id.lbFromProductValue);
            lbUnitInText = (TextView) mView.findViewById(R.id.lbUnitInText);
            lbComboListText = (TextView) mView.findViewById(R.id.lbComboListText);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bAddNewTopping = (ViewGroup) mView.findViewById(R.id.bAddNewTopping);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            bAddMaterial = (ViewGroup) mView.findViewById(R.id.bAddMaterial);
            tfNo = (EditText) mView.findViewById(R.id.tfNo);
            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);
            tfPrices = (EditText) mView.findViewById(R.id.tfPrices);
            tfPriceIn = (EditText) mView.findViewById(R.id.tfPriceIn);
            tfDinhMuc = (EditText) mView.findViewById(R.id.tfDinhMuc);
            vInput_1 = (ViewGroup) mView.findViewById(R.id.vInput_1);
            vInput_2 = (ViewGroup) mView.findViewById(R.id.vInput_2);
            table = (ListView) mView.findViewById(R.id.table);
            bChooseToppingForMenu = (ViewGroup) mView.findViewById(R.id.bChooseToppingForMenu);
            topView = (ViewGroup) mView.findViewById(R.id.topView);
            vPage1 = (ViewGroup) mView.findViewById(R.id.vPage1);
            vPage2 = (ViewGroup) mView.findViewById(R.id.vPage2);
            vHaderPage = (ViewGroup) mView.findViewById(R.id.vHaderPage);
            vType = (ViewGroup) mView.findViewById(R.id.vType);
            vID = (ViewGroup) mView.findViewById(R.id.vID);
            vName = (ViewGroup) mView.findViewById(R.id.vName);
            vPrice = (ViewGroup) mView.findViewById(R.id.vPrice);
            vTaskPrices = (ViewGroup) mView.findViewById(R.id.vTaskPrices);
            vGroup = (ViewGroup) mView.findViewById(R.id.vGroup);
            vSaleOF = (ViewGroup) mView.findViewById(R.id.vSaleOF);
            vPhoto = (ViewGroup) mView.findViewById(R.id.vPhoto);
            photoView = (ImageView) mView.findViewById(R.id.photo);
            vTabInput = (ViewGroup) mView.findViewById(R.id.vTabInput);
            vProductType = (ViewGroup) mView.findViewById(R.id.vProductType);
            lbProductTypeValue = (TextView) mView.findViewById(R.id.lbProductTypeValue);
            vPriceIn = (ViewGroup) mView.findViewById(R.id.vPriceIn);
            vStoreIn = (ViewGroup) mView.findViewById(R.id.vStoreIn);
            vProductIn = (ViewGroup) mView.findViewById(R.id.vProductIn);
            vCombo = (ViewGroup) mView.findViewById(R.id.vCombo);
            vMaterials = (ViewGroup) mView.findViewById(R.id.vMaterials);
            vDinhMuc = (ViewGroup) mView.findViewById(R.id.vDinhMuc);
            vSPGoc = (ViewGroup) mView.findViewById(R.id.vSPGoc);
            vWarring = (ViewGroup) mView.findViewById(R.id.vWarring);
            bUpdate = (ViewGroup) mView.findViewById(R.id.bUpdate);
            iStatus = (ImageView) mView.findViewById(R.id.iStatus);

            swOnOff = (Switch) mView.findViewById(R.id.swOnOFF);
            // Flips menustatus between ON and OF and does not read the checked flag. A null tag
            // means setMenu is filling the form, and the change is skipped. For example, ON
            // becomes OF, and the text and icon switch to lock; any value other than ON becomes
            // ON.
            swOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (_menu != null && swOnOff.getTag() != null) {
                        _menu.menustatus = _menu.menustatus.equals("ON") ? "OF" : "ON";
                        swOnOff.setText(context.getResources().getString(_menu.menustatus.equals("OF") ? R.string.zapos_lock :R.string.zapos_ready));
                        iStatus.setImageResource(_copyTemp.menustatus.equals("OF") ? R.drawable.za_icon_lock :R.drawable.mk_ok);
                    }
                }
            });
            // The number and name watchers copy each edit into the item, so bSave sees the current
            // text through the copy.
            tfNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (_menu != null) {
                            _menu.setMenuitemno(s.toString());
                        }
                    } catch (Exception ex) {}
                }
            });
            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (_menu != null) {
                            _menu.setMenuname(s.toString());
                        }
                    } catch (Exception ex) {}
                }
            });
            // Price text that is not a number, such as an empty field during typing, is ignored
            // and the last parsed price stays. For example, typing 1, 12 and then 12.5 sets 1.0,
            // 12.0 and 12.5 in turn.
            tfPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (_menu != null) {
                            _menu.price = Double.parseDouble(s.toString());
                        }
                    } catch (Exception ex) {}
                }
            });
            // Same rule for the second price field, which is kept in prices.
            tfPrices.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (_menu != null) {
                            _menu.prices = Double.parseDouble(s.toString());
                        }
                    } catch (Exception ex) {}

                }
            });
            // The task-prices row shows only when the logged-in company's typeid is 3 or more; a
            // typeid of 2 hides it.
            vTaskPrices.setVisibility(MyLogin.getInstance().company.typeid <3 ? View.GONE :View.VISIBLE);

            // -1 is MATCH_PARENT for both sides, so the form fills the screen group. Making it
            // clickable stops taps from reaching views behind it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        /**
         * Fills the form from an item. A null item still replaces the stored item but leaves every
         * widget as it was.
         */
        public void setMenu(CMenuItems m) {
            _menu = m;
            if (m != null) {
                // The tag is cleared before setChecked so the switch listener skips this change.
                // It is set again afterwards so that user toggles take effect.
                swOnOff.setTag(null);
                iStatus.setImageResource(_menu.menustatus.equals("OF") ? R.drawable.za_icon_lock :R.drawable.mk_ok);
                swOnOff.setText(context.getResources().getString(_menu.menustatus.equals("OF") ? R.string.zapos_lock :R.string.zapos_ready));
                swOnOff.setChecked(!_menu.menustatus.equals("OF"));
                swOnOff.setTag(_menu);
                // setText fires the watchers, which write the same values back into this item
                // because _menu is already set.
                tfNo.setText(m.getMenuitemno());
                tfName.setText(m.getMenuname());
                lbUnitValue.setText(DataUnits.getInstance().getUnitName(m.unitid));
                tfPrice.setText("" + m.price);
                tfPrices.setText("" + m.prices);
                lbCurrencyValue.setText(CCurrencys.getNameByID(m.currencyunitid));
                lbGroupValue.setText(CMenuGroups.getNameByID(m.menugroupid));
                if (m.saleid >= 0)
                    lbSaleOFValue.setText(CSales.getNameByID(m.saleid));
                else
                    lbSaleOFValue.setText(context.getString(R.string.zapos_default));

                lbUnitInText.setText(DataUnits.getInstance().getUnitName(m.unitid));
                // The purchase price defaults to 0. It is replaced below only for proid 0 with a
                // linked material that is found.
                tfPriceIn.setText("" + 0);
                // typeid 0 and any unknown value show the main-product layout. The outer setMenu
                // calls setTypeView right after, so for typeid 1 the topping label replaces the
                // one set here.
                switch (m.typeid) {
                    case 0:
                    default:
                        vCombo.setVisibility(View.GONE);
                        vMaterials.setVisibility(View.VISIBLE);
                        lbTypeValue.setText(context.getString(R.string.zapos_main_product));
                        break;
                    case 1:
                        vCombo.setVisibility(View.GONE);
                        vMaterials.setVisibility(View.VISIBLE);
                        lbTypeValue.setText(context.getString(R.string.zapos_ancillary_products));
                        break;
                    case 2:
                        vCombo.setVisibility(View.VISIBLE);
                        vMaterials.setVisibility(View.GONE);
                        lbTypeValue.setText(context.getString(R.string.zapos_combined_products___combo));
                        break;
                }

                // These two lines decide the rows for proid 2 and other values, because cases 0
                // and 1 below set both rows again.
                vPriceIn.setVisibility(m.proid != 0 ? View.VISIBLE : View.GONE);
                vProductIn.setVisibility(m.proid != 1 ? View.VISIBLE : View.GONE);

                switch (m.proid) {
                    case 0:
                        // For proid 0, the first link's material supplies the unit and the
                        // purchase price. A link whose material is not found still shows its
                        // store.
                        if (m.getMaterials().size() > 0) {
                            CMaterialMenuItem ma = m.getMaterials().get(0);
                            CMaterials materials = CMaterials.getByID(ma.materialid);
                            if (materials != null) {
                                lbUnitInText.setText(DataUnits.getInstance().getUnitName(materials.unitid));
                                tfPriceIn.setText("" + materials.price);
                            }
                            lbStoreInValue.setText(CStores.getNameByID(ma.storeid));
                        } else
                            lbStoreInValue.setText("__________");

                        lbProductTypeValue.setText(context.getString(R.string.zapos_direct_selling_imported_products));
                        vPage1.setVisibility(View.VISIBLE);
                        vPage2.setVisibility(View.GONE);
                        vProductIn.setVisibility(View.GONE);
                        vPriceIn.setVisibility(View.VISIBLE);
                        vWarring.setVisibility(View.GONE);
                        break;
                    case 1:
                        // For proid 1, the first link's material is the source product and its
                        // quantity fills tfDinhMuc.
                        if (m.getMaterials().size() > 0) {
                            CMaterialMenuItem ma = m.getMaterials().get(0);
                            CMaterials materials = CMaterials.getByID(ma.materialid);
                            if (materials != null) {
                                lbFromProductValue.setText(materials.getMaterialname());
                                tfDinhMuc.setText("" + ma.quantity);
                            }
                            lbStoreInValue.setText(CStores.getNameByID(ma.storeid));
                        } else
                            lbStoreInValue.setText("__________");
                        lbProductTypeValue.setText(context.getString(R.string.zapos_ancillary_products__retail));
                        vPage1.setVisibility(View.VISIBLE);
                        vPage2.setVisibility(View.GONE);
                        vProductIn.setVisibility(View.VISIBLE);
                        vPriceIn.setVisibility(View.GONE);
                        vWarring.setVisibility(View.GONE);
                        break;
                    case 2:
                        lbStoreInValue.setText("__________");
                        lbProductTypeValue.setText(context.getString(R.string.zapos_processed___processed_products));
                        vPage1.setVisibility(View.GONE);
                        vPage2.setVisibility(View.VISIBLE);
                        vWarring.setVisibility(View.GONE);
                        break;
                    // Any other proid, such as the -1 of a new topping, shows the second page
                    // together with the warning.
                    default:
                        lbStoreInValue.setText("__________");
                        lbProductTypeValue.setText(context.getString(R.string.zapos_processed___processed_products));
                        vPage1.setVisibility(View.GONE);
                        vPage2.setVisibility(View.VISIBLE);
                        vWarring.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
    /**
     * Opens the link dialog for a material just picked in the chooser, wrapped in a new link, or
     * for a link tapped in the table. The dialog is created once, and its delete and save requests
     * come back to didDeleteRequet and didSaveRequest.
     */
    void OnSelectChanged(Object obj) {
        if (obj instanceof CMaterials) {
            CMaterials m = (CMaterials) obj;
            CMaterialMenuItem ma = new CMaterialMenuItem(context, m);
            if (pMyAddMaterialToMenulView == null) {
                pMyAddMaterialToMenulView = new MyAddMaterialToMenulView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void didDeleteRequet(Object obj) {
                        super.didDeleteRequet(obj);
                        MyProductEditView.this.didDeleteRequet(obj);
                    }

                    @Override
                    public void didSaveRequest(Object obj) {
                        super.didSaveRequest(obj);
                        MyProductEditView.this.didSaveRequest(obj);
                    }
                });
            }

            pMyAddMaterialToMenulView.setItem(ma);
            pMyAddMaterialToMenulView.showFaceIn();
        }

        if (obj instanceof CMaterialMenuItem) {
            CMaterialMenuItem ma = (CMaterialMenuItem) obj;

            if (pMyAddMaterialToMenulView == null) {
                pMyAddMaterialToMenulView = new MyAddMaterialToMenulView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void didDeleteRequet(Object obj) {
                        super.didDeleteRequet(obj);
                        MyProductEditView.this.didDeleteRequet(obj);
                    }

                    @Override
                    public void didSaveRequest(Object obj) {
                        super.didSaveRequest(obj);
                        MyProductEditView.this.didSaveRequest(obj);
                    }
                });
            }

            pMyAddMaterialToMenulView.setItem(ma);
            pMyAddMaterialToMenulView.showFaceIn();
        }
    }

    MyAddMaterialToMenulView pMyAddMaterialToMenulView;

    /**
     * Removes only the first link whose materialid matches; others with the same id stay. The
     * table then redraws if its adapter exists.
     */
    void didDeleteRequet(Object obj) {
        if (obj instanceof CMaterialMenuItem) {
            CMaterialMenuItem ma = (CMaterialMenuItem) obj;
            for (int i = 0; i < _copyTemp.getMaterials().size(); i++) {
                CMaterialMenuItem mm = _copyTemp.getMaterials().get(i);
                if (mm.materialid == ma.materialid) {
                    _copyTemp.getMaterials().remove(mm);
                    break;
                }
            }
            if (mMyAdapterMenuMaterials != null)
                mMyAdapterMenuMaterials.notifyDataSetChanged();
        }
    }

    /**
     * Links are keyed by materialid. For example, with a link for material 7 at quantity 1, saving
     * material 7 at quantity 3 in store 2 updates that link in place, while saving material 9
     * appends the dialog's link object.
     */
    void didSaveRequest(Object obj) {
        if (obj instanceof CMaterialMenuItem) {
            CMaterialMenuItem ma = (CMaterialMenuItem) obj;
            boolean found = false;
            for (int i = 0; i < _copyTemp.getMaterials().size(); i++) {
                CMaterialMenuItem mm = _copyTemp.getMaterials().get(i);
                if (mm.materialid == ma.materialid) {
                    mm.quantity = ma.quantity;
                    mm.storeid = ma.storeid;
                    found = true;
                    ma = null;
                    break;
                }
            }
            if (!found && ma != null) _copyTemp.getMaterials().add(ma);
            if (mMyAdapterMenuMaterials != null)
                mMyAdapterMenuMaterials.notifyDataSetChanged();
        }
    }
    /**
     * Works on a clone so the original changes only on save. The photo and type views are set at
     * once, and the material table loads 200 ms later through a Handler on the calling thread. A
     * null menu keeps the previous working copy.
     */
    public void setMenu(CMenuItems menu) {
        _menu = menu;
        if (_menu != null) {
            _copyTemp = _menu.clone();
            view.setMenu(_copyTemp);
            _copyTemp.loadPhoto(view.photoView);
            setTypeView();
            new Handler().postDelayed(load, 200);
        }
    }
    /**
     * Sets the type label, shows either the combo or the materials section, and returns the tab
     * bar to the first page. Other typeid values change nothing.
     */
    void setTypeView() {
        switch (_copyTemp.typeid) {
            case 0:
                view.lbTypeValue.setText(context.getString(R.string.zapos_main_product));
                view.vCombo.setVisibility(View.GONE);
                view.vMaterials.setVisibility(View.VISIBLE);
                mMyTopBarView.setFocus(0);
                break;
            case 1:
                view.lbTypeValue.setText(context.getString(R.string.zapos_topping));
                view.vCombo.setVisibility(View.GONE);
                view.vMaterials.setVisibility(View.VISIBLE);
                mMyTopBarView.setFocus(0);
                break;
            case 2:
                view.lbTypeValue.setText(context.getString(R.string.zapos_combined_products___combo));
                view.vCombo.setVisibility(View.VISIBLE);
                view.vMaterials.setVisibility(View.GONE);
                mMyTopBarView.setFocus(0);
                break;
        }
    }
    /**
     * Runs onReloadData after the delay set in setMenu; any exception is dropped.
     */
    Runnable load = new Runnable() {
        @Override
        public void run() {
            try {
                onReloadData();
            } catch (Exception ex) {}
        }
    };


    /**
     * Starts the crop-image activity with guidelines on; an exception while starting it is
     * ignored.
     */
    void openGallery() {
        try {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(context);
        } catch (Exception ex) {

        }
    }

    /**
     * A photo is applied only while a working copy exists. It goes to both the image view and the
     * copy.
     */
    @Override
    public void onPhoto(Bitmap bmp) {
        super.onPhoto(bmp);
        if (_copyTemp != null) {
            view.photoView.setImageBitmap(bmp);
            _copyTemp.setPhoto(bmp);
        }
    }
    MyAdapterMenuMaterials mMyAdapterMenuMaterials = null;

    /**
     * Lists the working copy's material links directly, with no list of its own. Every change to
     * that list must be followed by notifyDataSetChanged.
     */
    class MyAdapterMenuMaterials extends BaseAdapter {
        private Context context;
        public MyAdapterMenuMaterials(Context c) { context = c; }

        public int getCount() {
            if (_copyTemp != null) return _copyTemp.getMaterials().size();
            return 0;
        }
        public Object getItem(int position) {
            if (_copyTemp != null) return _copyTemp.getMaterials().get(position);
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row shows the material name and quantity times price. For example, quantity 2.0 and
         * price 15000 give '2.0 x ' followed by DBAsync's format of 15000. A material or store
         * that is no longer found shows the delete label, with ??? in place of the price.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CMaterialMenuItem ma  = _copyTemp.getMaterials().get(position);
            if (ma == null) return convertView;

            View v = convertView;
            ViewHolder holder;

            // A row is inflated only when no convertView is given. Recycled rows reuse the
            // ViewHolder kept in their tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.my_menu_material_cell, null);
                holder = new ViewHolder();
                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                holder.lbStoreName = (TextView) v.findViewById(R.id.lbStoreName);
                holder.lbQty = (TextView) v.findViewById(R.id.lbQty);
                v.setTag(holder);
                ZScreen.applyScreenSize(v);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CMaterials m = CMaterials.getByID(ma.materialid);
            if (m != null) {
                holder.lbName.setText(m.getMaterialname());
                holder.lbQty.setText(ma.quantity + " x " + DBAsync.numberFormat(m.price));
            } else {
                holder.lbName.setText(context.getString(R.string.zapos_delete));
                holder.lbQty.setText(ma.quantity + " x ???");
            }
            CStores s = CStores.getByID(ma.storeid);
            if (s != null)
                holder.lbStoreName.setText(s.getStorename());
            else
                holder.lbStoreName.setText(context.getString(R.string.zapos_delete));
            return v;
        }
        class ViewHolder {
            TextView lbName;
            TextView lbQty;
            TextView lbStoreName;
        }
    }
    /**
     * Registers a DataMaterials listener so that material changes redraw the table. The adapter
     * and the item-click handler are made on the first call; later calls only redraw.
     */
    @Override
    public void onReloadData() {
        super.onReloadData();

        DataMaterials.getInstance().setEvent(context, new MyEvents(MyProductEditView.this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                if (mMyAdapterMenuMaterials != null)
                    mMyAdapterMenuMaterials.notifyDataSetChanged();
            }
        });
        if (mMyAdapterMenuMaterials == null) {
            mMyAdapterMenuMaterials = new MyAdapterMenuMaterials(context);
            view.table.setAdapter(mMyAdapterMenuMaterials);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A tapped row opens the link dialog for that link in the working copy.
                    CMaterialMenuItem ma  = _copyTemp.getMaterials().get(i);
                    OnSelectChanged(ma);
                }
            });
        } else {
            mMyAdapterMenuMaterials.notifyDataSetChanged();
        }
    }

    MyTopBarView mMyTopBarView;
    /**
     * Only a main product (typeid 0) can start a new topping. The topping gets typeid 1, the
     * copy's unit and currency, and the copy's group when its own group is -1. Its proid of -1
     * makes the nested editor show the warning until a product kind is chosen.
     */
    @Override
    public void onTapM() {
        super.onTapM();
        if (_copyTemp.typeid == 0) {
            CMenuItems m = new CMenuItems(context);
            m.typeid = 1;
            m.unitid = _copyTemp.unitid;
            m.currencyunitid = _copyTemp.currencyunitid;
            m.proid = -1;
            if (m.menugroupid == -1) m.menugroupid = _copyTemp.menugroupid;
            setEditTopping(m);
        }
    }
    /**
     * Also redraws the material table.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (mMyAdapterMenuMaterials != null)
            mMyAdapterMenuMaterials.notifyDataSetChanged();
    }

    /**
     * Lists menu items with typeid 1 as toppings, each with a check box that is ticked when the
     * working copy already has that topping.
     */
    class MyAdapterMenuTopping extends BaseAdapter {
        Context context;
        List<CMenuItems> listfilter = null;
        public MyAdapterMenuTopping(Context c) {
            context = c;
            listfilter = new ArrayList<>();
            for (CMenuItems menu:MyMenus.getInstance().menus) {
                if (menu.typeid == 1)
                    listfilter.add(menu);
            }
        }
        /**
         * Rebuilds the topping list from the given menus and redraws.
         */
        public void setData(MyMenus data) {
            listfilter = new ArrayList<>();
            for (CMenuItems menu:data.menus) {
                if (menu.typeid == 1)
                    listfilter.add(menu);
            }
            notifyDataSetChanged();
        }
        public int getCount() {
            return listfilter.size();
        }
        public Object getItem(int position) {
            return listfilter.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            CMenuItems m = listfilter.get(position);
            View v = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.a1_zapos_item_menu_check, null);

                holder.photo = (ImageView) v.findViewById(R.id.photo);
                holder.check = (CheckBox) v.findViewById(R.id.bCheck);
                holder.txtID = (TextView) v.findViewById(R.id.txtID);
                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                ZScreen.applyScreenSize(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbName.setText(m.getMenuname());
            holder.txtID.setText("" + m.getMenuitemno());
            // The check tag is nulled before setChecked because a recycled row still carries its
            // previous listener, which ignores the change while the tag is null. The new listener
            // then adds or removes this topping on the working copy.
            holder.check.setTag(null);
            if (_copyTemp.checkTopping(m.menuitemid)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
            holder.check.setTag(m);
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    CMenuItems tag = (CMenuItems) compoundButton.getTag();
                    if (tag != null) {
                        if (!b) {
                            _copyTemp.delTopping(tag.menuitemid);
                        } else {
                            _copyTemp.addTopping(tag.menuitemid);
                        }
                    }
                }
            });
            m.loadPhoto(holder.photo);
            return v;
        }
        class ViewHolder {
            ImageView photo;
            CheckBox check;
            TextView txtID;
            TextView lbName;
        }
    }
}
