/*
 * Shows whether a device passed in by intent can be reached, and leads the user to Wi-Fi setup, a
 * password change or adding the device. onCreate reads the contact, the online flag and a type
 * from the intent, registers the receiver and starts a worker that keeps asking P2PHandler for the
 * device's friend status. Broadcast replies drive the screen: a local search end that reports the
 * device online sends a settings request, and the settings and net-type replies update the views
 * and may insert the contact into FList. Every receiver branch returns early once FList already
 * holds the contact. onDestroy unregisters the receiver and ends the polling loop.
 */
package object.gwell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.shazx1.client.yi.R;

public class AddDeviceActivity2 extends BaseActivity {
	Contact mContact;
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text_button1;
	TextView text_button2;
	ImageView image_state;
	EditText edit_id;
	/**
	 * Whether the device was last seen online; onClick chooses its branch by it, and the receiver
	 * updates it as replies arrive.
	 */
	boolean isOnline;
	/**
	 * Set once a search-end broadcast finds the device online and the settings request goes out,
	 * so later search-end broadcasts are ignored.
	 */
	boolean isComplete;
	/**
	 * Network type from the intent or the net-type reply, -1 when absent; onClick opens
	 * XSetWifiActivity only when it is 0.
	 */
	int type;
	/**
	 * Loop condition for ThreadWorker; cleared in onDestroy.
	 */
	boolean isActive;
	private Thread mThread;
	/**
	 * Lets onDestroy unregister the receiver only if regFilter ran, and only once.
	 */
	boolean isRegFilter;
	/**
	 * Progress dialog shown while the settings reply is pending; the reply handlers dismiss it and
	 * set it back to null.
	 */
	MaterialDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The contact must be present, because initView and every receiver branch read its
		// contactId without a null check.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		isOnline = getIntent().getBooleanExtra("isOnline", false);
		type = getIntent().getIntExtra("type", -1);
		setContentView(R.layout.activity_add_device2);
		// The receiver is registered before isActive is set and the worker starts; onDestroy
		// undoes both.
		regFilter();
		isActive = true;
		mThread = new Thread(new ThreadWorker());
		mThread.start();
	}
	
	public void regFilter(){
		IntentFilter filter = new IntentFilter();
		// The receiver compares incoming actions against these same full strings.
		filter.addAction("object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END");
		filter.addAction("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button1:
			// When online, a type of 0 first opens XSetWifiActivity, and the screen closes in
			// either case; when offline, SetWifiActivity is opened instead.
			if (isOnline) {
				if (type == 0) {
					Intent netSet = new Intent(mContext, XSetWifiActivity.class);
					netSet.putExtra("contact", mContact);
					mContext.startActivity(netSet);
				}
				finish();
			} else {
				Intent setWifi = new Intent(mContext, SetWifiActivity.class);
				setWifi.putExtra("contact", mContact);
				startActivity(setWifi);
				finish();
			}
			break;
		case R.id.text_button2:
			Intent modifyPassword = new Intent(mContext,
					ModifyNpcPasswordActivity.class);
			modifyPassword.putExtra("contact", mContact);
			// Passes the contact and isCheckNet set to true, then closes this screen.
			modifyPassword.putExtra("isCheckNet", true);
			mContext.startActivity(modifyPassword);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initView() {
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text_button1 = (TextView) findViewById(R.id.text_button1);
		text_button2 = (TextView) findViewById(R.id.text_button2);
		text_button1.setOnClickListener(this);
		text_button2.setOnClickListener(this);
		image_state = (ImageView) findViewById(R.id.image_state);
		edit_id = (EditText) findViewById(R.id.edit_id);
		// Pre-fills the ID box with the contact's ID; the worker and the search-end handler both
		// compare against this box's text.
		edit_id.setText(mContact.contactId);
		// Online gives a green dot and a jump button, with text2 and text3 hidden; offline gives a
		// red dot, offers smart Wi-Fi setup and hides the second button.
		if (isOnline) {
			text_button1.setVisibility(View.VISIBLE);
			text_button1.setText(R.string.jump);
			text1.setText(R.string.add_device_prompt8);
			image_state.setImageResource(R.drawable.circle_green);
			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);
		} else {
			text_button1.setVisibility(View.VISIBLE);
			text_button1.setText(R.string.smart_set_wifi);
			text_button2.setVisibility(View.GONE);
			image_state.setImageResource(R.drawable.circle_red);
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END")) {
				if (FList.getInstance().isContact(mContact.contactId) != null) {
					return;
				}
				// Only the first online match sends a settings request.
				if(isComplete){
					return;
				}
				String[] contacts = intent.getStringArrayExtra("contacts");
				if (contacts != null) {
					int[] status = intent.getIntArrayExtra("status");
					// i tracks the position in contacts, so status[i] belongs to the same device;
					// for example, the ID at index 2 reads status[2].
					int i = 0;
					for (String contact : contacts) {
						if (contact.equals(edit_id.getText().toString())) {
							// Status 1 shows a progress dialog that a touch outside cannot cancel,
							// then requests NPC settings with the stored ID and password; any
							// other status switches the screen to the offline layout.
							if (status[i] == 1) {
								mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading)
										.content(R.string.wait)
										.progress(true, 0)
										.progressIndeterminateStyle(false).show();
								mDialog.setCanceledOnTouchOutside(false);
								P2PHandler.getInstance().getNpcSettings(
										mContact.contactId,
										mContact.contactPassword);
								isComplete = true;
								return;
							} else{
							text1.setText(R.string.add_device_prompt1);
							text2.setVisibility(View.VISIBLE);
							text3.setVisibility(View.VISIBLE);
							text_button1.setVisibility(View.VISIBLE);
							text_button1.setText(R.string.smart_set_wifi);
							text_button2.setVisibility(View.GONE);
							image_state.setImageResource(R.drawable.circle_red);
							isOnline = false;
							return;
							}
						}
						// Advances only past entries that don't match, since a match always
						// returns.
						i++;
					}
				}
			} else if (intent.getAction().equals(
					"object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS")) {
				if (FList.getInstance().isContact(mContact.contactId) != null) {
					return;
				}
				// A missing result defaults to -1, which matches no branch and is ignored.
				int result = intent.getIntExtra("result", -1);
				// 9999 and 9996 both turn the screen green and mark it online; 9999's dialog only
				// closes the screen, while 9996's positive button first inserts the contact into
				// FList and broadcasts REFRESH_CONTACT.
				if (result == 9999) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					text_button1.setVisibility(View.GONE);
					text_button2.setVisibility(View.GONE);
					image_state.setImageResource(R.drawable.circle_green);
					text1.setVisibility(View.GONE);
					text2.setVisibility(View.GONE);
					text3.setVisibility(View.GONE);
					isOnline = true;
					new MaterialDialog.Builder(mContext)
							.limitIconToDefaultSize()
							.title(R.string.prompt)
							.content(
									R.string.add_device_offline_pwd_error_prompt)
							.positiveText(R.string.sure)
							.negativeText(R.string.cancel)
							.callback(new MaterialDialog.ButtonCallback() {

								@Override
								public void onPositive(MaterialDialog dialog) {
									finish();
								}

								@Override
								public void onNeutral(MaterialDialog dialog) {
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									finish();
								}
							}).show();
				} else if (result == 9998) {
					// 9998 sends the same settings request again with no retry limit, and the
					// progress dialog stays up.
					Log.e("my", "net error resend:get npc settings");
					P2PHandler.getInstance().getNpcSettings(mContact.contactId,
							mContact.contactPassword);
				} else if (result == 9996) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					text_button1.setVisibility(View.GONE);
					text_button2.setVisibility(View.GONE);
					image_state.setImageResource(R.drawable.circle_green);
					text1.setVisibility(View.GONE);
					text2.setVisibility(View.GONE);
					text3.setVisibility(View.GONE);
					isOnline = true;
					new MaterialDialog.Builder(mContext)
							.limitIconToDefaultSize()
							.title(R.string.prompt)
							.content(R.string.add_device_visitor_prompt)
							.positiveText(R.string.sure)
							.negativeText(R.string.cancel)
							.callback(new MaterialDialog.ButtonCallback() {

								@Override
								public void onPositive(MaterialDialog dialog) {
									FList.getInstance().insert(
											mContact);
									Intent refreshContact = new Intent();
									refreshContact
											.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
									refreshContact
											.putExtra("contact", mContact);
									mContext.sendBroadcast(refreshContact);
									finish();
								}

								@Override
								public void onNeutral(MaterialDialog dialog) {
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									finish();
								}
							}).show();
				}
			}else if(intent.getAction().equals("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE")){
				if (FList.getInstance().isContact(mContact.contactId) != null) {
					return;
				}
				String contactId = intent.getStringExtra("contactId");
				// Only a reply for this device's ID counts; its type replaces the stored one, so
				// the next tap on the first button uses it.
				if(contactId.equals(mContact.contactId)){
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					type=intent.getIntExtra("type", -1);
					text_button1.setVisibility(View.VISIBLE);
					text_button1.setText(R.string.jump);
					text1.setText(R.string.add_device_prompt8);
					image_state.setImageResource(R.drawable.circle_green);
					text_button2.setVisibility(View.VISIBLE);
					text2.setVisibility(View.GONE);
					text3.setVisibility(View.GONE);
					isOnline = true;
					// After this insert, the FList check at the top of each branch drops any
					// further broadcasts for this contact.
					FList.getInstance().insert(mContact);
					Intent refreshContact = new Intent();
					refreshContact
					.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
					refreshContact
					.putExtra("contact", mContact);
					mContext.sendBroadcast(refreshContact);
				}
			}
		}
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clearing isActive ends the worker's loop after its current two-second sleep; mThread is
		// dropped without being interrupted.
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		isActive = false;
		mThread=null;
	}
	
	// Polls the entered device's status every two seconds while the activity is active
	private class ThreadWorker implements Runnable {
		@Override
		public void run() {
			// A do-while, so at least one pass runs even if isActive is already false.
			do {
				// Reads the ID box on each pass, so editing it changes which device is polled; an
				// empty box skips the request but still sleeps.
				String deviceID = edit_id.getText().toString();
				if (!deviceID.equals("")) {
					P2PHandler.getInstance()
							.getFriendStatus(new String[] { deviceID });
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (isActive);
		}
	}
}
