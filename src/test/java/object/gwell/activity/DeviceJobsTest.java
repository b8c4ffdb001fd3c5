/*
 * Drives the device screens under Robolectric and checks what they start, toast, show in dialogs
 * and save to FList. The helpers build contacts, fill in and submit the add screen, and open the
 * state screen. Replies from the P2P link arrive later, so such results are polled with
 * Jobs.waitFor or Jobs.nextStarted. Checks that fail before any request are asserted straight
 * after the click.
 */
package object.gwell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.p2p.core.P2PHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.gwell.db.Contact;
import object.gwell.global.FList;
import object.shazx1.client.yi.R;

/**
 * Adding, scanning and modifying devices, a device's state and its password change, on the
 * stand-in's cameras: 1001 is online and wired, 1002 is offline; both take the password 123456
 * and the visitor password 654321.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	@Before
	public void setUp() {
		// FList is a singleton, so without this a contact saved by one test would make the next
		// test's add fail as already existing.
		Jobs.clearContacts();
	}

	static Contact contact(String id, String password) {
		Contact contact = new Contact();
		contact.contactId = id;
		contact.contactName = "Door";
		contact.contactPassword = password;
		return contact;
	}

	/**
	 * Built without a contact extra, as the add case; the screen is returned so that a test can
	 * retype a field and submit again.
	 */
	static ModifyDeviceActivity add(String name, String id, String password) {
		ModifyDeviceActivity add = Robolectric.buildActivity(ModifyDeviceActivity.class).setup().get();
		add.edit_name.setText(name);
		add.edit_id.setText(id);
		add.edit_pwd.setText(password);
		add.text_button_next.performClick();
		return add;
	}

	/**
	 * Gives AddDeviceActivity2 the same three extras that the add screen's next intent carries, so
	 * a state can be tested without adding first.
	 */
	static AddDeviceActivity2 state(Contact contact, boolean isOnline, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity2.class)
				.putExtra("contact", contact).putExtra("isOnline", isOnline).putExtra("type", type);
		return Robolectric.buildActivity(AddDeviceActivity2.class, intent).setup().get();
	}

	@Test
	public void addingAnOnlineCameraEndsOnItsStateOnline() throws Exception {
		// Both the start of the state screen and the save depend on the device's reply, so
		// nextStarted waits for them.
		add("Door", "1001", "123456");

		Intent next = Jobs.nextStarted();
		assertEquals(AddDeviceActivity2.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isOnline", false));
		assertEquals(0, next.getIntExtra("type", -1));
		assertNotNull(FList.getInstance().isContact("1001"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().equals("object.shazx1.client.yi.parumo2REFRESH_CONTACT")));
		// Opened from the intent the add screen started, so the extras are checked as they were
		// sent.
		AddDeviceActivity2 state = Robolectric.buildActivity(AddDeviceActivity2.class, next).setup().get();
		assertEquals(state.getString(R.string.add_device_prompt8), state.text1.getText().toString());
	}

	@Test
	public void addingAnOfflineCameraEndsOnItsStateOffline() throws Exception {
		add("Gate", "1002", "123456");

		Intent next = Jobs.nextStarted();
		assertFalse(next.getBooleanExtra("isOnline", true));
		// An offline camera is not saved at this point.
		assertNull(FList.getInstance().isContact("1002"));
		AddDeviceActivity2 state = Robolectric.buildActivity(AddDeviceActivity2.class, next).setup().get();
		assertEquals(state.getString(R.string.smart_set_wifi), state.text_button1.getText().toString());
		assertEquals(View.GONE, state.text_button2.getVisibility());
	}

	@Test
	public void addingChecksEachInput() throws Exception {
		// Each add builds a new screen, and toastIs looks only at the latest toast, so every case
		// is checked right after its click.
		add("", "1001", "123456");
		assertTrue(Jobs.toastIs(R.string.error_empty_device_name));
		add("Door", "", "123456");
		assertTrue(Jobs.toastIs(R.string.error_empty_device_id));
		add("Door", "10a1", "123456");
		assertTrue(Jobs.toastIs(R.string.error_invalid_device_id));
		add("Door", "1001", "");
		assertTrue(Jobs.toastIs(R.string.error_empty_device_pwd));
		// 11 characters, a letter and a leading 0 are each refused.
		for (String password : new String[] {"12345678901", "12a4", "0123"}) {
			add("Door", "1001", password);
			assertTrue(password, Jobs.toastIs(R.string.error_invalid_device_pwd));
		}
		// With every field valid, the only reason left to refuse 1001 is that the list now holds
		// it.
		FList.getInstance().insert(contact("1001", "123456"));
		add("Door", "1001", "123456");
		assertTrue(Jobs.toastIs(R.string.error_device_already_exist));
	}

	@Test
	public void addingWithAWrongOrVisitorPassword() throws Exception {
		ModifyDeviceActivity add = add("Door", "1001", "999");
		// 999 passes the format check, so the refusal comes from the device and must be waited
		// for.
		Jobs.waitFor(() -> Jobs.toastIs(R.string.error_device_pwd));
		assertNull(FList.getInstance().isContact("1001"));

		// Retried on the same screen with the visitor password; the positive button of the visitor
		// prompt saves the contact with 654321.
		add.edit_pwd.setText("654321");
		add.text_button_next.performClick();
		Jobs.waitFor(() -> Jobs.dialogSays(R.string.add_device_visitor_prompt));
		Jobs.clickPositive();
		assertEquals("654321", FList.getInstance().isContact("1001").contactPassword);
	}

	@Test
	public void modifyingShowsTheCameraStateAndSaves() throws Exception {
		Contact door = contact("1001", "123456");
		FList.getInstance().insert(door);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyDeviceActivity.class);
		// With a contact extra, the screen shows that contact's id and locks the field.
		ModifyDeviceActivity online = Robolectric.buildActivity(ModifyDeviceActivity.class,
				intent.putExtra("contact", door)).setup().get();
		assertEquals("1001", online.edit_id.getText().toString());
		assertFalse(online.edit_id.isEnabled());
		// The online check is answered later, so the test waits for the password button to appear.
		Jobs.waitFor(() -> online.text_button_modify_pwd.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, online.text_offline.getVisibility());

		// The same Intent is reused; the first screen read its contact in onCreate, so replacing
		// the extra doesn't change it.
		ModifyDeviceActivity offline = Robolectric.buildActivity(ModifyDeviceActivity.class,
				intent.putExtra("contact", contact("1002", "123456"))).setup().get();
		Jobs.waitFor(() -> offline.text_offline.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, offline.text_button_set_wifi.getVisibility());

		online.edit_name.setText("Front door");
		online.edit_pwd.setText("4321");
		// The screen finishes within the click, so no wait is needed.
		online.text_button_next.performClick();
		assertTrue(online.isFinishing());
		assertEquals("Front door", FList.getInstance().isContact("1001").contactName);
		assertEquals("4321", FList.getInstance().isContact("1001").contactPassword);
	}

	@Test
	public void scanningAQrCodeFillsTheId() throws Exception {
		ModifyDeviceActivity add = Robolectric.buildActivity(ModifyDeviceActivity.class).setup().get();
		add.image_qrcode.performClick();
		// The QR button starts the scanner for a result, and that intent builds it.
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, scan).setup().get();

		Camera.Size size = scanner.mCamera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("12345678", BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 size, so 640x480 gives 460800 bytes. The code is drawn at the preview size, so only
		// the first width*height luminance bytes are filled, with 0 for dark modules and 255 for
		// light ones.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// Runs onPreviewFrame at once, so the scanner has finished when the next line runs.
		shadowOf(scanner.mCamera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

		// Hands the scanner's result back to the add screen as its activity result, which fills
		// edit_id.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals("12345678", add.edit_id.getText().toString());
	}

	@Test
	public void theStateScreenAddsTheCameraOnceItIsOnline() throws Exception {
		AddDeviceActivity2 state = state(contact("1002", "123456"), false, -1);
		// The type is -1 before the camera is seen; once the camera reports online, the screen
		// saves the contact and switches to type 1.
		P2PHandler.getInstance().setOnline("1002", true);
		Jobs.waitFor(() -> FList.getInstance().isContact("1002") != null);
		assertEquals(state.getString(R.string.add_device_prompt8), state.text1.getText().toString());
		assertEquals(1, state.type);

		state.text_button2.performClick();
		Intent password = Jobs.nextStarted();
		assertEquals(ModifyNpcPasswordActivity.class.getName(), password.getComponent().getClassName());
	}

	@Test
	public void theStateScreenOpensTheWifiSetup() throws Exception {
		// Online with type 0 leads to XSetWifiActivity; offline with type -1 leads to
		// SetWifiActivity.
		state(contact("1001", "123456"), true, 0).text_button1.performClick();
		assertEquals(XSetWifiActivity.class.getName(), Jobs.nextStarted().getComponent().getClassName());
		state(contact("1002", "123456"), false, -1).text_button1.performClick();
		assertEquals(SetWifiActivity.class.getName(), Jobs.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theStateScreenPromptsForAWrongOrVisitorPassword() throws Exception {
		// An offline camera with a wrong password gets its own prompt, which differs from the add
		// screen's toast.
		state(contact("1001", "999"), false, -1);
		Jobs.waitFor(() -> Jobs.dialogSays(R.string.add_device_offline_pwd_error_prompt));

		// Confirming the visitor prompt saves the contact here as well.
		state(contact("1001", "654321"), false, -1);
		Jobs.waitFor(() -> Jobs.dialogSays(R.string.add_device_visitor_prompt));
		Jobs.clickPositive();
		assertNotNull(FList.getInstance().isContact("1001"));
	}

	@Test
	public void changingThePasswordReachesCameraAndList() throws Exception {
		Contact door = contact("1001", "123456");
		// The contact is not in the list; FList.update puts it there, and that is what the later
		// assertion sees.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyNpcPasswordActivity.class)
				.putExtra("contact", door);
		ModifyNpcPasswordActivity change = Robolectric.buildActivity(ModifyNpcPasswordActivity.class,
				intent).setup().get();
		// Format errors are toasted before any request goes out; an empty entry gets its own
		// message.
		for (String password : new String[] {"", "12345678901", "12a4", "0123"}) {
			change.edit_pwd.setText(password);
			change.text_button_next.performClick();
			assertTrue(password, Jobs.toastIs(password.isEmpty()
					? R.string.error_empty_device_pwd : R.string.error_invalid_device_pwd));
		}
		// The success toast and the finish follow result 0 from the device, so the finish is
		// waited for.
		change.edit_pwd.setText("777");
		change.text_button_next.performClick();
		Jobs.waitFor(change::isFinishing);
		assertTrue(Jobs.toastIs(R.string.modify_pwd_success));
		assertEquals("777", FList.getInstance().isContact("1001").contactPassword);

		// The camera now refuses the old password and takes the new one.
		ModifyNpcPasswordActivity again = Robolectric.buildActivity(ModifyNpcPasswordActivity.class,
				intent.putExtra("contact", contact("1001", "123456"))).setup().get();
		again.edit_pwd.setText("888");
		again.text_button_next.performClick();
		Jobs.waitFor(() -> Jobs.toastIs(R.string.error_device_pwd));
		// The list is emptied so that the state screen, which saves a contact once the device
		// accepts its password, shows that 777 now works.
		Jobs.clearContacts();
		state(contact("1001", "777"), false, -1);
		Jobs.waitFor(() -> FList.getInstance().isContact("1001") != null);
	}
}
