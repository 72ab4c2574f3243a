/*
 * Shows a full-screen customer picker that slides in over a given container and hands the chosen
 * customer back through a MyEvents callback. The inner layout holder inflates the popup, assigns
 * it to the inherited mView and adds it to the screen hidden. setFocusExt slides it in and loads
 * the list once the animation ends, while setUnFocusExt hides it. The adapter shows only unlocked
 * customers from the shared DataCustomers instance, narrows them by the search text through a
 * Filter, and refreshes when that data reports a change. Picking a row, pressing add (which passes
 * a newly constructed CCustomers), closing, or lifting a touch on the backdrop all hide the popup.
 */
package obronor.com.zapos.customers;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;

import java.util.ArrayList;
import java.util.List;

public class MyCustomersSearchView extends BaseMainView {


    MyAdapter pMyAdapter = null;
    MyCustomersSearchNib view;
    MyEvents event;

    public MyCustomersSearchView(Activity context, ViewGroup screen, MyEvents event) {
        super(context);

        this.isDialog = true;
        this.event = event;
        // The holder must be built before mView is used below, because its constructor is what
        // assigns mView.
        view = new MyCustomersSearchNib(context, screen);
        // Returning true consumes each touch that reaches the popup's root, so it does not fall
        // through to views underneath; lifting a finger there closes the popup.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setUnFocusExt();
                }
                return true;
            }
        });
        view.tfTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before the first bind there is no adapter, so typing does nothing; after that,
                // each edit re-runs the filter with the whole current text.
                if(pMyAdapter!=null)  pMyAdapter.getFilter().filter(s.toString());
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the listener a freshly constructed customer rather than a list entry, then
                // closes.
                CCustomers customer = new CCustomers(context);
                if(event!=null) event.OnSelectChanged(customer);
                setUnFocusExt();
            }
        });
        view.bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });

    }

    //Hình thức show lên 1 dạng dialog
    @Override
    public void setFocusExt(BaseView currentView, boolean requireInit) {
        // Does nothing if the popup is already visible, so repeated calls neither restart the
        // animation nor reload.
        if(this.mView.getVisibility()==View.GONE) {
            mView.setVisibility(View.VISIBLE);
            mView.bringToFront();
            mView.clearAnimation();
            final Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The list loads only after the slide-in finishes; posting with a 10 ms delay
                    // runs the load on a later pass of the main loop rather than inside the
                    // animation callback.
                    new Handler()
                        .postDelayed(load, 10);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mView.setAnimation(in);
        }
    }

    @Override
    public void setUnFocusExt() {
        // The slide-out animation is attached only when the popup is showing; visibility becomes
        // GONE either way.
        if(this.mView.getVisibility()==View.VISIBLE) {
            mView.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mView.setAnimation(anim);
        }
        mView.setVisibility(View.GONE);

    }

    class MyCustomersSearchNib {
        ViewGroup bAdd;
        ViewGroup bClose;
        EditText tfTextSearch;

        public MyCustomersSearchNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Assigns the outer class's mView. Because it is inflated without a parent, its layout
            // params are set by hand below before it is added to screen.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_folder_popup_search, null);
            mView.setVisibility(View.GONE);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bClose = (ViewGroup) mView.findViewById(R.id.bClose);
            tfTextSearch = (EditText) mView.findViewById(R.id.tfTextSearch);

            RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * Each call builds a new adapter and registers a new change listener on the shared
     * DataCustomers instance, so the list reflects the data as it is when the popup opens.
     */
    void bind() {

        final ListView list_view = (ListView) mView.findViewById(R.id.lst_list);
        pMyAdapter = new MyAdapter(context, DataCustomers.getInstance());
        DataCustomers.getInstance().setEvent(list_view.getContext(), new MyEvents() {
            @Override
            public void OnDataChanged(Object o) {
                super.OnDataChanged(o);

                final EditText search = (EditText) mView.findViewById(R.id.tfTextSearch);
                // On a data change the current search text is applied again: non-empty text
                // rebuilds the unlocked list and re-filters, while empty text shows every unlocked
                // customer.
                if (!search.getText().toString().equals("")) {
                    pMyAdapter.setData(DataCustomers.getInstance(), search.getText().toString());
                }else{
                    pMyAdapter.setData(DataCustomers.getInstance());
                } //Fillter data lại
            }
        });

        list_view.setAdapter(pMyAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            // argument position gives the index of item which is clicked
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // Position indexes listfilter, the list the adapter is showing, so the click
                // returns the filtered entry, not the entry at that position in the full data.
                if(event!=null) event.OnSelectChanged(pMyAdapter.listfilter.get(position));
                setUnFocusExt();
            }
        });


    }
    @Override
    public void onReloadData() {
        bind();
    }
    //Nạp lại dữ liệu
    Runnable load = new Runnable() {
        @Override
        public void run() {
            // Any exception from the reload is discarded, leaving the list as it was.
            try {
                onReloadData();
            }catch (Exception ex) { }
        }
    };

    /**
     * listfilter is what the list displays: it starts as every unlocked customer and is replaced,
     * not edited, by setData and by filter results.
     */
    class MyAdapter extends BaseAdapter  implements Filterable {
        Context context = null;
        DataCustomers data = null;
        List<CCustomers> listfilter = null;
        public MyAdapter(Context context, DataCustomers data) {
            this.context = context;
            this.data = data;
            listfilter = new ArrayList<>();
            //Chỉ hiện khách hàng chưa bị khóa
            if (data.customers!=null) for (CCustomers o : data.customers) {
                if(!o.locked) {
                    listfilter.add(o);
                }

            }

        }

        public void setData(DataCustomers data){
            this.data = data;
            listfilter = new ArrayList<>();
            if (data.customers!=null) for (CCustomers o : data.customers) {
                if(!o.locked) {
                    listfilter.add(o);
                }

            }
            this.notifyDataSetChanged();
        }

        /**
         * The unlocked list is built at once but without a notify; the filtered result replaces it
         * when the Filter publishes.
         */
        public void setData(DataCustomers data,String text){
            this.data = data;
            listfilter = new ArrayList<>();

            if (data.customers!=null) for (CCustomers o : data.customers) {
                if(!o.locked) {
                    listfilter.add(o);
                }

            }

            getFilter().filter(text);
        }
        Filter filter = null;
        @Override
        public Filter getFilter() {
            if (filter != null) return filter;
            // One Filter is built on the first call and reused afterwards. The Filter class runs
            // performFiltering on a worker thread and publishResults on the UI thread.
            filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the list built on the worker thread, then redraws.
                    listfilter = (List<CCustomers>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<CCustomers> FilteredArrList = new ArrayList<CCustomers>();
                    // The search text is lowercased, and each unlocked customer is kept when
                    // indexOfText reports a match; typing "An", for example, tests "an" against
                    // every unlocked customer in data order.
                    String str = constraint.toString().toLowerCase();

                    if (data.customers!=null) for (int i=0; i<data.customers.size(); i++) {
                        CCustomers n = data.customers.get(i);
                        if(!n.locked) {
                            boolean isInFilter = n.indexOfText(str.toString());
                            if (isInFilter) {
                                FilteredArrList.add(n);
                            }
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
        public Object getItem(int pos) {
            return listfilter.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CCustomers n = listfilter.get(position);
            //Kiem tra de tai lai view len
            final ViewHolder holder;
            // Rows are recycled: a row is inflated and its TextViews cached in a ViewHolder only
            // when the ListView has no row to reuse; a reused row's holder comes back from its
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.a1_zapos_item_contacts, null);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtPhone = (TextView) convertView.findViewById(R.id.txtPhone);
                holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lbName.setText(n.getFullname());
            // Concatenating with an empty string turns the phone value into text for setText.
            holder.txtPhone.setText("" + n.getTelephone());
            holder.txtAddress.setText(n.getAddress());
            return convertView;
        }


        class ViewHolder {
            TextView lbName;
            TextView txtPhone;
            TextView txtAddress;
        }
    }
}
