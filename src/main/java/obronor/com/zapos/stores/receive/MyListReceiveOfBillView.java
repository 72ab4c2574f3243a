/*
 * Shows the child bills of one bill in an expandable list, grouped by day with the newest day
 * first, with an optional text filter and a scan action. The outer view inflates its layout
 * through MyManagerInputNib in its constructor and wires two buttons that launch ScanActivity once
 * a bill is set. setBill then passes the bill to the adapter, expands every group and shows or
 * hides the warning view. The adapter keeps two lists: groups holds every day, and fillters is
 * either that same list or a filtered copy rebuilt from it. Every insert goes through add, which
 * places the bill in groups and then reapplies textFilter so that fillters stays in step.
 */
package obronor.com.zapos.stores.receive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.scaner.ScanActivity;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyListReceiveOfBillView extends BaseMainView {

    /**
     * One day header with its bills, where dayname is the dd/MM/yyyy string and bills is kept
     * newest first by add. bills starts as null, so a list must be assigned before clear or add is
     * called; getGroup and getGroupFilter do this.
     */
    class DayBillInGroup
    {
        public String dayname;
        public List<CBill> bills = null;
        public DayBillInGroup()
        {

        }
        /**
         * Removes only the first bill whose billno matches. The break stops the for-each loop
         * right after the removal, which also avoids a ConcurrentModificationException.
         */
        public void clear(CBill that)
        {
            for( CBill item : bills)
            {
                if(item.billno.equals(that.billno)) {
                    bills.remove(item);
                    break;
                }
            }
        }
        /**
         * When a bill with the same billno is already in the day, it is updated in place.
         * Otherwise the new bill is inserted after every bill dated later than it: i counts those
         * bills, so for times 10:00, 09:00 and 08:00 a new 09:30 bill gets i = 1 and lands second.
         */
        public void add(CBill that)
        {
            int i = 0;
            for (CBill item : bills) {
                if (item.billno.equals(that.billno)) {
                    item.replaceBy(that);
                    return;
                }
                if (that.getDateinout().before(item.getDateinout())) {
                    i++;
                }
            }
            bills.add(i,that);

        }
    }
    class MyAdapterReceiveBills extends BaseExpandableListAdapter {
        public MyAdapterReceiveBills(Context context) {
            this.context = context;
            this.groups = new ArrayList();
            this.fillters = this.groups;
            textFilter = "";
        }

        private Context context;
        /**
         * Every day group, sorted newest first; setFilter rebuilds the filtered list from this
         * one.
         */
        private List<DayBillInGroup> groups;
        /**
         * The list the view actually shows. With no filter it is the same list object as groups;
         * with a filter it is a separate list of day groups sharing the same CBill objects.
         */
        private List<DayBillInGroup> fillters;
        /**
         * Rebuilds from scratch by dropping all groups and adding each child of bill.Bills through
         * add, so duplicate billno values collapse into one entry and any current textFilter is
         * reapplied. A null bill or null Bills leaves the list empty.
         */
        public void setBill(CBill bill)
        {
            this.groups = new ArrayList();
            this.fillters = this.groups;
            if(bill == null || bill.Bills == null)
            {
                notifyDataSetChanged();
                return;
            }
            for(CBill cbill:bill.Bills)
            {
                add(cbill);
            }
            notifyDataSetChanged();
        }
        /**
         * Returns the group named day, creating it when it is missing. A new group is inserted
         * before the first existing group with an earlier date, which keeps the list newest first;
         * when no group is earlier it goes at the end. Both day and every dayname must parse as
         * dd/MM/yyyy for this comparison.
         */
        DayBillInGroup getGroup(String day)
        {
            for(DayBillInGroup g : this.groups)
            {
                if(g.dayname.equals(day))
                    return g;
            }
            // newest day first
            Date newdate = DBAsync.dateFromString(day,"dd/MM/yyyy");
            DayBillInGroup newGroup = new DayBillInGroup();
            newGroup.dayname = day;
            newGroup.bills = new ArrayList();

            int i =0;
            for(DayBillInGroup g : this.groups)
            {
                Date a = DBAsync.dateFromString(g.dayname,"dd/MM/yyyy");
                if(newdate.compareTo(a) > 0)
                {
                    this.groups.add(i,newGroup);
                    return newGroup;
                }
                i =  i + 1;
            }
            this.groups.add(newGroup);
            return newGroup;

        }
        /**
         * Does the same lookup and newest-first insertion as getGroup, but on fillters, so
         * setFilter can build filtered groups without touching groups.
         */
        DayBillInGroup getGroupFilter(String day)
        {
            for(DayBillInGroup g : this.fillters)
            {
                if(g.dayname.equals(day))
                    return g;
            }
            // newest day first
            Date newdate = DBAsync.dateFromString(day,"dd/MM/yyyy");
            DayBillInGroup newGroup = new DayBillInGroup();
            newGroup.dayname = day;
            newGroup.bills = new ArrayList();

            int i =0;
            for(DayBillInGroup g : this.fillters)
            {
                Date a = DBAsync.dateFromString(g.dayname,"dd/MM/yyyy");
                if(newdate.compareTo(a) > 0)
                {
                    this.fillters.add(i,newGroup);
                    return newGroup;
                }
                i =  i + 1;
            }
            this.fillters.add(newGroup);
            return newGroup;

        }
        /**
         * Removing the bill from every day, not just its own, lets a bill whose dateinout moved to
         * another day leave its old group.
         */
        void clearInAllGroup(CBill bill)
        {
            for(DayBillInGroup g : this.groups)
            {
                g.clear(bill);
            }
        }
        void addToGroup(CBill bill)
        {
            // The characters of dateinout from index 6 onward are taken as the day; the first five
            // hold the time shown in getChildView.
            DayBillInGroup group = getGroup(bill.dateinout.substring(6));
            if(group != null) {
                clearInAllGroup(bill);
                // Bills with status "DE" are only removed and never re-added, so passing one in
                // deletes it from the list.
                if(!bill.status.equals("DE")) {
                    group.add(bill);
                }
            }
        }
        /**
         * A non-empty f builds a new fillters holding only the bills for which textIndexOf(f) is
         * true. An empty f points fillters back at groups. Both paths notify the list.
         */
        void setFilter(String f)
        {
            if(!f.equals(""))
            {
                this.fillters = new ArrayList();
                String lastDay = "";
                DayBillInGroup g = null;
                for(DayBillInGroup group : this.groups) {
                    for (CBill bill : group.bills) {
                        if (bill.textIndexOf(f)) {
                            String day = bill.dateinout.substring(6);
                            // Bills come out of groups one day at a time, so the filtered group is
                            // looked up only when the day changes, and consecutive bills of the
                            // same day reuse g.
                            if(lastDay.equals("") || !lastDay.equals(day))
                            {
                                lastDay = day;
                                g = getGroupFilter(day);
                            }
                            if(g != null) {
                                g.add(bill);
                            }
                        }
                    }
                }
                // textFilter is stored for every filter; add() reapplies it after each
                // change.
                this.textFilter = f;
            }
            else{
                this.fillters = this.groups;
                this.textFilter = f;
            }
            this.notifyDataSetChanged();
        }
        /**
         * Uses the bill's billid, which together with hasStableIds returning true lets the list
         * keep track of each child across refreshes. Returns -1 when getChild gives null.
         */
        @Override
        public long getChildId(int section, int row) {
            CBill bill = (CBill)getChild(section,row);
            if(bill != null)
                return bill.billid;
            return -1;
        }

        /**
         * Reads from fillters, so positions refer to the filtered view whenever a filter is set.
         */
        @Override
        public Object getChild(int section, int row) {
            if(this.fillters.get(section).bills == null)
                return null;
            return this.fillters.get(section).bills.get(row);
        }

        @Override
        public View getChildView(int section, int row, boolean isLastChild, View convertView, ViewGroup parent) {
            CBill obj = (CBill) getChild(section,row);

            MyListReceiveOfBillView.MyAdapterReceiveBills.ViewHolder holder;
            // Only a fresh view is inflated and has its six TextViews cached in a ViewHolder; a
            // recycled view reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new MyListReceiveOfBillView.MyAdapterReceiveBills.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.zapos_bill_input_cell, null);
                holder.lbNo = (TextView) convertView.findViewById(R.id.lbNo);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                holder.lbNote = (TextView) convertView.findViewById(R.id.lbNote);
                holder.lbStoreName = (TextView) convertView.findViewById(R.id.lbStoreName);
                holder.lbStatus = (TextView) convertView.findViewById(R.id.lbStatus);
                holder.lbTotals = (TextView) convertView.findViewById(R.id.lbTotals);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (MyListReceiveOfBillView.MyAdapterReceiveBills.ViewHolder) convertView.getTag();
            }

            holder.lbNo.setText(obj.billno);
            // The time label is the first five characters of dateinout and is set only when the
            // string is longer than five; otherwise a recycled view keeps its earlier time text.
            if(obj.dateinout != null && obj.dateinout.length() > 5)
                holder.lbTime.setText(obj.dateinout.substring(0,5));
            String day = context.getString(R.string.zapos_write_by) + ":" + CWorkers.getWorkerName(obj.workeridinput);
            holder.lbStoreName.setText(day);
            holder.lbStoreName.setTextColor(Color.GRAY);
            holder.lbNote.setText(obj.getDescriptions());
            holder.lbNote.setTextColor(Color.RED);
            holder.lbStatus.setText(obj.getTrangThai(context));
            holder.lbTotals.setText(DBAsync.numberFormat(obj.getTotalMoney(), -1));
            holder.lbNo.setTextColor(obj.getTextColor(context));
            holder.lbTotals.setTextColor(obj.getTextColor(context));
            holder.lbStatus.setTextColor(obj.getTextColor(context));
            // The row background, which is the parent of lbTime, gets the same color as the
            // number, totals and status text.
            ViewGroup vParent = ((ViewGroup)holder.lbTime.getParent());
            vParent.setBackgroundColor(obj.getTextColor(context));

            return convertView;
        }

        @Override
        public int getChildrenCount(int section) {
            if(this.fillters.get(section).bills == null)
                return 0;
            return this.fillters.get(section).bills.size();
        }

        @Override
        public Object getGroup(int section) {
            return this.fillters.get(section);
        }

        @Override
        public int getGroupCount() {
            return this.fillters.size();
        }


        /**
         * Group ids are positions, so they shift when a newer day is inserted ahead of them.
         */
        @Override
        public long getGroupId(int section) {
            return section;
        }

        @Override
        public View getGroupView(int section, boolean isExpanded,View convertView, ViewGroup parent) {
            DayBillInGroup obj = (DayBillInGroup) getGroup(section);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_day_text_header_cell, null);
            }
            TextView lable = (TextView) convertView.findViewById(R.id.lbName);
            lable.setText(obj.dayname);
            return convertView;
        }
        /**
         * The single entry point for inserting or updating a bill: it adds to groups, then points
         * fillters back at groups when there is no filter, or rebuilds the filtered list through
         * setFilter, which also calls notifyDataSetChanged. The no-filter branch does not notify;
         * the adapter's setBill notifies after its loop.
         */
        void add(CBill obj)
        {
            addToGroup(obj);
            if(this.textFilter.equals("")) {
                this.fillters = this.groups;
            }
            else{
                setFilter(this.textFilter);
            }
        }
        String textFilter;
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public boolean isChildSelectable(int section, int row) {
            return true;
        }

        class ViewHolder {
            TextView lbNo;
            TextView lbTime;
            TextView lbNote;
            TextView lbStoreName;
            TextView lbStatus;
            TextView lbTotals;
        }
    }
    MyEvents delegate = null;
    MyListReceiveOfBillView.MyAdapterReceiveBills mMyAdapterReceiveBills = null;
    CBill bill;
    MyManagerInputNib view;
    /**
     * Inflates the screen layout, looks up the two buttons, the warning view and the expandable
     * list, and attaches the layout to mScreen so that it fills it.
     */
    class MyManagerInputNib {
        public MyManagerInputNib(Activity context,ViewGroup mScreen) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_list_receive_of_bills_nib, null);
            bOpen = mView.findViewById(R.id.bOpen);
            bScan = mView.findViewById(R.id.bScan);
            vWarring = mView.findViewById(R.id.vWarring);
            table = mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            mScreen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
        public ViewGroup bOpen;
        public ViewGroup bScan;
        public ViewGroup vWarring;
        public ExpandableListView table;
    }
    public MyListReceiveOfBillView(final Activity context, ViewGroup screen, MyEvents event) {
        super(context);
        view = new MyManagerInputNib(context,screen);
        this.captionText = context.getResources().getString(R.string.zapos_delivery_in).toUpperCase();
        this.delegate = event;
        // Both buttons behave the same way. They are ignored until setBill has stored a bill;
        // after that they set ZScreen.STATE_WAITING and start ScanActivity with request code 100,
        // whose result comes back to the activity's onActivityResult.
        view.bOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bill == null)
                    return;
                ZScreen.STATE_WAITING = true;
                Intent intent = new Intent(context, ScanActivity.class);
                context.startActivityForResult(intent,100);
            }
        });
        view.bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bill == null)
                    return;
                ZScreen.STATE_WAITING = true;
                Intent intent = new Intent(context, ScanActivity.class);
                context.startActivityForResult(intent,100);
            }
        });
    }
    public void setBill(CBill bill)
    {
        this.bill = bill;
        // The adapter and the child click listener are created on the first call only; later calls
        // just reload the data. Clicking a bill passes it to delegate.OnSelectChanged and returns
        // false, so the click is not marked as consumed.
        if(mMyAdapterReceiveBills == null)
        {
            mMyAdapterReceiveBills = new MyListReceiveOfBillView.MyAdapterReceiveBills(context);
            view.table.setAdapter(mMyAdapterReceiveBills);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    CBill bill = (CBill)mMyAdapterReceiveBills.getChild(groupPosition,childPosition);
                    if(delegate != null)
                    {
                        delegate.OnSelectChanged(bill);
                    }
                    return false;
                }
            });
        }
        mMyAdapterReceiveBills.setBill(this.bill);
        int groupCount = mMyAdapterReceiveBills.getGroupCount();
        // Expands groups 0 through groupCount-1 so that every day shows its bills. The warning
        // view is visible only when there are no day groups.
        for (int i=1; i<=groupCount; i++) {
            view.table.expandGroup(i-1);
        }
        view.vWarring.setVisibility(mMyAdapterReceiveBills.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
