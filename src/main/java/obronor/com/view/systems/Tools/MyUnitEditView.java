/*
 * Shows an edit panel for the name of one CUnits record and saves or deletes it through the
 * DataUnits singleton. setUnit keeps the caller's unit in item and gives the name field a working
 * copy, itemCopy, which the field's watcher rewrites on every change. Apply saves the copy, and
 * only after success copies it back into item and passes item to the delegate. Delete asks for
 * confirmation, then deletes item and forwards the result to the delegate; a failure shows a
 * toast. Backdrop, close and cancel only call setUnFocusExt and leave item unchanged.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;

public class MyUnitEditView extends BaseMainView {
    MyUnitEditNib view;

    /**
     * The caller's unit. It is updated only by replaceBy after a successful save and is the object
     * deleted and passed to the delegate.
     */
    CUnits item = null;
    /**
     * Working copy made by setUnit. The name field and Apply use it, so setUnit must be called
     * before either runs.
     */
    CUnits itemCopy = null;

    /**
     * May be null; every callback checks it before forwarding.
     */
    MyEvents delegate = null;

    public MyUnitEditView(final Activity context, ViewGroup screen, MyEvents events) {
        super(context);
        this.delegate = events;

        view = new MyUnitEditNib(context, screen);

        // Backdrop, close and cancel all end the edit the same way, dropping unsaved edits because
        // item is never touched.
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

        view.bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataUnits.getInstance().save(itemCopy, new MyEvents() {
                    @Override
                    public void OnSaved(Object t) {
                        setUnFocusExt();
                        // Reached only when the save succeeds. On failure item keeps its old
                        // values and the panel stays open with a toast.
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
                // A unit not yet stored (unitid -1 on item) closes the panel with no prompt and no
                // delete call.
                if(item.unitid == -1) {
                    setUnFocusExt();
                    return;
                }

                String msg = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents event = new MyEvents(){
                    @Override
                    public void OnTap(Object sender, String tag) {
                        // Only the OK tag deletes; any other tag does nothing.
                        if(tag.equals("OK"))
                        {
                            // Deletes the original item, not the copy, and reports item to the
                            // delegate through either success callback.
                            DataUnits.getInstance().delete(item, new MyEvents() {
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
                                    setUnFocus();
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

    public void setUnit(CUnits item) {
        this.item = item;
        // itemCopy must exist before setText below, because setText fires the watcher, which
        // writes the name into itemCopy.
        itemCopy = new CUnits(item);
        if(itemCopy != null) {
            view.tfName.setText(itemCopy.getUnitname());
            // Moves the caret to the end of the text; for example, a 3-character name gives
            // selection 3.
            int position = view.tfName.getText().length();
            view.tfName.setSelection(position);
        }
    }

    /**
     * Inflates the unit layout hidden (GONE), looks up its child views by id, ties the name field
     * to itemCopy and attaches the panel to the given parent.
     */
    class MyUnitEditNib {
        public ViewGroup vScreen;
        public ViewGroup vMain;

        public TextView lbCaptionText;
        public TextView lbNameText;

        public EditText tfName;

        public ViewGroup bDel;
        public ViewGroup bApply;
        public ViewGroup bCancel;
        public ViewGroup bClose;

        public MyUnitEditNib(Activity context, ViewGroup parentView) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.zapos_unit_edit_nib, null);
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
            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes the whole current text into the copy on each change, so Apply saves
                    // what the field shows.
                    itemCopy.setUnitname(s.toString());
                }
            });

            // The root fills its parent. Being clickable, it consumes taps so they do not reach
            // views behind the panel.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            parentView.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
}
