/*
 * Shows a QR code that carries the Wi-Fi name and password from the starting intent, then waits
 * for the device in the "contact" extra to come online. onCreate keeps the screen lit over the
 * lock screen, takes a multicast lock, starts encoding the code off the main thread and registers
 * the receiver. Tapping next opens a wait dialog, starts a worker that polls the device status,
 * and arms a 60-second timeout. The receiver asks for settings once the device is seen online,
 * then handles the replies. A net-type reply saves the contact, broadcasts a refresh and opens the
 * success screen; onDestroy undoes the setup.
 */
package object.gwell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.gwell.lib.zxing.QRCodeEncode;
import object.shazx1.client.yi.R;

public class QrcodeSetActivity2 extends BaseActivity{
	Contact mContact;
	MaterialDialog mDialog;
	ImageView img_qrcode;
	QRCodeEncode mEncoder;
	TextView text_button_next;
	/**
	 * Acquired in onCreate and released in onDestroy, so each acquire is paired with exactly one
	 * release.
	 */
	WifiManager.MulticastLock lock;
	String ssidname,wifipwd;
	/**
	 * Keeps the success screen from being started twice when several net-type replies arrive
	 * before finish takes effect.
	 */
	boolean isComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();		 
		// Together with the next line, these flags keep the code visible and the screen on over
		// the keyguard while the device scans it.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContact = (Contact) getIntent().getSerializableExtra("contact");

		setContentView(R.layout.activity_qrcode_set2);
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);          
		// While held, the Wi-Fi interface also receives multicast packets; "localWifi" is only the
		// lock's tag.
		lock = manager.createMulticastLock("localWifi");
		ssidname=getIntent().getStringExtra("ssidname");
		wifipwd=getIntent().getStringExtra("wifiPwd");
		// qrcode() reads img_qrcode's layout params, so that view must already be bound when this
		// runs.
		qrcode();
		lock.acquire();
		regFilter();
	}

	/**
	 * isRegFilter records the registration so onDestroy unregisters only once.
	 */
	public void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END");
		filter.addAction("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("object.shazx1.client.yi.parumo2LOCAL_DEVICE_SEARCH_END")){
				String[] contacts = intent.getStringArrayExtra("contacts");
				int[] status = intent.getIntArrayExtra("status");
				if(contacts!=null){
					// i indexes status in step with contacts; the scan stops at the first matching
					// id, whether or not that device is online.
					int i=0;
					for(String contact:contacts){
						if(contact.equals(mContact.contactId)){
							// Only a status of 1 sets isOnline and triggers the settings request;
							// the other two actions are ignored until then.
							if(status[i]==1){
								isOnline=true;
								P2PHandler.getInstance().getNpcSettings(mContact.contactId,mContact.contactPassword);
							}
							return;
						}
						i++;
					}
				}
			}else if(intent.getAction().equals("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE")){
				// isOnline is set only after the device was seen online, so replies before that are
				// ignored.
				if(isOnline){
					if(mDialog!=null){
						mDialog.dismiss();
						mDialog = null;
					}

					// The wait dialog is already dismissed above, even when this reply belongs to
					// another device.
					String contactId = intent.getStringExtra("contactId");
					if(contactId.equals(mContact.contactId)){
						// Falls back to -1 when the extra is absent, and that value is passed
						// unchanged to the success screen.
						int type = intent.getIntExtra("type", -1);
						FList.getInstance().insert(mContact);
						Intent it = new Intent();
						it.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
						it.setPackage(mContext.getPackageName());
						it.putExtra("contact", mContact);
						mContext.sendBroadcast(it);
						if(isComplete==false){
							isComplete = true;
						Intent it2 = new Intent(mContext,SetWifiSuccessActivity.class);
						it2.putExtra("contact", mContact);
						it2.putExtra("type",type);
						mContext.startActivity(it2);
						finish();
						}
					}
				}
			}else if(intent.getAction().equals("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS")){
				if(isOnline){
					int result = intent.getIntExtra("result", -1);
					// Dismisses the wait dialog and shows the password-error prompt; both buttons
					// simply close this screen.
					if(result==9999){
						if(mDialog!=null){
							mDialog.dismiss();
							mDialog = null;
						}
						new MaterialDialog.Builder(mContext)
								.limitIconToDefaultSize()
								.title(R.string.prompt)
								.content(R.string.add_device_offline_pwd_error_prompt)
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
								})
								.show()
								.setCanceledOnTouchOutside(false);
					}else if(result==9998){//net error resend
						Log.e("my", "net error resend:get npc settings");
						P2PHandler.getInstance().getNpcSettings(mContact.contactId,mContact.contactPassword);
					}else if(result==9996){//is visitor
						if(mDialog!=null){
							mDialog.dismiss();
							mDialog = null;
						}
						new MaterialDialog.Builder(mContext)
								.limitIconToDefaultSize()
								.title(R.string.prompt)
								.content(R.string.add_device_visitor_prompt)
								.positiveText(R.string.sure)
								.negativeText(R.string.cancel)
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										// Unlike the 9999 case, confirming still saves the contact
										// and broadcasts the refresh before closing.
										FList.getInstance().insert(mContact);
										Intent it = new Intent();
										it.setAction("object.shazx1.client.yi.parumo2REFRESH_CONTACT");
										it.setPackage(mContext.getPackageName());
										it.putExtra("contact", mContact);
										mContext.sendBroadcast(it);
										finish();
									}

									@Override
									public void onNeutral(MaterialDialog dialog) {
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
										finish();
									}
								})
								.show()
								.setCanceledOnTouchOutside(false);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.text_button_next:
				mDialog = new MaterialDialog.Builder(mContext)
						.title(R.string.loading)
						.content(R.string.wait)
						.progress(true, 0)
						.progressIndeterminateStyle(false)
						.show();
				mDialog.setCanceledOnTouchOutside(false);
				// Clearing isActive lets the worker loop end after its current sleep; this also
				// runs when the receiver dismisses the dialog.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Log.e("my", "onDismiss");
						isActive = false;
						mThread = null;
					}
				});

				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// A user cancel also removes the pending timeout, so no failure prompt
						// follows.
						mHandler.removeCallbacks(mRunnable);
					}
				});

				isActive = true;
				mThread = new Thread(new ThreadWorker());
				mThread.start();
				// After 60000 ms the timeout runs on the main looper; it only acts if the wait
				// dialog is still showing.
				mHandler.postDelayed(mRunnable, 60000);

			break;
		}
	}
	Thread mThread=null;
	// Polls the device status every two seconds while the wait dialog is active
	private class ThreadWorker implements Runnable {
		@Override
		public void run() {
			do {
				// Being a do-while, the loop sends at least one status request even if isActive is
				// cleared right after start.
				P2PHandler.getInstance().getFriendStatus(new String[]{mContact.contactId});
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop goes on while isActive is true.
					e.printStackTrace();
				}
			} while (isActive);
		}
	}

	boolean isOnline;
	@Override
	protected void initView() {
		img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}
	
	boolean isActive;

	Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mRunnable = new Runnable() {
		public void run() {
			// If a reply already dismissed the wait dialog, the timeout does nothing.
			if(mDialog!=null&&mDialog.isShowing()){
				new MaterialDialog.Builder(mContext)
						.limitIconToDefaultSize()
						.title(R.string.prompt)
						.content(R.string.qrcode_set_failed_prompt)
						.positiveText(R.string.retry)
						.negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								// Retry goes back to the first QR step with the same contact.
								Intent it = new Intent(mContext,QrcodeSetActivity1.class);
								it.putExtra("contact", mContact);
								startActivity(it);
								finish();
							}
							@Override
							public void onNeutral(MaterialDialog dialog) {
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
								finish();
							}
						})
						.show()
						.setCanceledOnTouchOutside(false);
			}
		}
	};

	public void qrcode(){

		// The bitmap is sized to the image view's layout-param width and height.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)img_qrcode.getLayoutParams();
		mEncoder = new QRCodeEncode.Builder()
				.setBackgroundColor(0xFFFFFF)
				.setCodeColor(0xFF000000)
				.setOutputBitmapPadding(0)
				.setOutputBitmapWidth(params.width)
				.setOutputBitmapHeight(params.height)
				.build();
		// The SSID and password are joined between fixed marker strings; a missing extra would be
		// inserted as the text "null".
		String qrInfo = "EnCtYpE_ePyTcNeEsSiD"+ssidname+"dIsSeCoDe"+wifipwd+"eDoC";
		new EncodeTask().execute(qrInfo);
	}
	/**
	 * Encodes on a background thread; onPostExecute then sets the bitmap on the UI thread.
	 */
	private class EncodeTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... info){
			return mEncoder.encode(info[0]);
		}
		@Override
		protected void onPostExecute(Bitmap bmpMatrix) {
			img_qrcode.setImageBitmap(bmpMatrix);
		}
	}

	boolean isRegFilter;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the acquire in onCreate.
		lock.release();
		mHandler.removeCallbacks(mRunnable);
		if(isRegFilter){
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		// Stops the polling worker after its current sleep.
		isActive = false;
		mThread = null;
	}
}
