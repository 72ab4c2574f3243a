/*
 * Edits one category in a full-size panel that is inflated hidden into the given screen container.
 * The panel shows the category name, the part it is limited to and a list of its menu groups with
 * their count. Save copies the typed name into the category and saves it through MyMenus. On
 * success it either passes the result to the delegate or closes the panel. Delete asks for
 * confirmation before removing a stored category, and closes the panel at once for one not yet
 * stored. setGroup must run before any button is tapped, because save, delete and part choice all
 * read group, which starts as null.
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChoosePart;

import java.util.ArrayList;
import java.util.List;

public class MyCategoriesEditView extends BaseMainView {
    MyCategoriesEditNib view;
	CCategories group=null;
	MyEvents delegate=null;
	
	
	/**
	 * Only wires the listeners here; none of them touches group until it is clicked.
	 */
	public MyCategoriesEditView(final Activity context,ViewGroup screen,final MyEvents events) {
		super(context);
		captionText=context.getString(R.string.zapos_categories).toUpperCase();
		delegate=events;
		view = new MyCategoriesEditNib(context,screen);
		view.bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				setUnFocusExt();
			}
		});
		view.bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the name is read from the screen at save time; the part id was already
				// written into group when it was chosen.
				group.setCategoriesname(MyCategoriesEditView.this.view.tfName.getText().toString());
				// The wait indicator started here is stopped in both callbacks, so it clears
				// whether the save succeeds or fails.
				waitstart();
				MyMenus.getInstance().save(mView.getContext(),group, new MyEvents() {
					@Override
					public void OnSaved(Object result) {
						super.OnSaved(result);
						// With a delegate, the panel stays open and the delegate handles the saved
						// result; without one, the panel closes itself.
						if(delegate!=null){
							delegate.OnDataChanged(result);
						}else{
							setUnFocus();
						}
						waitstop();
					}
					@Override
					public void OnFail(Object msg) {
						super.OnFail(msg);
						waitstop();
						Until.showToast(context, context.getString(R.string.zapos_failure_please_do_it_again));
					}
				});
			}
		});
		view.vSharePart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The top-left of the part box in screen coordinates, moved down by its height,
				// anchors the dialog just below the box; a box at y=200 that is 50 high opens it
				// at y=250, with the box's width.
				Point pt=convertToScreenPoint(new Point(0,0),MyCategoriesEditView.this.view.vSharePart);
				DialogChoosePart dlg=new DialogChoosePart(context,
						new Point(pt.x,pt.y+MyCategoriesEditView.this.view.vSharePart.getMeasuredHeight()),
						MyCategoriesEditView.this.view.vSharePart.getMeasuredWidth(),
						(int)context.getResources().getDimension(R.dimen.dp45),
						new MyEvents() {
							@Override
							public void  OnSelectChanged(Object reference) {
								CParts data=(CParts)reference;
								// Choosing the current part again changes nothing; a new choice
								// only updates group and the label, and is stored on the next
								// Save.
								if(group.partid!=data.partid){
									group.partid=data.partid;
									MyCategoriesEditView.this.view.lbByPartName.setText(data.getPartname());
								}
							}
						}
				);
				dlg.show();
			}
		});
		view.bDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A negative id means the category was never stored, so nothing is deleted and the
				// panel just closes.
				if(group.getCategoriesid()<0){
					setUnFocus();
				}else{
					String question=context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                    MyEvents callback=new MyEvents() {
						@Override
						public void OnTap(Object reference, String Key) {
							// Only the "OK" key starts the delete; any other key does nothing
							// here.
							if(Key.equals("OK")){
								waitstart();
								MyMenus.getInstance().delete(mView.getContext(),group, new MyEvents() {
									@Override
									public void OnDeleted(Object result) {
										super.OnDeleted(result);
										setUnFocus();
										waitstop();
									}
									@Override
									public void OnFail(Object msg) {
										super.OnFail(msg);
										waitstop();
										Until.showToast(context, context.getString(R.string.zapos_failure_please_do_it_again));
									}
								});
							}
						}
					};
					new dialog_messagebox(context, question, callback).show();
				}
			}
		});
	}
	@Override
	public void onTapM() {
		super.onTapM();
		// Opens the group editor on a fresh CMenuGroups rather than an existing group.
		open(new CMenuGroups(context));
	}


	/**
	 * False swaps the back icon and disables the button; true only re-enables it and leaves the
	 * current icon as it is.
	 */
	public void setGoBack(boolean Switch){
		if(!Switch){
			ImageView buttonIcon=view.bBack.findViewById(R.id.icon);
			buttonIcon.setImageResource(R.drawable.za_icon_calevents);
		}		
		view.bBack.setEnabled(Switch);
	}
	public void setGroup(CCategories Group){
		// Passing the same instance or null is ignored, so re-setting the category being edited
		// does not overwrite the text typed into the name field.
		if(group!=Group&&Group!=null){
			group=Group;
			view.tfName.setText(group.getCategoriesname());
			// A part id of -2 shows the locked text and -1 shows the all text; any other id is
			// looked up by CParts.getNameByID.
			if(group.partid==-2){
				view.lbByPartName.setText(context.getString(R.string.zapos_locked));
			}else if(group.partid==-1){
				view.lbByPartName.setText(context.getString(R.string.zapos_all));
			}else{
				view.lbByPartName.setText(CParts.getNameByID(group.partid));
			}
			// For any role above 0, the part label is greyed, disabled and marked with a lock
			// icon; nothing here reverses this for a later category.
			if(MyLogin.getInstance().user.role>0){
				view.lbByPartName.setTextColor(Color.GRAY);
				view.lbByPartName.setEnabled(false);
				view.imgIcon.setImageResource(R.drawable.za_icon_lock);
			}
			bindData();
		}
	}

	/**
	 * Created on first use and then reused, with no events listener, in the shared popup
	 * container.
	 */
	MyMenuGroupEditView pMyMGroupsEditorView=null;
	void open(CMenuGroups cus){
		if(pMyMGroupsEditorView==null){
			pMyMGroupsEditorView=new MyMenuGroupEditView(context,ZScreen.getInstance().getPopup(),null);
		}
		pMyMGroupsEditorView.setFocusExt(this,true);
		pMyMGroupsEditorView.setGroup(cus);
	}

	MyAdapter pMyAdapter=null;
	/**
	 * The adapter and click listener are set up once; later calls swap the data in the same
	 * adapter.
	 */
	void bindData(){
		if(pMyAdapter==null){
			pMyAdapter=new MyAdapter(context,MyMenus.getInstance(),group);
			view.table.setAdapter(pMyAdapter);
			view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					CMenuGroups rGroup = (CMenuGroups) pMyAdapter.getItem(i);
					open(rGroup);
				}
			});
		}else{
			pMyAdapter.setData(MyMenus.getInstance(),group);
		}
		// Shows the row count after binding, e.g. a category with 4 groups gives the group-list
		// text followed by " (4)".
		view.lbGroupText.setText(context.getString(R.string.zapos_group_list)+" ("+pMyAdapter.getCount()+")");
	}
	/**
	 * With no category the list holds every group in MyMenus; a stored category (id 0 or above)
	 * shows its own groups; an unsaved one shows an empty list.
	 */
	class MyAdapter extends BaseAdapter implements Filterable {
		List<CMenuGroups> listfilter=null;
		private Context context;
		public MyAdapter(Context context, MyMenus data,CCategories rGroup) {
			this.context = context;
			if(rGroup==null){
				listfilter=data.groups;
			}else{
				if(rGroup.getCategoriesid()>=0) {
					listfilter = rGroup.groups;
				}
			}
			if(listfilter==null){
				listfilter=new ArrayList<>();
			}
		}

		public void setData(MyMenus data, CCategories rGroup){
			// Cleared first so an unsaved category ends with a fresh empty list, not the previous
			// category's groups.
			listfilter=null;
			if(rGroup==null){
				listfilter=data.groups;
			}else{
				if(rGroup.getCategoriesid()>=0) {
					listfilter = rGroup.groups;
				}
			}
			if(listfilter==null){
				listfilter=new ArrayList<>();
			}
			notifyDataSetChanged();

		}
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The filtered list replaces the shown list until setData runs again.
					listfilter = (List<CMenuGroups>) results.values ;
					notifyDataSetChanged();
				}
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults oReturn = new FilterResults();
					ArrayList<CMenuGroups> results = new ArrayList<>();

					// Searches every group in MyMenus, not just this category's list, and keeps
					// names containing the lowercased constraint.
					CharSequence $filterString = constraint.toString().toLowerCase();
					for(int i=0;i<MyMenus.getInstance().groups.size();i++){
						CMenuGroups rGroup = MyMenus.getInstance().groups.get(i);
						if(rGroup.getGroupname().indexOf($filterString.toString())>=0) {
							results.add(rGroup);
						}
					};
					oReturn.count = results.size();
					oReturn.values = results;

					return oReturn;
				}
			};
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
			// Ids are row positions, so they change whenever the list changes.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			final CMenuGroups obj =this.listfilter.get(position);
			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				view = inflater.inflate(R.layout.a1_zapos_item_menu, null); 
				holder.photo =  view.findViewById(R.id.photo);
				holder.edit = view.findViewById(R.id.bEditAdd);
				holder.txtID =  view.findViewById(R.id.txtID);
				holder.lbName=  view.findViewById(R.id.lbName);
				holder.txtStatus = view.findViewById(R.id.txtStatus);
				holder.txtPrice = view.findViewById(R.id.txtPrice);
				ZScreen.applyScreenSize(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Each field is set on every bind, because a recycled row still holds the values of
			// the group it last showed.
			holder.edit.setImageResource(R.drawable.za_icon_arrow);
			holder.lbName.setText(obj.getGroupname());
			holder.txtID.setText("");
			holder.txtStatus.setText("");
			// The price slot is used to show the group's count in brackets.
			holder.txtPrice.setText("("+obj.count+")");
			// The first menu item with a photo gives the group's thumbnail
			CMenuItems rMenu = null;
			if(obj.menuitems!=null){
				for(CMenuItems argument : obj.menuitems) {
					if(!"".equals(argument.photoname)){
						rMenu=argument;
						break;
					}
				}
			}
			if(rMenu!=null){
				// If loading fails, loadPhoto itself shows the no-photo image instead of whatever
				// image the recycled view already had.
				try {
					rMenu.loadPhoto(holder.photo);
				}catch (Exception e){

				}
			}else{
				// With no candidate item, the row shows the no-photo icon and not the recycled
				// row's old picture.
				holder.photo.setImageResource( R.drawable.za_icon_nophoto);
			}
			return view;  
		}
		class ViewHolder {  
			ImageView photo;
			ImageView edit;
			TextView txtID;
			TextView lbName;
			TextView txtStatus;
			TextView txtPrice;
		}
	}

	/**
	 * Inflates the editor layout hidden, sized to fill its parent and clickable so taps on it do
	 * not reach views underneath. It stores the layout in the inherited mView, which the save and
	 * delete calls use for their context, and adds it to the screen.
	 */
	class MyCategoriesEditNib {
		public TextView lbNameText;
		public EditText tfName;
		public TextView lbByPartName;
		public TextView lbGroupText;
		public EditText tfNo;

		public ViewGroup vSharePart;
		public ViewGroup bDel;
		public ViewGroup bBack;
		public ViewGroup bSave;
		public ListView table;
		public  ImageView imgIcon;

		public MyCategoriesEditNib(Activity context, ViewGroup screen) {
			mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.zapos_editor_cat_group, null);
			mView.setVisibility(View.GONE);

			lbNameText = (TextView) mView.findViewById(R.id.lbNameText);

			lbByPartName = (TextView) mView.findViewById(R.id.lbByPartName);
			lbGroupText = (TextView) mView.findViewById(R.id.lbGroupText);
			bDel = (ViewGroup) mView.findViewById(R.id.bDel);
			bBack = (ViewGroup) mView.findViewById(R.id.bBack);
			bSave = (ViewGroup) mView.findViewById(R.id.bSave);

			vSharePart = (ViewGroup) mView.findViewById(R.id.vSharePart);

			table = (ListView) mView.findViewById(R.id.table);
			imgIcon = mView.findViewById(R.id.imgIcon);

			tfName = (EditText) mView.findViewById(R.id.tfName);

			RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(pr);
			mView.setClickable(true);

			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
}
