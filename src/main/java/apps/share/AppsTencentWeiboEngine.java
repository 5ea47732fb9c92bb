/*
 * Connects the app's share interface to Tencent Weibo through its SDK, keeping one engine whose
 * context and listener live in static fields that each getInstance call overwrites. authorize
 * looks for an access token in the SDK's persistent store. When none is there, it registers an
 * auth callback and starts SSO login, falling back to the SDK's Authorize activity when the Weibo
 * app is missing or mismatched; on success the token fields are saved and the listener is told it
 * can share. Each share method reads that same stored token and posts text or a picture
 * asynchronously. The result goes through the Handler, which turns code 1 into uShareSuccess and
 * any other code into uShareFail.
 */
package apps.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/**
 * share FUNCTION implementation for Tencent Weibo
 *
 */
public class AppsTencentWeiboEngine extends AppsBaseWeiboEngine implements AppsWeiboEngine{

    /**
     * Created lazily by either getInstance overload, and never replaced once set.
     */
    private static AppsTencentWeiboEngine instance = null;
    private static AppsWeiboEngineListener weiboEnginelistener = null ;

    /**
     * Shared by the instance and every callback; it must be set through getInstance before
     * authorize or share, since both read the persistent store with it.
     */
    private static Context applicationContext = null;

    /**
     * The callbacks below post messages here instead of calling the listener directly, so listener
     * calls run on the looper of the thread that built the engine; what 1 means success and every
     * other value, -1 in practice, means failure.
     */
    final Handler handler=new Handler(){

        @Override
    	public void handleMessage(Message msg){
        	if (msg.what ==1){
        		 if (AppsTencentWeiboEngine.weiboEnginelistener != null)
 	                AppsTencentWeiboEngine.weiboEnginelistener.uShareSuccess();
        	}else{
        		 if (AppsTencentWeiboEngine.weiboEnginelistener != null)
  	                AppsTencentWeiboEngine.weiboEnginelistener.uShareFail();
        	}
    	}
    };

    private AppsTencentWeiboEngine() {
    	super();
    	// Type 2 identifies this engine; the WeChat engine uses 1.
    	setEngineType(2);
    }

    //　Login initialization
    public static AppsTencentWeiboEngine getInstance(Context context,AppsWeiboEngineListener engineListener) {
        // The lock only guards creation; the context and listener assignments after it run
        // unlocked, so the values from the last caller win.
        synchronized ("AppsTencentWeiboEngine") {
            if (instance == null) {
                instance = new AppsTencentWeiboEngine();
            }
        }

        applicationContext = context;
        // Replaces any earlier listener, and a null here silences every callback.
        weiboEnginelistener = engineListener;

        return instance;
    }

    // share initialization
    public static AppsTencentWeiboEngine getInstance(Context context) {
        // This overload leaves the current listener in place, so a listener set at login or
        // through setWeiboEngineListener still receives share results.
        synchronized ("AppsTencentWeiboEngine") {
            if (instance == null) {
                instance = new AppsTencentWeiboEngine();
            }
        }

        applicationContext = context;

        return instance;
    }

    public void setWeiboEngineListener(AppsWeiboEngineListener engineListener){
    	weiboEnginelistener = engineListener;
    }

    /**
     *   config the account oauth of Tencent Weibo
     *   @param appKey&appSecret&directUrl
     *   @return void
     */
	@Override
	public void authorize(String appKey, String appSecret,String directUrl) {
		// appKey must be a decimal number string; otherwise Long.valueOf throws
		// NumberFormatException before any lookup or callback happens.
		long appId = Long.valueOf(appKey);
		String access_token = Util.getSharePersistent(applicationContext, "ACCESS_TOKEN");
        // Any stored non-empty token skips authorization entirely. Its age is not checked, so an
        // expired token still reports uCanShareHere until a share finds it expired and clears it.
        if (access_token == null || "".equals(access_token) ) {
        	// The callback is registered before auth starts so the SDK has somewhere to deliver
        	// the outcome.
        	AuthHelper.register(applicationContext, appId, appSecret, new OnAuthListener() {

				public void onWeiBoNotInstalled() {
					// Falls back to the SDK's Authorize activity; the listener gets no callback on
					// this path.
					Intent i = new Intent(applicationContext,Authorize.class);
					applicationContext.startActivity(i);
				}
				public void onWeiboVersionMisMatch() {
					Intent i = new Intent(applicationContext,Authorize.class);
					applicationContext.startActivity(i);
               	}
				public void onAuthPassed(String name, WeiboToken token) {
					// Saves the token under the keys that share and authorize read back, and only
					// ACCESS_TOKEN decides whether the user counts as logged in.
					Util.saveSharePersistent(applicationContext, "ACCESS_TOKEN", token.accessToken);
					Util.saveSharePersistent(applicationContext, "EXPIRES_IN", String.valueOf(token.expiresIn));
					Util.saveSharePersistent(applicationContext, "OPEN_ID", token.openID);
					Util.saveSharePersistent(applicationContext, "REFRESH_TOKEN",token.refreshToken);
					Util.saveSharePersistent(applicationContext, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
					// AUTHORIZETIME is stored in whole seconds, for example 5,999 ms becomes 5
					// after the long division.
					Util.saveSharePersistent(applicationContext, "AUTHORIZETIME",String.valueOf(System.currentTimeMillis() / 1000l));

					// Read back from the store, so the listener receives the token exactly as
					// persisted.
					String access_token = Util.getSharePersistent(applicationContext, "ACCESS_TOKEN");
    	            if (AppsTencentWeiboEngine.weiboEnginelistener != null)
    	            	AppsTencentWeiboEngine.weiboEnginelistener.oauthDidAuthorizeSuccess(access_token);
    	            if (AppsTencentWeiboEngine.weiboEnginelistener != null)
    	            	AppsTencentWeiboEngine.weiboEnginelistener.uCanShareHere();
				 }
				public void onAuthFail(int result, String err) {
					 // The error reaches the listener as a two-element array holding the SDK
					 // result code and then its message.
					 if (AppsTencentWeiboEngine.weiboEnginelistener != null)
				            AppsTencentWeiboEngine.weiboEnginelistener.oauthDidAuthorizeError(new Object[]{result,err});
				}
	        });

        	AuthHelper.auth(applicationContext, "");
        }else{
        	// A stored token counts as authorized, so the listener is told it can share without
        	// any login.
        	if (AppsTencentWeiboEngine.weiboEnginelistener != null)
            	AppsTencentWeiboEngine.weiboEnginelistener.uCanShareHere();
        }
	}

    /**
     *   share the text to Tencent Weibo
     *   @param text
     *   @return void
     */
	@Override
	public void share(String text) {
        // The token is read on every call, so once an expired token has been cleared, the next
        // share reports oauthDidNotAuthorize instead of posting.
        String access_token = Util.getSharePersistent(applicationContext, "ACCESS_TOKEN");
        if (access_token == null || "".equals(access_token) ) {
        	  if (AppsTencentWeiboEngine.weiboEnginelistener != null)
  	              AppsTencentWeiboEngine.weiboEnginelistener.oauthDidNotAuthorize();
        }else{
        	AccountModel account = new AccountModel(access_token);
			WeiboAPI weiboAPI = new WeiboAPI(account);
			// The outcome arrives in onResult; a null result posts no message, so the listener
			// then hears neither success nor failure.
			weiboAPI.addWeibo(applicationContext, text, "json", 0d, 0d, 0, 0, new HttpCallback() {
			            			@Override
			            			public void onResult(Object object) {
			            				if(object!=null){

			            					// The cast relies on the SDK handing a ModelResult to
			            					// this callback.
			            					ModelResult result = (ModelResult) object;
			            		        	// An expired token is reported as a plain failure, and
			            		        	// the stored token is cleared so authorize asks again.
			            		        	if (result.isExpires()) {
			            		        			Util.saveSharePersistent(applicationContext, "ACCESS_TOKEN", "");
			            		        			Message msg =new Message();
			            		        			msg.what=-1;
			            		        			handler.sendMessage(msg);
			            		        	} else {
			            		        		// Success is reported only when the token has not
			            		        		// expired and the SDK marks the call successful.
			            		        		if (result.isSuccess()) {
			            		        			Message msg =new Message();
				            		        		msg.what=1;
				            		        		handler.sendMessage(msg);

			            		        		} else {
			            		        			Message msg =new Message();
				            		        		msg.what=-1;
				            		        		handler.sendMessage(msg);
			            		        		}
			            		          }
			            				}
			            			}
					 }, null, 4);
        }
	}

	/**
     *   share the text to Tencent Weibo
     *   @param text
     *   @return void
     */
	@Override
	public void share(String text, int orientation) {
		// The orientation argument is not used; this overload posts exactly as share(String) does.
		String access_token = Util.getSharePersistent(applicationContext, "ACCESS_TOKEN");
        if (access_token == null || "".equals(access_token) ) {
        	  if (AppsTencentWeiboEngine.weiboEnginelistener != null)
  	              AppsTencentWeiboEngine.weiboEnginelistener.oauthDidNotAuthorize();
        }else{
        	AccountModel account = new AccountModel(access_token);
			WeiboAPI weiboAPI = new WeiboAPI(account);
			weiboAPI.addWeibo(applicationContext, text, "json", 0d, 0d, 0, 0, new HttpCallback() {
			            			@Override
			            			public void onResult(Object object) {
			            				if(object!=null){

			            					ModelResult result = (ModelResult) object;
			            		        	if (result.isExpires()) {
			            		        			Util.saveSharePersistent(applicationContext, "ACCESS_TOKEN", "");
			            		        			Message msg =new Message();
			            		        			msg.what=-1;
			            		        			handler.sendMessage(msg);
			            		        	} else {
			            		        		if (result.isSuccess()) {
			            		        			Message msg =new Message();
				            		        		msg.what=1;
				            		        		handler.sendMessage(msg);

			            		        		} else {
			            		        			Message msg =new Message();
				            		        		msg.what=-1;
				            		        		handler.sendMessage(msg);
			            		        		}
			            		          }
			            				}
			            			}
			            		}, null, 4);
        }
	}

	/**
     *   share image to Tencent Weibo
     *   @param text(title) & bitmap
     *   @return void
     */
	@Override
	public void share(String text, Bitmap image) {
        String access_token = Util.getSharePersistent(applicationContext, "ACCESS_TOKEN");
        if (access_token == null || "".equals(access_token) ){
      	  if (AppsTencentWeiboEngine.weiboEnginelistener != null)
	              AppsTencentWeiboEngine.weiboEnginelistener.oauthDidNotAuthorize();
        } else {

        	// A null image falls back to the text-only share, which reads the token a second time.
        	if (image == null){
        		this.share(text);
        	} else {
        		AccountModel account = new AccountModel(access_token);

                WeiboAPI weiboAPI = new WeiboAPI(account);
                // Uploads the bitmap with text as its caption; the result handling matches the
                // text shares, including clearing an expired token.
                weiboAPI.addPic(applicationContext, text, "json",0d, 0d,image, 0, 0,new HttpCallback() {
					@Override
					public void onResult(Object object) {
						if(object!=null){

	            					ModelResult result = (ModelResult) object;
	            		        	if (result.isExpires()) {
	            		        			Util.saveSharePersistent(applicationContext, "ACCESS_TOKEN", "");
	            		        			Message msg =new Message();
	            		        			msg.what=-1;
	            		        			handler.sendMessage(msg);
	            		        	} else {
	            		        		if (result.isSuccess()) {
	            		        			Message msg =new Message();
		            		        		msg.what=1;
		            		        		handler.sendMessage(msg);

	            		        		} else {
	            		        			Message msg =new Message();
		            		        		msg.what=-1;
		            		        		handler.sendMessage(msg);
	            		        		}
	            		          }
	            				}
					}
				},null,4);
        	}

         }
	}

	/**
     *   share the image URL to Tencent Weibo (not implemented)
     *   @param content&imageUrl&type
     *   @return void
     */
	@Override
	public void share(String content, String imageUrl, int type) {


	}

	/**
     *   destroy the weibo engine
     *   @param void
     *   @return void
     */
	@Override
	public void exit() {
    	// Exceptions from unregister are printed rather than passed on, so a failed unregister
    	// does not stop the caller's shutdown.
    	try {
    		AuthHelper.unregister(applicationContext);
    	}catch(Exception ex){
	        	ex.printStackTrace();
        }
	}

	/**
     *   share the text&WebURL to Tencent Weibo
     *   @param title&content&imageUrl&shareLink
     *   @return void
     */

	@Override
	public void share(String title, String content, String imageUrl,String shareLink, int type){
		// TODO unimplement share the content to qq weibo
	}

}
