/*
 * Shows the wallet (account) manager screen: a list of wallets with balances, an add button and
 * the overall balance. onReloadData registers a DataWallet event unless the locked warning for
 * "THUCHI" is shown. That event's OnDataChanged calls bind and then stops the wait indicator.
 * refresh starts that indicator and asks DataWallet to sync from the server. The add button and
 * each row's edit button open one shared MyWalletEditView. Tapping a row opens a
 * MyTimelineMoneyInOutView for that wallet, and a CNotesMoney picked there opens
 * MyMoneyKeyNotesView. These child views are created on first use and kept in fields.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerWalletsView extends BaseMainView {


    /**
     * Holds the inflated layout and its widgets, which bind and the constructor use.
     */
    MyManagerWalletsNib view;
    /**
     * The editor, timeline and note views are built on first use and then reused for later
     * wallets.
     */
    MyWalletEditView pMyWalletEditView = null;
    MyTimelineMoneyInOutView pMyTimelineMoneyInOutView = null;
    MyMoneyKeyNotesView pMyNoteEditorView = null;
    MyAdapter pMyAdapter = null;


    public MyManagerWalletsView(Activity _context, ViewGroup _root) {
        super(_context);
        this.isDialog = false;
        this.captionText = _context.getString(R.string.zapos_account_manager).toUpperCase();
        // Inflating the layout also adds it to _root and sets the inherited mView.
        view = new MyManagerWalletsNib(_context, _root);
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyManagerWalletsView.this.onTapM();
            }
        });
    }

    /**
     * Used both for adding, with a fresh CWallets from onTapM, and for editing, with a row's
     * wallet. Focus is set before the item is loaded into the editor.
     */
    void open(CWallets _item){
        if (pMyWalletEditView == null) {
            pMyWalletEditView = new MyWalletEditView(context, ZScreen.getInstance().getPopup());
        }
        pMyWalletEditView.setFocusExt(MyManagerWalletsView.this, true);
        pMyWalletEditView.set(_item);
    }

    @Override
    public void onTapM() {
        super.onTapM();
        this.open(new CWallets(this.context));
    }



    @Override
    public void onReloadData() {

        // When the locked warning is shown, no event is registered, so bind is not reached through
        // this path.
        if (this.showWarringLocked("THUCHI")) {
            return;
        }

        // On success the list and balance are rebound before the wait indicator stops. On failure
        // only the indicator stops, and the list keeps what it last showed.
        DataWallet.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object data) {
                super.OnDataChanged(data);
                bind();
                waitstop();

            }

            @Override
            public void OnFail(Object data) {
                super.OnFail(data);
                waitstop();
            }
        });

    }

    @Override
    public void refresh() {
        super.refresh();
        // The wait indicator started here is stopped by the OnDataChanged or OnFail handler
        // registered in onReloadData.
        this.waitstart();
        DataWallet.getInstance().startSynFromServer();

    }

    class MyManagerWalletsNib {
        public ViewGroup line;
        public ViewGroup topView;
        public TextView lbHeaderText;
        public TextView lbCaptionText;
        public TextView lbListText;
        public TextView lbBalanceValue;
        public ViewGroup bAdd;
        public ListView table;
        public ImageView logo;


        /**
         * Inflates the manager layout, looks up its widgets, sizes it to fill the parent and adds
         * it to root. It is clickable so touches on its empty areas are taken by this screen.
         */
        public MyManagerWalletsNib(Activity context, ViewGroup root) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This assigns the outer view's inherited mView. The note editor later uses this
            // view's parent as its container.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_manager_wallets_nib, null);
            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbListText = (TextView) mView.findViewById(R.id.lbListText);
            lbBalanceValue = (TextView) mView.findViewById(R.id.lbBalanceValue);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            table = (ListView) mView.findViewById(R.id.table);
            logo = (ImageView) mView.findViewById(R.id.logo);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(param);
            mView.setClickable(true);
            root.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * The first call creates the adapter and the row-tap handler. Later calls only make the
     * adapter reload DataWallet's list.
     */
    void bind() {
        if (this.pMyAdapter == null) {
            this.pMyAdapter = new MyAdapter(context);
            view.table.setAdapter(this.pMyAdapter);
            view.table.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int postion, long arg3) {
                    try {
                        // The position indexes the adapter's current list, which may be filtered,
                        // so it matches the row on screen. Any exception here is ignored and
                        // nothing opens.
                        CWallets item = MyManagerWalletsView.this.pMyAdapter.listfilter.get(postion);
                        if (MyManagerWalletsView.this.pMyTimelineMoneyInOutView == null) {
                            // The timeline view and its selection callback are created once, on
                            // the first row tap, and reused for every later wallet.
                            MyManagerWalletsView.this.pMyTimelineMoneyInOutView = new MyTimelineMoneyInOutView(MyManagerWalletsView.this.context, ZScreen.getInstance().getPopup(),new MyEvents(){
                                @Override
                                public void OnSelectChanged(Object data) {
                                    super.OnSelectChanged(data);
                                    if(data instanceof CNotesMoney){
                                        if(MyManagerWalletsView.this.pMyNoteEditorView==null){
                                            // The note editor is added to the parent of this
                                            // screen's view, not to the ZScreen popup used for the
                                            // other child views.
                                            MyManagerWalletsView.this.pMyNoteEditorView = new MyMoneyKeyNotesView(MyManagerWalletsView.this.context,(ViewGroup)MyManagerWalletsView.this.mView.getParent());
                                        }
                                        MyManagerWalletsView.this.pMyNoteEditorView.setItem((CNotesMoney) data);
                                        MyManagerWalletsView.this.pMyNoteEditorView.setFocusExt(MyManagerWalletsView.this,true);
                                    }
                                }
                            });
                        }

                        MyManagerWalletsView.this.pMyTimelineMoneyInOutView.setWallet(item);
                        MyManagerWalletsView.this.pMyTimelineMoneyInOutView.setFocusExt(MyManagerWalletsView.this, true);
                    } catch (Exception ex) {

                    }
                }


            });
        } else {
            this.pMyAdapter.refresh();
        }
        // The header shows DataWallet's overall balance with the company currency symbol. Rows
        // instead show each wallet's currency name.
        this.view.lbBalanceValue.setText(DBAsync.numberFormat(DataWallet.getInstance().getBalance()) + MyLogin.getInstance().company.getCurrencysymbol());
    }

    /**
     * listfilter points straight at DataWallet's wallets list until a filter publishes its own
     * ArrayList.
     */
    class MyAdapter extends BaseAdapter implements Filterable {

        List<CWallets> listfilter = null;
        private Context context;

        public MyAdapter(Context _context) {
            this.context = _context;
            listfilter = DataWallet.getInstance().wallets;
        }

        /**
         * Points back to the full DataWallet list, which drops any active filter.
         */
        public void refresh(){
            this.listfilter = DataWallet.getInstance().wallets;
            this.notifyDataSetChanged();
        }

        @Override
        public android.widget.Filter getFilter() {
            return new android.widget.Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
                    listfilter = (List<CWallets>) results.values;
                    MyAdapter.this.notifyDataSetChanged();
                }

                @Override
                protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
                    android.widget.Filter.FilterResults results = new android.widget.Filter.FilterResults();
                    ArrayList<CWallets> FilteredArrList = new ArrayList<CWallets>();
                    CharSequence str = constraint.toString().toLowerCase();
                    for (int i = 0; i < DataWallet.getInstance().wallets.size(); i++) {
                        CWallets data =  DataWallet.getInstance().wallets.get(i);
                        if (data.getAccountname().toLowerCase().indexOf(str.toString()) >= 0) {
                            FilteredArrList.add(data);
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                    return results;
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
            // The row position is used as the id, so ids change when the list is filtered or
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CWallets rowdata =listfilter.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.zapos_item_money_account_edit, null);
                holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
                holder.btnEdit = (ViewGroup) convertView.findViewById(R.id.btnEdit);
                holder.lbBalance = (TextView) convertView.findViewById(R.id.lbBalance);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            holder.lbName.setText(rowdata.getAccountname());
            // Shows the wallet's formatted totals followed by the name of its currency unit.
            holder.lbBalance.setText(DBAsync.numberFormat(rowdata.totals) + CCurrencys.getNameByID(rowdata.currencyunitid));
            holder.btnEdit.setTag(rowdata);
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CWallets item = (CWallets) v.getTag();
                        MyManagerWalletsView.this.open(item);
                    } catch (Exception ex) {

                    }
                }
            });
            rowdata.fillIcon(holder.imgQueue);
            return convertView;
        }

        class ViewHolder {
            ImageView imgQueue;
            TextView lbName;
            TextView lbBalance;
            ViewGroup btnEdit;
        }
    }
}
