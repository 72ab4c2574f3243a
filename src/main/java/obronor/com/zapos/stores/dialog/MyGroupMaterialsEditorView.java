/*
 * Edits one material type (a group): the user renames it, saves or deletes it through
 * DataMaterialTypes, and sees a list of the materials whose materialtypeid matches it.
 * setMaterialType must run before any button or the name field is used, because every handler
 * works on item and its editable copy itemCopy. Edits go only to the copy, and they are copied
 * back into item only after a successful save. Add opens a multi-select chooser that moves each
 * picked material into this group and then refreshes the list, and tapping a row opens the
 * material editor.
 */
package obronor.com.zapos.stores.dialog;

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
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.stores.MyMaterialsEditView;

import java.util.ArrayList;
import java.util.List;

public class MyGroupMaterialsEditorView extends BaseMainView {
	MyGroupMaterialsEditorNib view;
	/**
	 * item is the object held elsewhere, and itemCopy takes all edits, so leaving with Back
	 * discards them without touching item.
	 */
	CMaterialTypes item =null;
	CMaterialTypes itemCopy=null;
	
	public MyGroupMaterialsEditorView(final Activity context, ViewGroup main) {
		super(context);
		view =new MyGroupMaterialsEditorNib(context,main);		
        
        view.bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUnFocusExt();	
			}
		});
        
        view.bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// waitstart is paired with a waitstop on both the saved and the failed path of the
				// asynchronous save.
				waitstart();
				DataMaterialTypes.getInstance().save(itemCopy,new MyEvents() {
					public void OnSaved(Object obj){
						// The original takes the copy's values only once the save succeeds; on
						// failure item stays as it was and the copy keeps the user's text for
						// another try.
						item.replaceBy(itemCopy);
						setUnFocusExt();
						waitstop();
					}
					public void OnFail(Object obj){
						waitstop();
						Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
					}	
				});				
			}
		});
        
        view.bDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id of -1 marks a type that was never stored, so there is nothing to delete
				// and the screen just closes.
				if(itemCopy.materialtypeid==-1){
					setUnFocusExt();	
					return;
				}
				String  mess =context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
				MyEvents confirmEvents =new MyEvents() {
        			@Override
     				public void OnTap(Object obj ,String keycode){ 
     					// Only the OK key of the confirmation box starts the delete; any other key
     					// leaves everything unchanged.
     					if(keycode.equals("OK")){
							waitstart();
							DataMaterialTypes.getInstance().delete(item, new MyEvents() {
								@Override
								public void OnFail(Object obj) {
									waitstop();
									Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
								}
								@Override
								public void OnDeleted(Object obj) {
									setUnFocusExt();
									waitstop();
								}
							});
     					}
     				}
    			};
    			dialog_messagebox  box =new dialog_messagebox(context, mess,confirmEvents);
    			box.show();
			}
		});
		
		view.bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Negative ids mean the type is not stored yet, so materials cannot be assigned to
				// it; setMaterialType also disables this button in that case.
				if(itemCopy.materialtypeid<0)return;
				// The chooser is built once and reused; its callback reads the itemCopy field at
				// selection time, so it follows whichever type was set last.
				if(pMyChooseMaterialsView==null){
					pMyChooseMaterialsView =new MyChooseMaterialsView(context, (ViewGroup) mView.getParent(), new MyEvents() {
						@Override
						public void OnSelectChanged(Object obj) {
							final CMaterials item =(CMaterials)obj;
							// The previous type id is kept so a failed save can put it back,
							// leaving the material as it was before the selection.
							final int oldTypeId =item.materialtypeid;
							item.materialtypeid =itemCopy.materialtypeid;
							DataMaterials.getInstance().save(item,new MyEvents() {
								@Override
								public void OnSaved(Object obj) {
									// refresh re-filters the shared DataMaterials list by this
									// group's id, so the reassigned material shows up if it is in
									// that list.
									pMyAdapter.refresh();
								}
								@Override
								public void OnFail(Object obj) {
									item.materialtypeid =oldTypeId;
									Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
								}
							});
						}	
					});
					// Multiple selection is on, so the callback may fire once per picked material,
					// and each pick is saved on its own.
					pMyChooseMaterialsView.mulselection =true;						
				}				
				pMyChooseMaterialsView.setFocusExt(MyGroupMaterialsEditorView.this,true);					
			}
		});
	}

	public void setMaterialType(CMaterialTypes item){
		this.item=item;
		itemCopy =new CMaterialTypes(item);
		if(itemCopy!=null){
			view.tfName.setText(itemCopy.getMaterialtypename());
			// Places the cursor after the last character, e.g. after the fourth for a four-letter
			// name.
			int position = view.tfName.getText().length();
			view.tfName.setSelection(position);
			// Types with a negative id get a disabled, gray Add button; stored types (id 0 or
			// more) get a green, enabled one.
			view.bAdd.setEnabled(itemCopy.materialtypeid>=0);
			view.bAdd.setBackgroundResource(itemCopy.materialtypeid>=0?R.drawable.za_rounded_corner_all_green:R.drawable.za_rounded_corner_all_gray);
			// The adapter and the row listener are created on the first call only; later calls
			// just switch the group shown.
			if(pMyAdapter==null){
				pMyAdapter =new MyAdapter(context);
				view.table.setAdapter(pMyAdapter);
				
		    	view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    		@Override
		    		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		    			// The material editor is created lazily on the popup layer and reused for
		    			// every row tapped.
		    			if(mMyMaterialEditView==null){
		    				mMyMaterialEditView =new MyMaterialsEditView(context,ZScreen.getInstance().getPopup());	
		    			}
		    			CMaterials material =(CMaterials)pMyAdapter.getItem(position);
		    			mMyMaterialEditView.setItem(material);
		    			mMyMaterialEditView.setFocusExt(MyGroupMaterialsEditorView.this,true);
					}
				});		
			}
			// Passes the original item, whose id equals the copy's, so the list shows the
			// materials stored under this type.
			pMyAdapter.setGroup(item);
			pMyAdapter.notifyDataSetChanged();
		}
	}
	
	class MyGroupMaterialsEditorNib{
		public ViewGroup vMain;		
		public ViewGroup bDel ;
		public ViewGroup bSave;
		public ViewGroup bBack;
		public ViewGroup bAdd;
		public 	EditText       	tfName;
		public ListView 	table;
		
		public MyGroupMaterialsEditorNib(Activity context,ViewGroup screen){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates into the inherited mView, which starts GONE and so stays hidden until the
			// screen is shown.
			mView =(ViewGroup)vi.inflate(R.layout.zapos_materials_type_nib, null);
			mView.setVisibility(View.GONE);			
			
			vMain 	   =(ViewGroup)mView.findViewById(R.id.vMain);
			bDel 	   =(ViewGroup) mView.findViewById(R.id.bDel);
			bSave      =(ViewGroup) mView.findViewById(R.id.bSave);
			bBack 	   =(ViewGroup)   mView.findViewById(R.id.bBack);
			bAdd 	   =(ViewGroup)   mView.findViewById(R.id.bAdd);
			
			tfName 		=(EditText) mView.findViewById(R.id.tfName);
			tfName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Every keystroke is written into itemCopy, so the copy must already exist
					// when the user types.
					itemCopy.setMaterialtypename(s.toString());
				}
			});
			table 		=(ListView) mView.findViewById(R.id.table);	

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);			
			mView.setLayoutParams(lp);
			mView.setClickable(true);
			// The view is attached to the given container here, once, when the editor is
			// constructed.
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	
	// ** ------------------------ Adapter  ---------------------------- **//
	MyAdapter pMyAdapter =null;
    class MyAdapter extends BaseAdapter implements Filterable {
        public CMaterialTypes group  =null;	
        private Context context;
        /**
         * Until setGroup runs, this refers to the shared list of all materials, not to a filtered
         * copy.
         */
        List<CMaterials>  listfilter   =null;
        public MyAdapter(Context context) {
            this.context = context;
            // A missing shared list is replaced by an empty one so getCount never meets null.
            listfilter = DataMaterials.getInstance().materials;
            if(listfilter==null) listfilter =new ArrayList<>();
        }

        public void setGroup(CMaterialTypes group){
            this.group =group;
            this.listfilter =new ArrayList<>();
            // A null group or a negative id gives an empty list; for group id 3, only materials
            // with materialtypeid 3 are kept.
            if(this.group!=null && this.group.materialtypeid>=0){
                for(CMaterials item:DataMaterials.getInstance().materials){
                    if(item.materialtypeid==this.group.materialtypeid){
                        this.listfilter.add(item);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Rebuilds the same filtered list as setGroup for the current group, picking up changes in
         * the shared material list.
         */
        public void refresh(){
            this.listfilter =new ArrayList<>();
            if(this.group!=null && this.group.materialtypeid>=0){
                for(CMaterials item:DataMaterials.getInstance().materials){
                    if(item.materialtypeid==this.group.materialtypeid){
                        this.listfilter.add(item);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // Unlike setGroup, this filter searches all materials regardless of group, matching
            // each one through indexOfText.
            final Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A null result or zero matches empties the list instead of keeping the
                    // previous rows.
                    if(results!=null && results.count>0){
                        listfilter = (ArrayList<CMaterials>) results.values;
                        notifyDataSetChanged();
                    }else{
                        listfilter =new ArrayList<>();
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<CMaterials> mList =new ArrayList<>();
                    // The constraint is lowercased before matching, e.g. "Rice" is searched as
                    // "rice".
                    constraint=constraint.toString().toLowerCase();
                    if(DataMaterials.getInstance().materials!=null){
                        for (int i=0;i<DataMaterials.getInstance().materials.size();i++) {
                            CMaterials item = DataMaterials.getInstance().materials.get(i);
                            if(item.indexOfText(constraint.toString())){
                                mList.add(item);
                            }
                        }
                    }
                    results.count = mList.size();
                    results.values = mList;
                    return results;
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            return listfilter.size();
        }

        public Object getItem(int position) {
            return listfilter.get(position);
        }

        public long getItemId(int position){
            // The row id is just the position, so ids change whenever the list is rebuilt.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder =null;
            View row = convertView;
            CMaterials iMaterial = listfilter.get(position);
            // Rows are recycled: a new row stores its view holder in the tag, and a reused row
            // reads it back instead of looking up its views again.
            if(convertView == null){
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate( R.layout.zapos_my_material_cell, null);
                holder.icon 		 = (ImageView)row.findViewById(androidx.media.R.id.icon);
                holder.lbNo 		 = (TextView)row.findViewById(R.id.lbNo);
                holder.lbName 		 = (TextView)row.findViewById(R.id.lbName);
                holder.lbDVT 		 = (TextView)row.findViewById(R.id.lbDVT);
                holder.lbPrice 		 = (TextView)row.findViewById(R.id.lbPrice);
                row.setTag(holder);
                ZScreen.applyScreenSize(row);
            } else{
                holder = (ViewHolder)row.getTag();
            }

            // An empty material number is shown as a placeholder, so "" is displayed as "ID:
            // ______".
            holder.lbNo.setText("ID: "+(iMaterial.getMaterialno().equals("")?"______":iMaterial.getMaterialno()));
            holder.lbName.setText(iMaterial.getMaterialname());
            String unit  =DataUnits.getInstance().getUnitName(iMaterial.unitid);
            // An empty unit name from DataUnits is shown as "___".
            holder.lbDVT.setText(unit.equals("")?"___":unit);
            holder.lbPrice.setText(DBAsync.numberFormat(iMaterial.price));
            // Materials not used by any menu are flagged with a warning
            if(iMaterial.getMenus()==null||iMaterial.getMenus().size()==0){
                holder.icon.setImageResource(R.drawable.za_icon_warning);
                holder.lbName.setTextColor(context.getResources().getColor(R.color.Red));
                holder.lbNo.setTextColor(context.getResources().getColor(R.color.Red));
            }else {
                holder.icon.setImageResource(R.drawable.mk_price_tag);
                holder.lbName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbNo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
            }
            return row;
        }

        class ViewHolder{
            ImageView 	 icon;
            TextView 	 lbGroupName;
            TextView     lbNo;
            TextView 	 lbName;
            TextView 	 lbDVT;
            TextView 	 lbPrice;
        }
    }
    
    /**
     * Both sub-screens are created lazily on first use and then kept for reuse.
     */
    MyMaterialsEditView mMyMaterialEditView =null;
    MyChooseMaterialsView pMyChooseMaterialsView =null;
}
