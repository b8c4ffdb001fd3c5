/*
 * Offers three buttons that open the alarm log, picture or video activity, each with a
 * slide-from-right animation. onCreate sets the layout before initComponent looks up the buttons,
 * and onClick routes taps by view ID.
 */
package object.gwell.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import object.shazx1.client.AlarmActivity;
import object.shazx1.client.PictureActivity;
import object.shazx1.client.VideoActivity;
import object.shazx1.client.yi.R;

public class GAPSettingActivity extends Activity implements View.OnClickListener{

	/**
	 * This activity, set in onCreate and used as the context for starting the target activities.
	 */
	Context mContext;
	Button button_alarm_log;
	Button button_photo;
	Button button_video;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_activity_ap_setting);
		mContext = this;
		initComponent();
	}
	
	public void initComponent(){
		button_alarm_log = (Button)findViewById(R.id.button_alarm_log);
		button_photo = (Button)findViewById(R.id.button_photo);
		button_video = (Button)findViewById(R.id.button_video);
		
		// All three buttons share this activity as their listener, and onClick tells them apart by
		// ID.
		button_alarm_log.setOnClickListener(this);
		button_photo.setOnClickListener(this);
		button_video.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_alarm_log:
			mContext.startActivity(new Intent(mContext, AlarmActivity.class));
			// Called right after startActivity, so the new screen slides in from the right while
			// this one slides out to the left.
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.button_photo:
			mContext.startActivity(new Intent(mContext,PictureActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.button_video:
			mContext.startActivity(new Intent(mContext,VideoActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}

}
