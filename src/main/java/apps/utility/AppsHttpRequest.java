/*
 * Sends form, multipart-file and SOAP-style XML POST requests on a background thread and returns
 * the response text to an AppsHttpRequestListener through a Handler. Each entry point stores the
 * delegate, action, key and a start timestamp in instance fields, then starts a worker thread that
 * builds and runs the POST and reads the body. The worker only posts its result if the timestamp
 * and key are still the current ones. A newer request or cancelRequest therefore silently drops
 * older results. The handler then calls didFinish or didFail and clears the loading flag.
 */
package apps.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * http请求 辅助类
 */

@SuppressLint("HandlerLeak")
public class AppsHttpRequest {

	private DefaultHttpClient httpClient = createClient();
	/**
	 * URL built by toUrl for the last form or multipart request, with the parameters in a query
	 * string; the actual POST sends them in the body instead, and postXmlRequest leaves this value
	 * unchanged.
	 */
	public String absoluteUrl = "";
	public String key;
	private AppsHttpRequestListener delegate ;
	/**
	 * Together with key, identifies the current request; each worker compares its captured copy
	 * against this field before delivering a result.
	 */
	public long requestTimeStamp;
	private String  serverHost = "";
	/**
	 * When false, serverHost is reloaded from the "ip" local config entry before every request,
	 * falling back to the built-in host.
	 */
	private boolean hostGiven = false ;
	/**
	 * Milliseconds, used as both the connection and the socket read timeout for the client each
	 * request creates.
	 */
	private int timeout = 15000 ;
	public String action ;
	private boolean isLoading = false ;
	private Context  applicationContext ;
	public AppsHttpRequest(Context context){
		serverHost = "http://203.0.113.10/winebar";
		this.applicationContext = context ;
	}
	/**
	 * Only this constructor changes timeout; the others keep 15000 ms.
	 */
	public AppsHttpRequest(Context context, int timeout){
		this.httpClient = createClientWithTimeout(timeout) ;
		this.timeout = timeout ;
		serverHost = "http://203.0.113.10/winebar";
		this.applicationContext = context ;
	}
	/**
	 * Pins the host, so the "ip" config entry is never consulted for this instance.
	 */
	public AppsHttpRequest(String serverHost ,Context context){
		this.serverHost = serverHost;
		this.hostGiven = true ;
		this.applicationContext = context ;
	}
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
		this.hostGiven = true ;
	}
	public boolean isLoading(){
		return this.isLoading ;
	}

	/**
	 * WebService 回调抽象接口
	 *
	 */
	public interface AppsHttpRequestListener {
		/**
		 * Runs on the Handler's thread with the whole response body as one string, and key as
		 * given to the request that produced it.
		 */
		void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key);

		/**
		 * Called when the worker caught an exception, such as a timeout, an I/O error or a missing
		 * file.
		 */
		void httpRequestDidFail(AppsHttpRequest request, String action, String key);
	}

	/**
	 * The params map must be non-null because toUrl iterates it on the caller's thread. The key
	 * must also be non-null because the worker calls equals on it.
	 */
	public void post(final AppsHttpRequestListener delegate, final String action, final Map<String,String> params, final String key){
		this.isLoading = true ;
		this.delegate = delegate ;
		this.action = action ;
		this.key = key ;
		this.requestTimeStamp = new Date().getTime();
		// The worker keeps this copy so it can later tell whether a newer request or a cancel has
		// replaced the field.
		final long timestamp = this.requestTimeStamp;
		AppsLog.e("params", action+" = "+ params +" |") ;
		this.absoluteUrl = this.toUrl(action, params) ;
		if (!hostGiven) this.serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		new Thread(){
			@Override
			public void run() {
				long result = -1L;
				// The key travels in the message bundle so the handler reports this request's key,
				// not whatever the field holds later.
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("key", key) ;
				msg.setData(bd);
				try {
					HttpPost post = new HttpPost(serverHost+"/"+action);
					List<BasicNameValuePair> paramets = new ArrayList<BasicNameValuePair>();

					for (Map.Entry<String, String> entry : params.entrySet()) {
						paramets.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramets, "UTF-8");
					post.setEntity(entity);
					// A fresh client per request picks up the current timeout.
					DefaultHttpClient httpClient = createClientWithTimeout(timeout) ;
					HttpResponse response = httpClient.execute(post);
					StringBuffer buf = new StringBuffer();
					HttpEntity respEntity = response.getEntity();
					InputStream is = respEntity.getContent();
					// Decoded with the platform default charset; readLine strips line breaks, so a
					// body "a\nb" arrives as "ab".
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String read = "" ;
					while ((read=br.readLine())!=null) {
						buf.append(read);
					}
					msg.obj = buf == null ? "" : buf.toString();
					// Set only on success, so result stays -1 if anything above throws.
					result = requestTimeStamp;
				} 
				catch (Exception e) {
					// On failure msg.obj stays null, and the handler turns that into an empty
					// string before routing to didFail.
					e.printStackTrace();
				}
				// 请求已被取消或被新请求替换时不回调
				if ((timestamp == requestTimeStamp) &&
						(AppsHttpRequest.this.key.equals(key))) {
					// On success what holds the low 32 bits of the timestamp, which the handler
					// matches with the same int cast; on failure it is -1.
					msg.what = (int) result;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 发送post请求，是否打印日志由 showLog 决定
	 */
	public void post(final AppsHttpRequestListener delegate, final String action, final Map<String,String> params, final String key,final boolean showLog){
		// Same flow as the four-argument post, but showLog gates the parameter and URL logging;
		// the handler still logs the response.
		this.isLoading = true ;
		this.delegate = delegate ;
		this.action = action ;
		this.key = key ;
		this.requestTimeStamp = new Date().getTime();
		final long timestamp = this.requestTimeStamp;
		if(showLog){
			AppsLog.e("params", action+" = "+ params +" |") ;
		}
		this.absoluteUrl = this.toUrl(action, params,showLog) ;
		if (!hostGiven) this.serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		new Thread(){
			@Override
			public void run() {
				long result = -1L;
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("key", key) ;
				msg.setData(bd);
				try {
					HttpPost post = new HttpPost(serverHost+"/"+action);
					List<BasicNameValuePair> paramets = new ArrayList<BasicNameValuePair>();

					for (Map.Entry<String, String> entry : params.entrySet()) {
						paramets.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramets, "UTF-8");
					post.setEntity(entity);
					DefaultHttpClient httpClient = createClientWithTimeout(timeout) ;
					HttpResponse response = httpClient.execute(post);
					StringBuffer buf = new StringBuffer();
					HttpEntity respEntity = response.getEntity();
					InputStream is = respEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String read = "" ;
					while ((read=br.readLine())!=null) {
						buf.append(read);
					}
					msg.obj = buf == null ? "" : buf.toString();
					result = requestTimeStamp;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				if ((timestamp == requestTimeStamp) &&
						(AppsHttpRequest.this.key.equals(key))) {
					msg.what = (int) result;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * 发送一个post表单文件上传请求
	 * @param fileKey 文件的key
	 * @param file 文件路径
	 */
	public void post(final AppsHttpRequestListener delegate, final String action, final Map<String,String> params, final String fileKey, final String file, final String key){
		// Sends params as UTF-8 text parts and the file as one more part, in a multipart body.
		this.isLoading = true ;
		this.delegate = delegate ;
		this.action = action ;
		this.key = key ;
		this.requestTimeStamp = new Date().getTime();
		final long timestamp = this.requestTimeStamp;

		// The query string here lists only the text params, not the file.
		this.absoluteUrl = this.toUrl(action, params) ;
		if (!hostGiven) this.serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		new Thread(){
			@Override
			public void run() {
				long result = -1L;
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("key", key) ;
				msg.setData(bd);
				try {
					HttpPost post = new HttpPost(serverHost+"/"+action);
					MultipartEntity entity = new MultipartEntity();

					File f = new File(file) ;
					// The part is labelled image/jpg whatever the file holds; a missing or
					// unreadable file raises an exception inside this try and ends in didFail.
					ContentBody content = new FileBody(f, "image/jpg") ;
					entity.addPart(fileKey,content) ;

					for (Map.Entry<String,String> e : params.entrySet()){
						entity.addPart(e.getKey(), new StringBody(e.getValue(), Charset.forName("UTF-8"))) ;
					}
					
					post.setEntity(entity);
					
					AppsLog.e("entity", entity+" | "+file) ;

					DefaultHttpClient httpClient = createClientWithTimeout(timeout) ;
					HttpResponse response = httpClient.execute(post);
					StringBuffer buf = new StringBuffer();
					HttpEntity respEntity = response.getEntity();
					InputStream is = respEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String read = "" ;
					while ((read=br.readLine())!=null) {
						buf.append(read);
					}
					msg.obj = buf == null ? "" : buf.toString();
					result = requestTimeStamp;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				if ((timestamp == requestTimeStamp) &&
						(AppsHttpRequest.this.key.equals(key))) {
					msg.what = (int) result;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 发送请求
	 */
	public void request(final AppsHttpRequestListener delegate, final String action, final Map<String,String> params, final String key){
		// Performs the same form-encoded POST as the four-argument post, except that it does not
		// log the parameters first.
		this.isLoading = true ;
		this.delegate = delegate ;
		this.action = action ;
		this.key = key ;
		this.requestTimeStamp = new Date().getTime();
		final long timestamp = this.requestTimeStamp;
		this.absoluteUrl = this.toUrl(action, params) ;
		if (!hostGiven) this.serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		new Thread(){

			@Override
			public void run() {
				long result = -1L;
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("key", key) ;
				msg.setData(bd);
				try {
					HttpPost post = new HttpPost(serverHost+"/"+action);
					List<BasicNameValuePair> paramets = new ArrayList<BasicNameValuePair>();

					for (Map.Entry<String, String> entry : params.entrySet()) {
						paramets.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramets, "UTF-8");
					post.setEntity(entity);
					DefaultHttpClient httpClient = createClientWithTimeout(timeout) ;
					HttpResponse response = httpClient.execute(post);
					StringBuffer buf = new StringBuffer();
					HttpEntity respEntity = response.getEntity();
					InputStream is = respEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String read = "" ;
					while ((read=br.readLine())!=null) {
						buf.append(read);
					}
					msg.obj = buf == null ? "" : buf.toString();
					result = requestTimeStamp;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				if ((timestamp == requestTimeStamp) &&
						(AppsHttpRequest.this.key.equals(key))) {
					msg.what = (int) result;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * post发送xml soap请求
	 */
	public void postXmlRequest(final AppsHttpRequestListener delegate, final String action, final String meta, final String key){
		// Posts meta as a raw UTF-8 body instead of form fields.
		this.isLoading = true ;
		this.requestTimeStamp = new Date().getTime();
		this.action = action ;
		this.key = key ;
		this.delegate = delegate ;
		final long timestamp = this.requestTimeStamp;
		if (!hostGiven) this.serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		new Thread(){

			@Override
			public void run() {
				long result = -1L;
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("key", key) ;
				msg.setData(bd);
				try {
					HttpPost post = new HttpPost(serverHost+"/"+action);
					StringEntity se = new StringEntity(meta,"UTF-8");
					// Set explicitly so the server reads the body as SOAP 1.2 XML rather than the
					// entity's default text type.
					post.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
					post.setEntity(se);
					DefaultHttpClient httpClient = createClientWithTimeout(timeout) ;
					HttpResponse response = httpClient.execute(post);
					StringBuffer buf = new StringBuffer();
					HttpEntity respEntity = response.getEntity();
					InputStream is = respEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String read = "" ;
					while ((read=br.readLine())!=null) {
						buf.append(read);
					}
					msg.obj = buf == null ? "" : buf.toString();
					result = requestTimeStamp;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				if ((timestamp == requestTimeStamp) &&
						(AppsHttpRequest.this.key.equals(key))) {
					msg.what = (int) result;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 取消当前请求
	 */
	public void cancelRequest(){
		// Changing the timestamp makes every in-flight worker fail its check, so none of them
		// sends a message and no listener is called.
		this.requestTimeStamp = new Date().getTime();
		this.isLoading = false ;
	}

	/**
	 * 连接上错误时返回-1，
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			String s = msg.obj == null ? "" : msg.obj.toString();
			String key = msg.getData().getString("key") ;
			AppsLog.e("responseData", s + " |");
			// Uses the action and delegate fields as they are at delivery time.
			if(msg.what == (int) requestTimeStamp){
				if(delegate!=null){
					delegate.httpRequestDidFinish(AppsHttpRequest.this,action, s, key) ;
				}
			}
			else if(msg.what == -1){
				// If what matches neither the current timestamp nor -1, neither callback runs.
				if(delegate!=null){
					delegate.httpRequestDidFail(AppsHttpRequest.this, action, key) ;
				}
			}
			// Cleared for every delivered message, success or failure.
			isLoading = false ;
		};
	};

	/**
	 * 根据action和参数得到请求的url
	 */
	public String toUrl(String action, Map<String, String> params) {
		// Also refreshes serverHost from config, so the later POST uses the same host.
		if (!hostGiven) serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		String urlAddress = serverHost +"/"+ action;

		String urlInfo = "";
		// Values are not URL-encoded and every pair ends with "&", so action "a.htm" with {id=1}
		// gives "host/a.htm?id=1&". An empty map gives "host/a.htm?", and pair order follows the
		// map's iteration order.
		for (String key : params.keySet()) {
			String value = params.get(key);
			urlInfo += key + "=" + value + "&";
		}


		urlAddress += ("?" + urlInfo);

		AppsLog.e("urlAddress", urlAddress);

		return urlAddress;
	}

	/**
	 * 根据action和参数得到请求的url，是否打印日志由 showLog 决定
	 */
	public String toUrl(String action, Map<String, String> params,boolean showLog) {
		// Same construction as the two-argument toUrl, with logging gated by showLog.
		if (!hostGiven) serverHost = (String)AppsLocalConfig.readConfig(applicationContext, "ip", "http://203.0.113.10/winebar", 5);
		String urlAddress = serverHost + "/"+action;

		String urlInfo = "";
		for (String key : params.keySet()) {
			String value = params.get(key);
			urlInfo += key + "=" + value + "&";
		}


		urlAddress += ("?" + urlInfo);
		if(showLog){
			AppsLog.e("urlAddress", urlAddress);
		}

		return urlAddress;
	}

	/**
	 * 创建一个http client。
	 */
	public static DefaultHttpClient createClient(){
		// Fixed 15000 ms for both the connect timeout and the socket read timeout.
		int timeoutConnection = 15000 ;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        return client ;
	}

	/**
	 * timeout is in milliseconds; zero means no timeout.
	 */
	public static DefaultHttpClient createClientWithTimeout(int timeout){
		int timeoutConnection = timeout ;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        return client ;
	}
}
