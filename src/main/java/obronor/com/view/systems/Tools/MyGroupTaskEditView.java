/*
 * A pop-up editor for a task group's name. It inflates a full-screen layout, hidden at first, into
 * the given parent, and binds its buttons to a record supplied through setGroup. Typing changes
 * only a working copy of the record. Apply saves that copy through DataGTasks. Only after the save
 * succeeds is the edit copied into the original, and the original is then passed to the delegate.
 * Delete asks the user to confirm, deletes the original record and reports it. Backdrop, close and
 * cancel only call setUnFocusExt, and setGroup must run before any typing or button press.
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
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;

public class MyGroupTaskEditView extends BaseMainView {
   /**
    * Being a non-static inner class, the nib writes the inflated root into the enclosing view's
    * mView field, then caches that root's child views for the outer constructor to wire up.
    */
   class MyGroupTaskEditNib {
      public ViewGroup vScreen;
      public ViewGroup vMain;
      public TextView lbCaptionText;
      public TextView lbNameText;
      public EditText tfName;
      public ViewGroup bDel;
      public ViewGroup bClose;
      public ViewGroup bCancel;
      public ViewGroup bApply;
      public MyGroupTaskEditNib(Activity context, ViewGroup superView) {
         LayoutInflater layoutInflater
         = (LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         mView = (ViewGroup)layoutInflater.inflate(R.layout.my_grouptask_edit_nib, null);
         // The panel is inflated hidden (GONE), so adding it to superView below does not show it.
         mView.setVisibility( View.GONE );
         vScreen = (ViewGroup)mView.findViewById( R.id.vScreen );
         vMain = (ViewGroup)mView.findViewById( R.id.vMain );
         lbCaptionText = (TextView)mView.findViewById( R.id.lbCaptionText );
         lbNameText = (TextView)mView.findViewById( R.id.lbNameText );
         bDel = (ViewGroup)mView.findViewById( R.id.bDel );
         bApply = (ViewGroup)mView.findViewById( R.id.bApply );
         bCancel = (ViewGroup)mView.findViewById( R.id.bCancel );
         bClose = (ViewGroup)mView.findViewById( R.id.bClose );
         tfName = (EditText)mView.findViewById( R.id.tfName);
         tfName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               // Every edit writes the whole field text into itemCopy, so the original record
               // stays unchanged until a save succeeds. itemCopy must already be set when this
               // fires, which includes the setText call in setGroup.
               itemCopy.setGroupname(s.toString());
            }
         });
         RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
         mView.setLayoutParams( lay );
         // A clickable full-screen root consumes touches, so taps do not reach views lying beneath
         // the panel.
         mView.setClickable( true );
         superView.addView( mView );
         ZScreen.applyScreenSize( mView );
      }   
   }
   /**
    * item is the caller's record and itemCopy is the working copy that the text field edits;
    * setGroup assigns both.
    */
   CGroupTasks item = null;
   CGroupTasks itemCopy = null;
   MyGroupTaskEditNib view = null;
   MyEvents delegate = null;
   public MyGroupTaskEditView(final Activity context, ViewGroup superView, final MyEvents deleg) {
      super(context);
      delegate = deleg;
      view = new MyGroupTaskEditNib(context, superView);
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
            // The copy is saved, not the original. On success the panel closes and replaceBy pulls
            // the edited values into item, so the delegate receives the caller's own instance, now
            // updated. On failure only a toast appears, and the panel stays open with the edits
            // kept for another try.
            DataGTasks.getInstance().save(itemCopy, new MyEvents() {
               @Override
               public void OnSaved(Object data) {
                  setUnFocusExt();
                  item.replaceBy(itemCopy);
                  if (delegate != null) {
                     delegate.OnSaved(item);
                  }
               }
               @Override
               public void OnFail(Object data) {
                  Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
               }
            });
         }
      });
      view.bDel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // A groupid of -1 marks a group that has never been saved, so there is nothing to
            // delete and the panel just closes without asking.
            if (itemCopy.groupid == -1) {
               setUnFocusExt();
            }
            else {
               String txt = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
               MyEvents confirmEvents =  new MyEvents() {
                  @Override
                  public void OnTap(Object data, String strid) {
                     // Only the "OK" button id goes on to delete; any other tap id closes the
                     // dialog with no effect.
                     if (strid.equals("OK")) {
                        // The original item is deleted rather than the copy, and the delegate is
                        // told about that same instance.
                        DataGTasks.getInstance().delete(item, new MyEvents() {
                           @Override
                           public void OnFail(Object data) {
                     Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                           }
                           @Override
                           public void OnDeleted(Object data) {
                              setUnFocusExt();
                              if (delegate != null) {
                                 delegate.OnDeleted(item);
                              }
                           }
                        });
                     }
                  }
               };
               final dialog_messagebox dialog = new dialog_messagebox(context, txt, confirmEvents);
               dialog.show();
            }
         }
      });
   }

   /**
    * Points the editor at a group: keeps obj as the original, builds a separate copy and loads its
    * name into the field.
    */
   public void setGroup(CGroupTasks obj) {
      this.item = obj;
      this.itemCopy  = new CGroupTasks(obj);
      if (itemCopy != null) {
         view.tfName.setText(itemCopy.getGroupname());
         // Puts the caret after the last character, e.g. after the fifth character for a
         // five-letter name.
         int pos = view.tfName.getText().length();
         view.tfName.setSelection(pos);
      }
   }
}
