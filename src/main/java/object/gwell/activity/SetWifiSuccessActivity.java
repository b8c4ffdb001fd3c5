/*
 * Shows which device joined the Wi-Fi and closes on a click.
 */
package object.gwell.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import object.gwell.db.Contact;
import object.shazx1.client.yi.R;

/**
 * Last Wi-Fi setup step: the device in "contact" is on the Wi-Fi.
 */
public class SetWifiSuccessActivity extends BaseActivity {

	Contact mContact;
	TextView text1;
	TextView text_button_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before setContentView, because initView, which that call runs, formats
		// contactId into text1.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_set_wifi_success);
	}

	@Override
	public void onClick(View v) {
		// Any click closes the screen; only the next button has this listener.
		finish();
	}

	@Override
	protected void initView() {
		text1 = (TextView) findViewById(R.id.text1);
		text1.setText(getString(R.string.set_wifi_success_id, mContact.contactId));
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}
}
