/*
 * Landscape product-management screen with a menu manager list in vMid and an editor pane in
 * vContent. On the first reload the manager view is created and focused. Selecting an entry picks
 * an editor by the entry's type: menu item, menu group or category. That editor is created once in
 * the shared editor pane, loaded with the entry and focused. Each editor reports changes through
 * OnDataChanged, which reloads the manager list so it shows the edit.
 */
package obronor.com.landscape;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.products.MyCategoriesEditView;
import obronor.com.zapos.products.MyManagerMenusView;
import obronor.com.zapos.products.MyMenuGroupEditView;
import obronor.com.zapos.products.MyMenuView;
import obronor.com.zapos.products.MyProductEditView;

public class MyIpadProductsView extends BaseMainView{
	MyIpadProductsNib view;
	
	class MyIpadProductsNib{
		public ViewGroup vMid;
		public ViewGroup vContent;
		public MyIpadProductsNib(Activity context, ViewGroup parent){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_landscape_layout_products_nib, null);
			vMid   = (ViewGroup) mView.findViewById(R.id.vMid);
			vContent = (ViewGroup) mView.findViewById(R.id.vContent);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp);
			mView.setClickable(true);
			parent.addView(mView);
			ZScreen.applyScreenSize(mView);
			// split the width: editor 32%, menu list 68%
			ViewGroup.LayoutParams lp1 = vContent.getLayoutParams();
			// With a 1000 px parent, the editor pane gets 320 px and the list gets 680 px. An
			// unmeasured parent gives both panes zero width.
			lp1.width = (int)(parent.getMeasuredWidth() * 0.32);
			vContent.setLayoutParams(lp1);
			ViewGroup.LayoutParams lp2 = vMid.getLayoutParams();
			lp2.width = (int)(parent.getMeasuredWidth() * 0.68);
			vMid.setLayoutParams(lp2);
		}
	}
	MyManagerMenusView mMyManagerMenusView;
	MyMenuView myMenuView;
	MyProductEditView mMyProductEditView;
	MyMenuGroupEditView mMyMenuGroupEditView;
	MyCategoriesEditView mMyCategoriesEditView;
	public MyIpadProductsView(Activity context, ViewGroup parent) {
		super(context);
		isDialog = false;
		view = new MyIpadProductsNib(context, parent);
	}
	@Override
	public void onReloadData() {
		super.onReloadData();
		if(mMyManagerMenusView == null)	{
			mMyManagerMenusView = new MyManagerMenusView(context, view.vMid, new MyEvents(){
				@Override
				public void OnSelectChanged(Object _sender) {
					super.OnSelectChanged(_sender);
					// Each type is tested separately. A sender of any other type is ignored, and
					// the current editor is left as it is.
					if(_sender instanceof CMenuItems){
						if(mMyProductEditView  == null) {
							// All three editors share vContent. Each is built on first use only,
							// and later selections reuse the same instance with the new entry.
							mMyProductEditView = new MyProductEditView(context, view.vContent, new MyEvents(){
								@Override
								public void OnDataChanged(Object _sender) {
									super.OnDataChanged(_sender);
									// Any saved change in this editor reloads the whole manager
									// list through the outer field, so its rows match the edited
									// entry.
									mMyManagerMenusView.onReloadData();
								}
							});
							mMyProductEditView.setGoBack(false);
						}
						mMyProductEditView.setMenu((CMenuItems) _sender);
						mMyProductEditView.focus();   
						
					}
					if(_sender instanceof CMenuGroups){
						if(mMyMenuGroupEditView  == null)   {
							mMyMenuGroupEditView = new MyMenuGroupEditView(context, view.vContent, new MyEvents(){
								@Override
								public void OnDataChanged(Object _sender) {
									super.OnDataChanged(_sender);
									mMyManagerMenusView.onReloadData();
								}
							});
							mMyMenuGroupEditView.setGoBack(false);
						}
						mMyMenuGroupEditView.setGroup((CMenuGroups) _sender);
						mMyMenuGroupEditView.focus();
					}
					
					if(_sender instanceof CCategories){
						if(mMyCategoriesEditView  == null)  {
							mMyCategoriesEditView = new MyCategoriesEditView(context, view.vContent, new MyEvents(){
								@Override
								public void OnDataChanged(Object _sender) {
									super.OnDataChanged(_sender);
									mMyManagerMenusView.onReloadData();
								}
							});
							mMyCategoriesEditView.setGoBack(false);
						}
						mMyCategoriesEditView.setGroup((CCategories) _sender);
						mMyCategoriesEditView.focus();
					}
				} 
			});
			mMyManagerMenusView.focus();
		}
	} 
}
