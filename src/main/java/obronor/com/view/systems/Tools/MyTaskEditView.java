/*
 * Shows an edit panel for one CTasks record and saves or deletes it through the DataGTasks
 * singleton. setTasks must run first. It keeps the caller's task in item and builds a working
 * copy, itemCopy, which the name field and the group chooser change in place. Apply saves the
 * copy, and only after the save reports success does it copy the result back into item and pass
 * item to the delegate's OnSaved. Delete asks for confirmation, then deletes item and forwards
 * OnSaved or OnDeleted to the delegate. Backdrop, close and cancel only call setUnFocusExt and
 * leave item unchanged, so pending edits are dropped.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseGroupTask;

public class MyTaskEditView extends BaseMainView {
    /**
     * Holds the inflated panel and its child views, built once in the constructor.
     */
    MyTaskEditNib view;

    /**
     * The caller's task. It changes only through replaceBy after a successful save, and it is the
     * object passed to delete and to the delegate.
     */
    CTasks item = null;
    /**
     * Working copy made by setTasks. Every edit and the save request use it, so the edit handlers
     * must not run before setTasks has been called.
     */
    CTasks itemCopy = null;

    /**
     * May be null; every callback checks it before forwarding.
     */
    MyEvents delegate = null;

    public MyTaskEditView(final Activity context, ViewGroup screen, MyEvents events) {
        super(context);
        this.delegate = events;

        view = new MyTaskEditNib(context, screen);

        // Backdrop, close and cancel all end the edit the same way: they call setUnFocusExt and
        // never touch item.
        view.vScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.bClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.vGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chooser is placed at the group row's screen position, moved down by the
                // row's measured height, and given the row's width, so it opens directly under the
                // row. For example, a row at y 300 that is 90 pixels tall puts the chooser at y
                // 390.
                Point p = convertToScreenPoint(new Point(0,0), view.vGroup);
                new DialogChooseGroupTask(context,
                        new Point(p.x, p.y + view.vGroup.getMeasuredHeight()),
                        view.vGroup.getMeasuredWidth(),
                        (int)context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object objSelected) {
                        CGroupTasks group = (CGroupTasks) objSelected;
                        // Picking the group already set changes nothing. Picking another group
                        // updates the copy and the shown name, while item keeps its old groupid
                        // until Apply succeeds.
                        if(itemCopy.groupid != group.groupid) {
                            itemCopy.groupid = group.groupid;
                            view.lbGroupValue.setText(group.getGroupname());
                        }
                    }
                }).show();
            }
        });

        view.bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataGTasks.getInstance().save(itemCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object t) {
                        setUnFocusExt();
                        // Reached only on a successful save. A failed save leaves item as it was,
                        // shows a toast and keeps the panel open.
                        item.replaceBy(itemCopy);
                        if (delegate != null)
                            delegate.OnSaved(item);
                    }

                    @Override
                    public void OnFail(Object error) {
                        Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                    }
                });
            }
        });

        view.bDel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A task not saved yet (taskid -1) closes the panel without asking or deleting.
                if(itemCopy.taskid == -1) {
                    setUnFocusExt();
                    return;
                }

                String msg = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents event = new MyEvents(){
                    @Override
                    public void OnTap(Object sender, String tag) {
                        // Only the OK tag deletes; any other tag from the message box does
                        // nothing.
                        if(tag.equals("OK"))
                        {
                            // Deletes the original item, not the copy, so edits still held in
                            // itemCopy play no part. Either success callback closes the panel and
                            // passes item on.
                            DataGTasks.getInstance().delete(item, new MyEvents() {
                                @Override
                                public void OnSaved(Object t) {
                                    setUnFocusExt();
                                    if (delegate != null)
                                        delegate.OnSaved(item);
                                }

                                @Override
                                public void OnFail(Object error) {
                                    Until.showToast(context,context.getString(R.string.zapos_failure__please_do_it_again));
                                }

                                @Override
                                public void OnDeleted(Object object) {
                                    setUnFocusExt();
                                    if (delegate != null)
                                        delegate.OnDeleted(item);
                                }
                            });
                        }
                    }
                };

                dialog_messagebox dialog = new dialog_messagebox(context, msg, event);
                dialog.show();
            }
        });
    }

    public void setTasks(CTasks item) {
        this.item = item;
        // itemCopy must be assigned before setText below, because setText fires afterTextChanged,
        // which writes the name into itemCopy.
        itemCopy = new CTasks(item);
        if(itemCopy != null) {
            view.tfName.setText(itemCopy.getTaskname());
            // Puts the caret after the last character; for example, a 4-character name gives
            // selection 4.
            int position = view.tfName.getText().length();
            view.tfName.setSelection(position);

            // The group label is looked up by item's groupid through DataGTasks.
            view.lbGroupValue.setText(DataGTasks.getInstance().getNameByID(item.groupid));
        }
    }

    /**
     * Inflates the panel layout hidden (GONE) and looks up its child views by id. It then binds
     * the name field to itemCopy and attaches the panel to the given parent.
     */
    class MyTaskEditNib {
        public ViewGroup vScreen;
        public ViewGroup vMain;

        public TextView lbCaptionText;
        public TextView lbNameText;

        public EditText tfName;

        public TextView lbGroupText;
        public ViewGroup vGroup;
        public TextView lbGroupValue;

        public ViewGroup bDel;
        public ViewGroup bApply;
        public ViewGroup bCancel;
        public ViewGroup bClose;

        public MyTaskEditNib(Activity context, ViewGroup parentView) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.my_task_edit_nib, null);
            mView.setVisibility(View.GONE);

            vScreen = (ViewGroup)mView.findViewById(R.id.vScreen);
            vMain = (ViewGroup)mView.findViewById(R.id.vMain);

            lbCaptionText = (TextView)mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView)mView.findViewById(R.id.lbNameText);

            bDel = (ViewGroup)mView.findViewById(R.id.bDel);
            bApply = (ViewGroup)mView.findViewById(R.id.bApply);
            bCancel = (ViewGroup)mView.findViewById(R.id.bCancel);
            bClose = (ViewGroup)mView.findViewById(R.id.bClose);

            tfName = (EditText)mView.findViewById(R.id.tfName);

            vGroup = (ViewGroup)mView.findViewById(R.id.vGroup);
            lbGroupText = (TextView)mView.findViewById(R.id.lbGroupText);
            lbGroupValue = (TextView)mView.findViewById(R.id.lbGroupValue);

            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change writes the whole current text into the copy, so Apply saves
                    // exactly what the field shows.
                    itemCopy.setTaskname(s.toString());
                }
            });

            // The root fills its parent. Because it is clickable, it consumes taps so they do not
            // reach views behind the panel.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            parentView.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
}
