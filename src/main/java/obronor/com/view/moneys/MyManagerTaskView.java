/*
 * Shows task groups from DataGTasks in an expandable list, split into two pages by the inorout
 * value chosen on a top bar, and opens edit popups for groups and tasks. onReloadData hands
 * DataGTasks a data-changed callback. The first callback creates the adapter and later ones
 * refilter it for the current page, and both then expand every group. The adapter keeps its own
 * filtered list, rebuilt by setInorout from the shared gtasks list whenever the page changes or an
 * editor reports a save or delete. Taps on a task row, a group's edit or add button, or the header
 * add button all go through didSelectChanged, which picks the editor by the object's type.
 */
package obronor.com.view.moneys;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.Tools.MyGroupTaskEditView;
import obronor.com.view.systems.Tools.MyTaskEditView;
import obronor.com.zapos.common.MyTopBarView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerTaskView extends BaseMainView {

    /**
     * Null until the first DataGTasks callback in onReloadData creates it; the top-bar tap handler
     * checks for null before using it.
     */
    MyAdapterGroupTask mMyAdapterGroupTask = null;
    MyTopBarView mMyTopBarView;
    /**
     * Both editors are built lazily on first use in didSelectChanged and then reused for every
     * later selection.
     */
    MyGroupTaskEditView mMyGroupTaskEditView = null;
    MyTaskEditView mMyTaskEditView = null;

    /**
     * Inflates the screen layout, keeps references to the header text, the back and add buttons
     * and the list, and adds the root to main filling it. The root is stored in the outer mView,
     * which the constructor later searches for the top-bar tabs, so this must be built before
     * those lookups.
     */
    class MyManagerTaskNib {
        public TextView lbHeaderText;
        public ViewGroup bLeft;
        public ViewGroup bAdd;
        public ExpandableListView table;

        public MyManagerTaskNib(Activity context, ViewGroup main) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_task_nib, null);
            lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
            bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Being clickable, the full-screen root consumes touches so they do not fall through
            // to views beneath it in main.
            mView.setClickable(true);
            main.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    MyManagerTaskNib view;

    /**
     * The top bar's page index, 0 or 1, is used throughout as the inorout value that filters
     * groups.
     */
    public MyManagerTaskView(final Activity context, ViewGroup main) {
        super(context);
        captionText = context.getResources().getString(R.string.zapos_task_money).toUpperCase();
        view = new MyManagerTaskNib(context, main);
        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });

        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new group starts on the page currently shown, so the refilter after it is
                // saved keeps it on the visible page.
                CGroupTasks group = new CGroupTasks(context);
                group.inorout = mMyTopBarView.getIndex();
                didSelectChanged(group);
            }
        });

        mMyTopBarView = new MyTopBarView(context, new MyEvents() {
            @Override
            public void OnTap(Object sender, String tag) {
                super.OnTap(sender, tag);
                // Each page's tag is parsed as an integer and used directly as the inorout filter
                // value.
                int index = Integer.parseInt(tag);
                if (mMyAdapterGroupTask != null) {
                    mMyAdapterGroupTask.setInorout(index);
                    int groupCount = mMyAdapterGroupTask.getGroupCount();
                    // Groups are expanded again after every refilter because the filter replaces
                    // the whole list; i runs from 1 to groupCount and position i-1 is expanded, so
                    // with 3 groups positions 0, 1 and 2 open.
                    for (int i = 1; i <= groupCount; i++) {
                        view.table.expandGroup(i - 1);
                    }

                }
            }
        });
        mMyTopBarView.addPage(mView.findViewById(R.id.vText1), R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage(mView.findViewById(R.id.vText2), R.drawable.za_rounded_corner_top_right_focus);
        // Page 0 is focused before any data arrives, matching the adapter's first filter of 0 in
        // onReloadData.
        mMyTopBarView.setFocus(0);

    }

    @Override
    public void onReloadData() {
        // The list reads the shared DataGTasks data rather than loading its own copy; the callback
        // below runs when DataGTasks reports OnDataChanged.
        DataGTasks.getInstance().setEvent(this.context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
                // On the first callback the adapter is created and bound, the child-click listener
                // is set once, and the filter starts at page 0.
                if (mMyAdapterGroupTask == null) {
                    mMyAdapterGroupTask = new MyAdapterGroupTask(MyManagerTaskView.this.context);
                    view.table.setAdapter(mMyAdapterGroupTask);
                    view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            CTasks child = (CTasks) mMyAdapterGroupTask.getChild(groupPosition, childPosition);
                            didSelectChanged(child);
                            // Returning false tells the list the click was not consumed here.
                            return false;
                        }
                    });
                    mMyAdapterGroupTask.setInorout(0);
                } else {
                    // The groups list is refiltered from DataGTasks for the current page, so
                    // added or removed groups show at once.
                    mMyAdapterGroupTask.setInorout(mMyTopBarView.getIndex());
                }
                int groupCount = mMyAdapterGroupTask.getGroupCount();
                for (int i = 1; i <= groupCount; i++) {
                    view.table.expandGroup(i - 1);
                }
            }
        });
    }

    /**
     * Routes a selected object to an editor by runtime type: a CTasks opens the task editor, a
     * CGroupTasks opens the group editor, and anything else is ignored. The object may be new,
     * from an add button, or existing, from a row tap or edit button; the editor is given it and
     * then setFocusExt is called with this view.
     */
    void didSelectChanged(Object object) {
        if (object instanceof CTasks) {
            CTasks mTasks = (CTasks) object;
            if (mMyTaskEditView == null) {
                mMyTaskEditView = new MyTaskEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        // After a save or delete the adapter refilters from DataGTasks for the
                        // visible page so the change shows in the list.
                        mMyAdapterGroupTask.setInorout(mMyTopBarView.getIndex());
                    }

                    @Override
                    public void OnDeleted(Object sender) {
                        super.OnDeleted(sender);
                        mMyAdapterGroupTask.setInorout(mMyTopBarView.getIndex());
                    }
                });
            }
            mMyTaskEditView.setTasks(mTasks);
            mMyTaskEditView.setFocusExt(MyManagerTaskView.this, false);
        }
        if (object instanceof CGroupTasks) {
            CGroupTasks mTasks = (CGroupTasks) object;
            if (mMyGroupTaskEditView == null) {
                mMyGroupTaskEditView = new MyGroupTaskEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        // The header add button can open this editor before any data callback has
                        // created the adapter, hence the null check.
                        if (mMyAdapterGroupTask != null)
                            mMyAdapterGroupTask.setInorout(mMyTopBarView.getIndex());
                    }

                    @Override
                    public void OnDeleted(Object sender) {
                        super.OnDeleted(sender);
                        mMyAdapterGroupTask.setInorout(mMyTopBarView.getIndex());
                    }
                });
            }
            mMyGroupTaskEditView.setGroup(mTasks);
            mMyGroupTaskEditView.setFocusExt(MyManagerTaskView.this, false);
        }
    }

    /**
     * Each group is one entry of groups, and its children are that group's tasks list in order.
     */
    class MyAdapterGroupTask extends BaseExpandableListAdapter {
        List<CGroupTasks> groups = new ArrayList<>();
        Context context;
        /**
         * Stays -1, with groups empty and the list blank, until setInorout is first called.
         */
        int inorout = -1;

        /**
         * Replaces groups with a fresh list of the gtasks entries whose inorout equals the
         * argument, keeping their order, then notifies the list. If gtasks is null the result is
         * empty. For example, gtasks with inorout values 0, 1, 0 and argument 0 gives the first
         * and third groups at positions 0 and 1.
         */
        public void setInorout(int inout) {
            inorout = inout;
            groups = new ArrayList<>();
            if (DataGTasks.getInstance().gtasks != null)
                for (CGroupTasks ct : DataGTasks.getInstance().gtasks) {
                    if (ct.inorout == inorout) {
                        groups.add(ct);
                    }
                }
            notifyDataSetChanged();
        }

        class ViewPartHolder {
            TextView lbName;
            ViewGroup bAdd;
            ViewGroup bEdit;
        }

        public MyAdapterGroupTask(Context context) {
            this.context = context;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groups == null) return null;
            return groups.get(groupPosition).tasks.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A task's id is its taskid, or -1 when no child is returned.
            CTasks child = (CTasks) getChild(groupPosition, childPosition);
            if (child != null)
                return child.taskid;
            else
                return -1;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final CTasks it = (CTasks) getChild(groupPosition, childPosition);
            ViewUserHolder holder;
            if (convertView == null) {
                holder = new ViewUserHolder();
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.my_text_cell, null);
                holder.lbName = convertView.findViewById(R.id.lbName);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewUserHolder) convertView.getTag();
            }
            holder.lbName.setText(it.getTaskname());
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groups == null) return 0;
            // A group whose tasks list is null counts as having no children.
            if (groups.get(groupPosition).tasks == null) return 0;
            return groups.get(groupPosition).tasks.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groups == null) return null;
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (groups == null) return 0;
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // A group's id is its groupid, so the id stays with the group when the filter changes.
            return groups.get(groupPosition).groupid;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final CGroupTasks it = (CGroupTasks) getGroup(groupPosition);
            ViewPartHolder holder;
            if (convertView == null) {
                holder = new ViewPartHolder();
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.zapos_grouptask_header_cell, null);
                holder.lbName = convertView.findViewById(R.id.lbName);
                holder.bEdit = convertView.findViewById(R.id.bEdit);
                holder.bAdd = convertView.findViewById(R.id.bAdd);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewPartHolder) convertView.getTag();
            }
            holder.bEdit.setTag(it);
            holder.bEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    didSelectChanged(view.getTag());
                }
            });
            holder.bAdd.setTag(it);
            holder.bAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task takes the groupid of the header it was added from before it goes
                    // to the task editor.
                    CTasks task = new CTasks(context);
                    task.groupid = ((CGroupTasks) view.getTag()).groupid;
                    didSelectChanged(task);
                }
            });
            holder.lbName.setText(it.getGroupname());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids count as stable because groups use groupid and tasks use taskid rather than list
            // positions.
            return true;
        }

        class ViewUserHolder {
            TextView lbName;
        }
    }
}
