/*
 * Shows and edits one purchase-proposal bill, on an editable copy so the original stays untouched
 * until a save succeeds. setBill must run before any button is used: it stores the bill, makes
 * billCopy, fills the header and list, and decides which actions are enabled from billCopy's
 * status and the logged-in user. The handlers change only billCopy and call
 * view.setEditChaged(true), which swaps the payment button for the save button. Save, approve and
 * delete go through MyCBills asynchronously between waitstart and waitstop; after a successful
 * save, the original takes the copy's contents and setBill runs again. The inner adapter lists
 * billCopy.details.
 */
package obronor.com.zapos.stores.receive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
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
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.zapos.common.DialogChooseStoreView;
import obronor.com.zapos.stores.MyAddMaterialToBillProposalFormView;
import obronor.com.zapos.stores.dialog.MyChooseMaterialsView;

public class MyBillProposalFormView extends BaseMainView
{

    /**
     * Created on first use by either the material chooser or a row tap, then reused for the life
     * of this view. The delegate given at creation handles every later delete or save request.
     */
    MyAddMaterialToBillProposalFormView pMyAddMaterialToBillProposalFormView;
    /**
     * Created on the first tap of bAdd and reused afterwards.
     */
    MyChooseMaterialsView pMyChooseMaterialsView;
    MyBillProposalFormNib view;

    /**
     * bill is the caller's object; billCopy holds every edit. Both stay null until setBill runs.
     */
    CBill bill = null, billCopy = null;
    /**
     * Set through setEvents and told only about a successful delete.
     */
    MyEvents delegate = null;

    /**
     * Builds the layout through MyBillProposalFormNib, which also adds it to pView, and wires
     * every control. The handlers read the billCopy field when they run, not when they are
     * created, so after each setBill they act on the new copy.
     */
    public MyBillProposalFormView(Activity context, ViewGroup pView)
    {
        super( context );
        this.captionText = "Phi\u00ea\u0301u \u0111\u00ea\u0300 xu\u00e2\u0301t mua ha\u0300ng".toUpperCase();
        view = new MyBillProposalFormNib( context, pView );
        // Back only leaves focus. Unsaved edits to billCopy are not written anywhere.
        view.bBack.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setUnFocusExt();
            }
        } );

        // Delete and Cancel share cancel(). For an unsaved bill it just closes the form; otherwise
        // it asks for confirmation and then deletes.
        view.bDel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        } );

        view.bCancel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        } );

        // Approval asks for confirmation first, because the message warns that the bill can no
        // longer be changed afterwards.
        view.bApply.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new dialog_messagebox( context, "Ha\u0303y ki\u00ea\u0309m tra th\u00f4ng tin tr\u01b0\u01a1\u0301c khi th\u01b0\u0323c hi\u00ea\u0323n! Sau khi \u0111\u00f4\u0300ng y\u0301 ba\u0323n se\u0303 kh\u00f4ng \u0111\u01b0\u01a1\u0323c phe\u0301p thay \u0111\u00f4\u0309i.", new MyEvents()
                {
                    @Override
                    public void OnTap(Object item, String keycode)
                    {
                        // Any key other than "OK" dismisses the dialog and changes nothing.
                        if (keycode.equals( "OK" ))
                        {
                            waitstart();
                            // Approval marks the copy "ON" and records the current account as
                            // approver before saving. If the save fails, billCopy keeps these
                            // values while the original bill does not.
                            billCopy.status = "ON";
                            billCopy.approveid = MyLogin.getInstance().user.accountid;
                            MyCBills.getInstance().save( billCopy, new MyEvents()
                            {
                                @Override
                                public void OnSaved(Object item)
                                {
                                    super.OnSaved( item );
                                    // Copy back into the original first, then rebuild the form
                                    // from it. setBill makes a fresh copy, recomputes status and
                                    // permissions, and hides the save button again.
                                    bill.replaceBy( billCopy );
                                    setBill( bill );
                                    waitstop();
                                }

                                @Override
                                public void OnFail(Object item)
                                {
                                    super.OnFail( item );
                                    waitstop();
                                }
                            } );
                        }
                    }
                } ).show();
            }
        } );
        // Saves the whole copy as it stands. The same success path as approval refreshes the form
        // from the updated original.
        view.bSave.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                waitstart();
                MyCBills.getInstance().save( billCopy, new MyEvents()
                {
                    @Override
                    public void OnSaved(Object item)
                    {
                        super.OnSaved( item );
                        bill.replaceBy( billCopy );
                        setBill( bill );
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object item)
                    {
                        super.OnFail( item );
                        waitstop();
                    }
                } );
            }
        } );
        // No allowEditBill check is made here. Whether this row responds is governed by setBill
        // enabling or disabling vStoreIn.
        view.vStoreIn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Point pt = convertToScreenPoint( new Point( 0, 0 ), view.vStoreIn );
                // The popup is dp200 wide, with its right edge lined up with the right edge of
                // vStoreIn and its top just below it. For example, pt.x 500, width 300 and dp200
                // equal to 400 px give x = 400.
                new DialogChooseStoreView( context, new Point( pt.x + view.vStoreIn.getMeasuredWidth() - (int) mView.getContext().getResources().getDimension( R.dimen.dp200 ), pt.y + view.vStoreIn.getMeasuredHeight() ),
                                           (int) mView.getContext().getResources().getDimension( R.dimen.dp200 ), (int) mView.getContext().getResources().getDimension( R.dimen.dp40 ), new MyEvents()
                {
                    @Override
                    public void OnSelectChanged(Object item)
                    {
                        CStores it = (CStores) item;
                        // Only a different store id marks the form as changed. The label is
                        // refreshed either way.
                        if (billCopy.storeid != it.storeid)
                        {
                            billCopy.storeid = it.storeid;
                            view.setEditChaged( true );
                        }
                        view.lbStoreValue.setText( it.getStorename() );
                    }
                } ).show();
            }
        } );
        view.vTime.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This check repeats the enabled state that setBill gives vTime. The date dialog
                // covers the area of vScreen.
                if (billCopy.allowEditBill())
                {
                    Point pt = convertToScreenPoint( new Point( 0, 0 ), view.vScreen );
                    new DialogCustomDateTime( context, billCopy.getDDMMYYYYTo(), billCopy.getHTo(), billCopy.getMTo(), pt, view.vScreen.getMeasuredWidth(), view.vScreen.getMeasuredHeight(), new MyEvents()
                    {
                        @Override
                        public void OnTap(Object item, String keycode)
                        {
                            // The dialog returns the chosen date-time as the keycode string, and
                            // it is stored unchanged in dateinout.
                            billCopy.dateinout = keycode;
                            view.lbDayValue.setText( keycode );
                            view.setEditChaged( true );
                        }
                    } );
                }
            }
        } );
        view.tfNote.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Comparing first keeps the form from looking edited when setBill fills the field with
            // the copy's own text. If billCopy is still null because setBill has not run, the
            // exception is caught and ignored.
            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    if (!billCopy.getDescriptions().equals( view.tfNote.getText().toString() ))
                    {
                        billCopy.setDescriptions( view.tfNote.getText().toString() );
                        view.setEditChaged( true );
                    }
                }
                catch (Exception e)
                {

                }
            }

        } );

        view.bAdd.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The material chooser opens only when billCopy.allowRemoveBill() holds.
                if (billCopy.allowRemoveBill())
                {
                    if (pMyChooseMaterialsView == null)
                    {
                        pMyChooseMaterialsView = new MyChooseMaterialsView( context, getPopup(), new MyEvents()
                        {
                            @Override
                            public void OnSelectChanged(Object item)
                            {
                                CMaterials materials = (CMaterials) item;

                                // reuse the existing detail line for this material, if any
                                CDetailsBillMaterials data = null;
                                // Matching is by materialid. Picking a material already on the
                                // bill edits its existing line rather than adding a second one.
                                for (CDetailsBillMaterials it : billCopy.details)
                                {
                                    if (it.materialid == materials.materialid)
                                    {
                                        data = it;
                                        break;
                                    }
                                }

                                if (data == null)
                                {
                                    data = new CDetailsBillMaterials( materials );
                                    // A new line starts with price -1. getView hides the price and
                                    // quantity block for any line whose price is below zero.
                                    data.price = -1;
                                }

                                // Only the first creation attaches this delegate. If a row tap
                                // created the dialog first, that handler, which does the same
                                // work, is the one that stays.
                                if (pMyAddMaterialToBillProposalFormView == null)
                                    pMyAddMaterialToBillProposalFormView = new MyAddMaterialToBillProposalFormView( context, (ViewGroup) mView.getParent(), new MyEvents()
                                    {
                                        @Override
                                        public void didDeleteRequet(Object sender)
                                        {
                                            super.didDeleteRequet( sender );
                                            CDetailsBillMaterials it = (CDetailsBillMaterials) sender;

                                            // The list is refreshed and the form marked changed
                                            // only after billCopy has been updated, so the adapter
                                            // reads the new details.
                                            billCopy.remove( it );

                                            pMyAdapterBill.notifyDataSetChanged();
                                            view.setEditChaged( true );

                                        }

                                        @Override
                                        public void didSaveRequest(Object item)
                                        {
                                            super.didSaveRequest( item );
                                            CDetailsBillMaterials it = (CDetailsBillMaterials) item;

                                            billCopy.add( it );

                                            pMyAdapterBill.notifyDataSetChanged();
                                            view.setEditChaged( true );

                                        }
                                    } );
                                pMyAddMaterialToBillProposalFormView.setItem( data );
                                pMyAddMaterialToBillProposalFormView.showFaceIn();
                            }
                        } );
                    }
                    // Shows the chooser over this view. Its selection callback then opens the
                    // add-material dialog for the chosen line.
                    pMyChooseMaterialsView.setFocusExt( MyBillProposalFormView.this, true );
                }
            }
        } );

    }

    /**
     * Only the delete path reports to this delegate.
     */
    public void setEvents(MyEvents delegate)
    {
        this.delegate = delegate;
    }

    void cancel()
    {

        // A negative billid means the bill has never been saved, so there is nothing on the server
        // to delete and the form simply closes.
        if (this.bill.billid < 0)
        {
            hideFaceOut();
            return;
        }

        new dialog_messagebox( context, context.getString( R.string.zapos_are_you_sure_to_delete_this_item ), new MyEvents()
        {
            @Override
            public void OnTap(Object item, String keycode)
            {
                if (keycode.equals( "OK" ))
                {
                    waitstart();
                    // The original bill is deleted, not billCopy. After success the form hides
                    // before the delegate hears about it.
                    MyCBills.getInstance().delete( bill, new MyEvents()
                    {
                        @Override
                        public void OnDeleted(Object item)
                        {
                            super.OnDeleted( item );
                            hideFaceOut();

                            if (delegate != null)
                                delegate.OnDeleted( bill );

                            waitstop();
                        }

                        @Override
                        public void OnFail(Object item)
                        {
                            super.OnFail( item );

                            waitstop();
                        }
                    } );
                }
            }
        } ).show();
    }

    /**
     * While focused, this view listens for material data changes so list rows can re-resolve
     * names, units and warning values. The listener is registered with this view as its owner,
     * which is the key setUnFocusExt uses to remove it.
     */
    @Override
    public void setFocusExt(BaseView b, boolean isCache)
    {
        super.setFocusExt( b, isCache );
        DataMaterials.getInstance().setEvent( context, new MyEvents( this )
        {
            @Override
            public void OnDataChanged(Object item)
            {
                super.OnDataChanged( item );

                if (pMyAdapterBill != null)
                    pMyAdapterBill.notifyDataSetChanged();
            }
        } );
    }

    @Override
    public void setUnFocusExt()
    {
        super.setUnFocusExt();
        // Must pair with the registration in setFocusExt; otherwise the material data keeps a
        // listener tied to a hidden view.
        DataMaterials.getInstance().unEvent( this );
    }


    /**
     * Re-entrant: it runs on first display and again after every successful save or approval. Each
     * run discards the old copy and any unsaved edits.
     */
    public void setBill(CBill bill)
    {
        this.bill = bill;
        this.billCopy = new CBill( bill );

        view.lbDayValue.setText( billCopy.dateinout );
        view.tfNo.setText( billCopy.billno );
        view.tfNote.setText( billCopy.getDescriptions() );
        // Puts the cursor at the end of the note, for example position 12 for a 12-character note.
        int pos = view.tfNote.getText().length();
        view.tfNote.setSelection( pos );

        view.lbStoreValue.setText( CStores.getNameByID( billCopy.storeid ) );
        // The worker name comes from the original bill's workeridinput, which edits never change.
        view.lbWorkerName.setText( CWorkers.getWorkerName( bill.workeridinput ) );

        // A copy with no approver, approveid -1, is shown as "NA" unless it is already "DE". For
        // example, a bill with status "ON" but approveid -1 is shown and saved as "NA". The
        // original bill is not changed.
        if (billCopy.approveid == -1 && !billCopy.status.equals( "DE" ))
            billCopy.status = "NA";

        // Add, store, date and delete permissions all follow the copy's status as adjusted just
        // above.
        view.bAdd.setVisibility( billCopy.allowEditBill() ? View.VISIBLE : View.GONE );
        view.vStoreIn.setEnabled( billCopy.allowEditBill() );
        view.vTime.setEnabled( billCopy.allowEditBill() );
        view.bDel.setEnabled( billCopy.allowRemoveBill() );
        view.iDel.setImageResource( view.bDel.isEnabled() ? R.drawable.za_icon_remove : R.drawable.za_icon_lock );

        // The approve footer appears only when all three hold: the copy is "NA", the user's role
        // is 1 or lower, and the user is not the worker who entered the bill. A user cannot
        // approve their own bill.
        view.vFooterApply.setVisibility( billCopy.status.equals( "NA" ) && MyLogin.getInstance().user.role <= 1 && bill.workeridinput != MyLogin.getInstance().user.accountid ? View.VISIBLE : View.GONE );

        // For "DE" and "ON" the totals label shows the approver's name. For "NA" it shows a fixed
        // label, and the status text depends on whether billid is 0 or above, meaning already
        // saved. Any other status leaves both labels as they were.
        switch (billCopy.status)
        {
            case "DE":
                view.lbTotalsText.setText( CWorkers.getWorkerName( bill.approveid ) );
                view.lbStatus.setText( "\u0110a\u0303 hu\u0309y" );
                break;
            case "NA":
                view.lbTotalsText.setText( "Tra\u0323ng tha\u0301i" );
                view.lbStatus.setText( billCopy.billid >= 0 ? "Ch\u01a1\u0300 duy\u00ea\u0323t" : "Th\u00eam m\u01a1\u0301i" );
                break;
            case "ON":
                view.lbTotalsText.setText( CWorkers.getWorkerName( bill.approveid ) );
                view.lbStatus.setText( "\u0110a\u0303 duy\u00ea\u0323t" );
                break;
        }

        // A freshly loaded copy counts as unchanged, so the payment button shows instead of save.
        view.setEditChaged( false );

        // The adapter and row-click listener are created once. Later calls only hand the adapter
        // the new copy.
        if (pMyAdapterBill == null)
        {
            pMyAdapterBill = new MyAdapterBill( context );
            view.table.setAdapter( pMyAdapterBill );
            view.table.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l)
                {
                    // getView disables rows when the bill cannot be edited, so tapping a locked
                    // row does nothing.
                    if (itemView.isEnabled())
                    {
                        // The adapter lists billCopy.details, so the tapped position indexes the
                        // same list.
                        CDetailsBillMaterials data = billCopy.details.get( i );

                        if (pMyAddMaterialToBillProposalFormView == null)
                            pMyAddMaterialToBillProposalFormView = new MyAddMaterialToBillProposalFormView( context, (ViewGroup) mView.getParent(), new MyEvents()
                            {
                                @Override
                                public void didDeleteRequet(Object sender)
                                {
                                    super.didDeleteRequet( sender );
                                    CDetailsBillMaterials it = (CDetailsBillMaterials) sender;

                                    billCopy.remove( it );

                                    pMyAdapterBill.notifyDataSetChanged();
                                    view.setEditChaged( true );
                                }

                                @Override
                                public void didSaveRequest(Object item)
                                {
                                    super.didSaveRequest( item );
                                    CDetailsBillMaterials it = (CDetailsBillMaterials) item;

                                    billCopy.add( it );

                                    pMyAdapterBill.notifyDataSetChanged();
                                    view.setEditChaged( true );

                                }
                            } );
                        pMyAddMaterialToBillProposalFormView.setItem( data );
                        pMyAddMaterialToBillProposalFormView.showFaceIn();
                    }
                }
            } );
        }

        pMyAdapterBill.setBill( billCopy );
    }


    /**
     * Holds the inflated form and its child views. Its constructor assigns the outer view's mView
     * as a side effect.
     */
    class MyBillProposalFormNib
    {
        public TextView lbCaptionText, lbHeaderText, lbTotalsText, lbStoreValue, lbDayText, lbDayValue, lbWorkerName, lbListText, lbStatus;
        public ViewGroup bBack, bAdd, bSave, bPayment, bDel, main, vStoreIn, vTime, vFooterApply, bApply, bCancel;
        public ImageView iDel;
        public TextView tfNo;
        public EditText tfNote;
        public ListView table;
        public ViewGroup vScreen;

        public MyBillProposalFormNib(Activity context, ViewGroup pView)
        {
            // Inflating with no parent gives the root no layout params, so the full-size
            // RelativeLayout params are set by hand before adding it to pView.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.zapos_bill_proposalform_nib, null );
            lbHeaderText = (TextView) mView.findViewById( R.id.lbHeaderText );
            lbTotalsText = (TextView) mView.findViewById( R.id.lbTotalsText );
            lbStoreValue = (TextView) mView.findViewById( R.id.lbStoreValue );
            lbDayText = (TextView) mView.findViewById( R.id.lbDayText );
            lbDayValue = (TextView) mView.findViewById( R.id.lbDayValue );
            lbWorkerName = (TextView) mView.findViewById( R.id.lbWorkerName );
            lbListText = (TextView) mView.findViewById( R.id.lbListText );
            lbStatus = (TextView) mView.findViewById( R.id.lbStatus );
            bBack = (ViewGroup) mView.findViewById( R.id.bBack );
            bAdd = (ViewGroup) mView.findViewById( R.id.bAdd );
            bSave = (ViewGroup) mView.findViewById( R.id.bSave );
            bPayment = (ViewGroup) mView.findViewById( R.id.bPayment );
            bDel = (ViewGroup) mView.findViewById( R.id.bDel );
            iDel = (ImageView) mView.findViewById( R.id.iDel );
            tfNo = (TextView) mView.findViewById( R.id.tfNo );
            tfNote = (EditText) mView.findViewById( R.id.tfNote );
            table = (ListView) mView.findViewById( R.id.table );
            vScreen = (ViewGroup) mView.findViewById( R.id.vScreen );
            main = (ViewGroup) mView.findViewById( R.id.main );
            vStoreIn = (ViewGroup) mView.findViewById( R.id.vStoreIn );
            vTime = (ViewGroup) mView.findViewById( R.id.vTime );
            vFooterApply = (ViewGroup) mView.findViewById( R.id.vFooterApply );
            bApply = (ViewGroup) mView.findViewById( R.id.bApply );
            bCancel = (ViewGroup) mView.findViewById( R.id.bCancel );

            RelativeLayout.LayoutParams mLayoutParam = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            mView.setLayoutParams( mLayoutParam );
            // A clickable root keeps taps from passing through the form to views underneath it.
            mView.setClickable( true );

            pView.addView( mView );
            ZScreen.applyScreenSize( mView );
        }

        /**
         * Save and payment are mutually exclusive. Exactly one of them is visible after every
         * call.
         */
        public void setEditChaged(boolean chaged)
        {
            bSave.setVisibility( chaged ? View.VISIBLE : View.GONE );
            bPayment.setVisibility( chaged ? View.GONE : View.VISIBLE );
        }
    }


    /**
     * Built lazily on the first setBill and shared by the list and every handler that refreshes
     * it.
     */
    MyAdapterBill pMyAdapterBill = null;

    /**
     * Lists the detail lines of whatever bill setBill gave it, which is always billCopy here, and
     * shows each line's material and how it compares to its warning level.
     */
    class MyAdapterBill extends BaseAdapter
    {
        private Context context;
        public CBill bill = null;

        public MyAdapterBill(Context context)
        {
            this.context = context;
        }

        /**
         * Replacing the bill refreshes the list immediately.
         */
        public void setBill(CBill bill)
        {
            this.bill = bill;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Before any bill is set the list is empty, so getView is not called with a null bill.
            if (bill == null)
                return 0;
            return bill.details.size();
        }

        @Override
        public Object getItem(int position)
        {
            if (bill == null)
                return null;

            return bill.details.get( position );
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Reuses row views through ViewHolder tags, and resolves each line's material from
         * DataMaterials on every bind, so a refresh after a data change picks up new names and
         * units.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {

            CDetailsBillMaterials details = bill.details.get( position );
            ViewHolder holder;
            View vi = convertView;
            if (convertView == null)
            {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                vi = inflater.inflate( R.layout.zapos_item_material_in_bill_proposal_form, null );

                holder.image = (ImageView) vi.findViewById( R.id.imgQueue );
                holder.icon = (ImageView) vi.findViewById( R.id.icon );
                holder.lbMaterialNo = (TextView) vi.findViewById( R.id.lbMaterialNo );
                holder.lbMaterialName = (TextView) vi.findViewById( R.id.lbMaterialName );
                holder.lbQty = (TextView) vi.findViewById( R.id.lbQty );
                holder.lbQtyStart = (TextView) vi.findViewById( R.id.lbQtyStart );
                holder.lbUnitName = (TextView) vi.findViewById( R.id.lbUnitName );

                vi.setTag( holder );
                ZScreen.applyScreenSize( vi );
            }
            else
            {
                holder = (ViewHolder) vi.getTag();
            }

            CMaterials csd = DataMaterials.getInstance().getBy( details );
            // If the material cannot be found, the unit shows "???" and the name shows "______"
            // instead of failing.
            String unit = csd != null ? DataUnits.getInstance().getUnitName( csd.unitid ) : "???";
            holder.lbMaterialNo.setText( details.subcode );
            holder.lbMaterialName.setText( csd != null ? csd.getMaterialname() : "______" );
            holder.lbQtyStart.setText( String.format( "%s", DBAsync.numberFormat( details.price ) ) );
            holder.lbQty.setText( String.format( "+%s", DBAsync.numberFormat( details.quantity ) ) );
            holder.lbUnitName.setText( unit );

            // The quantity badge turns red only when the material has a positive warringvalue
            // lower than the line's price. For example, warringvalue 10 with price 12 is red,
            // while warringvalue 0 or price 8 is green.
            if (csd != null && csd.warringvalue > 0 && csd.warringvalue < details.price)
                holder.lbQty.setBackgroundColor( context.getResources().getColor( R.color.red ) );
            else
                holder.lbQty.setBackgroundColor( context.getResources().getColor( R.color.ZA_COLOR_GREEN ) );

            // Hides the grandparent of the price label for lines whose price is below zero, such
            // as new lines set to -1. INVISIBLE keeps the row's height unchanged.
            ViewGroup main = (ViewGroup) holder.lbQtyStart.getParent().getParent();
            main.setVisibility( details.price >= 0 ? View.VISIBLE : View.INVISIBLE );

            holder.icon.setImageResource( billCopy.allowEditBill() ? R.drawable.za_icon_edit : R.drawable.za_icon_lock );

            // The enabled state set here is what the list's item-click listener checks before
            // opening a line for editing.
            vi.setEnabled( bill.allowEditBill() );

            return vi;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            ImageView image, icon;
            TextView lbMaterialNo, lbMaterialName, lbQty, lbQtyStart, lbUnitName;
        }

    }

}
