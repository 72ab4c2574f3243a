/*
 * Shows the material list with a strip of group chips, a search box, and buttons to add a material
 * or open the group manager, all inflated into a supplied container. The adapter's list comes from
 * the DataMaterials singleton and is narrowed either by the selected group chip or by the search
 * Filter. Each narrowing starts from the full list and replaces the previous one. onReloadData
 * registers the listeners that drive the screen: DataMaterialTypes changes rebuild the chip strip,
 * and DataMaterials changes create or rebind the adapter and end the wait indicator that refresh
 * starts. The material editor and the group manager are each created once and reused.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerMaterialsView extends BaseMainView {
    MyManagerMaterialsNib view;
    /**
     * Stays null until the first DataMaterials change reaches bindData, so search text typed
     * before then is ignored.
     */
    MyAdapter pMyAdapter=null;
    /**
     * Group manager screen, created on the first tap of bGroup and reused after that.
     */
    MyManagerMaterialGroupsView mMyManagerMaterialGroupsView=null;
    /**
     * One material editor popup, shared by the add button and by row taps.
     */
    MyMaterialsEditView mMyMaterialEditView=null;
    public MyManagerMaterialsView(Activity context, ViewGroup screen) {
        super(context);
        isDialog=false;

        view = new MyManagerMaterialsNib(context, screen);

        captionText = context.getString(R.string.zapos_imported_goods).toUpperCase();


        view.bAdd.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // A new CMaterials goes through the same open path as an existing row.
                CMaterials obj = new CMaterials(context);
                open(obj);
            }
        });


        view.bGroup.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                if (mMyManagerMaterialGroupsView == null) {
                    mMyManagerMaterialGroupsView = new MyManagerMaterialGroupsView(context, ZScreen.getInstance().getPopup());
                }
                // The group manager lives in ZScreen's popup container, and this view is passed to
                // setFocusExt when it is shown.
                mMyManagerMaterialGroupsView.setFocusExt(MyManagerMaterialsView.this, true);
            }
        });
        view.tfSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pMyAdapter != null) pMyAdapter.getFilter().filter(s.toString());
            }
        });

    }
    /**
     * Called from the DataMaterials listener. The first call creates the adapter and its click
     * handler; later calls apply the current group again to the reloaded materials.
     */
    void bindData() {
        if (pMyAdapter == null) {
            pMyAdapter = new MyAdapter(context);
            view.table.setAdapter(pMyAdapter);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemView, int postion, final long id) {
                    open((CMaterials) pMyAdapter.getItem(postion));
                }
            });
        }
        else {
            // Running setGroup again rebuilds the group's subset from the new DataMaterials list,
            // or gives the full list when no group is set; either way, any search result is
            // replaced.
            pMyAdapter.setGroup(pMyAdapter.group);
            pMyAdapter.notifyDataSetChanged();
        }


    }
    /**
     * Builds the editor in ZScreen's popup container on first use, passes this view to
     * setFocusExt, then loads obj.
     */
    void open(CMaterials obj) {
        if (mMyMaterialEditView == null) {
            mMyMaterialEditView = new MyMaterialsEditView(context, ZScreen.getInstance().getPopup());
        }
        mMyMaterialEditView.setFocusExt(this, false);
        mMyMaterialEditView.setItem(obj);

    }
    public void refresh() {
        super.refresh();
        // The matching waitstop call is in the DataMaterials listener that onReloadData registers.
        waitstart();

        DataMaterials.getInstance().reset(context);



    }

    /**
     * Registers both data listeners; the adapter itself is only built once DataMaterials reports a
     * change.
     */
    public void onReloadData() {
        DataMaterialTypes.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                // The strip is cleared and rebuilt on each group change, so chips for removed
                // groups do not linger.
                view.scroll.removeAllViews();

                // The "All" chip is an unsaved CMaterialTypes that carries only the localized
                // name; selecting it clears the group so the full list returns.
                CMaterialTypes obj2 = new CMaterialTypes(context);
                obj2.setMaterialtypename(context.getString(R.string.zapos_all));
                view.scroll.addView(obj2.getView(context, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        super.OnSelectChanged(sender);


                        if (pMyAdapter!=null) pMyAdapter.setGroup(null);
                    }

                    @Override
                    public void OnTap(Object sender, String name) {
                        super.OnTap(sender, name);
                    }
                }, false));
                for (CMaterialTypes obj1 : DataMaterialTypes.getInstance().groups) {
                    // Groups whose status is "DE" get no chip; every other group gets one that
                    // narrows the list to its materials when selected.
                    if (!obj1.status.equals("DE")) {
                        view.scroll.addView(obj1.getView(context, new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                super.OnSelectChanged(sender);
                                if (pMyAdapter!=null) pMyAdapter.setGroup((CMaterialTypes)sender);
                            }
                        }, true));
                    }
                }
            }
        });


        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

                // Creates or rebinds the adapter, then ends the wait started by refresh.
                bindData();
                waitstop();



            }
        });
        // Redraws with the current list when the adapter already exists; on the first load it is
        // still null at this point.
        if (pMyAdapter!=null)
            pMyAdapter.notifyDataSetChanged();

    }
    class MyManagerMaterialsNib {
        public EditText tfSearchText;
        public ListView table;
        public ViewGroup bAdd,
                bGroup,
                scroll;
        public MyManagerMaterialsNib(Activity context, ViewGroup screen) {
            // Inflated without a parent; the match-parent RelativeLayout params are set before
            // adding to screen, and the clickable root keeps taps from reaching views beneath.
            mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_materials_nib, null);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bGroup = (ViewGroup) mView.findViewById(R.id.bGroup);
            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);

            table = (ListView) mView.findViewById(R.id.table);

            scroll = (ViewGroup) mView.findViewById(R.id.scroll);

            RelativeLayout.LayoutParams constrainedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(constrainedParams);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }


    }
    /**
     * Adapter whose list is the shared DataMaterials list, a group subset or a search result,
     * whichever was set last.
     */
    class MyAdapter extends BaseAdapter implements Filterable {
        List<CMaterials> listfilter=null;
        private Context context;

        /**
         * The selected group, or null for all materials; kept so bindData can apply it again after
         * a reload.
         */
        public CMaterialTypes group=null;

        public void setGroup(CMaterialTypes obj) {
            group=obj;
            // Only a group whose materialtypeid is zero or more narrows the list. For example,
            // with id 3 and materials typed 3, 5, 3, the list holds the first and third. A null
            // group or a negative id falls back to refresh and the full list.
            if (group!=null && group.materialtypeid>=0) {
                listfilter=new ArrayList<>();
                for (CMaterials item : DataMaterials.getInstance().materials) {
                    if (item.materialtypeid == group.materialtypeid) {
                        listfilter.add(item);
                    }
                }
                notifyDataSetChanged();

            }
            else {
                refresh();
            }
        }

        public MyAdapter(Context context) {
            super();
            this.context = context;
            // A null singleton list is replaced by an empty one, so getCount and getView never
            // index into null.
            listfilter=DataMaterials.getInstance().materials;
            if (listfilter==null) listfilter=new ArrayList<CMaterials>();


        }
        public void refresh() {
            listfilter=DataMaterials.getInstance().materials;
            if (listfilter==null) listfilter=new ArrayList<CMaterials>();
            notifyDataSetChanged();

        }
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces whatever group subset was showing with the search result.
                    listfilter = (List<CMaterials>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    List<CMaterials> filteredArrList = new ArrayList<CMaterials>();

                    // The query is lower-cased before indexOfText, and the loop walks every
                    // material, whatever group is selected.
                    CharSequence key=constraint.toString().toLowerCase();
                    if (DataMaterials.getInstance().materials!=null) {
                        for (int i = 0; i < DataMaterials.getInstance().materials.size(); i++) {
                            CMaterials obj = DataMaterials.getInstance().materials.get(i);

                            if (obj.indexOfText(key.toString())) {
                                filteredArrList.add(obj);

                            }
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                    return results;
                }
            };
            return filter;
        }
        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int position) {
            return listfilter.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            CMaterials obj = listfilter.get(position);
            // Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse it and skip applyScreenSize.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.zapos_my_material_cell, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                holder.lbNo = (TextView) rowView.findViewById(R.id.lbNo);
                holder.lbName = (TextView) rowView.findViewById(R.id.lbName);
                holder.lbDVT = (TextView) rowView.findViewById(R.id.lbDVT);
                holder.lbPrice = (TextView) rowView.findViewById(R.id.lbPrice);
                rowView.setTag(holder);
                ZScreen.applyScreenSize(rowView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbNo.setText(""+((!obj.getMaterialno().equals("")) ? obj.getMaterialno() : "______"));
            holder.lbName.setText(obj.getMaterialname());

            // The unit name is looked up in DataUnits by unitid; an empty name shows as
            // underscores.
            String unitName = DataUnits.getInstance().getUnitName(obj.unitid);
            holder.lbDVT.setText((unitName.equals("") ? "___" : unitName));
            holder.lbPrice.setText(DBAsync.numberFormat(obj.price));
            // A material with null or empty menus gets a warning icon and a red number, except
            // when the logged-in company's typeid is 8; then it looks the same as a material that
            // has menus.
            if (obj.getMenus()==null || obj.getMenus().size()==0) {
                if (MyLogin.getInstance().company.typeid == 8) {
                    holder.icon.setImageResource(R.drawable.mk_store_in);
                    holder.lbNo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                }
                else {
                    holder.icon.setImageResource(R.drawable.za_icon_warning);
                    holder.lbNo.setTextColor(context.getResources().getColor(R.color.Red));
                }
            }
            else {
                holder.icon.setImageResource(R.drawable.mk_store_in);
                holder.lbNo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));


            }

            // The icon and colors are set on every bind, so a recycled row does not keep the
            // previous row's styling.
            holder.lbName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));

            return rowView;
        }

        class ViewHolder {

            ImageView icon;
            TextView lbNo;
            TextView lbName;
            TextView lbDVT;
            TextView lbGroupName;
            TextView lbPrice;
        }

    }
}
