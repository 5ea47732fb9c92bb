/*
 * Checks the share paths by reading what the share engines write to the Android log under fixed
 * tags. The product test opens a product page served by the local shop server and waits for the
 * product's name. It then opens the share sheet four times, picks each target by index, and
 * matches the log lines that messages() collects per tag against the product's title, text and
 * share link. The Tencent Weibo test records every listener callback and checks that a share
 * before sign-in is refused, and that signing in and then sharing with a picture posts once.
 */
package com.rentelix.shell.shop.ydt.services;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import apps.share.AppsTencentWeiboEngine;
import apps.share.AppsWeiboEngineListener;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;

import server.ShopServer;

/**
 * Jobs A.2 #33 and A.5 #49-51: the share engines hand a share's title, text, link and image to the
 * stand-ins of the QQ, WeChat and Tencent Weibo services.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Started for each test and stopped in tearDown, so no port or request log carries over.
	 */
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aProductIsSharedToQqQzoneWechatAndMoments() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductDetailActivity.class);
		intent.putExtra("productId", "101");
		final JLProductDetailActivity detail = Robolectric.buildActivity(JLProductDetailActivity.class, intent).setup().get();
		// Sharing needs the loaded product, so the test waits for its name before pressing the
		// share button.
		assertTrue(HostSetup.runUntil(() -> HostSetup.visibleTexts(detail).contains("圣艾美干红 2016"), 5000));
		// Indexes 0 to 3 follow the sheet's order: the two QQ targets, then the two WeChat ones,
		// as the log checks below expect.
		for (int index = 0; index < 4; index++) {
			detail.findViewById(R.id.nav_rightButton_layout).performClick();
			HostSetup.pick(detail, index);
		}
		// The link is built from the running server's base URL, which changes per run, so the
		// patterns quote it with \Q and \E.
		String link = server.getBaseUrl() + "/share.html?id=101";
		List<String> qq = messages("AppsQQEngine");
		assertEquals(2, qq.size());
		// The field between the text and the link is matched only as some http address.
		assertTrue(qq.get(0), qq.get(0).matches("QQ \\| 圣艾美干红 2016 \\| 波尔多右岸，果香浓郁 \\| http://\\S+ \\| \\Q" + link + "\\E"));
		assertTrue(qq.get(1), qq.get(1).startsWith("Qzone | 圣艾美干红 2016 | 波尔多右岸，果香浓郁 | http://"));
		// WeChat gets the picture as a thumbnail only from the image cache; this screen never showed it.
		List<String> wechat = messages("WXAPI");
		assertEquals(2, wechat.size());
		assertTrue(wechat.get(0), wechat.get(0).matches("share accepted: \\d+ scene 0 \"圣艾美干红 2016\" 波尔多右岸，果香浓郁 \\Q" + link + "\\E"));
		// Scene 0 and scene 1 tell the two WeChat targets apart. The second entry checks only its
		// scene and title.
		assertTrue(wechat.get(1), wechat.get(1).contains(" scene 1 \"圣艾美干红 2016\""));
	}

	@Test
	public void tencentWeiboSignsInThenPostsTextWithAPicture() throws Exception {
		final List<String> heard = new ArrayList<String>();
		AppsTencentWeiboEngine engine = AppsTencentWeiboEngine.getInstance(RuntimeEnvironment.getApplication(), new AppsWeiboEngineListener() {
			public void uShareSuccess() { heard.add("shared"); }
			public void uShareFail() { heard.add("failed"); }
			public void oauthDidAuthorizeError(Object error) { heard.add("error"); }
			public void oauthDidAuthorizeSuccess(String accessToken) { heard.add("signed in"); }
			public void uCanShareHere() { heard.add("can share"); }
			public void oauthDidNotAuthorize() { heard.add("not signed in"); }
		});
		// A share before authorize must report not signed in and post nothing.
		engine.share("圣艾美干红 2016");
		engine.authorize("801000001", "secret", "http://127.0.0.1/");
		// This wait isn't asserted, because the exact list check below covers the same callback.
		HostSetup.runUntil(() -> heard.contains("can share"), 3000);
		engine.share("圣艾美干红 2016 http://127.0.0.1/share.html?id=101", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertTrue(HostSetup.runUntil(() -> heard.contains("shared"), 3000));
		// The exact list fixes the callback order: refusal, sign-in, readiness, then success.
		assertEquals("[not signed in, signed in, can share, shared]", heard.toString());
		assertEquals("[post accepted: 圣艾美干红 2016 http://127.0.0.1/share.html?id=101 (with picture)]", messages("WeiboAPI").toString());
	}

	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps the Android log calls made during the test, grouped by tag. Only the
		// message text is kept here.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
