/*
 * Drives a screen for entering, viewing and editing one money note (CNotesMoney). The inner nib
 * class inflates the layout, keeps the widget references and renders a note onto them. The outer
 * class wires every widget to that working note (`view.note`): type tabs, source account, target
 * task or account, time, amount calculator, save, delete and the debit flow. `item` is the last
 * loaded note, and `onTapM` resets the form to a new note built from it. `debitNode`, set only by
 * `setDebit`, switches saving to `saveDebit` and changes how `setNote` colours fields. The nib
 * must exist before `setItem` runs, because `setItem` renders through it.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.DialogMyCalculatorView;
import obronor.com.zapos.common.MyTopBarView;

public class MyMoneyKeyNotesView extends BaseMainView {
    /**
     * Holds the widgets and the working note (`view.note`); every handler below reads and writes
     * that note, not `item`.
     */
    MyMoneyKeyNotesNib view;
    /**
     * Note last passed to `setItem`; `onTapM` rebuilds the form from it and `setDebit` uses it as
     * the debt source.
     */
    CNotesMoney item = null;
    /**
     * Non-null only between `setDebit` and the next `onTapM` or timeline pick; while set, `doSave`
     * calls `saveDebit` and `setNote` greys the amount and account.
     */
    CNotesMoney debitNode = null;
    MyEvents _event = null;
    MyTopBarView mMyTopBarView;
    /**
     * Built lazily on the first bLeft tap and then reused for later taps.
     */
    MyTimelineMoneyInOutView pMyTimelineMoneyInOutView = null;

    public void setEvents(MyEvents event) {
        _event = event;
    }

    /**
     * Builds the nib (which adds the layout to `screen`), loads an empty note, then attaches all
     * widget handlers.
     */
    public MyMoneyKeyNotesView(Activity context, ViewGroup screen) {
        super(context);
        this.captionText = context.getString(R.string.zapos_records).toUpperCase();
        this.isDialog = false;

        // Must come before `setItem`, which calls `view.setNote`; the nib constructor also assigns
        // `mView` and attaches it to `screen`.
        view = new MyMoneyKeyNotesNib(context, screen);
        // This local shadows the field; `setItem` stores it in `this.item`.
        CNotesMoney item = new CNotesMoney(context);
        setItem(item);

        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pMyTimelineMoneyInOutView == null) {
                    // Uses the parent of `mView` as the container, which works because the nib
                    // constructor already added `mView` to `screen`.
                    pMyTimelineMoneyInOutView = new MyTimelineMoneyInOutView(context, (ViewGroup) mView.getParent(), new MyEvents() {

                        @Override
                        public void OnSelectChanged(Object obj) {
                            super.OnSelectChanged(obj);
                            // A picked note leaves the debit flow, so `debitNode` is cleared
                            // before loading; later saves then use plain `save`.
                            if (obj instanceof CNotesMoney) {
                                debitNode = null;
                                setItem((CNotesMoney) obj);
                            }
                        }
                    });
                }
                pMyTimelineMoneyInOutView.setFocusExt(MyMoneyKeyNotesView.this, false);
            }
        });
        mMyTopBarView = new MyTopBarView(context, new MyEvents() {

            @Override
            public void OnTap(Object obj, String keycode) {
                super.OnTap(obj, keycode);
                switch (Integer.parseInt(keycode)) {
                    case 0:
                        // Only notes tied to no bill and no order (both -1) may change type.
                        // `clearTarget` runs before `inorout` is updated because it compares the
                        // old type with the new one. Example: type 0 with taskid 5, tap tab 2: 0 ≠
                        // 2, so taskid and toaccountid become -1 and the label resets, then
                        // inorout becomes 2.
                        if (view.note.billid == -1 && view.note.orderid == -1) {
                            clearTarget(0);
                            view.note.inorout = 0;
                            view.setT(view.note.inorout, true);
                        }
                        break;
                    case 1:
                        if (view.note.billid == -1 && view.note.orderid == -1) {
                            clearTarget(1);
                            view.note.inorout = 1;
                            view.setT(view.note.inorout, true);
                        }
                        break;
                    case 2:
                        if (view.note.billid == -1 && view.note.orderid == -1) {
                            clearTarget(2);
                            view.note.inorout = 2;
                            view.setT(view.note.inorout, true);
                        }

                        break;

                }
            }

        });
        // Pages are added in index order 0, 1, 2, so tab index, switch keycode and the `setFocus`
        // mapping in `setItem` line up.
        mMyTopBarView.addPage(view.vTab1, R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage(view.vTab2, R.drawable.za_rounded_corner_none_focus);
        mMyTopBarView.addPage(view.vTab3, R.drawable.za_rounded_corner_top_right_focus);
        mMyTopBarView.setFocus(0);
        // Save and Apply share `doSave`; they differ only in when each is visible.
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        view.bApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        // Resets the form to a new note built from `item` and leaves the debit flow.
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapM();
            }
        });
        view.bPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDebit();
            }
        });
        view.bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks the amount, type tabs, account, time and target only for notes tied to
                // no bill or order; the note text is always unlocked.
                view.screenInput.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTab1.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTab2.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTab3.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTaskAccounts.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTime.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.vTask.setEnabled(view.note.billid == -1 && view.note.orderid == -1);
                view.tfNote.setEnabled(true);
                view.setT(view.note.inorout, true);
                // Swaps Edit for Apply; `setNote` hides Apply again on the next load.
                view.bEdit.setVisibility(View.GONE);
                view.bApply.setVisibility(View.VISIBLE);

            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A note with a negative id is not deleted; the form is only reset. Otherwise
                // deletion waits for the confirmation dialog to return "OK".
                if (view.note.noteid < 0) {
                    onTapM();
                } else {
                    String s = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                    MyEvents event = new MyEvents() {

                        @Override
                        public void OnTap(Object obj, String keycode) {
                            if (keycode.equals("OK")) {
                                view.note.delete(context, new MyEvents() {

                                    @Override
                                    public void OnDeleted(Object obj) {
                                        super.OnDeleted(obj);
                                        // After a successful delete, the form is rebuilt from
                                        // `item` through `onTapM`.
                                        onTapM();
                                    }

                                    @Override
                                    public void OnFail(Object obj) {
                                        super.OnFail(obj);
                                        Until.showToast(context, context.getString(R.string.zapos_failure_please_do_it_again));
                                    }

                                });
                            }

                        }

                    };
                    dialog_messagebox DialogMessage = new dialog_messagebox(context, s, event);
                    DialogMessage.show();

                }
            }
        });

        view.vTaskAccounts.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Opens the picker just below the row with its right edge on the row's right edge.
                // Example: row at x=100, width 500, dp200 = 400 px: left = 100 + 500 − 400 = 200,
                // so the right edge is at 600.
                Point p = convertToScreenPoint(new Point(0, 0), view.vTaskAccounts);
                new DialogChooseWalletsView(context, "",
                        new Point(p.x + view.vTaskAccounts.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), p.y + view.vTaskAccounts.getMeasuredHeight()),
                        (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    public void OnSelectChanged(Object obj) {
                        CWallets items = (CWallets) obj;
                        // An accountid of -1 marks an unusable wallet. Labels update only when the
                        // account actually changes, and the currency symbol falls back to "?" when
                        // the wallet's currency id is unknown.
                        if (items.accountid != -1) {
                            if (view.note.accountid != items.accountid) {
                                view.note.accountid = items.accountid;
                                view.lbAccountName.setText(items.getAccountname());
                                CCurrencys currencys = CCurrencys.getByID(items.currencyunitid);
                                view.lbCurrencyName.setText(currencys != null ? currencys.currencysymbol : "?");
                            }
                        } else {
                            Until.showToast(context, context.getString(R.string.zapos_this_account_is_invalid));
                        }
                    }
                }).show();

            }
        });
        view.vTime.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The date-time dialog is laid over `vMain` at its size; the chosen value arrives
                // as the keycode string and is stored unparsed in `notetime`.
                Point p = convertToScreenPoint(new Point(0, 0), view.vMain);
                new DialogCustomDateTime(context, view.note.getDDMMYYYYTo(), view.note.getHTo(), view.note.getMTo(), p, view.vMain.getMeasuredWidth(), view.vMain.getMeasuredHeight(), new MyEvents() {

                    public void OnTap(Object obj, String keycode) {
                        view.note.notetime = keycode;
                        view.lbDateTime.setText(view.note.notetime);
                    }

                });

            }
        });
        view.vTask.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The target is fixed for notes tied to a bill or order.
                if (view.note.billid != -1 || view.note.orderid != -1) return;
                // Type 2 picks a second wallet into `toaccountid`; types 0 and 1 pick a task list
                // filtered by the type into `taskid`. Any other type opens nothing.
                if (view.note.inorout == 2) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vTask);
                    new DialogChooseWalletsView(context, "",
                            new Point(p.x + view.vTask.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), p.y + view.vTask.getMeasuredHeight()),
                            (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                        public void OnSelectChanged(Object obj) {
                            CWallets items = (CWallets) obj;
                            if (items.accountid != -1) {
                                view.note.toaccountid = items.accountid;
                                view.lbTaskName.setText(items.getAccountname());
                            } else {
                                Until.showToast(context, context.getString(R.string.zapos_this_account_is_invalid));
                            }
                        }
                    }).show();
                } else if (view.note.inorout == 0) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vTask);
                    // Task picks have no -1 check, unlike the wallet pickers.
                    new DialogChooseTasksView(context, view.note.inorout,
                            new Point(p.x + view.vTask.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), p.y + view.vTask.getMeasuredHeight()),
                            (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                        public void OnSelectChanged(Object obj) {
                            CTasks items = (CTasks) obj;
                            view.note.taskid = items.taskid;
                            view.lbTaskName.setText(items.getTaskname());

                        }
                    }).show();
                } else if (view.note.inorout == 1) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vTask);
                    new DialogChooseTasksView(context, view.note.inorout,
                            new Point(p.x + view.vTask.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), p.y + view.vTask.getMeasuredHeight()),
                            (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                        public void OnSelectChanged(Object obj) {
                            CTasks items = (CTasks) obj;
                            view.note.taskid = items.taskid;
                            view.lbTaskName.setText(items.getTaskname());

                        }
                    }).show();
                }

            }
        });

        // Tapping the amount opens the calculator instead of the keyboard. Android calls this
        // listener only while the view is enabled, so `setEnabled(false)` also blocks the
        // calculator. Returning true consumes every event, so the EditText never handles the touch
        // itself.
        view.screenInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vMain);
                    int w1 = view.vMain.getMeasuredWidth();
                    DialogMyCalculatorView mRecipientsView=new DialogMyCalculatorView(context,view.note.money, new Point(p.x, p.y + 0), w1, view.vMain.getMeasuredHeight() + 0,new MyEvents() {
                        public void OnTap(Object obj, String keycode) {
                            // The calculator returns its result as text. It is parsed to a double
                            // and shown again through `DBAsync.numberFormat`, so the field always
                            // shows the formatted stored value.
                            view.note.money = Double.parseDouble(obj.toString());
                            view.screenInput.setText(DBAsync.numberFormat(view.note.money));
                        }
                    });
                    mRecipientsView.show();
                }
                return true;
            }
        });
        // Registers a DataWallet listener whose change handler only calls the base implementation.
        DataWallet.getInstance().setEvent(context, new MyEvents() {

            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

            }
        });
    }

    /**
     * Re-registers the same pass-through DataWallet listener on each reload, then consults
     * `showWarringLocked` with the key "THUCHI".
     */
    @Override
    public void onReloadData() {
        DataWallet.getInstance().setEvent(context, new MyEvents() {
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
            }
        });
        if (showWarringLocked("THUCHI")) {
            return;
        }
    }

    @Override
    public void onTapM() {
        super.onTapM();
        debitNode = null;
        CNotesMoney item1 = new CNotesMoney(item);
        view.setNote(item1);

    }

    /**
     * Returns early when the type is unchanged, so tapping the current tab keeps the chosen
     * target. Otherwise both `taskid` and `toaccountid` are wiped, since types 0 and 1 use a task
     * and type 2 uses a second account.
     */
    private void clearTarget(int inorout) {
        if (view.note.inorout == inorout) return;
        view.note.taskid = -1;
        view.note.toaccountid = -1;
        view.lbTaskName.setText(context.getString(R.string.zapos_please_choose));
    }

    /**
     * Stores the note and renders it directly, with no copy. `view.note` and `item` are the same
     * object until the next `onTapM`.
     */
    public void setItem(CNotesMoney item) {
        this.item = item;
        view.setNote(this.item);
        if (mMyTopBarView != null) {
            // Maps the note type to its tab (0 income, 1 expense), anything else → tab 2; the tab
            // handler sets the same type back.
            mMyTopBarView.setFocus(this.item.inorout == 0 ? 0 : this.item.inorout == 1 ? 1 : 2);
        }
    }

    /**
     * Notes tied to no bill or order are checked first. The amount must be non-zero, an account
     * must be set, type 2 needs a target account and type 1 needs a task; type 0 may save without
     * a task. Every failed check shows the same message and stops.
     */
    void doSave() {
        if (view.note.billid == -1 && view.note.orderid == -1) {
            if (view.note.money == 0) {
                Toast.makeText(context, context.getString(R.string.zapos_this_account_is_invalid), Toast.LENGTH_LONG).show();
                return;
            }
            if (view.note.accountid == -1) {
                Toast.makeText(context, context.getString(R.string.zapos_this_account_is_invalid), Toast.LENGTH_LONG).show();
                return;
            }
            if (view.note.inorout == 2 && view.note.toaccountid == -1) {
                Toast.makeText(context, context.getString(R.string.zapos_this_account_is_invalid), Toast.LENGTH_LONG).show();
                return;
            }
            if (view.note.inorout == 1 && view.note.taskid == -1) {
                Toast.makeText(context, context.getString(R.string.zapos_this_account_is_invalid), Toast.LENGTH_LONG).show();
                return;
            }
            if (view.note.inorout == 2 && view.note.toaccountid == -1) {
                Until.showToast(context, context.getString(R.string.zapos_this_account_is_invalid));
                return;
            }
            // In the debit flow the note is saved against `debitNode`; otherwise it is saved
            // normally. Either path resets the form on success and starts a server sync.
            if (debitNode != null) {
                view.note.saveDebit(context, debitNode, new MyEvents() {

                    @Override
                    public void OnSaved(Object obj) {
                        onTapM();
                        DataWallet.getInstance().startSynFromServer();
                    }

                });

            } else {
                view.note.save(context, new MyEvents() {

                    @Override
                    public void OnSaved(Object obj) {
                        onTapM();
                        DataWallet.getInstance().startSynFromServer();
                    }

                });
            }


        } else {
            // Notes tied to a bill or order skip all checks and are saved directly; success resets
            // the form without starting a sync.
            view.note.save(context, new MyEvents() {

                @Override
                public void OnSaved(Object obj) {
                    onTapM();
                }

            });
        }


    }

    /**
     * Turns the loaded note into a type 2 note that moves its amount from its account to the
     * default sale wallet, or to -1 when there is none, keeping the same note text. `debitNode` is
     * set before `setItem` so `setNote` greys the amount and account. `setItem` also replaces
     * `item`, so a later `onTapM` rebuilds from this new note.
     */
    void setDebit() {
        debitNode = item;

        CNotesMoney item1 = new CNotesMoney(context);
        item1.money = debitNode.money;
        item1.accountid = debitNode.accountid;
        CWallets wallets = DataWallet.getInstance().getDefaultAccSale();
        item1.toaccountid = wallets != null ? wallets.accountid : -1;
        item1.inorout = 2;
        item1.setNote(debitNode.getNote());


        setItem(item1);
        // These locks and the Apply button must follow `setItem`, because `setNote` re-enables
        // fields for the new note (noteid -1) and hides Apply.
        view.screenInput.setEnabled(false);
        view.vTab1.setEnabled(false);
        view.vTab2.setEnabled(false);
        view.vTab3.setEnabled(false);
        view.vTaskAccounts.setEnabled(false);
        view.bApply.setVisibility(View.VISIBLE);

    }

    /**
     * Holds the widget references and the note being shown. `setNote` fills every widget from a
     * note, and `setT` applies the target label and edit colours for a type.
     */
    class MyMoneyKeyNotesNib {
        public ViewGroup bAdd;
        public ViewGroup bLeft;
        public ViewGroup bPrint;
        public ViewGroup bPayment;
        public ViewGroup bSave;
        public ViewGroup bApply;

        public ViewGroup bDel;
        public TextView lbCaption;

        public TextView lbAccountName;
        public TextView lbDateTime;


        public EditText screenInput;
        public EditText tfNote;

        public ViewGroup vMain;
        public ViewGroup vHeader;

        public ViewGroup vHeader1;

        public ViewGroup vTaskAccounts;
        public ViewGroup vTime;


        public ViewGroup vTask;
        public ViewGroup bEdit;

        public TextView lbTaskName;
        public TextView vTab1;
        public TextView vTab2;
        public TextView vTab3;
        public TextView lbCurrencyName;
        public TextView lbToTarget;
        /**
         * Working note; the `tfNote` watcher writes typed text into it, and the outer handlers
         * edit its fields directly.
         */
        CNotesMoney note;

        /**
         * Inflates with a null parent, so the layout root's own layout params are not applied;
         * MATCH_PARENT params are set explicitly before adding to `screen`. This assigns the outer
         * view's `mView`.
         */
        public MyMoneyKeyNotesNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_notemoney_edit, null);

            vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);
            vHeader1 = (ViewGroup) mView.findViewById(R.id.vHeader1);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bPayment = (ViewGroup) mView.findViewById(R.id.bPayment);
            bPrint = (ViewGroup) mView.findViewById(R.id.bPrint);
            lbCaption = (TextView) mView.findViewById(R.id.lbCaption);


            vTab1 = (TextView) mView.findViewById(R.id.vTab1);
            vTab2 = (TextView) mView.findViewById(R.id.vTab2);
            vTab3 = (TextView) mView.findViewById(R.id.vTab3);
            screenInput = (EditText) mView.findViewById(R.id.screenInput);
            tfNote = (EditText) mView.findViewById(R.id.tfNote);

            vTaskAccounts = (ViewGroup) mView.findViewById(R.id.vTaskAccounts);
            lbAccountName = (TextView) mView.findViewById(R.id.lbAccountName);
            lbCurrencyName = (TextView) mView.findViewById(R.id.lbCurrencyName);
            lbToTarget = (TextView) mView.findViewById(R.id.lbToTarget);
            vTask = (ViewGroup) mView.findViewById(R.id.vTask);
            lbTaskName = (TextView) mView.findViewById(R.id.lbTaskName);
            vTime = (ViewGroup) mView.findViewById(R.id.vTime);
            lbDateTime = (TextView) mView.findViewById(R.id.lbDateTime);
            bEdit = (ViewGroup) mView.findViewById(R.id.bEdit);
            bDel = (ViewGroup) mView.findViewById(R.id.bDel);

            tfNote.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        // Runs on every text change, including `setText` from `setNote`. The catch
                        // also absorbs the NullPointerException raised if text changes before any
                        // note is set.
                        note.setNote(s.toString());
                    } catch (Exception e) {

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            RelativeLayout.LayoutParams lP1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lP1);
            // A clickable root consumes touches, so taps do not reach views beneath it in
            // `screen`.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        /**
         * Renders a note onto the widgets; a null note leaves them as they were. Amount and
         * account are greyed for notes tied to a bill or order, or during the debit flow.
         */
        public void setNote(CNotesMoney note) {
            this.note = note;
            if (this.note == null) return;
            screenInput.setText(DBAsync.numberFormat(note.money));
            screenInput.setTextColor(note.billid == -1 && note.orderid == -1 && debitNode == null ? context.getResources().getColor(R.color.text_title) : context.getResources().getColor(R.color.text_color_gray));
            lbAccountName.setTextColor(note.billid == -1 && note.orderid == -1 && debitNode == null ? context.getResources().getColor(R.color.text_title) : context.getResources().getColor(R.color.text_color_gray));

            // The currency comes from the account's wallet, or "?" when that wallet's currency is
            // unknown. The company symbol is used when the account id is negative or no wallet
            // matches.
            String sAccountName = DataWallet.getInstance().getName(note.accountid);

            lbAccountName.setText(sAccountName == "" ? context.getString(R.string.zapos_please_choose) : sAccountName);

            if (note.accountid >= 0) {
                CWallets wallets = DataWallet.getInstance().get(note.accountid);
                if (wallets != null) {
                    CCurrencys currencys = CCurrencys.getByID(wallets.currencyunitid);
                    view.lbCurrencyName.setText(currencys != null ? currencys.currencysymbol : "?");
                } else {
                    view.lbCurrencyName.setText(MyLogin.getInstance().company.getCurrencysymbol());
                }
            } else {
                view.lbCurrencyName.setText(MyLogin.getInstance().company.getCurrencysymbol());
            }

            // This `setText` fires the text watcher, which writes the same text back into this
            // note.
            tfNote.setText(note.getNote());
            lbDateTime.setText(note.notetime);
            lbDateTime.setTextColor(note.billid == -1 && note.orderid == -1 ? context.getResources().getColor(R.color.text_title) : context.getResources().getColor(R.color.text_color_gray));
            lbTaskName.setTextColor(note.billid == -1 && note.orderid == -1 ? context.getResources().getColor(R.color.text_title) : context.getResources().getColor(R.color.text_color_gray));


            // Free notes show Delete and label the target with the second account's name (type 2)
            // or the task name. Linked notes hide Delete and show the bill text or the order id;
            // when both ids are set, the order label wins because it is written last.
            if (note.billid == -1 && note.orderid == -1) {
                bDel.setVisibility(View.VISIBLE);
                if (note.inorout == 2) {
                    lbTaskName.setText(DataWallet.getInstance().getName(note.toaccountid));
                } else {
                    String sTaskName = DataGTasks.getInstance().getTaskName(note.taskid);
                    lbTaskName.setText(sTaskName == "" ? context.getString(R.string.zapos_please_choose) : sTaskName);
                }
            } else {
                bDel.setVisibility(View.GONE);
                if (note.billid != -1) {
                    lbTaskName.setText(context.getString(R.string.zapos_delivery_bill));
                }
                if (note.orderid != -1) {
                    lbTaskName.setText(context.getString(R.string.zapos_orders)+" ["+note.orderid+"]");
                }
            }

            // The extra header shows only when `status` equals "NO"; a null `status` would throw
            // here.
            vHeader1.setVisibility(note.status.equals("NO") ? View.VISIBLE : View.GONE);


            // Only notes with id -1 open editable; all others stay locked until Edit is tapped.
            if (note.noteid == -1) {
                screenInput.setEnabled(true);
                vTab1.setEnabled(true);
                vTab2.setEnabled(true);
                vTab3.setEnabled(true);
                vTaskAccounts.setEnabled(true);
                vTime.setEnabled(true);
                vTask.setEnabled(true);
                tfNote.setEnabled(true);

                bEdit.setVisibility(View.GONE);
            } else {
                screenInput.setEnabled(false);
                vTab1.setEnabled(false);
                vTab2.setEnabled(false);
                vTab3.setEnabled(false);
                vTaskAccounts.setEnabled(false);
                vTime.setEnabled(false);
                vTask.setEnabled(false);
                tfNote.setEnabled(false);
                bEdit.setVisibility(View.VISIBLE);
            }
            // Apply is hidden on every load; only the Edit button and `setDebit` show it again.
            bApply.setVisibility(View.GONE);
            // Runs last, so its colours replace those set above for the amount, account, date and
            // target. The editable colour is used only for a new note outside the debit flow.
            setT(note.inorout, note.noteid == -1 && debitNode == null ? true : false);

        }

        /**
         * Types 0 and 1 share the target caption and type 2 uses the to-account caption; any other
         * type leaves the caption unchanged. The five text fields take the edit colour when
         * `isEdit` is true and grey otherwise.
         */
        public void setT(int inorout, boolean isEdit) {
            switch (inorout) {
                case 0:
                    lbToTarget.setText(context.getString(R.string.zapos_target));
                    break;
                case 1:
                    lbToTarget.setText(context.getString(R.string.zapos_target));
                    break;
                case 2:
                    lbToTarget.setText(context.getString(R.string.zapos_to_account));

                    break;
            }
            screenInput.setTextColor(isEdit ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
            tfNote.setTextColor(isEdit ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
            lbAccountName.setTextColor(isEdit ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
            lbTaskName.setTextColor(isEdit ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));

            lbDateTime.setTextColor(isEdit ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
        }
    }

}
