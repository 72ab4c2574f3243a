/*
 * Shows the logged-in company's parts as groups of an expandable list, with each part's workers as
 * the children, and opens edit popups for them. onReloadData registers a listener on the shared
 * DataParts singleton, and the wait indicator runs from the connection start until the data
 * changes or the load fails. On each data change the adapter is refilled from DataParts and every
 * group is expanded. didSelectChanged is the single entry point for editing: worker rows, part
 * edit buttons, the header add button and each part's add button all pass their item to it. It
 * creates the two edit popups once, reuses them, and refreshes the list when a popup reports a
 * save or delete.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataParts;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyPartEditView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerAccView extends BaseMainView {
	MyManagerAccNib view;
	
	public MyManagerAccView(final Activity context, ViewGroup screen) {
		super(context);
		
		captionText = context.getString(R.string.zapos_account_manager).toUpperCase();
		
		view = new MyManagerAccNib(context,screen);
		
		view.bLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUnFocusExt();
			}
		});
		
		view.bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception while building the new part is ignored, so the tap then opens
				// nothing; the new part is tied to the logged-in company's id.
				try {
					CParts acc = new CParts(context);
					acc.companyid = MyLogin.getInstance().company.companyid;
					didSelectChanged(acc);
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	@Override
	public void onReloadData() {
		// Passing this to MyEvents links the handler to this screen; the overrides below only add
		// the wait indicator and list updates on top of the base handling.
		DataParts.getInstance().setEvent(context,new MyEvents(this){
			@Override
			public void OnStartConnectToServer(Object obj) {
				super.OnStartConnectToServer(obj);
				waitstart();
			}
			@Override
			public void OnDataChanged(Object obj) {
				super.OnDataChanged(obj);
				// The adapter and the child click listener are built on the first data change
				// only; later changes reuse them and just refill the adapter.
				if(mMyAdapters == null) {
					mMyAdapters = new MyAdapters(context);
					view.table.setAdapter(mMyAdapters);
					view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
							CWorkers user = (CWorkers) mMyAdapters.getChild(groupPosition, childPosition);
							didSelectChanged(user);
							// Returning false reports the click as not consumed, leaving default
							// list handling in place after the popup opens.
							return false;
						}
					});
				}
				// The list is refilled before reading the group count, so the expand loop sees the
				// current number of parts.
				mMyAdapters.refresh();
				int gcount = mMyAdapters.getGroupCount();
				// The loop runs i from 1 to gcount and expands i-1, so indices 0 to gcount-1 are
				// expanded; with 3 parts it expands groups 0, 1 and 2.
				for (int i = 1; i <= gcount; i++) {
					view.table.expandGroup(i-1);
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
	
	@Override
	public void refresh() {
		super.refresh();
		DataParts.getInstance().refresh();
	}
	

	/**
	 * Dispatches on the runtime type: a CWorkers opens the user popup and a CParts opens the part
	 * popup. Any other object, including null, opens nothing.
	 */
	void didSelectChanged(Object item) {
		if (item instanceof CWorkers) {
			CWorkers user = (CWorkers)item;
			// The popup is built on first use in the shared popup container; later calls reuse it
			// and only swap in the new user.
			if (mMyUserEditView == null)
				mMyUserEditView = new MyUserEditView(context, ZScreen.getInstance().getPopup(), new MyEvents(){@Override
				public void OnDeleted(Object obj) {
					super.OnDeleted(obj);
					mMyAdapters.notifyDataSetChanged();
				};
				@Override
				public void OnSaved(Object obj) {
					super.OnSaved(obj);
					mMyAdapters.notifyDataSetChanged();
				};});
					
			mMyUserEditView.setUser(user);
			mMyUserEditView.setFocusExt(this,true);
		}
		if (item instanceof CParts) {
			CParts part = (CParts)item;
			if (mMyPartEditView == null)
				mMyPartEditView = new MyPartEditView(context, ZScreen.getInstance().getPopup(), new MyEvents(){
					@Override
					public void OnSaved(Object obj) {
						super.OnSaved(obj);
						mMyAdapters.notifyDataSetChanged();
					};
					@Override
					public void OnDeleted(Object obj) {
						super.OnDeleted(obj);
						mMyAdapters.notifyDataSetChanged();
					}
				});
					
			mMyPartEditView.setPart(part);
			mMyPartEditView.setFocusExt(this,false);
		}
	}
	
	
	
	/**
	 * All three stay null until first needed: the adapter until the first data change, the popups
	 * until the first selection of their type.
	 */
	MyAdapters mMyAdapters = null;
	MyPartEditView mMyPartEditView = null;
	MyUserEditView mMyUserEditView = null;
	
	/**
	 * Groups are the company's parts in DataParts order, children are each part's workers list,
	 * and rows are bound through cached view holders.
	 */
	class MyAdapters extends  BaseExpandableListAdapter {
		Context context;
		List<CParts> parts = new ArrayList<CParts>();
		
		
		public MyAdapters(Context context) {
			this.context = context;
		}
		
		/**
		 * Keeps only parts whose companyid equals the logged-in company's id. It does not notify
		 * the list itself; callers rely on the expandGroup calls or a later notify to redraw.
		 */
		public void refresh() {
			parts.clear();
			for (CParts part : DataParts.getInstance().parts) {
				if(part.companyid == MyLogin.getInstance().company.companyid)
					parts.add(part);
			}
		}
		
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (parts == null) return null;
			return parts.get(groupPosition).workers.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids come from the worker's accountid, which together with hasStableIds lets
			// the list keep row identity across refreshes; a missing child gives -1.
			CWorkers child = (CWorkers) getChild(groupPosition, childPosition);
			if (child != null)
				return child.accountid;
			else
				return -1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CWorkers cur = (CWorkers) getChild(groupPosition, childPosition);
			ViewUserHolder holder;  
			
			
			// Views are inflated and looked up only once per row; the holder is stored in the tag
			// so that recycled rows skip findViewById.
			if (convertView == null) {  
				holder = new ViewUserHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				convertView = inflater.inflate(R.layout.zapos_user_cell, null);
				
				holder.lbFullName = (TextView)convertView.findViewById(R.id.lbFullName);
				holder.lbRoleName = (TextView)convertView.findViewById(R.id.lbRoleName);
				holder.lbUserName = (TextView)convertView.findViewById(R.id.lbUserName);
				holder.lbTelephone = (TextView)convertView.findViewById(R.id.lbTelephone);
				holder.imPhoto = (ImageView)convertView.findViewById(R.id.imPhoto);
				
				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);  
			} else {  
				holder = (ViewUserHolder) convertView.getTag();
			}  
			
			holder.lbFullName.setText(cur.fullname);
			// A worker is drawn as locked (lock icon, red name) if islock is 1, the email is empty
			// or the role is negative; otherwise the user icon and normal colours are used. Both
			// branches set every colour because recycled rows keep the previous row's colours.
			if(cur.islock == 1 || cur.email.equals("") || cur.role < 0 ) {
				holder.imPhoto.setImageResource(R.drawable.za_icon_lock);
				holder.lbFullName.setTextColor(Color.RED);
				holder.lbRoleName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
				holder.lbUserName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
				holder.lbTelephone.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
				
			} else {

				holder.imPhoto.setImageResource(R.drawable.mk_user);
				holder.lbFullName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
				holder.lbRoleName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
				holder.lbUserName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
				holder.lbTelephone.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
			}
			holder.lbRoleName.setText(cur.getRoleText(context));
			holder.lbUserName.setText(cur.email);
			holder.lbTelephone.setText(cur.telephone);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (parts == null) return 0;
			// A part with no workers list counts as having zero children rather than failing.
			if (parts.get(groupPosition).workers == null) return 0;
			return parts.get(groupPosition).workers.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (parts == null) return null;
			return parts.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			if (parts == null) return 0;
			return parts.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are plain positions, so a part's id changes if parts before it are
			// removed.
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final CParts part = (CParts) getGroup(groupPosition);
			ViewPartHolder holder;  
			if (convertView == null) {  
				holder = new ViewPartHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				convertView = inflater.inflate(R.layout.zapos_part_header_cell, null);
				
				holder.lbName = (TextView)convertView.findViewById(R.id.lbName);
				holder.bEdit = (ViewGroup)convertView.findViewById(R.id.bEdit);
				holder.bAdd = (ViewGroup)convertView.findViewById(R.id.bAdd);
				holder.imPhoto = (ViewGroup)convertView.findViewById(R.id.imPhoto);
				
				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);  
			} else {  
				holder = (ViewPartHolder) convertView.getTag();
			}  
			
			// The part travels in the button's tag, and the listeners are set again on every bind,
			// so a recycled header row always acts on the part it currently shows.
			holder.bEdit.setTag(part);
			holder.bEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					didSelectChanged(v.getTag());
				}
			});
			
			holder.bAdd.setTag(part);
			holder.bAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() instanceof CParts) {
						CParts part = (CParts) v.getTag();
						// Only a part with a non-negative partid gets a new worker; the worker
						// inherits that part's company and part ids before the edit popup opens.
						if (part.partid >= 0) {
							CWorkers user = new CWorkers(context);
							user.companyid = part.companyid;
							user.partid = part.partid;
							didSelectChanged(user);
						}
					}
				}
			});
			
			holder.lbName.setText(part.getPartname());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class ViewUserHolder {  
			TextView lbFullName;
			TextView lbRoleName;
			TextView lbUserName;
			TextView lbTelephone;
			
			ImageView imPhoto;
		} 
		
		class ViewPartHolder {  
			TextView lbName;	
			ViewGroup bAdd;
			ViewGroup bEdit;
			ViewGroup imPhoto;
		} 
	}
	
	
	/**
	 * Inflates the screen layout into the inherited mView, stretches it to fill its parent, adds
	 * it to the given container and then scales it for the screen size.
	 */
	class MyManagerAccNib {
		public TextView lbCaptionText;
		public ViewGroup bLeft;
		public ViewGroup bAdd;
		public TextView lbListText;
		public ExpandableListView table;
		
		public MyManagerAccNib(Activity context, ViewGroup screen) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_manager_acc_nib,null);
			
			lbCaptionText = (TextView)mView.findViewById(R.id.lbCaptionText);
			bLeft = (ViewGroup)mView.findViewById(R.id.bLeft);
			bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
			table = (ExpandableListView)mView.findViewById(R.id.table);
			
			RelativeLayout.LayoutParams lp_full = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp_full);
			// Being clickable makes the root take touches, so they do not reach views beneath it
			// in the container.
			mView.setClickable(true);
			screen.addView(mView);
			
			ZScreen.applyScreenSize(mView);
		}
	}
}
