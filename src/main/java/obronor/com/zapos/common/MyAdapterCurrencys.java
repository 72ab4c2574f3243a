/*
 * Adapter for a searchable currency list. Each row shows the name and symbol and, when a company
 * is logged in, the exchange rate followed by the company's currency symbol. Rows come from the
 * shared DataCurrencys list when a company and that cache exist, and otherwise from the
 * currencys.txt asset. listfilter holds what is shown; getFilter searches a fuller source and
 * swaps the matches into listfilter, and refresh re-points listfilter at the cache once it is
 * available.
 */
package obronor.com.zapos.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.restaurant.R;
import obronor.com.DBAsync.Base.DBAsync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MyAdapterCurrencys extends BaseAdapter implements Filterable {
    /**
     * Holds the rows on display. getCount, getItem and getView all read this list, and both
     * refresh and a filter pass can replace it.
     */
    List<CCurrencys> listfilter = null;
    /**
     * Holds the full asset-loaded list for searching. It starts as the same object as listfilter
     * and stays null when the cache is used.
     */
    List<CCurrencys> listall = null;
    Context context = null;

    class ViewHolder {
        ImageView imPhoto;
        TextView lbName;
        TextView lbSymbol;
        TextView lbValue;
    }

    public MyAdapterCurrencys(Context context) {
        super();
        this.context = context;
        // With no logged-in company or no loaded cache, the rows are read from the asset.
        // Otherwise listfilter is the cache's own list object.
        if(MyLogin.getInstance().company==null || DataCurrencys.getInstance().currencys==null){
            listfilter = new ArrayList<>();
            listall = listfilter;
            // add to list from the bundled currency asset
            BufferedReader reader = null;
            List<String> lstName = new ArrayList<String>();
            try {
                reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open("currencys.txt"), "UTF-8"));

                // each line: name \t ... \t symbol; duplicate names are skipped
                String mLine;
                while ((mLine = reader.readLine()) != null) {
                    // Only lines with exactly three tab-separated fields count: field 0 is the
                    // name, field 2 is the symbol, and field 1 is ignored. Because split drops
                    // trailing empty fields, "A\tB\t" yields two fields and is skipped.
                    String[] sp = mLine.split("\t");
                    if(sp.length!=3)continue;
                    // The first line with a given name wins and later duplicates are dropped,
                    // found by a linear scan of lstName.
                    if(lstName.indexOf(sp[0])>=0)continue;
                    lstName.add(sp[0]);
                    CCurrencys cCurrency = new CCurrencys(context);
                    cCurrency.currencysymbol = sp[2];
                    cCurrency.setCurrencyname(sp[0]);
                    listfilter.add(cCurrency);
                }
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }else{
            listfilter = DataCurrencys.getInstance().currencys;
        }
    }
    /**
     * Switches to the cache once a company and the cache both exist, which also drops any active
     * filter; otherwise the current rows stay. It notifies the list in both cases so the views
     * redraw.
     */
    public void refresh(){
        if(MyLogin.getInstance().company!=null && DataCurrencys.getInstance().currencys!=null){
            listfilter = DataCurrencys.getInstance().currencys;
        }
        this.notifyDataSetChanged();

    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // listfilter is only replaced on the UI thread.
        return new Filter() {
            @Override
            protected void publishResults(CharSequence sequence,
                                          FilterResults filterResults) {
                // The result is a new list, so the source searched next time is left whole.
                listfilter = (ArrayList<CCurrencys>) filterResults.values;
                MyAdapterCurrencys.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(
                    CharSequence sequence) {
                FilterResults results = new FilterResults();
                ArrayList<CCurrencys> all_item = new ArrayList<CCurrencys>();
                // Matching is a case-insensitive substring test, so "LL" matches "Dollar". An
                // empty query matches every row, which brings back the whole list.
                String searchString = sequence.toString().toLowerCase();
                List<CCurrencys> source = listall;
                // The source is chosen in order: the cache when usable, then listall, then the
                // rows on display.
                if (MyLogin.getInstance().company != null && DataCurrencys.getInstance().currencys != null) {
                    source = DataCurrencys.getInstance().currencys;
                }
                if (source == null) {
                    source = listfilter;
                }
                int count = source.size();
                for (int i = 0; i < count; i++) {
                    CCurrencys product = source.get(i);
                    if (product.getCurrencyname().toLowerCase().indexOf(searchString.toString()) >= 0) {
                        all_item.add(product);
                    }
                }
                results.count = all_item.size();
                results.values = all_item;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CCurrencys objects = listfilter.get(position);

        ViewHolder holder = null;
        // A cell is inflated and scaled by ZScreen.applyScreenSize only when new. Recycled cells
        // reuse the ViewHolder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.my_currency_cell, null);

            holder.imPhoto = (ImageView) convertView.findViewById(R.id.imPhoto);
            holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
            holder.lbSymbol = (TextView) convertView.findViewById(R.id.lbSymbol);
            holder.lbValue = (TextView) convertView.findViewById(R.id.lbValue);
            ZScreen.applyScreenSize(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Hide the photo
        holder.imPhoto.setVisibility(View.GONE);
        holder.lbName.setText(objects.getCurrencyname());
        holder.lbSymbol.setText(objects.currencysymbol);

        // With no company the rate text is cleared, which also stops a recycled cell from showing
        // an earlier row's value.
        if(MyLogin.getInstance().company!=null) {
            holder.lbValue.setText(DBAsync.numberFormat(objects.exchangerate) + " " + MyLogin.getInstance().company.getCurrencysymbol());
        }else{
            holder.lbValue.setText("");
        }
        // The company's own currency is drawn orange-red when its id is non-negative and matches.
        // Other rows are set back to black so that recycled cells lose the highlight.
        if(objects.currencyunitid>=0 && MyLogin.getInstance().company!=null && objects.currencyunitid==MyLogin.getInstance().company.currencyunitid){
            holder.lbName.setTextColor(Color.rgb(194,64,0));
        }else{
            holder.lbName.setTextColor(Color.rgb(0,0,0));
        }

        return convertView;
    }

}
