/*
 * Sends text, images and web links to WeChat through its SDK, keeping one engine whose IWXAPI is
 * created and registered in the constructor using the static context that getInstance sets first.
 * authorize and most share methods only check that the WeChat app is installed, reporting a
 * missing app to the listener through oauthDidAuthorizeError; there is no login step. Each share
 * builds a WXMediaMessage, wraps it in a SendMessageToWX.Req with a timestamp-based transaction id
 * and a target scene, chat or moments, and passes it to sendReq. The Handler maps message code 1
 * to uShareSuccess and other codes to uShareFail.
 */
package apps.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsImageFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import net.sourceforge.simcpux.Util;

/**
 * share FUNCTION implementation for WeChat 
 * 
 */

public class AppsWeChatEngine extends AppsBaseWeiboEngine implements AppsWeiboEngine {

    private static AppsWeChatEngine instance = null;
    private static AppsWeiboEngineListener weiboEnginelistener = null ;
    
    /**
     * Built once in the constructor and used by every share method and by exit.
     */
    private IWXAPI api;
    private static Context applicationContext = null;

    final Handler handler=new Handler(){

        @Override
    	public void handleMessage(Message msg){
        	if (msg.what ==1){
        		 if (AppsWeChatEngine.weiboEnginelistener != null)
 	                AppsWeChatEngine.weiboEnginelistener.uShareSuccess();
        	}else{
        		 if (AppsWeChatEngine.weiboEnginelistener != null)
  	                AppsWeChatEngine.weiboEnginelistener.uShareFail();
        	}
    	}
    };
    
    /**
     * Edge length in pixels of the square thumbnail for image shares.
     */
    private static final int THUMB_SIZE = 150;
    
    private AppsWeChatEngine() {
    	super();
    	setEngineType(1);
    	// Reads the static context, so the context from the first getInstance call is the one the
    	// API keeps for the engine's lifetime.
    	api = WXAPIFactory.createWXAPI(applicationContext, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
    
    //　Login initialization
    public static AppsWeChatEngine getInstance(Context context,AppsWeiboEngineListener engineListener) {
    	applicationContext = context;
        synchronized ("AppsWeChatEngine") {
            if (instance == null) {
            	instance = new AppsWeChatEngine();
            }
        }
        // Replaces any earlier listener, and a null here silences every callback.
        weiboEnginelistener = engineListener;
        
        return instance;
    }
    
    // share initialization
    public static AppsWeChatEngine getInstance(Context context) {
        // the constructor needs the context to create the WeChat API
        applicationContext = context;
        synchronized ("AppsWeChatEngine") {
            if (instance == null) {
            	instance = new AppsWeChatEngine();
            }
        }

        return instance;
    }
    
    public void setWeiboEngineListener(AppsWeiboEngineListener engineListener){
    	weiboEnginelistener = engineListener;
    }

    /**
     *   check that WeChat is installed
     *   @param appKey&appSecret&directUrl
     *   @return void
     */
	@Override
	public void authorize(String appKey, String appSecret,String directUrl) {
		// Only the missing-app case is reported; when WeChat is installed the listener gets no
		// callback at all.
		if(! api.isWXAppInstalled()){ 
	    	   //提醒用户没有按照微信   
			if (AppsWeChatEngine.weiboEnginelistener != null)
				AppsWeChatEngine.weiboEnginelistener.oauthDidAuthorizeError("WeChat Not Installed");
	    }
	}

	/**
     *   share the text to WeChat moments
     *   @return void
     */
	@Override
	public void share(String text) {
		if(! api.isWXAppInstalled()){ 
	    	//如果未安装   
			if (AppsWeChatEngine.weiboEnginelistener != null)
				AppsWeChatEngine.weiboEnginelistener.oauthDidAuthorizeError("WeChat Not Installed");
			// The text shares also show a toast when WeChat is missing, while share(String,
			// Bitmap) only notifies the listener.
			Toast.makeText(applicationContext, "您尚未安装微信", Toast.LENGTH_SHORT).show();
	    }else{  
	    	WXTextObject textObj = new WXTextObject();   
	    	textObj.text = text;   
	    	
	    	WXMediaMessage msg = new WXMediaMessage();
	    	msg.mediaObject = textObj; 
	    	msg.description=text;
	    	
	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	// The transaction id joins the type with the current milliseconds, for example "text"
	    	// at 1234 ms gives "text1234".
	    	req.transaction = buildTransaction("text");  
	    	req.message = msg;    
	    	// This overload always targets moments.
	    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
	    	api.sendReq(req);
	    } 
	}
	
	@Override
	public void share(String text,int orientation) {
		if(! api.isWXAppInstalled()){ 
	    	   //如果未安装   
			if (AppsWeChatEngine.weiboEnginelistener != null)
				AppsWeChatEngine.weiboEnginelistener.oauthDidAuthorizeError("WeChat Not Installed");
			Toast.makeText(applicationContext, "您尚未安装微信", Toast.LENGTH_SHORT).show();
	    }else{  
	    	WXTextObject textObj = new WXTextObject();   
	    	textObj.text = text;   
	    	
	    	WXMediaMessage msg = new WXMediaMessage();
	    	msg.mediaObject = textObj; 
	    	msg.description=text;
	    	
	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	req.transaction = buildTransaction("text");  
	    	req.message = msg;    
	    	// 0 sends to a chat session and 1 to moments; any other value leaves the SDK's default
	    	// scene on the request.
	    	if (orientation == 0){
	    		req.scene = SendMessageToWX.Req.WXSceneSession;
	        }else if (orientation == 1){
	    		req.scene = SendMessageToWX.Req.WXSceneTimeline;
	        }
	    	api.sendReq(req);
	    } 
	}
	
	/**
	 * Unlike the other shares, this skips the installed check and loads the thumbnail from the
	 * local "cachedImages" cache using imageurl.
	 */
	public void shareLink(String title, String content, String webURL,String imageurl,int orientation) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webURL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title=title;
		msg.description =content;
		
		Bitmap bitmap = AppsImageFactory.getInstance().getImageFromLocal(applicationContext, imageurl, "cachedImages");
		
        if (bitmap != null){	        
	        	// The thumbnail is scaled to 160 by 160; when nothing is cached, the link is sent
	        	// without one.
	        	Bitmap thumbBmp = AppsCommonUtil.scaleBitmap(bitmap,160,160);
	    		msg.setThumbImage(thumbBmp);
        }
         
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Plain milliseconds are used here, with no type prefix.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if (orientation == 0){
	    		req.scene = SendMessageToWX.Req.WXSceneSession;
	     }else if (orientation == 1){
	    		req.scene = SendMessageToWX.Req.WXSceneTimeline;
	     }
		api.sendReq(req);

	}

	@Override
	public void share(String text, Bitmap bitmap) {
		if(! api.isWXAppInstalled()){ 
	    	   //如果未安装   
			if (AppsWeChatEngine.weiboEnginelistener != null)
				AppsWeChatEngine.weiboEnginelistener.oauthDidAuthorizeError("WeChat Not Installed");
	    }else{   
	    	// bitmap must not be null, since createScaledBitmap below dereferences it.
	    	WXImageObject imgObj = new WXImageObject(bitmap);    
	    	WXMediaMessage msg = new WXMediaMessage();
	    	msg.mediaObject = imgObj; 
	        
	    	//设置缩略图   
	    	Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
	    	// The caller's bitmap is recycled after the thumbnail is made, so the caller must not
	    	// draw or reuse it afterwards.
	    	bitmap.recycle();
	    	// The scaled thumbnail is turned into bytes because the message carries the thumbnail
	    	// as thumbData.
	    	msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	    	
	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	req.transaction = buildTransaction("img"); 
	    	req.message = msg;    
	    	req.scene = SendMessageToWX.Req.WXSceneTimeline; 
	    	api.sendReq(req); 
	    }
	}

	/**
     *   destroy the weibo engine 
     *   @param void
     *   @return void
     */
	@Override
	public void exit() {
		// Unregisters the app from WeChat; the instance and its api stay in place, so later calls
		// reuse the unregistered api.
		api.unregisterApp();
	}
	
	private String buildTransaction(final String type) {   
    	// A null type yields the milliseconds alone, for example "img" at 1700 ms gives "img1700"
    	// and null gives "1700".
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();   
    } 

	public void response(int requestCode, int resultCode, Intent data) {
		// The result Intent is only logged at error level; requestCode and resultCode are ignored.
		Log.e("WECHAT  =====  respoonse", data + " |");
	}


	@Override
	public void share(String content, String imageUrl, int type) {
		
	}


	@Override
	public void share(String title, String content, String imageUrl,
			String shareLink, int type) {
		
	}

	
}
