/*
 * Base screen that subclasses extend for navigation-bar setup, loading dialogs, paging
 * bookkeeping, photo picking with optional cropping, image upload with a retry prompt, repeating
 * update timers, logout broadcasts, alert dialogs and social sharing. onCreate builds three HTTP
 * helpers, registers the logout receiver and adds the screen to the shared activity manager;
 * onDestroy stops both timers and undoes both registrations. Photo flows go through
 * startActivityForResult with request codes 777 (gallery), 888 (camera) and 999 (crop). Each flow
 * ends in onActivityResult, which saves the image, broadcasts its path as RECEIVE_PHOTO_RESULT and
 * calls didSelectImage. Empty hooks such as didSelectImage, uploadDidSuccess, doUpdate, doUpdate2
 * and doLogoutAction are for subclasses to override.
 */
package apps.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apps.common.AppsActivityManager;
import apps.share.AppsQQEngine;
import apps.share.AppsWeChatEngine;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsDateUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsImageFactory;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsLoadingDialog;
import apps.views.AppsLoadingDialog2;
import apps.views.CustomDialog;
import apps.vo.AppsBaseDTO;

import com.rentelix.shell.shop.ydt.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both loading-dialog listener interfaces so it can pass itself to the dialogs it
 * creates; both cancel callbacks are empty here.
 */
public class AppsRootActivity extends Activity implements AppsLoadingDialog.AppsLoadingDialogListener,AppsLoadingDialog2.AppsLoadingDialog2Listener {
	/**
	 * httpRequest and sessionHttpRequest are created in onCreate for subclasses to use.
	 */
	public AppsHttpRequest httpRequest = null;
	public AppsHttpRequest sessionHttpRequest = null;
	/**
	 * uploadRequest is the helper uploadFile posts with; its isLoading check stops a second upload
	 * from starting while one runs.
	 */
	public AppsHttpRequest uploadRequest = null;
	/**
	 * Filled by filterPageInfo from a paged response and read by isLastPage; both stay 0 until a
	 * response arrives, a state that isLastPage reports as the last page.
	 */
	protected int totalPage = 0,currentPage = 0;
	/**
	 * Photo purpose chosen by showPhotoOptions and copied into the result broadcast. Type 3 skips
	 * the square aspect on gallery picks and the crop after the camera, and each delivered result
	 * resets it to 0.
	 */
	protected int optionType = 0; 
	/**
	 * Each dialog is created once, with the context of the first show call, and reused after that.
	 */
	AppsLoadingDialog loadingDialog;
	AppsLoadingDialog2 loadingDialog2;
	/**
	 * Holds the camera's target file while the camera is open, then the path of the saved image
	 * once a result is delivered.
	 */
	private String selectFilePath = "";
	/** True while a gallery pick without a size is open: its result is the picked image's URI. */
	private boolean selectWithoutSize = false;

	/**
	 * Crop output size and aspect, set by the sized pick and camera calls; the unsized calls keep
	 * whatever the last sized call set, starting at 1 by 1.
	 */
	int width = 1;
	int height = 1;
	
	/**
	 * Path of the file being uploaded; it is set before the request so a failure can offer to
	 * resend the same file.
	 */
	public String currentUploadFilePath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		httpRequest = new AppsHttpRequest(this);
		sessionHttpRequest = new AppsHttpRequest(this);
		uploadRequest = new AppsHttpRequest(this);
		// Registered here and unregistered in onDestroy, so the logout receiver lives as long as
		// the screen does.
		registerLogoutNotificationBoradcastReceiver(true);		
		AppsActivityManager.getInstance().putActivity(this);
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
        //在后台线程中触发gc
        new Thread(){
            public void run(){
                System.gc();
            }
        }.start();
		// The update timers die with the screen, so doUpdate and doUpdate2 stop with it.
		startUpdate(false, 0, 0);
		startUpdate2(false, 0, 0);
		registerLogoutNotificationBoradcastReceiver(false);
		AppsActivityManager.getInstance().removeActivity(this);
	}
	
	public void setNavigationBarTitle(String title){
		TextView titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this,R.id.nav_titleTextView);
		titleTextView.setText(title);
	}
	
	public void setNavigationBarTitle(int titleId){
		TextView titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this,R.id.nav_titleTextView);
		titleTextView.setText(titleId);
	}
	
	public void initBackListener(final boolean hidden){		
		// The click listener goes on the back-button layout through the UI factory; a tap behaves
		// like the system Back key.
		View backButton = AppsUIFactory.defaultFactory().findViewById(this,R.id.nav_backButton_layout,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
		});
		
		backButton.setVisibility(hidden? View.GONE:View.VISIBLE);
	}
	
	/**
	 * Returns the right-button layout so callers can adjust it further; the listener is attached
	 * to the layout, while the title is set on the button inside it.
	 */
	public View initRightListener(boolean hidden, String title, View.OnClickListener listener){
		View backButton = AppsUIFactory.defaultFactory().findViewById(this,R.id.nav_rightButton_layout,listener);
		Button rightButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.nav_rightButton);
		rightButton.setText(title);
		backButton.setVisibility(hidden? View.GONE:View.VISIBLE);
		
		return backButton;
	}
	
	/**
	 * Same as the listener variant, but no click handler is passed here, so the caller sets one on
	 * the returned view.
	 */
	public View initRightListener(boolean hidden, String title){
		View backButton = AppsUIFactory.defaultFactory().findViewById(this,R.id.nav_rightButton_layout);
		Button rightButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.nav_rightButton);
		rightButton.setText(title);
		backButton.setVisibility(hidden? View.GONE:View.VISIBLE);
		
		return backButton;
	}
	
	/**
	 * Only shows or hides the right-button layout; the button's text stays as it is.
	 */
	public View initRightListener(boolean hidden){
		View backButton = AppsUIFactory.defaultFactory().findViewById(this,R.id.nav_rightButton_layout);
		AppsUIFactory.defaultFactory().findButtonById(this,R.id.nav_rightButton);
		backButton.setVisibility(hidden? View.GONE:View.VISIBLE);
		
		return backButton;
	}	
	
	/**
	 * Calling it while the dialog is already showing does nothing, so overlapping requests share
	 * one dialog.
	 */
	public void showLoading(Context context){		
		if(loadingDialog == null){
			loadingDialog = new AppsLoadingDialog(context,this);
		}
		
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}	
	
	/**
	 * Does nothing when no dialog has been created yet or when it is already hidden.
	 */
	public void stopLoading(){	
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.cancel();
		}	
	}
	
	public void showLoading2(Context context, String msg){		
		if(loadingDialog2 == null){
			loadingDialog2 = new AppsLoadingDialog2(context,this);
		}
		
		if(!loadingDialog2.isShowing()){
			loadingDialog2.show(msg);
		}
	}
	
	/**
	 * The cancelable flag is applied even when the dialog is already showing, but the message is
	 * only used when the dialog is shown anew.
	 */
	public void showLoading2(Context context, String msg, boolean cancelable){
		if(loadingDialog2 == null){
			loadingDialog2 = new AppsLoadingDialog2(context,this);
		}
		
		loadingDialog2.setCancelable(cancelable);
		if(!loadingDialog2.isShowing()){
			loadingDialog2.show(msg);
		}
	}
	
	/**
	 * The listener is used only when this call creates the dialog; once a dialog exists, it keeps
	 * the listener it was made with.
	 */
	public void showLoading2(Context context, String msg,AppsLoadingDialog2.AppsLoadingDialog2Listener listener){
		if(loadingDialog2 == null){
			loadingDialog2 = new AppsLoadingDialog2(context,listener);
		}
		
		if(!loadingDialog2.isShowing()){
			loadingDialog2.show(msg);
		}
	}
	
	public void showLoading2(Context context){		
		if(loadingDialog2 == null){
			loadingDialog2 = new AppsLoadingDialog2(context,this);
		}
		
		if(!loadingDialog2.isShowing()){
			loadingDialog2.show();
		}
	}
	
	public void showLoading2(Context context, boolean cancelable){		
		if(loadingDialog2 == null){
			loadingDialog2 = new AppsLoadingDialog2(context,this);
		}
		
		loadingDialog2.setCancelable(cancelable);
		if(!loadingDialog2.isShowing()){
			loadingDialog2.show();
		}
	}
	
	/**
	 * Cancels the second dialog if it is showing; the log line is written on every call.
	 */
	public void stopLoading2(){	
		if(loadingDialog2 != null && loadingDialog2.isShowing()){
			loadingDialog2.cancel();
		}
		
		AppsLog.e("-===-=-=-=-=-=-stopLoading2", "-=-=-=-=-=-=-");
	}
		
	/**
	 * Reads totalRecord, pageNum and pageSize from the response map and treats -1 as absent.
	 * totalPage is recomputed only when the total and a nonzero page size are both present, which
	 * also keeps the division from dividing by zero.
	 */
	public void filterPageInfo(Map<String,Object> result){
		if(result != null){
			Integer totalRecord = AppsCommonUtil.objToInt(result.get("totalRecord"));
			Integer pageNum = AppsCommonUtil.objToInt(result.get("pageNum"));
			Integer pageSize = AppsCommonUtil.objToInt(result.get("pageSize"));
			int remainder = 0;
			//执行过滤
			if(totalRecord != -1 && pageSize != -1 && pageSize != 0){				
				// Rounds up: 25 records at 10 per page leave a remainder of 5, giving 25/10 + 1 =
				// 3 pages, while 20 records give exactly 2.
				remainder = totalRecord % pageSize;
				if(remainder == 0){
					totalPage = totalRecord / pageSize;
				}else{					
					totalPage =  (totalRecord / pageSize) + 1;
				}
			}
			
			// A missing page number keeps the previous currentPage.
			if(pageNum != -1){
				this.currentPage = pageNum;			
			}
			
			AppsLog.e("PageInfo", "(" + currentPage + "," + totalPage +")");
		}
	}
	
	/**
	 * Reduces to: true when totalPage is 0 or currentPage is at or past totalPage. For example,
	 * page 2 of 3 gives false, page 3 of 3 gives true, and the 0 of 0 state before any response
	 * gives true.
	 */
	public boolean isLastPage(){
		if(currentPage > totalPage || totalPage == 0 || (currentPage == totalPage && currentPage != 0 && totalPage != 0) || (currentPage == totalPage &&currentPage == 0&& totalPage == 0)){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void onCancelLoadingDialog() {
		
	}
	
	/**
	 * Only records the purpose; the caller then starts doSelectPhoto or doTakePhoto, and
	 * onActivityResult reads the stored type.
	 */
	public void showPhotoOptions(int type){
		this.optionType = type;
	}
	
	/** 从相册中选取 */
	public void doSelectPhoto() {
		// Request code 777 sends the result to the gallery branch of onActivityResult.
		selectWithoutSize = true;
		Intent intent = getImageClipIntent(null);
		startActivityForResult(intent, 777);
	}
	
	public void doSelectPhoto(int width ,int height) {
		// The fields must be set before getImageClipIntent is called, because the output size
		// there is read from this.width and this.height.
		selectWithoutSize = false;
		this.width = width;
		this.height =height;
		Intent intent = getImageClipIntent(null,width,height);
		startActivityForResult(intent, 777);
	}

	/**
	 * 从相机拍照
	 */
	public void doTakePhoto() {
		try {
			// The camera writes a new file in the app's cachedImages folder, named from the
			// current time to the second; selectFilePath keeps the name so the 888 result can find
			// the file.
			String file = AppsImageFactory.getInstance().getSDCardStoragePath(this, getPackageName()+"/cachedImages");
			file = file + "/" + AppsDateUtil.getStringFromDate(new Date(),"yyyyMMddHHmmss") + ".jpg";
			selectFilePath = file;
			File mCurrentPhotoFile = new File(file);
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			// No crop size is set here, so a later crop uses the width and height from the last
			// sized call.
			startActivityForResult(intent, 888);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	
	/**
	 * 从相机拍照
	 */
	public void doTakePhoto(int width ,int height) {
		// Sets the crop size used when the 888 result starts the cropper; unlike the unsized
		// version, this one also catches OutOfMemoryError.
		this.width = width;
		this.height =height;
		try {
			String file = AppsImageFactory.getInstance().getSDCardStoragePath(this, getPackageName()+"/cachedImages");
			file = file + "/" + AppsDateUtil.getStringFromDate(new Date(),"yyyyMMddHHmmss") + ".jpg";
			selectFilePath = file;
			File mCurrentPhotoFile = new File(file);
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, 888);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * 调用图库
	 * @param bitMap
	 * @return 选取图片的Intent
	 */
	public Intent getImageClipIntent(Bitmap bitMap) {
		// Lets the user pick an image from any app that offers one; no output file is given, so
		// onActivityResult reads the picked image from the URI in the result.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		if (bitMap != null) {
            intent.putExtra("data", bitMap);
        }
		intent.putExtra("crop", "false");

		// Type 3 gets no aspect hint; every other type asks for a 1:1 ratio.
		if(optionType != 3){
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		}
		
		intent.putExtra("return-data", true);
		return intent;
	}
	
	/**
	 * Output size and aspect come from the width and height fields, which doSelectPhoto(int,int)
	 * sets just before calling this.
	 */
	public Intent getImageClipIntent(Bitmap bitMap, int width ,int height) {
		
		String IMAGE_FILE_LOCATION = tempImageLocation();//temp file
		Uri uri = Uri.parse(IMAGE_FILE_LOCATION);
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		//crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// EXTRA_OUTPUT together with return-data false asks the cropper to write into the temp
		// file, which onActivityResult then decodes.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", this.width);
		intent.putExtra("outputY", this.height);
		intent.putExtra("return-data", false);
		
		// Using the output size as the aspect keeps the crop box in the same shape; for example,
		// 300 by 200 gives a 3:2 box.
		intent.putExtra("aspectX", this.width);
		intent.putExtra("aspectY", this.height);
		
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG  
                .toString());// 返回格式  
        intent.putExtra("noFaceDetection", true);// 不人脸识别
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);//若图片尺寸不符则，进行缩放   
		return intent;
	}
	
	/** The gallery and crop write the photo to temp.jpg in the app's own image folder; the camera writes the dated file it is given. */
	private String tempImageLocation() {
		return Uri.fromFile(new File(AppsImageFactory.getInstance().getSDCardStoragePath(this, getPackageName() + "/cachedImages"), "temp.jpg")).toString();
	}

	/**
	 * 调用拍照
	 * @param file
	 * @return 拍照的Intent
	 */
	private Intent getTakePickIntent(File file) {
		// EXTRA_OUTPUT makes the camera save the full-size photo to this file instead of returning
		// a small image in the result.
		Uri uri = Uri.fromFile(file);//The Uri to store the big bitmap
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.ACTION_IMAGE_CAPTURE,uri);//set the file to save the image
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results for codes 777, 888 and 999 are handled, and any other result is
		// ignored. Exceptions and OutOfMemoryError from decoding or saving are caught and printed
		// rather than thrown.
		super.onActivityResult(requestCode, resultCode, data);
		try{
			if (requestCode == 777 && resultCode == RESULT_OK) {
				if(data != null){
				String IMAGE_FILE_LOCATION = tempImageLocation();//temp file
				// A pick without a size is not cropped into the temp file; its image is the URI returned.
				Uri uri = selectWithoutSize ? data.getData() : Uri.parse(IMAGE_FILE_LOCATION);
				
				if(uri != null){
				Bitmap myBitmap = decodeUriAsBitmap(uri);
				// Whatever the source, the decoded bitmap is saved again under a timestamp name,
				// so the broadcast path names a file the app saved itself.
				selectFilePath = AppsImageFactory.getInstance().saveBitmap(this, myBitmap, AppsDateUtil.timeStampString() + ".jpg");

				//发送广播通知 选择图片完毕
				Intent mIntent = new Intent("RECEIVE_PHOTO_RESULT");
				// The broadcast is limited to this package; receivers get the saved path and the
				// purpose type, and the type is then reset to 0.
				mIntent.setPackage(getPackageName());
				mIntent.putExtra("selectFilePath", selectFilePath);
				mIntent.putExtra("optionType", optionType);
				sendBroadcast(mIntent);
				optionType = 0;
				
				didSelectImage(myBitmap,selectFilePath);
				}
				}
			} else if (requestCode == 888 && resultCode == RESULT_OK) {
				
				// An empty path means no camera file was prepared, so the result is dropped.
				if(!AppsCommonUtil.stringIsEmpty(selectFilePath)){
					Bitmap bitmap = BitmapFactory.decodeFile(selectFilePath, null);
					// Type 3 uses the camera photo as taken; other types send it to the cropper
					// with request code 999.
					if(optionType == 3){
						//发送广播通知 选择图片完毕
						Intent mIntent = new Intent("RECEIVE_PHOTO_RESULT");
						mIntent.setPackage(getPackageName());
						mIntent.putExtra("selectFilePath", selectFilePath);
						mIntent.putExtra("optionType", optionType);
						sendBroadcast(mIntent);
						// optionType is reset only after it has been copied into the broadcast; the
						// other types keep it for the crop's result, which resets it. A later pick
						// without showPhotoOptions then uses type 0, the square crop in getImageClipIntent.
						optionType = 0;
						
						// didSelectImage must finish using the bitmap before it returns, because
						// the bitmap is recycled just below.
						didSelectImage(bitmap,selectFilePath);
					}else{
						
						String IMAGE_FILE_LOCATION = tempImageLocation();//temp file
						Uri uri = Uri.parse(IMAGE_FILE_LOCATION);
						Intent intent = new Intent();
						intent.setAction("com.android.camera.action.CROP");
						// The camera's photo is cropped into the temp file.
						intent.setDataAndType(Uri.fromFile(new File(selectFilePath)), "image/*");

						// 设置裁剪
						intent.putExtra("crop", "true");
								
						intent.putExtra("scale", true);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								
						// outputX, outputY 是剪裁图片的宽高
						intent.putExtra("outputX", width);
						// The crop size is the one set by doTakePhoto(int,int); after
						// doTakePhoto() it is whatever the last sized call set, or 1 by 1 if there
						// was none.
						intent.putExtra("outputY", height);
						intent.putExtra("return-data", false);
						intent.putExtra("aspectX", width);
						intent.putExtra("aspectY", height);
							        	
						// 设置定格输出的格式
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG  
					                .toString());// 返回格式  
						intent.putExtra("noFaceDetection", true);// 不人脸识别
						
						// 开始发起裁剪
						startActivityForResult(intent,999);	
					}
					
					// The decoded camera bitmap is released here on both paths; for type 3 this
					// happens after didSelectImage has returned.
					if(bitmap != null){
						bitmap.recycle();
						System.gc();
					}
				}
			}else if(requestCode == 999 && resultCode == RESULT_OK){
				// The cropper has written into the temp file, which is decoded and saved again
				// like a gallery pick, so the same broadcast and hook follow.
				String IMAGE_FILE_LOCATION = tempImageLocation();//temp file
				Uri uri = Uri.parse(IMAGE_FILE_LOCATION);
				
				if(uri != null){
					Bitmap myBitmap = decodeUriAsBitmap(uri);
					selectFilePath = AppsImageFactory.getInstance().saveBitmap(this, myBitmap, AppsDateUtil.timeStampString() + ".jpg");
					
					//发送广播通知 选择图片完毕
					Intent mIntent = new Intent("RECEIVE_PHOTO_RESULT");
					mIntent.setPackage(getPackageName());
					mIntent.putExtra("selectFilePath", selectFilePath);
					mIntent.putExtra("optionType", optionType);
					sendBroadcast(mIntent);
					optionType = 0;
					
					didSelectImage(myBitmap,selectFilePath);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Hook called after the image is saved and broadcast, with the bitmap and its saved path; the
	 * bitmap is null when decoding failed.
	 */
	public void didSelectImage(Bitmap bitmap,String localPath){
		
	}
	
	@Override
	public void onCancelLoadingDialog2() {
		
	}
	
	/**
	 * Runs one multipart upload at a time: while uploadRequest is busy, further calls are ignored
	 * without any feedback.
	 */
	public void uploadFile(final String localPath, final String uploadKey){
		if(!uploadRequest.isLoading()){
			showLoading2(this, "上传中...");
			currentUploadFilePath = localPath;
			AppsLog.e("11111currentUploadFilePath11111", currentUploadFilePath + " |");
			Map<String,String> params = new HashMap<String,String>();
			// A fixed coverImg parameter is sent with the file, which goes under the same field
			// name.
			params.put("coverImg", "xxx.png");
			// The key uploadFile tags this request and is checked in the finish callback. The
			// response JSON is filtered in the first callback, and its result is handled in the
			// second.
			uploadRequest.post(new AppsHttpRequest.AppsHttpRequestListener(){
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request,
						String action, final String json, String key) {
					if (key.equals("uploadFile")) {		
						AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
							@Override
							public Object callback() {
								Map<String, Object> result = AppsBaseDTO.filterStatusResponse(json);
								return result;
							}
						}, new AppsSynCallback.ForegroundCallback(){
							@Override
							public void callback(Object obj) {
								Map<String,Object> result = null;
								boolean success = false;
								String uploadPath = "";
								if(obj != null){
									try{
										result = (Map<String,Object>)obj;
										// Success needs a status of 1; a missing status, a non-map
										// result or a parse exception all leave success false and
										// lead to the retry prompt.
										if(result.get("status") != null){
											Integer status = AppsCommonUtil.objToInt(result.get("status"));
											AppsCommonUtil.objToString(result.get("message"));
											uploadPath = AppsCommonUtil.objToString(result.get("uploadPath"));
												
											if(status == 1){
												success = true;
											}else{
												success = false;
											}
										}
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}
								
								// The loading dialog is closed before either outcome is handled.
								stopLoading2();
								
								if(success){
									// uploadPath from the response is passed to the subclass hook
									// together with the caller's key.
									uploadDidSuccess(uploadPath, uploadKey);
								}else{
									uploadAgain(currentUploadFilePath, uploadKey);
								}
							}	
						});
					}
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request,
						String action, String key) {
					// A failed request also offers to resend the same file.
					stopLoading2();
					uploadAgain(currentUploadFilePath, uploadKey);
				}					
			}, "file/updateimg.action", params, "coverImg", currentUploadFilePath, "uploadFile");
		}
	}	
	
	/**
	 * Confirming calls uploadFile again with the same path and key, so the prompt repeats until an
	 * upload succeeds or the user cancels.
	 */
	public void uploadAgain(final String filePath,final String uploadKey){
		//询问是否重新上传
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage("上传失败，重新提交？");
		builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadFile(filePath, uploadKey);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 子类重载此方法，上传完成后触发
	 */
	public void uploadDidSuccess(String uploadPath, String key){
		
	}	
	
	/**
	 * Each Timer runs its task on its own background thread, so doUpdate and doUpdate2 are not
	 * called on the main thread.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private Timer timer2;
	private TimerTask timerTask2;
	
	/**
	 * 启动或停止定时调用 doUpdate
	 * @param startOrStop
	 * @param delay
	 * @param refreshTime
	 */	
	public void startUpdate(boolean startOrStop, int delay, int refreshTime){
		try{
			if (startOrStop) {
				// Starting first cancels any running timer and task, so at most one schedule of
				// doUpdate exists at a time.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				timer = new Timer();
				timerTask = new TimerTask() {					
					@Override
					public void run() {
						AppsLog.e("run", "run");
						doUpdate();
					}
				};
				// Repeats every refreshTime milliseconds after the delay. A refreshTime of 0 or
				// less makes Timer throw IllegalArgumentException, which is caught and printed,
				// leaving nothing scheduled.
				timer.scheduleAtFixedRate(timerTask, delay, refreshTime);
			} else {
				// Stopping cancels without clearing the fields; cancelling the same objects again,
				// here or on restart, has no further effect.
				if (timer != null) {
					timer.cancel();
				}
				if (timerTask != null) {
					timerTask.cancel();
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * 子类重载此方法，执行更新操作
	 */	
	public void doUpdate(){
		
	}

	/**
	 * 启动或停止定时调用 doUpdate2
	 * @param startOrStop
	 * @param delay
	 * @param refreshTime
	 */
	public void startUpdate2(boolean startOrStop, int delay, int refreshTime) {
		// Same scheme as startUpdate with its own timer and task, so the two schedules start and
		// stop independently.
		try {
			if (startOrStop) {
				if (timer2 != null) {
					timer2.cancel();
					timer2 = null;
				}
				if (timerTask2 != null) {
					timerTask2.cancel();
					timerTask2 = null;
				}
				timer2 = new Timer();
				timerTask2 = new TimerTask() {
					@Override
					public void run() {
						AppsLog.e("run", "run");
						doUpdate2();
					}
				};
				timer2.scheduleAtFixedRate(timerTask2, delay, refreshTime);
			} else {
				if (timer2 != null) {
					timer2.cancel();
				}
				if (timerTask2 != null) {
					timerTask2.cancel();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 子类重载此方法，执行更新操作
	 */
	public void doUpdate2() {

	}
	
	/**
	 * Calls doLogoutAction when the logout broadcast arrives; the filter admits only that action.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("RECEIVE_LOGOUT_NOTIFICATION")){
				doLogoutAction();
			}
		}
	};
	

	/**
	 * 注册或注销登出广播
	 * @param register
	 */
	public void registerLogoutNotificationBoradcastReceiver(boolean register){
		try{
			if (register) {
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction("RECEIVE_LOGOUT_NOTIFICATION");
				// From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
				// versions register without the flag.
				if (Build.VERSION.SDK_INT >= 33) {
					registerReceiver(receiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(receiver, myIntentFilter);
				}
			} else {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which the catch absorbs.
				unregisterReceiver(receiver);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			
		}
	}
	
	/**
	 * 子类重载此方法，执行登出操作
	 */
	public void doLogoutAction(){
		
	}
	
	/**
	 * 将字符数组转化为Bitmap类型
	 * 
	 * @param bytes
	 *            字符数组
	 * @param opts
	 *            Options
	 * @return Bitmap
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		// Returns null for null bytes; with null options, the default decode is used.
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * 将inputStream转换为byte[]类型数据
	 * 
	 * @param inStream
	 *            InputStream类型参数
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies the stream in 1 KB chunks until read returns -1, then closes both streams; an
		// empty stream gives an empty array.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}
	
	/**
	 * Opens the URI through the content resolver, which accepts both file and content URIs; any
	 * failure returns null.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (Exception e) {
        	e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
	
	/**
	 * 显示提示框
	 */
	public void showAlert(String msg,String confirmText){
		// The title comes from the prompt string resource, and the only button just dismisses the
		// dialog.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(msg);
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 显示提示框
	 */
	public void showAlert(String msg){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * 显示提示框，确认后执行回调
	 */
	public void showAlert(String msg,String confirmText,final DialogCallback callback){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(msg);
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// The dialog is dismissed before the callback runs; a null callback only closes
				// the dialog.
				dialog.dismiss();
				if(callback != null){
					callback.callback();
				}
			}
		});
		builder.create().show();
	}
	
	public interface DialogCallback{
		public void callback();
	}
	
	/**
	 * 显示提示框，确认后关闭当前页面
	 */
	public void showBackAlert(String msg){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
				// finish closes this screen once the user confirms.
				finish();
			}
		});
		builder.create().show();
	}	
	
	/** 显示提示框，确认后关闭当前页面
	 * @param msg
	 * @param confirmText
	 */
	public void showBackAlert(String msg,String confirmText){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(msg);
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * 分享到微信好友
	 * 
	 * @param justShareContent
	 * @param shareContent
	 * @param shareTitle
	 * @param shareLink
	 * @param shareImageLink
	 */	
	public void shareToWX(String justShareContent, 
			String shareContent, String shareTitle,
			String shareLink, String shareImageLink) {
		// justShareContent takes precedence; shareContent is used only when it is empty.
		String content = justShareContent;
		if(AppsCommonUtil.stringIsEmpty(justShareContent)){
			content = shareContent;
		}
		
		// The two WeChat methods differ only in the last argument to shareLink: 0 here and 1 in
		// shareToWXQ.
		AppsWeChatEngine.getInstance(this,null).shareLink(shareTitle, content, shareLink, shareImageLink, 0);
	}
	
	/**
	 * 分享到微信朋友圈
	 * 
	 * @param justShareContent
	 * @param shareContent
	 * @param shareTitle
	 * @param shareLink
	 * @param shareImageLink
	 */	
	public void shareToWXQ(String justShareContent, 
			String shareContent, String shareTitle,
			String shareLink, String shareImageLink) {
		String content = justShareContent;
		if(AppsCommonUtil.stringIsEmpty(justShareContent)){
			content = shareContent;
		}
		
		AppsWeChatEngine.getInstance(this,null).shareLink(shareTitle, content, shareLink, shareImageLink, 1);
	}	
	
	/** 分享到QQ
	 * @param shareImageLink
	 * @param justShareContent
	 * @param shareContent
	 * @param shareTitle
	 * @param shareLink
	 */
	public void shareToQQ( String shareImageLink, String justShareContent, String shareContent, String shareTitle, String shareLink) {
		
		// One exact image link is replaced with a second form before sharing; any other link
		// passes through unchanged.
		if(AppsCommonUtil.isEqual(shareImageLink, "http://203.0.113.10:80/winebar/icon.png")){
			shareImageLink = "http://203.0.113.10/winebar/icon.png";
		}
		
		
		String content = justShareContent;
		if(AppsCommonUtil.stringIsEmpty(justShareContent)){
			content = shareContent;
		}
		
		// An empty title falls back to the app name resource; shareToQzone does the same but
		// passes a different final code.
		AppsQQEngine.getInstance(this, null).share(AppsCommonUtil.stringIsEmpty(shareTitle) ? getResources().getString(
				angel.devil.R.string.app_name) : shareTitle, content, shareImageLink, shareLink, 4321);

	}
	
	public void shareToQzone(String shareImageLink, String justShareContent, String shareContent, String shareTitle, String shareLink) {
		String content = justShareContent;
		if(AppsCommonUtil.stringIsEmpty(justShareContent)){
			content = shareContent;
		}
		
		AppsQQEngine.getInstance(this, null).share(AppsCommonUtil.stringIsEmpty(shareTitle) ? getResources().getString(
				angel.devil.R.string.app_name) : shareTitle, content, shareImageLink, shareLink, 1234);
	}
}
