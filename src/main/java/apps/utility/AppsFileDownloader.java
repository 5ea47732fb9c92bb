/*
 * Downloads one URL to a file path with a blocking read loop in startDownload and reports each
 * stage to an optional listener. Stages are posted to a Handler bound to the looper of the thread
 * that built the object, so callbacks run there while the copy runs on the caller's thread.
 * cancelDownload clears the downloading flag; the loop checks it after each read and exits through
 * CancelException.
 */
package apps.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件加载器
 * 采取Handler 进行触发各函数
 */
public class AppsFileDownloader {
	private static final int DOWNLOAD_ERROR = 1;//下载错误
	private static final int DOWNLOAD_PREPARE = 2;//开始下载
	private static final int DOWNLOAD_WORK = 3;//下载中
	private static final int DOWNLOAD_OK = 4;//下载完成
	private static final int DOWNLOAD_CANCEL = 5;//取消下载
	
	private Context context;//上下文环境
	private int fileSize = 0;//文件大小
	private int downloadSize = 0;//已下载大小
	public String downloadUrl = "";//下载地址
	private String savePath = "";//保存地址
	private boolean downloading = false;//是否正在下载
	
	private AppsFileDownloaderListener listener;
	
	/**
	 * This constructor skips checkPath, so unless the parent folder exists, FileOutputStream fails
	 * and the error callback fires.
	 */
	public AppsFileDownloader(Context context, String downloadUrl, String savePath) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.savePath = savePath;
	}
	
	public AppsFileDownloader(Context context, String downloadUrl, String savePath, AppsFileDownloaderListener listener) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.savePath = savePath;
		this.listener = listener;
		
		checkPath();
	}
	
	/**
	 * 检查目录
	 */
	public void checkPath(){
		//检查下载路径是否已经存在，若无则生成
		File checkFile = new File(savePath);
		if (checkFile != null && checkFile.exists() == false) {
			try {
				// Cuts the name after the last slash and creates the parent folders; a path
				// without a slash gives index -1, and substring throws, which is caught and
				// logged.
				int cutStart = savePath.lastIndexOf("/");
				String checkSavePath = savePath.substring(0, cutStart);
				checkFile = new File(checkSavePath);
				if (checkFile != null && checkFile.exists() == false) {
					checkFile.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//发送下载状态消息
	private void sendMessage(int flag){
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Built with the no-argument constructor, so the downloader must be created on a thread that
	 * has a looper.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DOWNLOAD_OK:
					try {
						if(listener !=null){
							listener.fileDownloaderDidFinish(AppsFileDownloader.this,downloadUrl,savePath,fileSize,downloadSize);
						}
						// The counters reset only after the finish callback, so the next
						// startDownload counts from zero.
						downloadSize = 0;
						fileSize = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				case DOWNLOAD_WORK:
					if(listener !=null){
						// Values are read when the message is handled, not when it was sent, so
						// downloadSize may already include later chunks.
						listener.fileDownloaderDidUpdate(AppsFileDownloader.this,downloadSize,fileSize);
					}
				break;
				case DOWNLOAD_ERROR:
					if(listener !=null){
						listener.fileDownloaderDidFail(AppsFileDownloader.this);
					}
				break;
				case DOWNLOAD_PREPARE:
					if(listener !=null){
						listener.fileDownloaderDidInit(AppsFileDownloader.this,downloadUrl,savePath,fileSize,downloadSize);
					}
				break;
				case DOWNLOAD_CANCEL:
					if(listener !=null){
						listener.fileDownloaderDidCancel(AppsFileDownloader.this);
					}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	//按照http 中的get方式获取文件
	public void startDownload(){
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			downloading = true;
			URL u = new URL(downloadUrl);
			URLConnection conn = u.openConnection();
			conn.connect();
			is = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, so responses with
			// unknown length and empty ones both go to the error callback.
			fileSize = conn.getContentLength();
			if (fileSize < 1 || is == null) {
				sendMessage(DOWNLOAD_ERROR);
				if (is != null) is.close();
				return;
			}
			sendMessage(DOWNLOAD_PREPARE);
			fos = new FileOutputStream(savePath);
			byte[] buf  = new byte[1024];
			int len = 0;
			while((len  = is.read(buf))!= -1){
				// Checked after each read of up to 1024 bytes, so cancelling stops at the next
				// chunk and leaves the partial file on disk.
				if(downloading==false){
					try{
						is.close();
						fos.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					throw new CancelException();
				}
				fos.write(buf, 0, len);
				downloadSize += len;
				sendMessage(DOWNLOAD_WORK);
			}
			sendMessage(DOWNLOAD_OK);
			is.close();
			fos.close();
		}catch(CancelException e1){
			sendMessage(DOWNLOAD_CANCEL);
			e1.printStackTrace();
			if(is !=null){
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
			}
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
			}
		}catch(Exception e){
			sendMessage(DOWNLOAD_ERROR);
			e.printStackTrace();
			if(is !=null){
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
			}
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
			}
		}finally{
			// Runs on every exit, including the early error return.
			downloading = false;
		}
	}
	
	public class CancelException extends Exception{
		private static final long serialVersionUID = 1L;

		public CancelException(){
			super();
		}
	}
	
	public void cancelDownload(){
		downloading = false;
	}
	
	public boolean isDownloading(){
		return downloading;
	}
	
	public void setFileDownloaderListener(AppsFileDownloaderListener listener){
		this.listener = listener;
	}
	
	public interface AppsFileDownloaderListener{
		public void fileDownloaderDidInit(AppsFileDownloader fileDownloader,String downloadUrl,String savePath,int fileSize,int downloadSize);
		public void fileDownloaderDidFinish(AppsFileDownloader fileDownloader,String downloadUrl,String savePath,int fileSize,int downloadSize);
		public void fileDownloaderDidUpdate(AppsFileDownloader fileDownloader,int downloadSize,int fileSize);
		public void fileDownloaderDidFail(AppsFileDownloader fileDownloader);
		public void fileDownloaderDidCancel(AppsFileDownloader fileDownloader);
	}
	
}
