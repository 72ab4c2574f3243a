/*
 * Shows an edit panel for one table record and pushes the user's changes back to the caller.
 * setTable keeps the caller's object in table and fills the fields from a second CTables built
 * from it, tableCopy. The text watchers and the floor and price-mode pickers edit only that copy.
 * Apply saves the copy asynchronously; only on success are its values copied into the original,
 * after which delegate.OnSaved fires. Close, cancel, backdrop and delete all hide the panel, and a
 * copy whose id is still -1 is reported through delegate.OnDeleted. setTable must run before any
 * control is used, because every handler reads tableCopy.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CFloors;
import obronor.com.DBAsync.Class.CTables;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseFloor;
import obronor.com.view.popup.DialogChoosePriceMode;
import obronor.com.view.popup.items.ItemView;

public class MyTableEditView extends BaseMainView {
    MyTableEditNib view;
    /**
     * The caller's record as passed to setTable; only replaceBy after a successful save changes it
     * here, and it is the object every delegate callback receives.
     */
    CTables table = null;
    /**
     * Working copy that all fields, pickers and text watchers write into; apply, delete and the id
     * -1 checks all read this one.
     */
    CTables tableCopy = null;
    /**
     * May be null; each callback checks it before use.
     */
    MyEvents delegate = null;

    public MyTableEditView(Activity a, ViewGroup vg, final MyEvents event) {
        super(a);
        delegate = event;
        captionText = "Th\u00f4ng tin vi\u0323 tri\u0301".toUpperCase();
        view = new MyTableEditNib(a, vg);

        // Backdrop, close and cancel behave the same: hide the panel, and if the copy still has id
        // -1 report the original through OnDeleted; otherwise the original is left untouched.
        view.vScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tableCopy.getTableid() == -1) {
                    setUnFocusExt();
                    if (delegate != null) {
                        delegate.OnDeleted(table);
                    }
                } else {
                    setUnFocusExt();
                }
            }
        });

        view.bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tableCopy.getTableid() == -1) {
                    setUnFocusExt();
                    if (delegate != null) {
                        delegate.OnDeleted(table);
                    }
                } else {
                    setUnFocusExt();
                }
            }
        });

        view.bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tableCopy.getTableid() == -1) {
                    setUnFocusExt();
                    if (delegate != null) {
                        delegate.OnDeleted(table);
                    }
                } else {
                    setUnFocusExt();
                }
            }
        });

        view.bApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paired with waitstop in both save callbacks, so the wait state ends on success
                // and on failure alike.
                waitstart();
                tableCopy.save(new MyEvents() {
                    @Override
                    public void OnSaved(Object result) {
                        waitstop();
                        setUnFocusExt();
                        // The saved copy's values go into the original before notifying, so the
                        // delegate receives the same object the caller passed to setTable, now
                        // updated.
                        table.replaceBy(tableCopy);
                        if (delegate != null) {
                            delegate.OnSaved(table);
                        }
                    }

                    @Override
                    public void OnFail(Object error) {
                        waitstop();
                        // On failure the panel stays open and tableCopy keeps the edits, so apply
                        // can be tapped again.
                        Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                    }
                });
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy with id -1 has no stored record, so no delete call is made; the panel
                // closes and the original is reported as deleted at once.
                if (tableCopy.getTableid() == -1) {
                    setUnFocusExt();
                    if (delegate != null) {
                        delegate.OnDeleted(table);
                    }
                } else {
                    String title = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                    MyEvents event = new MyEvents() {
                        @Override
                        public void OnTap(Object result, String message) {
                            // Only the message "OK" from the box starts the delete; any other
                            // answer does nothing.
                            if (message.equals("OK")) {
                                // OnSaved and OnDeleted are handled the same way, so the panel
                                // closes and the delegate is told whichever of the two the delete
                                // call reports.
                                tableCopy.delete(new MyEvents() {
                                    @Override
                                    public void OnSaved(Object result) {
                                        setUnFocusExt();
                                        if (delegate != null) {
                                            delegate.OnDeleted(table);
                                        }
                                    }

                                    @Override
                                    public void OnFail(Object error) {
                                        // Unlike apply, no wait state was started here, so failure
                                        // only shows the toast and leaves the panel open.
                                        Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                                    }

                                    @Override
                                    public void OnDeleted(Object result) {
                                        setUnFocusExt();
                                        if (delegate != null) {
                                            delegate.OnDeleted(table);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    new dialog_messagebox(context, title, event).show();
                }
            }
        });

        view.vFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor list is placed just under the floor row, with the same left edge and
                // width; a row whose top is at y 200 and is 90 pixels high puts the list at y 290.
                Point p0 = convertToScreenPoint(new Point(0, 0), view.vFloor);
                DialogChooseFloor dialog = new DialogChooseFloor(context, new Point(p0.x , p0.y + view.vFloor.getMeasuredHeight()), view.vFloor.getMeasuredWidth(), (int)context.getResources().getDimension(R.dimen.dp45),false, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object result) {
                        CFloors f = (CFloors)result;
                        // Re-picking the current floor changes nothing; a different floor updates
                        // both the copy's floorid and the shown name.
                        if (tableCopy.floorid!= f.getFloorid()) {
                            tableCopy.floorid = f.getFloorid();
                            view.lbFloorName.setText(f.getFloorname());
                        }
                    }
                });
                dialog.show();
            }
        });
        view.vPriceMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point p0 = convertToScreenPoint(new Point(0, 0), view.vPriceMode);
                // Placed under the price-mode row the same way as the floor list.
                DialogChoosePriceMode dialog = new DialogChoosePriceMode(context, new Point(p0.x , p0.y + view.vPriceMode.getMeasuredHeight()), view.vPriceMode.getMeasuredWidth(), (int)context.getResources().getDimension(R.dimen.dp40), new MyEvents() {
                    @Override
                    public void OnTap(Object result, String cat) {
                        ItemView item = (ItemView)result;
                        // The label takes the text the dialog reports and pricemode takes the
                        // chosen item's id, so setTable's label rules are not applied here.
                        view.lbServiceTypeName.setText(cat);
                        tableCopy.pricemode= item.id;
                    }
                });
                dialog.show();
            }
        });

        view.bShareQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only tables with id 0 or more are shared; the image is TQR_<id>.png in the
                    // folder named by the company id, so table 12 looks for TQR_12.png, and
                    // sharing starts only if the file exists and a URI comes back.
                    if (table.getTableid() >= 0) {
                        if (SDCardSave.CheckFileSdcard(context, "" + MyLogin.getInstance().company.companyid, "TQR_" + table.getTableid() + ".png")) {
                            Uri uri = SDCardSave.getPathUri(context,"" + MyLogin.getInstance().company.companyid, "TQR_" + table.getTableid() + ".png");
                            if (uri != null)
                                shareImageUri(uri);
                        }
                    }
                } catch (Exception ex) {}
            }
        });
    }
    /**
     * The read-permission flag lets the app that receives ACTION_SEND open the content URI of the
     * PNG.
     */
    private void shareImageUri(Uri uri){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        context.startActivity(intent);
    }


    public void setTable(CTables t) {
        table = t;
        // tableCopy must be assigned before the fields are filled, because each setText below
        // fires a text watcher that writes into tableCopy.
        tableCopy = new CTables(t);
        if (tableCopy != null) {
            view.tfNo.setText(tableCopy.getTablename());
            int pos = view.tfNo.getText().length();
            // Puts the cursor after the last character so typing appends.
            view.tfNo.setSelection(pos);

            // A price of 50000.0 is shown as the text 50000.0, and the price watcher parses that
            // back to the same value.
            view.tfPrice.setText("" + tableCopy.pricehour1);
            pos = view.tfPrice.getText().length();
            view.tfPrice.setSelection(pos);

            view.tfServiceName.setText(tableCopy.getServicename());
            pos = view.tfServiceName.getText().length();
            view.tfServiceName.setSelection(pos);

            // Mode 0 shows fixed; mode 1 shows hourly only when the hourly price is above 0;
            // anything else, including mode 1 with price 0, shows other.
            if(tableCopy.pricemode==0){
                view.lbServiceTypeName.setText(context.getString(R.string.zapos_fixed));
            }else{
                if (tableCopy.pricemode == 1 && tableCopy.pricehour1 > 0) {
                    view.lbServiceTypeName.setText(context.getString(R.string.zapos_hourly__60_minutes));
                } else {
                    view.lbServiceTypeName.setText(context.getString(R.string.zapos_other));
                }
            }
            view.lbFloorName.setText(CFloors.getNameByID(tableCopy.floorid));
            tableCopy.loadQRPhoto(view.photoView);
        }
    }
    /**
     * Holds the inflated layout's views and wires the text fields to tableCopy; it writes the
     * outer view's mView, which the base class shows and hides.
     */
    class MyTableEditNib {
        public ViewGroup vScreen, vMain, bDel, bApply, bCancel, bClose, vFloor, vPriceMode, bShareQR;
        public TextView lbCaptionText, lbNameText, lbFloorName, lbServiceTypeName;
        public EditText tfNo, tfPrice, tfServiceName;
        public ImageView photoView;

        public MyTableEditNib(Activity a, ViewGroup vg) {
            LayoutInflater vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout params are set by hand below; the panel
            // starts hidden until it is focused.
            mView = (ViewGroup) vi.inflate(R.layout.zapos_layout_my_table_edit_nib, null);
            mView.setVisibility(View.GONE);

            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);

            vMain = (ViewGroup) mView.findViewById(R.id.vMain);

            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbFloorName = (TextView) mView.findViewById(R.id.lbFloorName);
            lbServiceTypeName = (TextView) mView.findViewById(R.id.lbServiceTypeName);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bCancel = (ViewGroup) mView.findViewById(R.id.bCancel);
            bClose = (ViewGroup) mView.findViewById(R.id.bClose);
            vFloor = (ViewGroup) mView.findViewById(R.id.vFloor);
            vPriceMode = (ViewGroup) mView.findViewById(R.id.vPriceMode);
            bShareQR = (ViewGroup) mView.findViewById(R.id.bShareQR);


            photoView = (ImageView) mView.findViewById(R.id.photo);

            tfNo = (EditText) mView.findViewById(R.id.tfNo);
            tfNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change renames the copy only; the original keeps its name until apply
                    // succeeds.
                    tableCopy.setTablename(s.toString());
                }
            });

            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);
            tfPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or unparsable text sets the price to 0: "" and "12a" both give 0,
                    // while "75.5" gives 75.5.
                    if (!s.toString().equals("")) {
                        try {
                            tableCopy.pricehour1 = Double.parseDouble(s.toString());
                        } catch (NumberFormatException e) {
                            tableCopy.pricehour1 = 0;
                        }
                    } else {
                        tableCopy.pricehour1 = 0;
                    }
                }
            });

            tfServiceName = (EditText) mView.findViewById(R.id.tfServiceName);
            tfServiceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tableCopy.setServicename(s.toString());
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            // A clickable root takes the touches itself, so taps on the panel do not reach the
            // views beneath it.
            mView.setClickable(true);
            vg.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
