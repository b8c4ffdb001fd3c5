/*
 * Three independent checks: each menu button's label, target screen and slide transition;
 * Contact's natural order; and XLog's error output as ShadowLog captures it.
 */
package object.gwell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.p2p.core.utils.XLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import object.gwell.db.Contact;
import object.shazx1.client.AlarmActivity;
import object.shazx1.client.PictureActivity;
import object.shazx1.client.VideoActivity;
import object.shazx1.client.yi.R;

/**
 * The AP-mode menu, contacts in online order and the error log.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	@Test
	public void eachButtonOpensItsScreenWithTheSlide() throws Exception {
		GAPSettingActivity menu = Robolectric.buildActivity(GAPSettingActivity.class).setup().get();
		// The three arrays run in parallel: index i pairs a button with its screen and with the
		// name used for both its label and the screen's title.
		Button[] buttons = {menu.button_alarm_log, menu.button_photo, menu.button_video};
		Class<?>[] screens = {AlarmActivity.class, PictureActivity.class, VideoActivity.class};
		int[] names = {R.string.alarm_log, R.string.picture, R.string.video};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(menu.getString(names[i]), buttons[i].getText().toString());
			buttons[i].performClick();
			// The menu starts each screen itself, so its next started activity is the one this
			// click started.
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The slide must be set on every click: in from the right and out to the left.
			assertEquals(R.anim.in_from_right, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
			assertEquals(R.anim.out_to_left, shadowOf(menu).getPendingTransitionExitAnimationResourceId());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent)
					.setup().get();
			assertEquals(menu.getString(names[i]), screen.getTitle().toString());
		}
	}

	@Test
	public void contactsSortOnlineFirst() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (int state : new int[] {0, 1, 0}) {
			Contact contact = new Contact();
			contact.onLineState = state;
			contacts.add(contact);
		}
		// Sorting uses Contact's own compareTo; [0, 1, 0] must come out as [1, 0, 0], online
		// first.
		Collections.sort(contacts);
		assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(contacts.get(0).onLineState,
				contacts.get(1).onLineState, contacts.get(2).onLineState));
	}

	@Test
	public void errorLogReachesTheLog() {
		XLog.e("my", "net error");
		// ShadowLog records android.util.Log calls by tag, so the message is looked for under the
		// tag my.
		assertTrue(ShadowLog.getLogsForTag("my").stream().anyMatch(log -> log.msg.equals("net error")));
	}
}
