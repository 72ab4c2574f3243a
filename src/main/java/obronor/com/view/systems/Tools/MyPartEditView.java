/*
 * A pop-up editor for a part's name. It inflates a full-screen layout, hidden at first, into the
 * given parent and edits a working copy of the record supplied through setPart. Apply saves the
 * copy through DataParts and, on success, passes that copy to the delegate. The original is not
 * updated here. Delete asks the user to confirm, deletes the original and reports it. Both network
 * actions show a wait indicator that is cleared on success and on failure. setPart must run before
 * any typing or button press.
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
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.DataParts;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;

public class MyPartEditView extends BaseMainView {
   /**
    * Being a non-static inner class, the nib writes the inflated root into the enclosing view's
    * mView field, then caches that root's child views for the outer constructor to wire up.
    */
   class MyPartEditNib {
      public ViewGroup vScreen;
      public ViewGroup vMain;
      public TextView lbCaptionText;
      public TextView lbNameText;
      public EditText tfName;
      public ViewGroup bDel;
      public ViewGroup bClose;
      public ViewGroup bCancel;
      public ViewGroup bApply;

      public MyPartEditNib(Activity context, ViewGroup superView) {
         LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         mView = (ViewGroup) layoutInflater.inflate(R.layout.my_part_edit_nib, null);
         mView.setVisibility(View.GONE);
         vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
         vMain = (ViewGroup) mView.findViewById(R.id.vMain);
         lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
         lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
         bDel = (ViewGroup) mView.findViewById(R.id.bDel);
         bApply = (ViewGroup) mView.findViewById(R.id.bApply);
         bCancel = (ViewGroup) mView.findViewById(R.id.bCancel);
         bClose = (ViewGroup) mView.findViewById(R.id.bClose);
         tfName = (EditText) mView.findViewById(R.id.tfName);
         tfName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               // Each edit writes the whole field text into itemCopy, so the original part is
               // untouched. itemCopy must already exist when this fires, which includes the
               // setText call in setPart.
               itemCopy.setPartname(s.toString());
            }
         });
         RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
         mView.setLayoutParams(lay);
         // A clickable full-screen root consumes touches, so they do not fall through to views
         // beneath the panel.
         mView.setClickable(true);
         superView.addView(mView);
         ZScreen.applyScreenSize(mView);
      }
   }

   CParts item = null;
   CParts itemCopy = null;
   MyPartEditNib view = null;
   MyEvents delegate = null;

   public MyPartEditView(final Activity context, ViewGroup superView, final MyEvents deleg) {
      super(context);
      delegate = deleg;
      view = new MyPartEditNib(context, superView);
      view.vScreen.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setUnFocusExt();
         }
      });
      view.bClose.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setUnFocusExt();
         }
      });
      view.bCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setUnFocusExt();
         }
      });
      view.bApply.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The wait indicator starts before the asynchronous save, and both callbacks below
            // call waitstop so it never stays up.
            waitstart();
            DataParts.getInstance().save(itemCopy, new MyEvents() {
               @Override
               public void OnSaved(Object data) {
                  // The MyEvents default handling runs before the panel closes.
                  super.OnSaved(data);
                  setUnFocusExt();
                  waitstop();
                  if (delegate != null) {
                     // The delegate receives the saved copy, not item, because item was never
                     // given the edited name.
                     delegate.OnSaved(itemCopy);
                  }
               }

               @Override
               public void OnFail(Object data) {
                  super.OnFail(data);
                  // On failure the panel stays open with the edit kept, so Apply can be pressed
                  // again.
                  waitstop();
               }
            });
         }
      });
      view.bDel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // A partid of -1 marks an unsaved part, so Delete only closes the panel and no
            // confirmation is shown.
            if (itemCopy.partid == -1) {
               setUnFocusExt();
            } else {
               String info = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
               MyEvents confirmEvents = new MyEvents() {
                  @Override
                  public void OnTap(Object data, String strid) {
                     // Only the "OK" button id starts the delete; any other id does nothing.
                     if (strid.equals("OK")) {
                        waitstart();
                        // The original item is deleted, and the delegate later receives that same
                        // instance.
                        DataParts.getInstance().delete(item, new MyEvents() {
                           @Override
                           public void OnDeleted(Object data) {
                              super.OnDeleted(data);
                              setUnFocusExt();
                              waitstop();
                              if (delegate != null) {
                                 delegate.OnDeleted(item);
                              }
                           }

                           @Override
                           public void OnFail(Object data) {
                              super.OnFail(data);
                              waitstop();
                           }
                        });
                     }
                  }
               };
               final dialog_messagebox dialog = new dialog_messagebox(context, info, confirmEvents);
               dialog.show();
            }
         }
      });
   }

   /**
    * Binds the editor to a part: keeps obj as the original, builds a separate copy, fills the
    * field from it and decides whether Delete is offered.
    */
   public void setPart(CParts obj) {
      this.item = obj;
      this.itemCopy = new CParts(obj);
      if (itemCopy != null) {
         view.tfName.setText(itemCopy.getPartname());
         // Moves the caret to the end of the loaded name.
         int pos = view.tfName.getText().length();
         view.tfName.setSelection(pos);
         // Delete is offered only for a part with no workers, e.g. 0 workers makes it VISIBLE and
         // 3 makes it GONE. This reads item.workers, so that list must be non-null.
         view.bDel.setVisibility(item.workers.size() == 0 ? View.VISIBLE : View.GONE);
      }
   }
}
