/*
 * Shows the contact's device id from the intent in an edit field; on next it forwards the same
 * contact to SetWifiActivity2 and closes itself.
 */
package object.gwell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import object.gwell.db.Contact;
import object.shazx1.client.yi.R;

public class SetWifiActivity extends BaseActivity{

	Contact mContact;
	TextView text_button_next,text1,text2,text3,text4;
	EditText edit_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_set_wifi);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			Intent it = new Intent(mContext,SetWifiActivity2.class);
			it.putExtra("contact", mContact);
			startActivity(it);
			// Closing here means back navigation skips this screen.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		edit_id = (EditText) findViewById(R.id.edit_id);
		// mContact comes from the "contact" extra; if it is missing, mContact is null and this
		// line throws.
		edit_id.setText(mContact.contactId);
		
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
	}
}
