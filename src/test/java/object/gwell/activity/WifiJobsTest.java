/*
 * Walks the Wi-Fi screens from end to end under Robolectric. phoneOn sets the WifiManager's
 * connection and scan list, so screens that read the phone's network see a chosen name and
 * security. Timeouts are run with idleFor on the main looper, so a minute of waiting passes in
 * virtual time rather than real time.
 */
package object.gwell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.p2p.core.P2PHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.shazx1.client.yi.R;

/**
 * The Wi-Fi setup by QR code for the offline camera 1002, and the move of the wired
 * camera 1001 to the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
	/**
	 * The application context, used for system services and for intents to the screens.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Jobs.clearContacts();
	}

	// The phone is on the Wi-Fi ssid, whose scan result has these capabilities.
	void phoneOn(String ssid, String capabilities) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		// Only one scan result, under the same name, so screens that look up the connected
		// network's security find these capabilities.
		shadowOf(wifi).setScanResults(Collections.singletonList(result));
	}

	Intent with(Class<?> activity, Contact contact) {
		return new Intent(app, activity).putExtra("contact", contact);
	}

	@Test
	public void settingWifiByQrCodeEndsOnSuccess() throws Exception {
		phoneOn("Home", "[WPA2-PSK-CCMP][ESS]");
		Contact gate = DeviceJobsTest.contact("1002", "123456");
		// Each step is built from the intent the previous step started, so the contact passes
		// along the whole chain.
		Robolectric.buildActivity(SetWifiActivity.class, with(SetWifiActivity.class, gate)).setup().get()
				.text_button_next.performClick();
		Robolectric.buildActivity(SetWifiActivity2.class, Jobs.nextStarted()).setup().get()
				.text_button_next.performClick();
		QrcodeSetActivity1 name = Robolectric.buildActivity(QrcodeSetActivity1.class, Jobs.nextStarted())
				.setup().get();
		// Filled in from the connection that phoneOn set.
		assertEquals("Home", name.edit_ssid.getText().toString());
		name.edit_pwd.setText("secret12");
		name.text_button_next.performClick();

		QrcodeSetActivity2 code = Robolectric.buildActivity(QrcodeSetActivity2.class, Jobs.nextStarted())
				.setup().get();
		// The QR image may be drawn after setup, so the test waits for its drawable.
		Jobs.waitFor(() -> code.img_qrcode.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) code.img_qrcode.getDrawable()).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The bitmap's ARGB pixels become luminance for the reader; PURE_BARCODE suits a generated
		// code with nothing around it.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		// The expected text carries the name Home and the password secret12 inside fixed marker
		// text.
		assertEquals("EnVrFyJ_yKaTyOkFlBjUYboawJnOnYjDwqfnlfg19pKlG", new QRCodeReader()
				.decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());

		// Once the camera reports online, next leads to the success screen and the contact is
		// saved.
		P2PHandler.getInstance().setOnline("1002", true);
		code.text_button_next.performClick();
		Intent success = Jobs.nextStarted();
		assertEquals(SetWifiSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertNotNull(FList.getInstance().isContact("1002"));
		SetWifiSuccessActivity done = Robolectric.buildActivity(SetWifiSuccessActivity.class, success)
				.setup().get();
		assertTrue(done.text1.getText().toString().contains("1002"));
	}

	@Test
	public void noCameraFor60SecondsOffersARetry() throws Exception {
		Intent intent = with(QrcodeSetActivity2.class, DeviceJobsTest.contact("1002", "123456"))
				.putExtra("ssidname", "Home").putExtra("wifiPwd", "secret12");
		// Built straight from the extras that QrcodeSetActivity1 would send, skipping the earlier
		// steps.
		QrcodeSetActivity2 code = Robolectric.buildActivity(QrcodeSetActivity2.class, intent).setup().get();
		code.text_button_next.performClick();
		// Sixty seconds of virtual time with no camera online bring up the failure prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(Jobs.dialogSays(R.string.qrcode_set_failed_prompt));
		// Its positive button goes back to the name screen for another try.
		Jobs.clickPositive();

		// The phone is on no Wi-Fi now, so the name stays empty and is refused.
		QrcodeSetActivity1 name = Robolectric.buildActivity(QrcodeSetActivity1.class, Jobs.nextStarted())
				.setup().get();
		name.text_button_next.performClick();
		assertTrue(Jobs.toastIs(R.string.please_choose_wireless));
	}

	@Test
	public void wiredCameraMovesToThePhonesWifi() throws Exception {
		phoneOn("Office", "[WPA2-PSK-CCMP][ESS]");
		// The state screen, online with type 0 as a wired camera, whose first button opens
		// XSetWifiActivity.
		DeviceJobsTest.state(DeviceJobsTest.contact("1001", "123456"), true, 0).text_button1.performClick();
		XSetWifiActivity set = Robolectric.buildActivity(XSetWifiActivity.class, Jobs.nextStarted()).setup().get();
		assertEquals("Office", set.text_ssid.getText().toString());
		// Eleven characters, within the 8 to 63 of a WPA passphrase.
		set.edit_pwd.setText("longenough1");
		set.text_button_next.performClick();
		// The success must arrive within 3 s of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(Jobs.toastIs(R.string.set_wifi_success));
		assertTrue(set.isFinishing());
	}

	@Test
	public void movingToWifiChecksInputAndShowsFailures() throws Exception {
		Intent wired = with(XSetWifiActivity.class, DeviceJobsTest.contact("1001", "123456"));
		// No scan results and no connection leave no network to choose, so next is refused at
		// once.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
		Robolectric.buildActivity(XSetWifiActivity.class, wired).setup().get().text_button_next.performClick();
		assertTrue(Jobs.toastIs(R.string.please_choose_wireless));

		// With no scan result for the phone's Wi-Fi, a typed password still goes out, as WPA, so
		// the camera checks its length.
		phoneOn("Office", "[WPA2-PSK-CCMP][ESS]");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
		XSetWifiActivity unscanned = Robolectric.buildActivity(XSetWifiActivity.class, wired).setup().get();
		unscanned.edit_pwd.setText("short");
		unscanned.text_button_next.performClick();
		// Idled so that the refusal, which comes back through the looper, is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Jobs.toastIs(R.string.wifi_pwd_format_error));

		phoneOn("Office", "[WPA2-PSK-CCMP][ESS]");
		XSetWifiActivity set = Robolectric.buildActivity(XSetWifiActivity.class, wired).setup().get();
		set.text_button_next.performClick();
		// With the network's scan result known as WPA, an empty password is refused before
		// anything is sent.
		assertTrue(Jobs.toastIs(R.string.input_wifi_pwd));
		set.edit_pwd.setText("short");
		set.text_button_next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Jobs.toastIs(R.string.wifi_pwd_format_error));

		// A retry 30 s after that early failure, with the camera gone, waits its own 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		P2PHandler.getInstance().setOnline("1001", false);
		set.edit_pwd.setText("longenough1");
		set.text_button_next.performClick();
		// If the 60 s ran from the first attempt, the failure would already show 30 s into the
		// retry. At 31 s the wait prompt must still be up, and 29 s more make 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(Jobs.dialogSays(R.string.set_wifi_prompt));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(Jobs.dialogSays(R.string.qrcode_set_failed_prompt));
	}
}
