/*
 * Tests the profile edit screen against a local server, with the seeded member logged in during
 * setUp. open reaches the screen from the Me tab the way a user would. answer plays the camera and
 * then the crop screen, writing a JPEG to the file each request names and returning OK, so the
 * screen's own path from capture through crop to upload runs. After saving, profile reads the
 * stored member back from the server to compare fields, and the Me tab is resumed to show the
 * change. A second test checks the avatar and nickname rules and counts the update requests sent.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import apps.common.AppsApplication;
import apps.views.AppsCacheImageView;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMeActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMemberEditActivity;

import server.ShopServer;

/** Job 9: edit nickname, sex and avatar (taken or picked, cropped, uploaded) and save. */
@RunWith(RobolectricTestRunner.class)
public class MemberEditTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the edit screen from the Me tab's first row once the profile is shown. */
	private JLSessionMemberEditActivity open() throws Exception {
		JLSessionMeActivity me = MeTest.openMeTab();
		final View screen = me.getWindow().getDecorView();
		// The name is awaited so the profile is loaded before the edit screen opens and fills its
		// account and sex fields.
		assertTrue(HostSetup.runUntil(() -> "品酒师".equals(MeTest.text(screen, R.id.memberNameTextView)), 10000));
		screen.findViewById(R.id.menuLayout1).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(JLSessionMemberEditActivity.class, intent).setup().get();
	}

	/** The host's camera or crop screen: writes a JPEG of the given size to the output the intent names and answers OK. */
	private static void answer(Activity from, Intent request, int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// A filled square gives the image real content, centred by size/4 and size/2; for example,
		// 640 draws a 320 square at 160,160.
		image.getGraphics().fillRect(size / 4, size / 4, size / 2, size / 2);
		// The output Uri in EXTRA_OUTPUT is a file Uri, and its path is where the screen looks for
		// the picture.
		ImageIO.write(image, "jpg", new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries an empty data intent, so the screen can only take the picture from
		// the file written above.
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent());
	}

	private static boolean showsAnImage(Activity screen) {
		// The avatar counts as shown once its inner ImageView holds a BitmapDrawable.
		return ((AppsCacheImageView) screen.findViewById(R.id.memberImageView)).imageView.getDrawable() instanceof BitmapDrawable;
	}

	private void save(Activity edit, String toast) throws Exception {
		edit.findViewById(R.id.nav_rightButton_layout).performClick();
		assertTrue(HostSetup.runUntil(() -> toast.equals(HostSetup.toastText()), 10000));
	}

	private JSONObject profile() throws Exception {
		return HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj");
	}

	@Test
	public void takeAPhotoSetSexAndNicknameAndSave() throws Exception {
		final JLSessionMemberEditActivity edit = open();
		assertEquals(HostSetup.MEMBER_PHONE, ((TextView) edit.findViewById(R.id.accountTextView)).getText().toString());
		assertEquals("男", ((TextView) edit.findViewById(R.id.sexTextView)).getText().toString());
		// layout3 opens the sex chooser; entry 1 changes the value from male to female.
		edit.findViewById(R.id.layout3).performClick();
		HostSetup.pick(edit, 1);
		assertEquals("女", ((TextView) edit.findViewById(R.id.sexTextView)).getText().toString());
		RegisterTest.type(edit, R.id.memberNameEditText, "新昵称");

		edit.findViewById(R.id.memberImageLayout).performClick();
		// Entry 0 of the avatar chooser is the camera, whose capture intent is checked and
		// answered.
		HostSetup.pick(edit, 0);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		answer(edit, camera, 640);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is answered at its requested outputX size, so the file matches the crop's
		// dimensions.
		answer(edit, crop, crop.getIntExtra("outputX", 0));
		assertTrue(HostSetup.runUntil(() -> showsAnImage(edit), 10000));

		save(edit, "保存成功");
		JSONObject obj = profile();
		assertEquals("新昵称", obj.getString("name"));
		// The female choice is stored as "1", and a picture URL under /img/up on this server shows
		// the upload took place.
		assertEquals("1", obj.getString("sex"));
		assertTrue(obj.getString("pic").startsWith(server.getBaseUrl() + "/img/up"));
		// Once the app has reloaded the profile (a moment later), back on the Me tab the new name and avatar show.
		assertTrue(HostSetup.runUntil(() -> "新昵称".equals(AppsApplication.getInstance(RuntimeEnvironment.getApplication()).getUserInfo("12").getName()), 10000));
		// Going back and then pausing and resuming the home controller makes the Me tab show the
		// refreshed profile.
		edit.onBackPressed();
		MeTest.home.pause().resume();
		final Activity me = MeTest.home.get().getLocalActivityManager().getCurrentActivity();
		assertTrue(HostSetup.runUntil(() -> "新昵称".equals(MeTest.text(me.getWindow().getDecorView(), R.id.memberNameTextView))
				&& showsAnImage(me), 10000));
	}

	@Test
	public void savingNeedsAnAvatarAndANickname() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The cached profile is awaited before the edit screen is opened directly, without the Me
		// tab.
		assertTrue(HostSetup.runUntil(() -> AppsApplication.getInstance(app).getUserInfo("12") != null, 10000));
		JLSessionMemberEditActivity edit = Robolectric.buildActivity(JLSessionMemberEditActivity.class).setup().get();
		// The seeded member has no avatar yet, so saving is refused.
		save(edit, "请上传头像");
		// With an avatar kept on the server, the stored one is sent again.
		final String pic = server.getBaseUrl() + "/img/old.png";
		// Sets a picture on the server directly; opening the Me tab again reloads the cached
		// profile so the next edit screen sees it.
		HostSetup.post(server, "muser/mupdate.action", "id", "12", "pic", pic);
		MeTest.openMeTab();
		assertTrue(HostSetup.runUntil(() -> pic.equals(AppsApplication.getInstance(app).getUserInfo("12").getPic()), 10000));
		edit = Robolectric.buildActivity(JLSessionMemberEditActivity.class).setup().get();
		// A single space counts as an empty nickname.
		RegisterTest.type(edit, R.id.memberNameEditText, " ");
		// The expected toast has a leading space, because the text is compared exactly.
		save(edit, " 请填写昵称");
		// Splitting on muser/mupdate gives one more piece than there are matches. The single match
		// is the direct post above, so neither refused save sent an update.
		assertEquals(1, server.getLog().toString().split("muser/mupdate").length - 1);
		RegisterTest.type(edit, R.id.memberNameEditText, "品鉴家");
		save(edit, "保存成功");
		// The stored pic is the earlier one, and sex stays "0" because it was never changed in
		// this test.
		assertEquals(pic, profile().getString("pic"));
		assertEquals("品鉴家", profile().getString("name"));
		assertEquals("0", profile().getString("sex"));
	}
}
