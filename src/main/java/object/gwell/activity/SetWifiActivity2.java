/*
 * Only forwards: the contact from its intent goes unchanged to QrcodeSetActivity1 when next is
 * pressed.
 */
package object.gwell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import object.gwell.db.Contact;
import object.shazx1.client.yi.R;

/**
 * Second Wi-Fi setup step: passes the contact on to QrcodeSetActivity1.
 */
public class SetWifiActivity2 extends BaseActivity {

	Contact mContact;
	TextView text_button_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept only to be passed on; it has no other use here.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_set_wifi2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			Intent it = new Intent(mContext, QrcodeSetActivity1.class);
			it.putExtra("contact", mContact);
			startActivity(it);
			// Finishing removes this step from the back stack, so pressing back on the next screen
			// skips it.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}
}
