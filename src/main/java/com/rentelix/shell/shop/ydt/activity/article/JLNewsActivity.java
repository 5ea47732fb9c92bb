/*
 * Loads one news article and shows its HTML body in a web view. onCreate reads the article from
 * the intent, then initDetailData first renders any cached response for the detail URL and
 * afterwards posts the same request to the server. Both paths go through parseJson, which parses
 * in the background and, back on the main thread, stores the nested article in detailArticle and
 * calls updateUI. The network callback passes save=true so the fresh JSON replaces the cached
 * copy, while the cache path passes false.
 */
package com.rentelix.shell.shop.ydt.activity.article;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class JLNewsActivity extends AppsRootActivity {

	private WebView detail_content_web_view;
	private AppsArticle detailArticle;
	private AppsArticle newsArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail_news_detail);
		// The article arrives as a Serializable "params" extra. Without it, newsArticle stays null,
		// initDetailData does nothing, and the web view is never shown.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("params") != null)
			newsArticle = (AppsArticle) getIntent().getExtras().getSerializable(
					"params");
		initBackListener(false);
		initView();
		initDetailData(true);
	}

	public void initView() {
		detail_content_web_view = AppsUIFactory.defaultFactory()
				.findWebViewById(this, R.id.detail_content_web_view);
		// Hidden until updateUI has real content, so an empty page is not shown while the request
		// is pending.
		detail_content_web_view.setVisibility(View.GONE);
	}

	public void initDetailData(final boolean show) {
		if (newsArticle != null) {
			final String id = newsArticle.getId();
			AppsLog.e("-=-=-=-=---==--=-=-", "|" + id);
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", id);
			params.put("memberId", AppsSessionCenter
					.getCurrentMemberId(JLNewsActivity.this));
			// The cache is consulted only while nothing has been loaded yet; a later call goes
			// straight to the network.
			if (detailArticle == null) {
				// The URL built from the action and parameters serves as the cache key looked up
				// here.
				String url = httpRequest.toUrl("message/mget.action", params);
				String json = AppsCacheManager.defaultManager()
						.getJsonFromCache(this, url, "");
				if (!AppsCommonUtil.stringIsEmpty(json))
					parseJson(true, url, json, false);
			}
			httpRequest.post(
					new AppsHttpRequest.AppsHttpRequestListener() {

						@Override
						public void httpRequestDidFinish(
								AppsHttpRequest httpRequest, String url,
								String json, String tag) {
							// Parsed with save=true so this server response is written to the
							// cache for the next visit.
							parseJson(show, httpRequest.absoluteUrl, json, true);
						}

						@Override
						public void httpRequestDidFail(
								AppsHttpRequest httpRequest, String url,
								String tag) {
							AppsToast.toast(JLNewsActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
						}
					}, "message/mget.action", params, "message/mget.action");
		}
	}

	public void parseJson(final boolean show, final String url,
			final String json, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

			@Override
			public Object callback() {
				AppsArticle ret = AppsArticle.toAppsArticle(json);
				return ret;
			}
		}, new AppsSynCallback.ForegroundCallback() {

			@Override
			public void callback(Object ret) {
				if (ret != null) {
					try {
						// The cache write runs as its own background task with no foreground step,
						// so the UI update below does not wait for it.
						if (save)
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											JLNewsActivity.this, url, "", json,
											1);
									return null;
								}
							}, null);
						AppsArticle retArticle = (AppsArticle) ret;
						// The response is a wrapper; the article actually displayed is its nested
						// object.
						detailArticle = retArticle.getObjArticle();
						updateUI(true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	public void updateUI(final boolean show) {
		AppsLog.e("updateUI", "|updateUI");
		// The first successful parse makes the web view visible.
		detail_content_web_view.setVisibility(View.VISIBLE);
		String title = detailArticle.getTitle();
		String content = detailArticle.getContent();
		setNavigationBarTitle(title);
		WebSettings websettings = detail_content_web_view.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setPluginState(WebSettings.PluginState.ON);
		websettings.setAllowFileAccess(false);
		websettings.setLoadWithOverviewMode(true);
		websettings.setBuiltInZoomControls(false);
		// The article body is an HTML string rendered directly, with JavaScript enabled and file
		// access turned off.
		detail_content_web_view.loadDataWithBaseURL("", content, "text/html",
				"UTF-8", "");
	}

	@Override
	public void onCancelLoadingDialog() {
		// Dismissing the loading dialog aborts the pending detail request.
		httpRequest.cancelRequest();
	}
}
