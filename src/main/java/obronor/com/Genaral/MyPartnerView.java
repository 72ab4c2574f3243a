/*
 * Full-screen list of partners with a back button and an add button, built from a common layout.
 * The nib inflates that layout into the inherited mView, attaches it to the given screen and keeps
 * references to its parts. The add button and row clicks both open a single MyPartnerEditView on
 * the popup layer, created when first needed. Its listener refreshes the partner adapter after a
 * save or a delete. The adapter and its click handler are created on the first onReloadData call.
 */
package obronor.com.Genaral;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyPartnerEditView;
import obronor.com.zapos.common.MyAdapterPartners;

public class MyPartnerView extends BaseMainView {

	/**
	 * Holds the child views of the inflated layout; building it also attaches the layout to the
	 * screen.
	 */
	class MyUnitsNib {
		public TextView		lbHeaderText;
		public TextView		lbCaptionText;
		public TextView		lbListText;
		public ViewGroup 	bLeft,bAdd;
		public ListView table;
		
		public MyUnitsNib(final Activity context, final ViewGroup screen)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Assigns the outer view's mView, so the nib must be built before anything uses mView.
			mView = (ViewGroup) inflater.inflate(R.layout.my_ui_common_nib, null);
			lbHeaderText = (TextView)mView.findViewById(R.id.lbHeaderText);
			lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
			lbListText = (TextView) mView.findViewById(R.id.lbListText);
			bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
			bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
			table = (ListView) mView.findViewById(R.id.table);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			// A clickable root takes the touches itself, so they do not reach views beneath this
			// full-screen layer.
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	
	MyUnitsNib view;
	public MyPartnerView(final Activity context, final ViewGroup screen)
	{
		super(context);
		captionText  = context.getString(R.string.zapos_for_partner);
		view   = new MyUnitsNib(context, screen);
		view.bLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back button only gives up focus; the view stays attached to the screen.
				setUnFocusExt();
			}
		});
		
		view.bAdd.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A new, unsaved partner goes to the editor, which opens through setFocusExt with
				// this view, whereas a row click opens it with showFaceIn.
				CPartners p = new CPartners(context);
				// The editor is built once, by whichever click comes first, and then shared by the
				// add button and the rows, so both use the same refresh listener.
				if(mMyPartnerEditView == null)
					mMyPartnerEditView = new MyPartnerEditView(MyPartnerView.this.context,ZScreen.getInstance().getPopup(),new MyEvents()
					{
						@Override
						public void OnDeleted(Object arg)
						{
							super.OnDeleted(arg);
							mMyAdapterPartners.refresh();
						}
						@Override
						public void OnSaved(Object arg)
						{
							super.OnSaved(arg);
							mMyAdapterPartners.refresh();
						}
					});
				mMyPartnerEditView.setPartner(p);
				mMyPartnerEditView.setFocusExt(MyPartnerView.this, false);
			}
		});
	}
	@Override
	public void onReloadData() 
	{
		// Only the first call binds the adapter; later calls leave the list as it is.
		if(mMyAdapterPartners == null)
		{
			mMyAdapterPartners = new MyAdapterPartners(context);
			view.table.setAdapter(mMyAdapterPartners);
			view.table.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id)
				{
					// The row object comes back from the ListView, which reads it from the bound
					// adapter.
					final CPartners p = (CPartners)l.getItemAtPosition(position);
					if(mMyPartnerEditView == null)
						mMyPartnerEditView = new MyPartnerEditView(MyPartnerView.this.context, ZScreen.getInstance().getPopup(), new MyEvents()
						{
							@Override
							public void OnDeleted(Object arg)
							{
								super.OnDeleted(arg);
								mMyAdapterPartners.refresh();
							}
							@Override
							public void OnSaved(Object arg)
							{
								super.OnSaved(arg);
								mMyAdapterPartners.refresh();
							}
						});
					mMyPartnerEditView.setPartner(p);
					mMyPartnerEditView.showFaceIn();
				}
	    	});
		}
	}
	MyAdapterPartners mMyAdapterPartners = null;
	MyPartnerEditView mMyPartnerEditView = null;
}
