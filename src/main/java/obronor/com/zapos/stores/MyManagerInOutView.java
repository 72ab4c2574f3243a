/*
 * Hosts three pages in a pager behind a tab bar: tab 0 holds MyManagerInputView, tab 1
 * MyManagerExportView and tab 2 MyManagerMaterialsView. Each child view is built lazily into its
 * own page container. A tap on a tab moves the pager without animation and calls onReloadData,
 * which creates the matching child view if needed and gives it focus. refresh forwards to the
 * current tab's child and aligns the pager with the tab again. The tab bar's index is the shared
 * state that picks the page in both paths.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.zapos.common.MyTopBarView;

///////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////
public class MyManagerInOutView extends BaseMainView
{
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	MyManagerInputView	 	mMyManagerInputView=null;
	/**
	 * Each child view is created on the first visit to its tab and kept for later visits.
	 */
	MyManagerExportView	 	mMyManagerExportView=null;
	MyManagerMaterialsView  mMyManagerMaterialsView=null;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	MyTopBarView mMyTopBarView;
	
	class MyManagerInOutNib 
	{
		/**
		 * Index i is the container for tab i, matching the order of the addPage calls in the
		 * constructor.
		 */
		public ViewGroup[] pages = new ViewGroup[3];
		public MyViewPager mViewPager;
		ViewPagerAdapter    mPagerAdapter;
		
		/**
		 * Builds three full-size rounded containers as the pager's pages and shows page 0 first.
		 * Child views are added into these containers later, not here.
		 */
		public MyManagerInOutNib( Activity context,ViewGroup screen) {
			mView = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_in_out_nib, null);
			
			mViewPager   =  (MyViewPager)     	mView.findViewById(R.id.mViewPager);
			
			RoundedCornerLayout p1 = new RoundedCornerLayout(context);
			p1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pages[0] = p1;
			
			RoundedCornerLayout p2 = new RoundedCornerLayout(context);
			p2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pages[1] = p2;
			
			RoundedCornerLayout p3 = new RoundedCornerLayout(context);
			p3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pages[2] = p3;
			
	        mPagerAdapter= new ViewPagerAdapter(pages); 
        	mViewPager.setAdapter(mPagerAdapter);
        	mViewPager.setCurrentItem(0,false);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			mView.setClickable(true);
			screen.addView(mView);
			
			ZScreen.applyScreenSize(mView);
		}
	}
	MyManagerInOutNib view;
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public MyManagerInOutView(final Activity context,ViewGroup screen)
	{
		super(context);
		isDialog=false;
			
		view = new MyManagerInOutNib(context,screen);
		
		///////////////////////////////////////////////////////////////////////////
		captionText = context.getString(R.string.zapos_import_export).toUpperCase();
		
		mMyTopBarView = new MyTopBarView(context,new MyEvents() {
			@Override
			public void OnTap(Object object, String keycode) 
			{
				super.OnTap(object, keycode);
				// keycode carries the tab index as decimal text. Text that is not a number makes
				// parseInt throw.
				int index = Integer.parseInt(keycode);
				// The pager moves only when the tapped tab differs from the current page, but
				// onReloadData runs even for the current tab.
				if(index!= view.mViewPager.getCurrentItem()) {
					view.mViewPager.setCurrentItem(index,false);
				}
				onReloadData();
			}		
		});
		
		// Pages are added in pager order, so the tab index and the pager index agree.
		mMyTopBarView.addPage(mView.findViewById(R.id.vTabInput), R.drawable.za_rounded_corner_top_left_focus);
		mMyTopBarView.addPage(mView.findViewById(R.id.vTapOutput), R.drawable.za_rounded_corner_none_focus);
		mMyTopBarView.addPage(mView.findViewById(R.id.vTapMaterials), R.drawable.za_rounded_corner_top_right_focus);
		mMyTopBarView.setFocus(0);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onTapM() 
	{
		super.onTapM();
		
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void refresh() 
	{
		super.refresh();
		// Any index other than 1 or 2 falls through to the input page. A child that was never
		// created is not refreshed, but the pager still moves.
		int index =  mMyTopBarView.getIndex();
		
		if(index==1) {
			if(mMyManagerExportView!=null)
				mMyManagerExportView.refresh();
			
   			view.mViewPager.setCurrentItem(1,false);
		} else if(index==2) {
			if( mMyManagerMaterialsView!=null)
				mMyManagerMaterialsView.refresh();
			
   			view.mViewPager.setCurrentItem(2,false);
		}else 
		{
			if( mMyManagerInputView!=null)
				mMyManagerInputView.refresh();
			
   			view.mViewPager.setCurrentItem(0,false);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onReloadData() 
	{
		int index = mMyTopBarView.getIndex();
		
		// While the "QLKHO" lock warning is shown, no child view is created or focused.
		if(showWarringLocked("QLKHO")){
			return ;
		}
		
		// Registers this view for material data changes. The handler adds nothing beyond the base
		// behaviour.
		DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
			@Override
			public void OnDataChanged(Object data) {
				super.OnDataChanged(data);
			}
		});
		
		// A child is built into pages[index] on first use. setFocusExt is called on every reload,
		// with no parent view given.
		if(index==1) {
   			if(mMyManagerExportView==null)  mMyManagerExportView  = new MyManagerExportView(context, view.pages[1]);
   			mMyManagerExportView.setFocusExt(null, false);
		} else if(index==2) {
   			if(mMyManagerMaterialsView==null)  mMyManagerMaterialsView = new MyManagerMaterialsView(context, view.pages[2]);
   			mMyManagerMaterialsView.setFocusExt(null, false);
		}else  {
   			if(mMyManagerInputView==null) mMyManagerInputView = new MyManagerInputView(context, view.pages[0]);
   			mMyManagerInputView.setFocusExt(null, false);
		}
	}
	

}
