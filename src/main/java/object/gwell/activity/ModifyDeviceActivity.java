/*
 * Lets the user add a new device by id, name and numeric password, or edit a stored one when a
 * Contact extra is passed in. A ThreadWorker polls P2PHandler every two seconds for the status of
 * the id in edit_id. The replies arrive as broadcasts at mReceiver. In edit mode the receiver
 * toggles the online and offline buttons. In add mode it either opens AddDeviceActivity2 directly
 * or first requests the device's settings and network type. The flags isActive and isComplete and
 * the field nextContact tie the polling thread, the progress dialog and the receiver together.
 * Dismissing the dialog or destroying the activity ends the polling loop.
 */
package object.gwell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.gwell.global.NpcCommon;
import object.gwell.utils.T;
import object.gwell.utils.Utils;
import object.shazx1.client.yi.R;

public class ModifyDeviceActivity extends BaseActivity implements View.OnClickListener {

	ImageView image_qrcode;
	EditText edit_name;
	EditText edit_id;
	EditText edit_pwd;
	TextView text_title;
	TextView text_button_next;

	/**
	 * Non-null means edit mode; every mode branch in initView, addDevice and mReceiver tests this
	 * field.
	 */
	Contact modifyContact;
	
	String mContactId;
	String mContactName;
	boolean isRegFilter;

	TextView text_offline;
	TextView text_button_modify_pwd;
	TextView text_button_set_wifi;
	private Thread mThread = null;
	/**
	 * Read by ThreadWorker after each sleep, so clearing it stops the polling loop within about
	 * two seconds.
	 */
	boolean isActive;
	boolean isOnLine;
	/**
	 * Static, so it is shared by all instances. addDevice clears it when polling starts, and the
	 * receiver sets it once the id is matched, so later search results are ignored.
	 */
	static boolean isComplete;
	MaterialDialog mDialog; 
	boolean isCancelDialog;
	/**
	 * Contact built by addDevice in add mode, held here until the device's status decides where it
	 * goes next.
	 */
	Contact nextContact;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		modifyContact = (Contact)mIntent.getSerializableExtra("contact");
		mContactId = mIntent.getStringExtra("contactId");
		mContactName = mIntent.getStringExtra("contactName");
		setContentView(R.layout.activity_modify_device);
		// The receiver is registered before any polling starts; onDestroy unregisters it only
		// while isRegFilter is set.
		regFilter();

		// When editing an existing device, keep polling its online status
		if(modifyContact != null) {
			isActive = true;
			mThread = new Thread(new ThreadWorker());
			mThread.start();
		}
	}

	public void regFilter() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END");
		mFilter.addAction("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS");
		mFilter.addAction("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE");
		mContext.registerReceiver(mReceiver, mFilter);
		isRegFilter = true;		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.image_qrcode:
				Intent scan_intent = new Intent(mContext, QRScanActivity.class);
				// Request code 10 is the one onActivityResult checks for the scanned id.
				startActivityForResult(scan_intent, 10);
				break;
			case R.id.text_button_next:
				addDevice();
				break;
			case R.id.text_button_modify_pwd: {
				Intent intent = new Intent(mContext, ModifyNpcPasswordActivity.class);
				intent.putExtra("contact", modifyContact);
				mContext.startActivity(intent);
				// Finishing after the launch means Back does not return to this screen.
				finish();
				break;
			}
			case R.id.text_button_set_wifi: {
				Intent intent = new Intent(mContext, SetWifiActivity.class);
				intent.putExtra("contact", modifyContact);
				startActivity(intent);
				finish();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan gives null data, and an empty scanID is skipped, so the typed id is
		// only replaced by a real result.
		if(requestCode == 10) {
			if(data != null) {
				String resultID = data.getStringExtra("scanID");
				if(resultID != null && !resultID.equals("")) {
					edit_id.setText(resultID);
				}
			}
		}
	}
	
	@Override
	protected void initView() {
		edit_name = (EditText)findViewById(R.id.edit_name);
		edit_id = (EditText)findViewById(R.id.edit_id);
		edit_pwd = (EditText)findViewById(R.id.edit_pwd);
		edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		image_qrcode = (ImageView)findViewById(R.id.image_qrcode);
		text_title = (TextView)findViewById(R.id.text_title);
		text_button_next = (TextView)findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
		
		
		
		edit_id.addTextChangedListener(tw);
		
		
		
		
		text_offline = (TextView)findViewById(R.id.text_offline); 
		text_button_modify_pwd = (TextView)findViewById(R.id.text_button_modify_pwd); 
		text_button_set_wifi = (TextView)findViewById(R.id.text_button_set_wifi);  
		text_button_set_wifi.setOnClickListener(this);
		text_button_modify_pwd.setOnClickListener(this);
		image_qrcode.setOnClickListener(this);
		
	 
		if(modifyContact != null) {
			text_button_next.setText(R.string.save);
		} else {
			text_button_next.setText(R.string.next);
		}
		
		// In edit mode the id field is locked and the QR button is hidden, because the id picks
		// out the stored contact that is updated in place.
		if(modifyContact != null) {
			text_title.setText(R.string.modify_device);
			image_qrcode.setVisibility(View.GONE);
			edit_id.setEnabled(false);
			edit_name.setText(modifyContact.contactName);
			edit_id.setText(modifyContact.contactId);
			edit_pwd.setText(modifyContact.contactPassword);
		} else {
			text_title.setText(R.string.add_device);
			image_qrcode.setVisibility(View.VISIBLE);
			edit_id.setEnabled(true);
		}
		
		// These extras are applied last, so they override the values filled in above, including
		// the edit-mode values.
		if(mContactId != null && !mContactId.equals("")) {
			edit_id.setText(mContactId);
		}

		if(mContactName != null && !mContactName.equals("")) {
			edit_name.setText(mContactName);
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
				 
				if(intent.getAction().equals("object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END")) {
					if(modifyContact != null) {
						String[] local_contacts = intent.getStringArrayExtra("contacts");
						int[] local_status = intent.getIntArrayExtra("status");
						int[] local_types = intent.getIntArrayExtra("types");

						// The length checks keep local_status[index] and local_types[index] within
						// bounds for every contact listed. For example, with contacts
						// {"123","456"}, status {0,1} and id "456", index 1 is matched and the
						// device counts as online.
						if(local_contacts != null && local_status != null && local_types != null
								&& local_status.length >= local_contacts.length
								&& local_types.length >= local_contacts.length) {
							int index = 0;
							for(String local_contact: local_contacts) {
								if(edit_id.getText().toString().equals(local_contact)) {
									if(local_status[index] == 1) {
										isOnLine = true;
										modifyContact.contactType = local_types[index];
									} else {
										isOnLine = false;
									}
									// Online shows only the change-password button; offline shows
									// the offline label and the Wi-Fi setup button instead.
									if(isOnLine){
										text_button_modify_pwd.setVisibility(View.VISIBLE);
										text_offline.setVisibility(View.GONE);
										text_button_set_wifi.setVisibility(View.GONE);
									}else{
										text_button_modify_pwd.setVisibility(View.GONE);
										text_offline.setVisibility(View.VISIBLE);
										text_button_set_wifi.setVisibility(View.VISIBLE);
									}
									return;
								}
								index ++;
							}
						}
					}else{

						// Handles only the first matching result after addDevice starts polling.
						// If the id is not in the list, polling simply continues.
						if(!isComplete && nextContact != null) {
							String[] local_contacts = intent.getStringArrayExtra("contacts");
							int[] local_status = intent.getIntArrayExtra("status");
							int[] local_types = intent.getIntArrayExtra("types");

							if(local_contacts == null || local_status == null || local_types == null
									|| local_status.length < local_contacts.length
									|| local_types.length < local_contacts.length) {
								return;
							}

							int index = 0;

							for(String local_contact: local_contacts) {
								if(edit_id.getText().toString().equals(local_contact)) {
									int status = local_status[index];
									if(status == 1) {
										nextContact.contactType = local_types[index];
										isOnLine = true;
									} else {
										isOnLine = false;
									}
									nextContact.onLineState = status;
									if(isOnLine) {
										// When online, the flow continues when the settings and
										// net-type broadcasts arrive. When offline, the contact
										// goes to AddDeviceActivity2 without being inserted into
										// FList.
										P2PHandler.getInstance().getNpcSettings(nextContact.contactId, nextContact.contactPassword);
									}else{
										if(mDialog != null) {
											mDialog.dismiss();
											mDialog = null;
										}

										Intent intent2 = new Intent(mContext, AddDeviceActivity2.class);
										intent2.putExtra("contact", nextContact);
										intent2.putExtra("isOnline", isOnLine);
										mContext.startActivity(intent2);
										finish();
									}
									
									// Stops polling whichever branch was taken.
									isComplete = true;
									isActive = false;
									mThread = null;
									break;
								}
								index ++;
							}
						}
					}

				}else if(intent.getAction().equals("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE")) { 
					if(modifyContact == null) {
						String contactId = intent.getStringExtra("contactId");
						// Acts only while the progress dialog is still open and the reply is for
						// the id being added.
						if(edit_id.getText().toString().equals(contactId) && mDialog != null && nextContact != null) {

							// Dismissing also fires the dismiss listener set in addDevice, which
							// stops polling.
							mDialog.dismiss();
							mDialog = null;

							// Falls back to -1 when the broadcast carries no type.
							int netType = intent.getIntExtra("type", -1);

							FList.getInstance().insert(nextContact);
							Intent intent2 = new Intent();
							intent2.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
							intent2.putExtra("contact", nextContact);
							mContext.sendBroadcast(intent2);

							Intent intent3 = new Intent(mContext, AddDeviceActivity2.class);
							intent3.putExtra("contact", nextContact);
							intent3.putExtra("isOnline", isOnLine);
							intent3.putExtra("type", netType);
							mContext.startActivity(intent3);
							finish();
						}
					}
				}else if(intent.getAction().equals("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS") 
						) {

					if(modifyContact == null && nextContact != null){
						// A missing result gives -1, which matches none of the branches and is
						// ignored.
						int result = intent.getIntExtra("result", -1);

						if(result == 9999){
							if(mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
							T.showShort(mContext, R.string.error_device_pwd);
						}else if(result == 9998){ 
							Log.e("my", "net error resend:get npc settings");
							// The request is resent only while the dialog is showing, so
							// cancelling the dialog ends the retries.
							if(mDialog != null && mDialog.isShowing()) {
								P2PHandler.getInstance().getNpcSettings(
										nextContact.contactId, nextContact.contactPassword
								);
							}
						}else if(result == 9996){
							if(mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}

							// On this result the contact is stored only if the user confirms.
							// Cancel leaves the screen open with nothing saved.
							new MaterialDialog.Builder(mContext)
									.limitIconToDefaultSize()
									.title(R.string.prompt)
									.content(R.string.add_device_visitor_prompt)
									.positiveText(R.string.sure)
									.negativeText(R.string.cancel)
									.callback(new MaterialDialog.ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											FList.getInstance().insert(nextContact);
											Intent intent2 = new Intent();
											intent2.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
											intent2.putExtra("contact", nextContact);
											mContext.sendBroadcast(intent2);
											finish();
										}

										@Override
										public void onNeutral(MaterialDialog dialog) {}
										@Override
										public void onNegative(MaterialDialog dialog) {} }).show();
						}

					}
				}
		}
	};

	TextWatcher tw = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Logs every change to the id field.
			Log.e("my", s.toString());
		}
	};

	/**
	 * Returns true when an edit was saved or an add was started. Checks run in order: name, id,
	 * password presence, then password format. For example, id "12a" fails parseInt, and so does
	 * "9999999999" because it is beyond int range. Password "0123" is rejected for its leading
	 * zero, while "123456" passes.
	 */
	private boolean addDevice() {
		boolean result = false;
		String id = edit_id.getText().toString();
		String name = edit_name.getText().toString();
		String pwd = edit_pwd.getText().toString();

		if(name != null && (name.trim().equals(""))) {
			T.showShort(mContext, R.string.error_empty_device_name);
		} else if(id != null && (id.trim().equals(""))) {
			T.showShort(mContext, R.string.error_empty_device_id);
		} else {
			try {
				Integer.parseInt(id);
			} catch (Exception e) {
				T.showShort(mContext, R.string.error_invalid_device_id);
				return result;
			}
			if(pwd != null && (pwd.trim().equals(""))) {
				T.showShort(this, R.string.error_empty_device_pwd);
			} else if(pwd != null && (pwd.trim().equals(""))
					|| pwd.length() > 10
					|| !Utils.isNumeric(pwd)
					|| pwd.charAt(0) == '0') {
				T.showShort(mContext, R.string.error_invalid_device_pwd);
			} else {
				if(modifyContact != null) {
					modifyContact.contactName = name;
					modifyContact.contactPassword = pwd;
					// The refresh broadcast carries no contact here, unlike the add paths.
					FList.getInstance().update(modifyContact);
					Intent intent = new Intent();
					intent.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
					mContext.sendBroadcast(intent);
					finish();
					result = true;
				} else {

					// An id that is already stored is refused before any network work starts.
					if(FList.getInstance().isContact(id) != null) {
						T.showShort(mContext, R.string.error_device_already_exist);
					} else {
						Contact contact = new Contact();
						contact.contactId = id;
						contact.contactType = 0;
						contact.activeUser = NpcCommon.mThreeNum;
						contact.messageCount = 0;
						contact.contactName = name;
						contact.contactPassword = pwd;
						nextContact = contact;
						
						isCancelDialog = false;
						// The indeterminate progress dialog stays up while the device status is
						// looked up; touches outside it do not close it.
						mDialog = new MaterialDialog.Builder(mContext)
								.title(R.string.loading)
								.content(R.string.wait).progress(true, 0).progressIndeterminateStyle(false).show();
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
							@Override
							public void onCancel(DialogInterface dialog) {
								isCancelDialog = true;
							}
						});
						
						// Any dismissal, by the user or by the receiver, stops the polling thread.
						mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
							@Override
							public void onDismiss(DialogInterface dialog) {
								isActive = false;
								mThread = null;	
							}
						});
						
						// Poll the new device's status until it is found
						isComplete = false;
						isActive = true;
						mThread = new Thread(new ThreadWorker());
						mThread.start();
						result = true;
					}
				}
			}

		}

		return result;
	}
	
	/**
	 * Each pass sends a status request for the current id, skipping an empty id, then sleeps two
	 * seconds. isActive is checked only after the sleep, so at least one request is always sent.
	 * An interrupt is only logged and does not end the loop.
	 */
	private class ThreadWorker implements Runnable {

		@Override
		public void run() {

			while (true) {

				String tempId = edit_id.getText().toString();
				if (!tempId.equals("")) {
					P2PHandler.getInstance().getFriendStatus(new String[] {tempId});
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!isActive) {
					break;
				}

			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		
		// Clearing isActive ends any running ThreadWorker after its current sleep.
		isActive = false;
		mThread = null;
	}
}
