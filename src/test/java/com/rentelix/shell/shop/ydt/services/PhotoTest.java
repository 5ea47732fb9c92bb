/*
 * Exercises the app's photo paths, with the test playing the camera, gallery and crop apps by
 * writing JPEG files where their intents ask. On the profile screen, a taken or picked photo is
 * cropped to 160x160 and uploaded. The profile is then saved and the server's stored avatar
 * checked. Other tests cover the photo result broadcast and its types, the product photo pager
 * with saving to the album, the single large image screen, and the encoding of multipart text
 * fields as a raw socket receives them.
 */
package com.rentelix.shell.shop.ydt.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import apps.activity.base.AppsBrowsePhotoActivity;
import apps.activity.base.AppsBrowserActivity;
import apps.common.AppsApplication;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMemberEditActivity;

import server.ShopServer;

/**
 * Jobs A.2 #29-30 on the profile screen, the app's user of them: a photo taken with the camera or
 * picked from the gallery is cropped to 160x160, uploaded to file/updateimg.action, and the path the
 * server hands back is what the screen saves as the avatar. The host answers the camera, gallery and
 * crop intents. Jobs A.2 #32 and #34: product photos are paged and one is saved to the album; one
 * large image is shown from its extra.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * Reassigned in the retry test, which stops the server and starts a new one on the same port.
	 */
	private ShopServer server;
	/**
	 * Set only by openProfile; tests that do not open the profile leave it null.
	 */
	private JLSessionMemberEditActivity edit;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		Application app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
	}

	/** The member's profile screen, as the Me tab opens it once the profile has loaded. */
	private void openProfile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		// The profile screen reads the member from the app cache, so it must hold user 12 before
		// the screen is built.
		assertTrue(HostSetup.runUntil(() -> AppsApplication.getInstance(app).getUserInfo("12") != null, 5000));
		edit = Robolectric.buildActivity(JLSessionMemberEditActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aPhotoTakenWithTheCameraIsCroppedUploadedAndSavedAsTheAvatar() throws Exception {
		openProfile();
		edit.findViewById(R.id.memberImageLayout).performClick();
		HostSetup.pick(edit, 0); // 拍照
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen names a file for the camera to write into; a 640x480 photo goes there before
		// the result is delivered.
		writePhoto(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

		// A camera result with no data is enough; the screen then asks to crop the file it named.
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		cropTo(crop.getData(), crop);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());

		assertAvatarSaved();
	}

	@Test
	public void aPickedPhotoIsUploadedAgainWhenTheFirstUploadFails() throws Exception {
		openProfile();
		edit.findViewById(R.id.memberImageLayout).performClick();
		HostSetup.pick(edit, 1); // 从相册中选择
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery request asks the gallery to crop, so there is no separate crop step here.
		assertEquals("true", gallery.getStringExtra("crop"));
		// The gallery writes its cropped pick to the output it was given, while the server is away.
		File source = File.createTempFile("pick", ".jpg");
		writePhoto(Uri.fromFile(source), 800, 800);
		// Crops using the size and output the gallery request carries, as a cropping gallery
		// would.
		cropTo(Uri.fromFile(source), gallery);
		int port = server.getPort();
		// Keeps the port so a new server can come back at the address the app already uses.
		server.stop();
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
		// The upload to a stopped server has to fail, which can take long; hence the 20 s wait.
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("上传失败，重新提交？"), 20000));

		server = ShopServer.start(port);
		assertTrue(HostSetup.clickDialogButton("提交"));
		assertAvatarSaved();
	}

	@Test
	public void aPhotoResultReportsTheFileWrittenAndItsType() throws Exception {
		openProfile();
		// Type 3: the camera's photo as taken.
		edit.showPhotoOptions(3);
		edit.doTakePhoto(160, 160);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		writePhoto(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(640, ImageIO.read(new File(photoResult(3))).getWidth());
		// Another type goes through the crop and keeps its type.
		edit.showPhotoOptions(2);
		edit.doTakePhoto(160, 160);
		camera = shadowOf(edit).getNextStartedActivity();
		writePhoto(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		cropTo(crop.getData(), crop);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(160, ImageIO.read(new File(photoResult(2))).getWidth());
		// A gallery pick without a size: the picked image.
		edit.doSelectPhoto();
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		File source = File.createTempFile("pick", ".jpg");
		writePhoto(Uri.fromFile(source), 300, 200);
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
		assertEquals(300, ImageIO.read(new File(photoResult(0))).getWidth());
	}

	/** The file of the latest RECEIVE_PHOTO_RESULT broadcast, which must carry the type. */
	private static String photoResult(int type) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Scans from the newest broadcast back. If none matches, the index goes below zero and get
		// throws, failing the test.
		for (int i = sent.size() - 1; ; i--) {
			if ("RECEIVE_PHOTO_RESULT".equals(sent.get(i).getAction())) {
				assertEquals(type, sent.get(i).getIntExtra("optionType", -1));
				return sent.get(i).getStringExtra("selectFilePath");
			}
		}
	}

	@Test
	public void productPhotosArePagedAndTheOneShownIsSavedToTheAlbum() throws Exception {
		// As the product screen opens it on a tap on its second photo.
		String urls = HostSetup.post(server, "product/mget.action", "id", "101").getJSONObject("obj").getString("bigPics");
		String[] photos = urls.split(",");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBrowsePhotoActivity.class)
				.putExtra("urls", urls).putExtra("currentImageUrl", photos[1]);
		AppsBrowsePhotoActivity browse = Robolectric.buildActivity(AppsBrowsePhotoActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) browse.findViewById(R.id.viewer);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Both pages are built and must each load their image before paging.
		assertTrue(HostSetup.runUntil(() -> shownPhotos(pager) == 2, 5000));

		pager.setCurrentItem(0); // the user pages back to the first photo and saves it
		// Lets the page change settle so the save acts on photo 0.
		HostSetup.runUntil(() -> false, 100);
		browse.findViewById(R.id.moreLayout).performClick();
		assertTrue(HostSetup.dialogTexts().contains("是否保存图片到相册?"));
		assertTrue(HostSetup.clickDialogButton("确定"));
		assertEquals("保存成功", HostSetup.toastText());
		File[] album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, album.length);
		// The product photo is 64 pixels wide, and the saved file keeps that width.
		assertEquals(64, ImageIO.read(album[0]).getWidth());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		// The last broadcast asks the media scanner to index the saved file.
		assertEquals(Uri.fromFile(album[0]), scan.getData());

		// A tap on the photo closes the screen.
		((ViewGroup) pager.getChildAt(0)).performClick();
		assertTrue(browse.isFinishing());
	}

	@Test
	public void oneLargeImageIsShownFromItsExtraOrAMessageIfItCannotBeFetched() throws Exception {
		Intent intent = new Intent().putExtra("imagePath", server.getBaseUrl() + "/img/p101_1.png");
		final AppsBrowserActivity browser = Robolectric.buildActivity(AppsBrowserActivity.class, intent).setup().get();
		final ImageView image = (ImageView) browser.findViewById(R.id.imageView);
		// The image loads in the background, so the test waits for a drawable.
		assertTrue(HostSetup.runUntil(() -> image.getDrawable() != null, 5000));
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(64, image.getDrawable().getIntrinsicWidth());

		intent = new Intent().putExtra("imagePath", server.getBaseUrl() + "/img/gone.jpg");
		final AppsBrowserActivity missing = Robolectric.buildActivity(AppsBrowserActivity.class, intent).setup().get();
		assertTrue(HostSetup.runUntil(() -> "下载图片失败".equals(HostSetup.toastText()), 5000));
		// On a failed download the screen shows a toast and hides the image view.
		assertEquals(View.GONE, missing.findViewById(R.id.imageView).getVisibility());
	}

	/** How many of the pager's pages show their photo. */
	private static int shownPhotos(ViewPager pager) {
		int shown = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A page counts only when it is a ViewGroup whose child 1, the image view, has a
			// drawable.
			if (page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 1
					&& ((ImageView) ((ViewGroup) page).getChildAt(1)).getDrawable() != null) {
				shown++;
			}
		}
		return shown;
	}

	/** An upload's text fields go out in UTF-8, as the app's forms do. */
	@Test
	public void anUploadSendsItsTextFieldsInUtf8() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File photo = new File(app.getCacheDir(), "note.jpg");
		// Three arbitrary bytes; only the text field is checked.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// Listens on a free loopback port. The app's "ip" setting then points there, so the
		// request arrives on this socket.
		try (ServerSocket capture = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			AppsLocalConfig.saveConfig(app, "ip", "http://127.0.0.1:" + capture.getLocalPort() + "/winebar", 5);
			new AppsHttpRequest(app).post(null, "file/updateimg.action", Collections.singletonMap("note", "红酒"), "coverImg", photo.getPath(), "up");
			Socket s = capture.accept();
			s.setSoTimeout(2000);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				// Nothing replies, so reading stops at the 2 s timeout, by which point the whole
				// request has been received.
				for (int n; (n = s.getInputStream().read(buf)) > 0; ) sent.write(buf, 0, n);
			} catch (SocketTimeoutException whole) { // the request is in; no answer comes
			}
			s.close();
			// The field's value sits between a part's blank header line and its closing CRLF.
			// Decoding as UTF-8 finds "红酒" only if it was sent in UTF-8.
			assertTrue(sent.toString("UTF-8").contains("\r\n\r\n红酒\r\n"));
		}
	}

	/** Waits for the upload, saves the profile, and checks the server keeps the uploaded 160x160 photo as its avatar. */
	private void assertAvatarSaved() throws Exception {
		// Waits for the server to log the upload, then gives the screen 300 ms to take in the path
		// it returned before saving.
		assertTrue(HostSetup.runUntil(() -> server.getLog().toString().contains("uploaded up"), 10000));
		HostSetup.runUntil(() -> false, 300);
		edit.findViewById(R.id.nav_rightButton_layout).performClick();
		assertTrue(HostSetup.runUntil(() -> "保存成功".equals(HostSetup.toastText()), 5000));
		String pic = HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj").getString("pic");
		// The saved avatar must be the uploaded file, which the server serves under /img/up.
		assertTrue(pic, pic.startsWith(server.getBaseUrl() + "/img/up"));
		BufferedImage avatar = ImageIO.read(new URL(pic));
		assertEquals(160, avatar.getWidth());
		assertEquals(160, avatar.getHeight());
	}

	/** The host's camera: a photo of the given size into the output it was given. */
	private static void writePhoto(Uri output, int width, int height) throws Exception {
		BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Fills the middle quarter so the photo is not one flat color.
		photo.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
		// Writes to the URI's path, which holds only for file URIs.
		ImageIO.write(photo, "jpg", new File(output.getPath()));
	}

	/** The host's crop: the middle square of the source, scaled to outputX x outputY, into EXTRA_OUTPUT. */
	private static void cropTo(Uri source, Intent request) throws Exception {
		BufferedImage in = ImageIO.read(new File(source.getPath()));
		// Takes the largest centered square. For 640x480 the side is 480 and the offsets are (80,
		// 0). That square is scaled to outputX by outputY, for example 160x160.
		int side = Math.min(in.getWidth(), in.getHeight());
		int w = request.getIntExtra("outputX", 0), h = request.getIntExtra("outputY", 0);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(in.getSubimage((in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side), 0, 0, w, h, null);
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(out, "jpg", new File(output.getPath()));
	}
}
