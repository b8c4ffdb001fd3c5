/*
 * Changes a device's password in two steps: onClick checks the entry, keeps it in newPassword,
 * shows a progress dialog and sends it over the P2P link, and mReceiver then handles the
 * broadcasts that P2PListener makes of the replies. A refusal in the acknowledgement closes the
 * dialog with a wrong-password toast. Result 0 on the final reply puts newPassword into the
 * contact, saves it to FList, announces it and finishes. The receiver is registered from onCreate
 * until onDestroy.
 */
package object.gwell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.gwell.utils.T;
import object.gwell.utils.Utils;
import object.shazx1.client.yi.R;

/**
 * Sets a new password on the device in "contact"; once the device takes it, so does the contact.
 */
public class ModifyNpcPasswordActivity extends BaseActivity {
	Contact mContact;
	EditText edit_pwd;
	TextView text_button_next;
	/**
	 * Held from the click until the reply, which carries only a result code.
	 */
	String newPassword;
	MaterialDialog mDialog;
	boolean isRegFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_modify_npc_password);
		regFilter();
	}

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("object.shazx1.client.yi.parumo2ACK_RET_SET_DEVICE_PASSWORD");
		filter.addAction("object.shazx1.client.yi.parumo2RET_SET_DEVICE_PASSWORD");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int result = intent.getIntExtra("result", -1);
			if (intent.getAction().equals("object.shazx1.client.yi.parumo2ACK_RET_SET_DEVICE_PASSWORD")) {
				// 9999 is the only acknowledgement result acted on.
				if (result == 9999) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					T.showShort(mContext, R.string.error_device_pwd);
				}
			} else if (intent.getAction().equals("object.shazx1.client.yi.parumo2RET_SET_DEVICE_PASSWORD")) {
				// Only result 0 commits the change.
				if (result == 0) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					// The contact keeps the old password until here, because the request went out
					// with it.
					mContact.contactPassword = newPassword;
					FList.getInstance().update(mContact);
					// Other screens that hold the contact learn of the new password only from this
					// broadcast.
					Intent refresh = new Intent();
					refresh.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
					refresh.putExtra("contact", mContact);
					mContext.sendBroadcast(refresh);
					T.showShort(mContext, R.string.modify_pwd_success);
					finish();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			String pwd = edit_pwd.getText().toString();
			// The same rules as a device's password in ModifyDeviceActivity.
			if (pwd.trim().equals("")) {
				T.showShort(mContext, R.string.error_empty_device_pwd);
			} else if (pwd.length() > 10 || !Utils.isNumeric(pwd) || pwd.charAt(0) == '0') {
				T.showShort(mContext, R.string.error_invalid_device_pwd);
			} else {
				newPassword = pwd;
				mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading)
						.content(R.string.wait).progress(true, 0)
						.progressIndeterminateStyle(false).show();
				// Sends the contact's current password along with the new one; the new one reaches
				// the contact only after result 0.
				P2PHandler.getInstance().setDevicePassword(mContact.contactId,
						mContact.contactPassword, pwd);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag keeps unregisterReceiver from running twice or without a registration.
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
	}
}
