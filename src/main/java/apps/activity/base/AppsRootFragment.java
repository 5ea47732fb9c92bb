/*
 * Base Fragment that gives subclasses a simple loading dialog, a message loading dialog, paging
 * bookkeeping from server results, and confirm-style alerts. Each dialog is created lazily on
 * first show and then reused, with this fragment as the default listener; its cancel hooks are
 * empty for subclasses to override. The paging and loading2 logic matches AppsMainRootActivity, so
 * fragments and activities read server pages the same way.
 */
package apps.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.views.AppsLoadingDialog;
import apps.views.AppsLoadingDialog2;
import apps.views.CustomDialog;

import com.rentelix.shell.shop.ydt.R;

import java.util.Map;

/**
 * fragment 对应的基类
 * 
 * 
 */
public class AppsRootFragment  extends Fragment implements AppsLoadingDialog.AppsLoadingDialogListener,AppsLoadingDialog2.AppsLoadingDialog2Listener{

	/**
	 * Created on the first showLoading and reused afterwards; stopLoading only cancels it.
	 */
	AppsLoadingDialog loadingDialog;
	AppsLoadingDialog2 loadingDialog2;

	@Override
	public void onCancelLoadingDialog() {

	}
	public void showLoading(Context context) {

        // The isShowing check keeps repeated calls from stacking dialogs; the context passed on
        // the first call is kept for later shows.
        if (loadingDialog == null) {
            loadingDialog = new AppsLoadingDialog(context,this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
	}

	public void stopLoading() {
		if (loadingDialog!=null&&loadingDialog.isShowing()) {
            loadingDialog.cancel();
		}
	}

	//loading2
	public void showLoading2(Context context,String msg) {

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

    public void showLoading2(Context context,String msg,AppsLoadingDialog2.AppsLoadingDialog2Listener listener) {

        // The listener applies only if this call creates the dialog; an existing dialog keeps its
        // earlier listener.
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
        // Cancelability is reapplied on every call, even when the dialog is already showing.
        loadingDialog2.setCancelable(cancelable);
        if (!loadingDialog2.isShowing()) {
            loadingDialog2.show();
        }
    }



	public void stopLoading2() {
		if (loadingDialog2!=null&&loadingDialog2.isShowing()) {
            loadingDialog2.cancel();
		}
        AppsLog.e("-===-=-=-=-=-=-stopLoading2","-=-=-=-=-=-=-");
	}

    @Override
    public void onCancelLoadingDialog2() {

    }

    public int totalPage = 0;
    public int currentPage = 0;
    /**
     * Fields whose value comes back as -1 are left unchanged. totalPage rounds up, so 21 records
     * at 10 per page give 2 + 1 = 3, and a pageSize of 0 leaves totalPage as it was.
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
     * True when currentPage >= totalPage or no page count is known: with totalPage 2, page 1 gives
     * false and page 2 gives true.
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

    /**
     * Every showAlert builds its dialog from getActivity(), so it must be called while the
     * fragment is attached; the single button only dismisses the dialog.
     */
    public void showAlert(String msg,String confirmString) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.prompt);// 提示
        builder.setMessage(msg);
        builder.setPositiveButton(confirmString,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void showAlert(String msg) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.prompt);// 提示
        builder.setMessage(msg);
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The callback runs after the dialog is dismissed and may be null, in which case this behaves
     * like the two-argument form.
     */
    public void showAlert(String msg,String confirmString,final DialogCallback callback) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.prompt);// 提示
        builder.setMessage(msg);
        builder.setPositiveButton(confirmString,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int which) {
                        dialog.dismiss();
                        if(callback!=null){
                            callback.callback();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Single-method hook run by the confirm button of showAlert(msg, confirmString, callback).
     */
    public interface DialogCallback{
        public void callback();
    }
}
