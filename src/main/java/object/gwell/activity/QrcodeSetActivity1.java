/*
 * Reads the contact before setting the layout and fills in the Wi-Fi name in initView. On next it
 * hands the contact, the name and the password to QrcodeSetActivity2 and closes itself.
 */
package object.gwell.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import object.gwell.db.Contact;
import object.gwell.utils.T;
import object.shazx1.client.yi.R;

/**
 * Takes the Wi-Fi name and password that QrcodeSetActivity2 shows to the device as a QR code.
 */
public class QrcodeSetActivity1 extends BaseActivity {

	Contact mContact;
	EditText edit_ssid;
	EditText edit_pwd;
	TextView text_button_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_qrcode_set1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			String ssid = edit_ssid.getText().toString();
			// Only the name is required; an empty password is passed on as it is.
			if (ssid.equals("")) {
				T.showShort(mContext, R.string.please_choose_wireless);
			} else {
				Intent it = new Intent(mContext, QrcodeSetActivity2.class);
				it.putExtra("contact", mContact);
				it.putExtra("ssidname", ssid);
				it.putExtra("wifiPwd", edit_pwd.getText().toString());
				startActivity(it);
				// Finishing keeps this screen out of the back stack.
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		edit_ssid = (EditText) findViewById(R.id.edit_ssid);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);

		// The name of the phone's current Wi-Fi comes in quotes; without one it is unquoted.
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String ssid = manager.getConnectionInfo().getSSID();
		if (ssid.startsWith("\"")) {
			// For example, "Home" in quotes is 6 characters, and substring(1, 5) gives Home. Any
			// unquoted value leaves the field empty, so the user must type the name.
			edit_ssid.setText(ssid.substring(1, ssid.length() - 1));
		}
	}
}
