/*
 * Shows an edit form for one worker account inside a host ViewGroup and saves or deletes that
 * account through DataParts. The outer view handles the Back, Save and Delete buttons, and the
 * inner MyUserEditNib inflates the layout, fills the widgets and writes each edit back. setUser
 * clones the given worker and binds the clone to the form, so text fields and pickers change only
 * the clone. Save copies seven switch states into the clone's extra roles before the asynchronous
 * save. setUser must run before Save or Delete is tapped, because userCopy and user stay null
 * until then. mView, set in the nib constructor, is shared with the outer button handlers.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataParts;
import obronor.com.events.MyEventDateTime;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.DatePickerFragment;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChoosePart;
import obronor.com.view.popup.DialogChooseRoles;
import obronor.com.view.popup.DialogChooseSexs;
import obronor.com.view.popup.items.ItemView;

/**
 * The caller gets results through the MyEvents passed in: OnSaved receives the edited clone and
 * OnDeleted receives the original worker.
 */
public class MyUserEditView extends BaseMainView {

	MyUserEditNib	view;
	/**
	 * The worker passed to setUser, or a new one. Delete acts on this object and checks its
	 * accountid.
	 */
	CWorkers		user		= null;
	/**
	 * Clone bound to the form. Every edit and switch state lands here, and this object is saved.
	 */
	CWorkers		userCopy	= null;

	/**
	 * Optional listener. When it is null, saves and deletes finish without notifying anyone.
	 */
	MyEvents		events		= null;

	public MyUserEditView(final Activity context, ViewGroup screen, MyEvents events) {
		super(context);
		this.events = events;
		captionText = context.getString(R.string.zapos_account_manager).toUpperCase();

		// The nib constructor inflates the layout and attaches it to screen, so bBack, bSave and
		// bDel exist before the listeners below are set.
		view = new MyUserEditNib(context, screen);
		view.bBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the form without saving.
				setUnFocusExt();
			}
		});
		view.bSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switches are read only here, not when they are toggled. Each checked switch
				// adds its role name to the clone and each unchecked one removes it.
				if (((Switch) mView.findViewById(R.id.OVERVIEW)).isChecked()) {
					userCopy.addRoleExt("OVERVIEW");
				} else {
					userCopy.delRoleExt("OVERVIEW");
				}
				if (((Switch) mView.findViewById(R.id.THUCHI)).isChecked()) {
					userCopy.addRoleExt("THUCHI");
				} else {
					userCopy.delRoleExt("THUCHI");
				}
				if (((Switch) mView.findViewById(R.id.MENUS)).isChecked()) {
					userCopy.addRoleExt("MENUS");
				} else {
					userCopy.delRoleExt("MENUS");
				}
				if (((Switch) mView.findViewById(R.id.QLKHO)).isChecked()) {
					userCopy.addRoleExt("QLKHO");
				} else {
					userCopy.delRoleExt("QLKHO");
				}
				if (((Switch) mView.findViewById(R.id.KHACHHANG)).isChecked()) {
					userCopy.addRoleExt("KHACHHANG");
				} else {
					userCopy.delRoleExt("KHACHHANG");
				}
				if (((Switch) mView.findViewById(R.id.REPORTS)).isChecked()) {
					userCopy.addRoleExt("REPORTS");
				} else {
					userCopy.delRoleExt("REPORTS");
				}
				if (((Switch) mView.findViewById(R.id.YEUCAU)).isChecked()) {
					userCopy.addRoleExt("YEUCAU");
				} else {
					userCopy.delRoleExt("YEUCAU");
				}

				// The wait indicator starts before the asynchronous save. OnSaved and OnFail both
				// stop it, so it is stopped on either outcome.
				waitstart();
				DataParts.getInstance().save(userCopy, new MyEvents() {
					@Override
					public void OnSaved(Object result) {
						super.OnSaved(result);
						// On success the form closes and the caller receives userCopy, the edited
						// clone, not the original user.
						setUnFocusExt();
						waitstop();
						if (MyUserEditView.this.events != null) {
							MyUserEditView.this.events.OnSaved(userCopy);
						}
					}

					@Override
					public void OnFail(Object result) {
						super.OnFail(result);
						// On failure only the wait indicator stops, so the form stays open with
						// the edits still in place.
						waitstop();
					}
				});
			}
		});
		view.bDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An account with a negative id is closed without a confirmation dialog or a
				// delete request.
				if (user.accountid < 0) {
					setUnFocusExt();
				} else {
					String pMessage = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
					MyEvents pEvent = new MyEvents() {
						@Override
						public void OnTap(Object sender, String result) {
							// Only the "OK" result starts the delete. Any other result leaves the
							// account and the form unchanged.
							if (result.equals("OK")) {
								waitstart();
								DataParts.getInstance().delete(user, new MyEvents() {
									public void OnDeleted(Object result) {
										super.OnDeleted(result);
										setUnFocusExt();
										waitstop();
										if (MyUserEditView.this.events != null) {
											MyUserEditView.this.events.OnDeleted(user);
										}
									}

									@Override
									public void OnFail(Object result) {
										super.OnFail(result);
										waitstop();
									}
								});
							}
						}
					};
					new dialog_messagebox(context, pMessage, pEvent).show();
				}
			}
		});
	}

	public void setUser(CWorkers pUser) {
		// A null argument opens the form for a new CWorkers built from the context.
		if (pUser == null) {
			pUser = new CWorkers(context);
		}
		if (pUser != null) {
			// The form edits only this clone, while user keeps the object that was passed in.
			userCopy = pUser.clone();
			user = pUser;
		}
		view.setUser(userCopy);
	}

	/**
	 * Holds the widget references and its own user reference, which is the object the widgets
	 * write to.
	 */
	class MyUserEditNib {
		public TextView		lbHeaderText, lbBirthdayValue, lbSexValue, lbGroupValue;
		public ViewGroup	bSave, bDel, bBack, vTaskSex, vTaskBirthday, vTaskGroup, vTaskRoles, vTaskRoleExt;
		public EditText		tfPassword, tfName, tfAddress, tfTelephone, tfEmail;
		public TextView		lbRoleName;
		/**
		 * Set by setUser. The text watchers skip writing while it is null.
		 */
		CWorkers			user		= null;

		public MyUserEditNib(Activity context, ViewGroup screen) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout params are assigned later, just before the
			// view is added to screen.
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_user_edit_nib, null);
			lbHeaderText = mView.findViewById(R.id.lbHeaderText);
			lbBirthdayValue = mView.findViewById(R.id.lbBirthdayValue);
			lbSexValue = mView.findViewById(R.id.lbSexValue);
			lbGroupValue = mView.findViewById(R.id.lbGroupValue);
			bSave = mView.findViewById(R.id.bSave);
			bDel = mView.findViewById(R.id.bDel);
			bBack = mView.findViewById(R.id.bBack);

			vTaskSex = mView.findViewById(R.id.vTaskSex);
			vTaskBirthday = mView.findViewById(R.id.vTaskBirthday);
			vTaskGroup = mView.findViewById(R.id.vTaskGroup);
			vTaskRoleExt = mView.findViewById(R.id.vTaskRoleExt);

			tfPassword = mView.findViewById(R.id.tfPassword);
			tfName = mView.findViewById(R.id.tfName);
			tfAddress = mView.findViewById(R.id.tfAddress);
			tfTelephone = mView.findViewById(R.id.tfTelephone);
			tfEmail = mView.findViewById(R.id.tfEmail);

			// Each watcher copies the full text into the bound user after every change. setUser
			// assigns this.user before calling setText, so the loaded values are written back into
			// the new object and not into the previous one.
			tfPassword.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (user != null) {
							user.password = s.toString();
						}
					} catch (Exception ex) {
					}
				}
			});

			tfName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (user != null) {
							user.fullname = s.toString();
						}
					} catch (Exception ex) {
					}
				}
			});

			tfAddress.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (user != null) {
							user.address = s.toString();
						}
					} catch (Exception ex) {
					}
				}
			});

			tfTelephone.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (user != null) {
							user.telephone = s.toString();
						}
					} catch (Exception ex) {
					}
				}
			});

			tfEmail.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (user != null) {
							user.email = s.toString();
						}
					} catch (Exception ex) {
					}
				}
			});

			vTaskBirthday.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerFragment newFragment = new DatePickerFragment();
					newFragment.setEvent(new MyEventDateTime() {
						@Override
						public void OnDateChanged(int year, int month, int day) {
							// Stores the birthday as text with no zero padding, in the form time,
							// day, month, year. For example, picker values year 1990, month 5, day
							// 3 give "00:00 3/5/1990".
							String dT = "00:00 " + day + "/" + month + "/" + year;
							lbBirthdayValue.setText(dT);
							user.birthday = dT;
						}
					});
					newFragment.show(context.getFragmentManager(), "Date Picker");
				}
			});

			vTaskSex.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is anchored at the row's bottom-left corner and is as wide as the
					// row.
					Point point = convertToScreenPoint(new Point(0, 0), vTaskSex);
					new DialogChooseSexs(context, new Point(point.x + 0, point.y + vTaskSex.getMeasuredHeight()), vTaskSex.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp40), new MyEvents() {
						@Override
						public void OnTap(Object sender, String result) {
							ItemView item = (ItemView) sender;
							lbSexValue.setText(result);
							user.sex = item.id;
						}
					}).show();
				}
			});
			vTaskGroup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Point point = convertToScreenPoint(new Point(0, 0), vTaskGroup);
					new DialogChoosePart(context, new Point(point.x + 0, point.y + vTaskGroup.getMeasuredHeight()), vTaskGroup.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
						@Override
						public void OnSelectChanged(Object sender) {
							CParts part = (CParts) sender;
							// The part id and the label change only when the selected part differs
							// from the current one.
							if (user.partid != part.partid) {
								user.partid = part.partid;
								lbGroupValue.setText(part.getPartname());
							}
						}
					}).show();
				}
			});

			vTaskRoles = mView.findViewById(R.id.vTaskRoles);
			vTaskRoles.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Point point = convertToScreenPoint(new Point(0, 0), vTaskRoles);
					// The dialog is right-aligned to the row: x = row left + row width − dp200,
					// and y is just below the row.
					new DialogChooseRoles(context, new Point(point.x + vTaskRoles.getMeasuredWidth() - (int) context.getResources().getDimension(R.dimen.dp200), point.y + vTaskRoles.getMeasuredHeight()), (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp40), new MyEvents() {
						@Override
						public void OnTap(Object sender, String result) {
							ItemView item = (ItemView) sender;
							// A role id lower than the logged-in user's role is refused with a
							// toast, except id -1. For example, with login role 1, picking 0 is
							// refused and picking 2 is accepted.
							if (MyLogin.getInstance().user.role > item.id && item.id != -1) {
								Until.showToast(context, context.getString(R.string.zapos_this_account_is_invalid));
							} else {
								user.role = item.id;
								lbRoleName.setText(user.getRoleText(context));
								// The extra-role switches are shown only when the new role is 1 or
								// higher.
								vTaskRoleExt.setVisibility((user.role < 1 ? View.GONE : View.VISIBLE));
							}
						}
					}).show();
				}
			});
			lbRoleName = mView.findViewById(R.id.lbRoleName);

			// The form fills its parent and is clickable, so touches are consumed by it rather
			// than reaching the views underneath.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			mView.setClickable(true);
			screen.addView(mView);

			ZScreen.applyScreenSize(mView);
		}

		public void setUser(CWorkers user) {
			this.user = user;
			if (user != null) {
				tfPassword.setText(user.password);
				tfName.setText(user.fullname);
				tfAddress.setText(user.address);
				tfTelephone.setText(user.telephone);
				tfEmail.setText(user.email);
				// The email cannot be edited, and is shown in grey, when it equals the logged-in
				// user's email or when ismaster is 1.
				tfEmail.setEnabled((!user.email.equals(MyLogin.getInstance().user.email) && user.ismaster != 1));
				tfEmail.setTextColor((user.email.equals(MyLogin.getInstance().user.email) || user.ismaster == 1 ? Color.GRAY : tfAddress.getTextColors().getDefaultColor()));
				lbBirthdayValue.setText(user.birthday);
				// sex 1 shows female, 0 shows male, and any other value shows other.
				lbSexValue.setText(context.getString((user.sex == 1 ? R.string.zapos_female : (user.sex == 0 ? R.string.zapos_male : R.string.zapos_other))));

				lbGroupValue.setText(CParts.getNameByID(user.partid));
				lbRoleName.setText(user.getRoleText(context));

				// This icon switches between the remove image and the lock image, depending on
				// whether deleting is allowed.
				ImageView icon = mView.findViewById(R.id.iconDel);
				// Role and delete stay editable unless the account is locked against the current login
				if (user.role == -1 || !(user.ismaster == 1 || user.email.equals(MyLogin.getInstance().user.email) || MyLogin.getInstance().user.role > user.role) || MyLogin.getInstance().user.email.equals("demoadmin") || MyLogin.getInstance().user.email.startsWith("support.zapos.")) {
					// Enabled branch: reached when the role is -1, when the target is not master,
					// not the current login and not of a lower role than the login, or when the
					// login email matches either special value tested.
					bDel.setEnabled(true);
					icon.setImageResource(R.drawable.za_icon_remove);
					lbRoleName.setTextColor(context.getResources().getColor(R.color.text_title));
					vTaskRoles.setEnabled(true);
				} else {
					// Locked branch: the role row and Delete are disabled, and the role label is
					// greyed.
					lbRoleName.setTextColor(Color.GRAY);
					vTaskRoles.setEnabled(false);
					bDel.setEnabled(false);
					icon.setImageResource(R.drawable.za_icon_lock);
				}

				((Switch) mView.findViewById(R.id.OVERVIEW)).setChecked(user.checkRoleExt("OVERVIEW"));
				((Switch) mView.findViewById(R.id.QLKHO)).setChecked(user.checkRoleExt("QLKHO"));
				((Switch) mView.findViewById(R.id.MENUS)).setChecked(user.checkRoleExt("MENUS"));
				((Switch) mView.findViewById(R.id.KHACHHANG)).setChecked(user.checkRoleExt("KHACHHANG"));
				((Switch) mView.findViewById(R.id.THUCHI)).setChecked(user.checkRoleExt("THUCHI"));
				((Switch) mView.findViewById(R.id.REPORTS)).setChecked(user.checkRoleExt("REPORTS"));
				((Switch) mView.findViewById(R.id.YEUCAU)).setChecked(user.checkRoleExt("YEUCAU"));
				// The extra-role panel is hidden when the edited account's role is 0, when the
				// login's role is 2 or more, or when the account is the login's own. This test is
				// separate from the role < 1 check used after a role is picked.
				vTaskRoleExt.setVisibility((user.role == 0 || MyLogin.getInstance().user.role >= 2 || MyLogin.getInstance().user.accountid == user.accountid ? View.GONE : View.VISIBLE));
			}
		}
	}
}
