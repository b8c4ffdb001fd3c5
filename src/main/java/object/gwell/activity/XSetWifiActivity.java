/*
 * Sends the phone's current Wi-Fi network name and a typed password to the device described by the
 * Contact passed in the Intent, then follows the attempt through broadcast replies. onCreate reads
 * the current SSID, derives an encryption type from scan results and registers mReceiver. A click
 * on next checks the input, shows a progress dialog, calls P2PHandler.setWifi and arms a 60 s
 * timeout. A set-wifi result of 0 leads to a settings query two seconds later, and a net-type
 * reply of 1 or 0 ends the attempt. mDialog is shared by all these paths: while it is non-null the
 * attempt is still open.
 */
package object.gwell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;

import java.util.List;

import object.gwell.db.Contact;
import object.gwell.utils.T;
import object.shazx1.client.yi.R;

public class XSetWifiActivity extends BaseActivity {
    TextView text_ssid;
    EditText edit_pwd;
    TextView text_button_next, text_button_jump;
    String ssid;
    int mLocalIp;
    Contact mContact;
    String last_modify_wifi_name;
    int last_modify_wifi_type;
    String last_modify_wifi_password;
    MaterialDialog mDialog;
    /**
     * Stays -1 until currentWifi finds the current network in the scan results; then 2 for WPA, 1
     * for WEP, 0 for none. onClick reads it to choose what it sends.
     */
    int type = -1;
    /**
     * Set by regFilter so that onDestroy unregisters mReceiver only when it was registered.
     */
    boolean isRegFilter;
    boolean isWpaPsk;
    boolean isWpa2Psk;
    boolean isWpaEap;
    boolean isWpa2Eap;
    /**
     * Codes that currentWifi chooses from for mAuthMode, based on the capability flags of the
     * matching scan result.
     */
    private byte AuthModeAutoSwitch = 2;
    private byte AuthModeOpen = 0;
    private byte AuthModeShared = 1;
    private byte AuthModeWPA = 3;
    private byte AuthModeWPAPSK = 4;
    private byte AuthModeWPANone = 5;
    private byte AuthModeWPA2 = 6;
    private byte AuthModeWPA2PSK = 7;
    private byte AuthModeWPA1WPA2 = 8;
    private byte AuthModeWPA1PSKWPA2PSK = 9;
    private byte mAuthMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contact's id and password go into every P2PHandler request made by this screen.
        mContact = (Contact) getIntent().getSerializableExtra("contact");
        setContentView(R.layout.activity_x_set_wifi);
        // currentWifi writes the SSID into text_ssid, so the layout must be set and the views
        // bound before this call.
        currentWifi();

        regFilter();
    }

    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        // Two ACK_ actions report delivery problems with a request, and the other two carry the
        // request results.
        filter.addAction("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS");
        filter.addAction("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE");
        filter.addAction("object.shazx1.client.yi.parumo2ACK_RET_SET_WIFI");
        filter.addAction("object.shazx1.client.yi.parumo2RET_SET_WIFI");
        mContext.registerReceiver(mReceiver, filter);
        isRegFilter = true;
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A type of 1 counts as success and 0 as failure. Any other value leaves the dialog
            // open, so the 60 s timeout still applies.
            if (intent.getAction().equals("object.shazx1.client.yi.parumo2RET_GET_NET_TYPE")) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1:
                        // Once mRunnable has shown the failure prompt, mDialog is null, so a late
                        // reply produces no toast and does not close the screen.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                            T.showShort(mContext, R.string.set_wifi_success);
                            finish();
                        }
                        break;

                    case 0:
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                            T.showShort(mContext, R.string.set_wifi_failed);
                        }
                        break;
                }
            } else if (intent.getAction().equals("object.shazx1.client.yi.parumo2RET_SET_WIFI")) {
                int result = intent.getIntExtra("result", -1);

                // The device accepted the settings. The network type is queried 2 s later on a
                // Handler bound to the thread running onReceive.
                if (result == 0) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            P2PHandler.getInstance().getNpcSettings(mContact.contactId,
                                    mContact.contactPassword);
                        }
                    }, 2000);

                } else if (result == 20) {
                    // Result 20 reports a rejected password format. The dialog closes so the user
                    // can edit the password and try again.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    T.showShort(mContext, R.string.wifi_pwd_format_error);
                } else {
                    // Any other result runs the timeout task at once, which turns the progress
                    // dialog into the failure prompt without waiting 60 s.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.post(mRunnable);
                }
            } else if (intent.getAction().equals("object.shazx1.client.yi.parumo2ACK_RET_GET_NPC_SETTINGS")) {
                int result = intent.getIntExtra("result", -1);

                // 9998 on the settings query is resent only while the progress dialog is showing.
                // Each further 9998 triggers another resend.
                if (result == 9998) {

                    Log.e("my", "net error resend:get npc settings");

                    if (mDialog != null && mDialog.isShowing()) {

                        P2PHandler.getInstance().getNpcSettings(mContact.contactId, mContact.contactPassword);
                    }
                }
            } else if (intent.getAction().equals("object.shazx1.client.yi.parumo2ACK_RET_SET_WIFI")) {
                int result = intent.getIntExtra("result", -1);

                // 9998 on the set-wifi request is only logged, and the timeout decides the
                // outcome.
                if (result == 9998) {

                    Log.e("my", "net error resend:set wifi");

                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_button_jump:
                finish();
                break;
            case R.id.text_button_next:
                String wifiPwd = edit_pwd.getText().toString();
                // An empty SSID means currentWifi found no connected network, and "<unknown ssid>"
                // is the placeholder the system reports when the name is not available.
                if (ssid == null || ssid.equals("")) {
                    T.showShort(mContext, R.string.please_choose_wireless);
                } else if (ssid.equals("<unknown ssid>")) {
                    T.showShort(mContext, R.string.please_choose_wireless);
                } else if (wifiPwd == null || (wifiPwd.length() <= 0 && (type == 1 || type == 2))) {
                    T.showShort(mContext, R.string.input_wifi_pwd);
                } else {
                    // This dialog marks the attempt as in progress for mReceiver and mRunnable.
                    mDialog = new MaterialDialog.Builder(mContext).title(R.string.set_wifi)
                            .content(R.string.set_wifi_prompt).progress(true, 0)
                            .progressIndeterminateStyle(false).show();
                    mDialog.setCanceledOnTouchOutside(false);
                    // Cancelling with the back key stops the pending timeout, so no failure prompt
                    // follows.
                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mHandler.removeCallbacks(mRunnable);
                        }
                    });

                    // type -1: the scan found no entry for the network, so a typed password
                    // is sent as WPA.
                    int type = this.type != -1 ? this.type : wifiPwd.length() > 0 ? 2 : 0;
                    // Record what this attempt sent.
                    last_modify_wifi_type = type;
                    last_modify_wifi_name = ssid;
                    last_modify_wifi_password = wifiPwd;
                    // An open network sends the literal "0" in place of a password. For example,
                    // type 0 with an empty field sends "0", while type 2 with "abc12345" sends
                    // "abc12345".
                    if (type == 0) {
                        P2PHandler.getInstance().setWifi(mContact.contactId,
                                mContact.contactPassword, type, ssid, "0");
                    } else {
                        P2PHandler.getInstance().setWifi(mContact.contactId,
                                mContact.contactPassword, type, ssid, last_modify_wifi_password);
                    }
                    // If no final reply comes within 60 s, mRunnable replaces the progress dialog
                    // with a failure prompt. A timeout left by an earlier attempt is dropped first.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 60 * 1000);

                }
                break;
        }
    }

    @Override
    protected void initView() {
        text_ssid = (TextView) findViewById(R.id.text_ssid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        text_button_next = (TextView) findViewById(R.id.text_button_next);
        text_button_jump = (TextView) findViewById(R.id.text_button_jump);
        text_button_next.setOnClickListener(this);
        text_button_jump.setOnClickListener(this);

    }

    /**
     * Takes the SSID of the current connection and derives the encryption type from scan results.
     * If Wi-Fi is off, the SSID is empty or no scan result has it, type stays -1.
     */
    public void currentWifi() {
        WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi_service.isWifiEnabled()) {
            WifiInfo wifiinfo = wifi_service.getConnectionInfo();
            ssid = wifiinfo.getSSID();
            // Local IP as the int form WifiInfo reports.
            mLocalIp = wifiinfo.getIpAddress();
            Log.e("ssid", ssid);

            List<ScanResult> datas;
            if (wifi_service.isWifiEnabled()) {
                // startScan only requests a new scan. getScanResults returns the most recently
                // completed results, which may predate this call.
                wifi_service.startScan();
                datas = wifi_service.getScanResults();

                if (ssid == null || ssid.equals("")) {
                    return;
                }
                Log.e("ssid", "ssid=" + ssid);
                // strip the surrounding quotes the system adds to SSIDs
                if (ssid.charAt(0) == '"') {
                    // Example: the system reports "\"Home\"" (quoted), and this keeps Home.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                // Placeholder names are not shown, but they stay in ssid, so onClick rejects them.
                if (ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
                }else{
                    text_ssid.setText(ssid);
                    Log.e("ssid", ssid);
                }


                // For each entry with the same SSID, the flags are checked in priority order. For
                // example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" sets both PSK flags and picks
                // AuthModeWPA1PSKWPA2PSK. A matching entry with no WPA flag ends the loop.
                for (int i = 0; i < datas.size(); i++) {
                    ScanResult result = datas.get(i);

                    if (result.SSID.equals(ssid)) {
                        isWpaPsk = result.capabilities.contains("WPA-PSK");
                        isWpa2Psk = result.capabilities.contains("WPA2-PSK");
                        isWpaEap = result.capabilities.contains("WPA-EAP");
                        isWpa2Eap = result.capabilities.contains("WPA2-EAP");

                        if (result.capabilities.contains("WEP"))
                            mAuthMode = AuthModeOpen;

                        if (isWpaPsk && isWpa2Psk)
                            mAuthMode = AuthModeWPA1PSKWPA2PSK;
                        else if (isWpa2Psk)
                            mAuthMode = AuthModeWPA2PSK;
                        else if (isWpaPsk)
                            mAuthMode = AuthModeWPAPSK;
                        else if (isWpaEap && isWpa2Eap)
                            mAuthMode = AuthModeWPA1WPA2;
                        else if (isWpa2Eap)
                            mAuthMode = AuthModeWPA2;
                        else if (isWpaEap)
                            mAuthMode = AuthModeWPA;
                        else
                            break;
                    }
                }

                // encryption type sent to the device: 2 = WPA, 1 = WEP, 0 = none
                for (int i = 0; i < datas.size(); i++) {

                    ScanResult result = datas.get(i);

                    // Only the first entry with the current SSID decides the type.
                    if (result.SSID.equals(ssid)) {

                        Log.e("type", result.capabilities);
                        // Capability strings start with '[', so a match sits at index 1 or later.
                        // Example: "[WPA2-PSK-CCMP][ESS]" gives type 2, because "WPA2" contains
                        // "WPA", and "[WEP][ESS]" gives type 1.
                        if (result.capabilities.indexOf("WPA") > 0) {
                            type = 2;
                        } else if (result.capabilities.indexOf("WEP") > 0) {
                            type = 1;
                        } else {
                            type = 0;
                        }
                        break;
                    }
                }

            }
        }
    }


    public void onDestroy() {
        super.onDestroy();

        // A receiver can be unregistered only once, and the flag reset guards a second call.
        if (isRegFilter) {
            mContext.unregisterReceiver(mReceiver);
            isRegFilter = false;
        }
        // Drops a pending timeout so mRunnable cannot open a dialog for a destroyed activity.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Runs the timeout and immediate-failure tasks on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mRunnable = new Runnable() {
        public void run() {
            // Does nothing if a reply has already closed the dialog or the user cancelled it.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
                // Failure prompt that can't be closed by touching outside. Its buttons take no
                // further action.
                new MaterialDialog.Builder(mContext).limitIconToDefaultSize()
                        .title(R.string.prompt).content(R.string.qrcode_set_failed_prompt)
                        .positiveText(R.string.sure).callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                }).show().setCanceledOnTouchOutside(false);
            }
        }
    };
}
