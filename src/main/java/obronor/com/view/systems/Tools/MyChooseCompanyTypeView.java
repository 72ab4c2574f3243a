/*
 * Shows a full-screen, searchable list of company types fetched from the server, and reports the
 * one the user taps. setFocus slides the panel in and, once the animation ends, posts the load
 * runnable, which calls onReloadData. On first use onReloadData downloads and parses the list,
 * then calls bindData; when a list is already held, it calls bindData at once. bindData builds the
 * adapter, whose filter narrows the list to names containing the search text, and the search box's
 * watcher refilters on every edit. A tap passes the chosen filtered item to the
 * EventSelectedChanged listener and closes the panel through setUnFocusExt.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import obronor.com.events.EventDownload;
import obronor.com.events.EventSelectedChanged;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;
import obronor.com.view.register.data.CompanyType;
import obronor.com.view.register.data.MyComs;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;

public class MyChooseCompanyTypeView extends BaseMainView {
    /**
     * Null until the first bindData; the search watcher checks it, so typing before the list
     * arrives does nothing.
     */
    MyChooseCompanyTypeView.MyAdapter pMyAdapter=null;
    /**
     * The parsed server response, kept after the first successful download so later opens rebind
     * it without another request.
     */
    MyComs pMyComs=null;
    EventSelectedChanged event;
    public MyChooseCompanyTypeView(final Activity _context, ViewGroup view, EventSelectedChanged _event) {
        super(_context);
        event=_event;
        mView=(ViewGroup) ((LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.zapos_folder_popup_search, null);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin=0;
        lp.topMargin=0;
        mView.setLayoutParams(lp);
        view.addView(mView);
        // Every touch on the backdrop is consumed by returning true, so it never reaches views
        // beneath; lifting the finger closes the panel.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MyChooseCompanyTypeView.this.setUnFocusExt();
                }
                return true;
            }
        });
        EditText search=(EditText) mView.findViewById(R.id.tfTextSearch);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(pMyAdapter!=null){
                    // Filtering is not applied on this call; the list changes only when
                    // publishResults swaps in the new listfilter.
                    pMyAdapter.getFilter().filter(s.toString());
                }

            }


        });
    }

    @Override
    public void setFocus() {
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
        mView.clearAnimation();
        // The data load is started from onAnimationEnd, so the list is filled only after the
        // slide-in completes.
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.slide_in_right);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The load is posted with a 10 ms delay, so it runs on a later pass of the
                // main-thread queue rather than inside the animation callback.
                Handler myHandler = new Handler();
                myHandler.postDelayed(load, 10);
            }
        });
        mView.setAnimation(animation);
    }

    @Override
    public void setUnFocus() {
        // Only a visible panel is animated out, so repeated calls do not replay the slide-out.
        if (mView.getVisibility() == View.VISIBLE) {
            mView.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_out_right);
            mView.setAnimation(animation);
            mView.setVisibility(View.GONE);
        }
    }

    Runnable load=new Runnable(){
        public void run(){
            // Any exception from onReloadData or bindData is swallowed here, so it never escapes
            // the posted runnable.
            try {
                onReloadData();
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Each call builds a fresh adapter over the full list and reapplies the text currently in
     * the search box.
     */
    void bindData(){
        ListView listview=(ListView) mView.findViewById(R.id.lst_list);
        pMyAdapter=new MyChooseCompanyTypeView.MyAdapter(context, pMyComs);
        listview.setAdapter(pMyAdapter);
        EditText search=(EditText) mView.findViewById(R.id.tfTextSearch);
        // Without this, a reopened panel would list every item while the box still held earlier
        // text.
        pMyAdapter.getFilter().filter(search.getText().toString());
        listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
                if(event!=null){
                    // position indexes listfilter, the filtered list the user sees, so the item
                    // matches the tapped row even while a search is active.
                    event.onEventSelected(pMyAdapter.listfilter.get(position));
                }
                MyChooseCompanyTypeView.this.setUnFocusExt();
            }

        });
    }

    @Override
    public void onReloadData() {
        if(pMyComs!=null){
            bindData();
        }else{
            // Callbacks for the download; onFinish parses and binds, onError shows a toast, and
            // onStart is ignored.
            EventDownload pEvent = new EventDownload(){
                @Override
                public void onFinish(String strJson) {
                    try {
                        if (strJson != null && strJson != "" && strJson != null) {
                            MyComs pData = IClass.gson().fromJson(strJson, MyComs.class);
                            // If parsing fails the error is reported and pMyComs stays null, so
                            // the next reload downloads again.
                            pMyComs=pData;
                            bindData();
                        }
                    } catch (Exception err) {
                        onError(err.toString());
                    }
                }
                @Override
                public void onError(final String Message) {
                    Until.showToast(context, Message);
                }
                @Override
                public void onStart(String strJson) {
                }
            };
            // The request appends the RES_COMSTYPELIST action and the logged-in session's keycode
            // as query parameters to the server address held by MyLogin.
            DoServerUrl downloadJson = new DoServerUrl(context,MyLogin.getInstance().getServer()+"?"+"action=RES_COMSTYPELIST&keycode="+MyLogin.getInstance().keycode,pEvent);
            downloadJson.run();
        }
    }

    /**
     * list holds every item and listfilter the subset currently shown.
     */
    class MyAdapter extends BaseAdapter implements Filterable {
        private Context context;
        List<CompanyType> list=null;
        List<CompanyType> listfilter=null;
        public MyAdapter(Context c,MyComs data){
            super();
            this.context=c;
            // Both fields start as the same list object, so all items show until the first filter
            // result replaces listfilter.
            listfilter=list=data.list;
        }

        private Filter filter=null;
        @Override
        public Filter getFilter() {
            // The filter is created on first request and reused, so every filter call goes through
            // one Filter instance.
            if (filter == null) filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // publishResults runs on the UI thread, so listfilter is replaced there and
                    // the ListView redraws from the new list.
                    listfilter = (List<CompanyType>)results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<CompanyType> FilteredArrList = new ArrayList<CompanyType>();
                    // Matching is a case-insensitive substring test on name; an empty constraint
                    // matches every item because indexOf of an empty string returns 0. Example:
                    // "caf" matches "Cafe" since "cafe".indexOf("caf") is 0.
                    constraint = constraint.toString().toLowerCase();
                    // performFiltering runs on a worker thread and only reads list, which is never
                    // reassigned after construction.
                    for (int i = 0; i < list.size(); i++) {
                        CompanyType dataNames = list.get(i);
                        if (dataNames.name.toLowerCase().indexOf(constraint.toString())>=0) {
                            FilteredArrList.add(dataNames);
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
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
            // The id is the row's position in the filtered list, not a field of CompanyType.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=convertView;
            ViewHolder holder=null;
            final CompanyType tempCat=listfilter.get(position);
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that tag, and applyScreenSize runs only on fresh rows.
            if(row==null){
                holder=new ViewHolder();
                LayoutInflater inflater=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row=inflater.inflate(R.layout.res_item_2line, null);
                holder.image=(ImageView) row.findViewById(R.id.imgQueue);
                TextView txtID=(TextView) row.findViewById(R.id.txtID);
                txtID.setVisibility(View.GONE);
                holder.lbName=(TextView) row.findViewById(R.id.lbName);
                holder.txtLine2=(TextView) row.findViewById(R.id.txtLine2);
                holder.txtNumIndex=(TextView) row.findViewById(R.id.txtNumIndex);
                row.setTag(holder);
                ZScreen.applyScreenSize(row);
            }else{
                holder= (ViewHolder)convertView.getTag();
            }
            holder.image.setImageResource(R.drawable.mk_qa_bg);
            holder.lbName.setText(tempCat.name);
            holder.txtLine2.setText(tempCat.note);
            // Shows the zero-based position within the filtered list, so numbering restarts from 0
            // after each search.
            holder.txtNumIndex.setText(""+position);
            return row;
        }

        class ViewHolder
        {
            ImageView image;
            TextView lbName;TextView txtLine2;TextView txtNumIndex;
        }
    }
}
