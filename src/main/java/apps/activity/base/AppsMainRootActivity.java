/*
 * Base Activity that gives its screens shared plumbing: two HTTP request helpers created before
 * super.onCreate, a logout broadcast receiver registered in onCreate and unregistered in
 * onDestroy, an optional press-back-twice exit, paging bookkeeping from server results, a lazily
 * created loading dialog, a three-hour reload throttle, and share helpers for WeChat and QQ.
 * Subclasses override the empty hooks doLogoutAction and onCancelLoadingDialog2 to react to logout
 * broadcasts and to dialog cancellation.
 */
package apps.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import apps.share.AppsQQEngine;
import apps.share.AppsWeChatEngine;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsDateUtil;
import apps.utility.AppsExit;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsLog;
import apps.utility.AppsUIFactory;
import apps.views.AppsLoadingDialog2;

import com.rentelix.shell.shop.ydt.R;

import java.util.Date;
import java.util.Map;

/**
 * 在用来做标签、滑动的主类中用到的父类
 * 
 * 
 */
public class AppsMainRootActivity  extends Activity implements AppsLoadingDialog2.AppsLoadingDialog2Listener{

    AppsLoadingDialog2 loadingDialog2;
    /**
     * Only the two-argument onCreate sets this; while it is false the back key behaves normally.
     */
    private boolean tipWhenExit = false;
	public boolean isLoading = false;
	public AppsHttpRequest httpRequest = null;
    public AppsHttpRequest sessionHttpRequest = null;
    AppsExit exit = new AppsExit();//退出类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不需要tipWhenExit
        httpRequest = new AppsHttpRequest(this);
        sessionHttpRequest = new AppsHttpRequest(this);
        super.onCreate(savedInstanceState);
		
        registerLogoutNotificationBoradcastReceiver(true);
	}

    /**
     * Not an override: a subclass calls it from its own onCreate in place of
     * super.onCreate(Bundle) to turn on press-again-to-exit, and it otherwise does the same setup.
     */
    public void onCreate(Bundle savedInstanceState, boolean tipWhenExit) {
        httpRequest = new AppsHttpRequest(this);
        sessionHttpRequest = new AppsHttpRequest(this);
        super.onCreate(savedInstanceState);
        this.tipWhenExit = tipWhenExit;
        registerLogoutNotificationBoradcastReceiver(true);
    }
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Garbage collection is requested on a separate thread so onDestroy returns without
		// waiting for it.
		Thread gcThread = new Thread() {
			public void run() {
				System.gc();
			}
		};
		gcThread.start();

		registerLogoutNotificationBoradcastReceiver(false);
	}
	public void onActivityResume(){
		
	}
	
	public void onActivityPause(){
		
	}
	public void setNavigationBarTitle(String title){
		TextView titleBarTextView = AppsUIFactory.defaultFactory()
				.findTextViewById(this, R.id.nav_titleTextView);
		titleBarTextView.setText(title);
	}
	public void setNavigationBarTitle(int resid){
		TextView titleBarTextView = AppsUIFactory.defaultFactory()
				.findTextViewById(this, R.id.nav_titleTextView);
		titleBarTextView.setText(resid);
	}

	// ================================================================
	// 退出时，第一次发出提示，再按一次才退出
	protected void pressAgainExit() {
		// The first press shows the toast and starts AppsExit's one-second window. A press for
		// which isExit returns true finishes the activity and kills the process, trying
		// System.exit as well; each step is wrapped so a failure in one does not stop the other.
		if (exit.isExit()) {
			this.finish();
			try {
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {
			}
			try {
				System.exit(0);
			} catch (Exception e) {
			}
		} else {
			Toast.makeText(getApplicationContext(), "再按一次退出"+getResources().getString(angel.devil.R.string.app_name), 1000).show();
			exit.doExitInOneSecond();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			AppsLog.e("----onBackPressed----",tipWhenExit+" |");
			if (tipWhenExit) {
                pressAgainExit();
            }else{
                super.onBackPressed();
            }
		} catch (Exception e) {
            e.printStackTrace();
            AppsLog.e("----onBackPressed printStackTrace----",tipWhenExit+" |");

		}

	}

	/*
	 * 返回键交给onBackPressed处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here and routed to onBackPressed, returning true so the framework does
		// no further back handling; every other key keeps the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("RECEIVE_LOGOUT_NOTIFICATION")) {
                doLogoutAction();
            }
        }
    };

    /**
     * Register and unregister failures are caught and printed, so calling with false when the
     * receiver was never registered does not crash onDestroy.
     */
    public void registerLogoutNotificationBoradcastReceiver(boolean register) {
        try {
            if (register) {
                IntentFilter myIntentFilter = new IntentFilter();
                myIntentFilter.addAction("RECEIVE_LOGOUT_NOTIFICATION");
                this.registerReceiver(receiver, myIntentFilter);
            } else {
                this.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook run when the logout broadcast arrives; subclasses override it to react.
     */
    public void doLogoutAction() {

    }

    /**
     * Paging state written by filterPageInfo and read by isLastPage; both start at 0, which
     * isLastPage treats as the last page.
     */
    public int totalPage = 0;
    public int currentPage = 0;
    /**
     * A value of -1 from objToInt is treated as absent, and each field is updated only when its
     * inputs are usable. totalPage is the ceiling of totalRecord/pageSize: 25 records at 10 per
     * page leave remainder 5, so totalPage = 2 + 1 = 3, while 20 records give exactly 2. A zero
     * pageSize is skipped to avoid dividing by zero.
     */
    public void filterPageInfo(Map<String,Object> result){
        if(result!=null){
            Integer totalRecord = AppsCommonUtil.objToInt(result.get("totalRecord"));
            Integer pageNum = AppsCommonUtil.objToInt(result.get("pageNum"));
            Integer pageSize = AppsCommonUtil.objToInt(result.get("pageSize"));
            if(totalRecord!=-1&&pageSize!=-1&&pageSize!=0){
                int remainder =  totalRecord%pageSize;
                if(remainder==0){
                    totalPage = totalRecord/pageSize;
                }else{
                    totalPage = totalRecord/pageSize+1;
                }
            }
            if(pageNum!=-1){
                currentPage = pageNum;
            }
            AppsLog.e("PageInfo", "("+currentPage+","+totalPage+")");
        }
    }

    /**
     * The conditions reduce to currentPage >= totalPage or totalPage == 0: with totalPage 3, pages
     * 1 and 2 return false and page 3 or more returns true.
     */
    public boolean isLastPage(){
        boolean b = false;
        if(currentPage>totalPage
                ||totalPage==0
                ||(currentPage==totalPage&&currentPage!=0&&totalPage!=0)
                ||(currentPage==totalPage&&currentPage==0&&totalPage==0)){
            b = true;
        }
        return b;
    }


	//loading2
	public void showLoading2(Context context,String msg) {

        // One dialog is created lazily and reused by every showLoading2 overload, so the context
        // and listener given on the first call stay in effect; the isShowing check keeps repeated
        // calls from showing it twice.
        if (loadingDialog2 == null) {
            loadingDialog2 = new AppsLoadingDialog2(context,this);
        }
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show(msg);
        }
	}

    public void showLoading2(Context context,String msg,boolean cancelable) {

        if (loadingDialog2 == null) {
            loadingDialog2 = new AppsLoadingDialog2(context,this);
        }
        loadingDialog2.setCancelable(cancelable);
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show(msg);
        }
    }

    /**
     * The listener takes effect only if this call is the one that creates the dialog; an existing
     * dialog keeps its earlier listener.
     */
    public void showLoading2(Context context,String msg,AppsLoadingDialog2.AppsLoadingDialog2Listener listener) {

        if (loadingDialog2 == null) {
            loadingDialog2 = new AppsLoadingDialog2(context,listener);
        }
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show(msg);
        }
    }

    public void showLoading2(Context context) {

        if (loadingDialog2 == null) {
            loadingDialog2 = new AppsLoadingDialog2(context,this);
        }
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show();
        }
    }

    public void showLoading2(Context context,boolean cancelable) {

        if (loadingDialog2 == null) {
            loadingDialog2 = new AppsLoadingDialog2(context,this);
        }
        loadingDialog2.setCancelable(cancelable);
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show();
        }
    }

	public void stopLoading2() {
		// Leaves things alone when no dialog exists or it is already hidden, so it can be called
		// after any request outcome.
		if (loadingDialog2!=null&&loadingDialog2.isShowing()) {
            loadingDialog2.cancel();
		}
        AppsLog.e("-===-=-=-=-=-=-stopLoading2","-=-=-=-=-=-=-");
	}

    @Override
    public void onCancelLoadingDialog2() {

    }

    public boolean shouldNotLoadNewData(String key) {
		// The last-load time is read as a string stored under key; an empty value means nothing
		// was recorded, and the method then returns false so the data is loaded.
		String lastLoadTime = (String)AppsLocalConfig.readConfig(this, key, "", 5);
		if(!AppsCommonUtil.stringIsEmpty(lastLoadTime)){
			String strCurrent = AppsDateUtil.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm");
			// Three hours in milliseconds, 1000*60*60*3 = 10,800,000; both times are formatted to
			// the minute, so seconds play no part in the comparison.
			long timeSpan = 1000*60*60*3;
			return AppsDateUtil.isNotTimeout(strCurrent, lastLoadTime, timeSpan, "yyyy-MM-dd HH:mm");
		}
		return false;
	}

	// 分享
	public void shareToWX(String justShareContent, String shareContent, String shareTitle, String shareLink, String shareImageLink) {
		// justShareContent is preferred, and shareContent is used only when it is empty; shareToWX
		// and shareToWXQ differ only in the final argument passed to shareLink.
		String shareString = justShareContent;
		if (AppsCommonUtil.stringIsEmpty(shareString)) {
			shareString = shareContent;
		}

		AppsWeChatEngine.getInstance(this, null).shareLink(shareTitle, shareString, shareLink, shareImageLink,
				0);
	}

	public void shareToWXQ(String justShareContent, String shareContent, String shareTitle, String shareLink, String shareImageLink) {
		String shareString = justShareContent;
		if (AppsCommonUtil.stringIsEmpty(shareString)) {
			shareString = shareContent;
		}
		AppsWeChatEngine.getInstance(this, null).shareLink(shareTitle, shareString, shareLink, shareImageLink,
				1);
	}

	public void shareToQQ(String shareImageLink, String justShareContent, String shareContent, String shareTitle, String shareLink) {
		String shareString = justShareContent;
		if (AppsCommonUtil.stringIsEmpty(shareString)) {
			shareString = shareContent;
		}
		// An empty title falls back to the app name; shareToQQ and shareToQzone differ only in the
		// last argument passed to share.
		AppsQQEngine.getInstance(this, null).share(
				AppsCommonUtil.stringIsEmpty(shareTitle) ? getResources()
						.getString(angel.devil.R.string.app_name) : shareTitle,
						shareString, shareImageLink, shareLink, 4321);
	}

	public void shareToQzone(String shareImageLink, String justShareContent, String shareContent, String shareTitle, String shareLink) {
		String shareString = justShareContent;
		if (AppsCommonUtil.stringIsEmpty(shareString)) {
			shareString = shareContent;
		}
		AppsQQEngine.getInstance(this, null).share(
				AppsCommonUtil.stringIsEmpty(shareTitle) ? getResources()
						.getString(angel.devil.R.string.app_name) : shareTitle,
						shareString, shareImageLink, shareLink, 1234);
	}
}
