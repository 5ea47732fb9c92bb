/*
 * Persists the signed-in user's session data and preferences through AppsLocalConfig, mostly in
 * the "ydt.data" store, and gates screens behind login. Every getter reads back what its matching
 * setter wrote, falling back to "" or false when nothing was saved. Keys for the login flag and
 * the delivery-address fields are built from other stored values, the current user name or member
 * id. So setCurrentUser and setCurrentMemberId must run before those values are written or read.
 * logout and loginStateDidChanged share the "loginState" value, which lets callers detect one
 * login transition per logout.
 */
package apps.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsLocalConfig;
import apps.views.CustomDialog;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

/**
 * 保存用户信息，包括登录等
 */
public class AppsSessionCenter {

    // Member

    public static void setCurrentUser(Context context, String currentUser) {
        // Saved with type code 5 and the trailing true, the same pair every String value in this
        // class uses; getCurrentUser must read with the same code 5 to get it back.
        AppsLocalConfig.saveConfig(context, "ydt.data", "currentUser",
                currentUser, 5, true);
    }

    public static String getCurrentUser(Context context) {
        // Returns "" when no user was ever saved; logout does not clear this value, so the last
        // user name survives a logout.
        String user = (String) AppsLocalConfig.readConfig(context, "ydt.data",
                "currentUser", "", 5);
        return user;
    }

    public static void setRemind(Context context, String path, boolean isRemind) {
        // The path is folded into the key, so each path keeps its own flag: path "home" is stored
        // under "remind:home".
        AppsLocalConfig.saveConfig(context, "ydt.data", "remind:" + path,
                isRemind, 2, true);
    }

    public static boolean getRemid(Context context, String path) {
        // The stored object is unboxed as Boolean; a path never set gives the default false.
        boolean remind = (Boolean) AppsLocalConfig.readConfig(context, "ydt.data",
                "remind:" + path, false, 2);
        return remind;
    }

    public static void setCurrentMemberId(Context context, String memberId) {
        AppsLocalConfig.saveConfig(context, "ydt.data", "currentMemberId",
                memberId, 5, true);
    }

    public static String getCurrentMemberId(Context context) {
        String currentMemberId = (String) AppsLocalConfig.readConfig(context,
                "ydt.data", "currentMemberId", "", 5);
        return currentMemberId;
    }

    public static void setCurrentPushMemberId(Context context, String memberId) {
        AppsLocalConfig.saveConfig(context, "ydt.data", "currentPushMemberId",
                memberId, 5, true);
    }

    public static String getCurrentPushMemberId(Context context) {
        String currentPushMemberId = (String) AppsLocalConfig.readConfig(
                context, "ydt.data", "currentPushMemberId", "",
                5);
        return currentPushMemberId;
    }

    public static void setCurrentMemberType(Context context, String typeId) {
        AppsLocalConfig.saveConfig(context, "ydt.data", "currentMemberType",
                typeId, 5, true);
    }

    public static String getCurrentMemberType(Context context) {
        String currentMemberType = (String) AppsLocalConfig.readConfig(context,
                "ydt.data", "currentMemberType", "",
                5);
        return currentMemberType;
    }

    public static void setCurrentReceiveAddressId(Context context,
            String receiveId) {
        // Scoped per member: with member id "123" the value lands under
        // "123:currentReceiveAddressId". After logout the id is "", so the key becomes
        // ":currentReceiveAddressId", one slot shared by every logged-out session.
        String memberId = getCurrentMemberId(context);
        AppsLocalConfig.saveConfig(context, "ydt.data", memberId
                + ":currentReceiveAddressId", receiveId,
                5, true);
    }

    public static String getCurrentReceiveAddressId(Context context) {
        // Finds the value only if the same member id is current as when it was saved; otherwise ""
        // comes back.
        String memberId = getCurrentMemberId(context);
        String receiveId = (String) AppsLocalConfig.readConfig(context, "ydt.data",
                memberId + ":currentReceiveAddressId", "",
                5);
        return receiveId;
    }

    public static void setCurrentReceiveAddress(Context context,
            String receiveAddress) {
        String memberId = getCurrentMemberId(context);
        AppsLocalConfig.saveConfig(context, "ydt.data", memberId
                + ":currentReceiveAddress", receiveAddress,
                5, true);
    }

    public static String getCurrentReceiveAddress(Context context) {
        String memberId = getCurrentMemberId(context);
        String receiveAddress = (String) AppsLocalConfig.readConfig(context,
                "ydt.data", memberId + ":currentReceiveAddress", "",
                5);
        return receiveAddress;
    }

    public static void setCurrentReceiverName(Context context, String name) {
        String memberId = getCurrentMemberId(context);
        AppsLocalConfig.saveConfig(context, "ydt.data", memberId
                + ":currentReceiverName", name, 5,
                true);
    }

    public static String getCurrentReceiverName(Context context) {
        String memberId = getCurrentMemberId(context);
        String name = (String) AppsLocalConfig.readConfig(context, "ydt.data",
                memberId + ":currentReceiverName", "",
                5);
        return name;
    }

    public static void setCurrentReceiverPhone(Context context, String phone) {
        String memberId = getCurrentMemberId(context);
        AppsLocalConfig.saveConfig(context, "ydt.data", memberId
                + ":currentReceiverPhone", phone, 5,
                true);
    }

    public static String getCurrentReceivePhone(Context context) {
        String memberId = getCurrentMemberId(context);
        String phone = (String) AppsLocalConfig.readConfig(context, "ydt.data", memberId
                + ":currentReceiverPhone", "", 5);
        return phone;
    }

    public static boolean isLogin(Context context) {
        String currentUser = getCurrentUser(context);
        // The flag is keyed by user name, e.g. "user1:login"; with no current user the key is
        // ":login", which defaults to false.
        boolean isLogin = (Boolean) AppsLocalConfig.readConfig(context, "ydt.data",
                currentUser + ":login", false, 2);
        return isLogin;
    }

    public static void setIsLogin(Context context, String currentUser, boolean isLogin) {
        // The user is written first and then read back, so the ":login" key is built from exactly
        // the stored value that isLogin will later use.
        setCurrentUser(context, currentUser);
        currentUser = getCurrentUser(context);
        AppsLocalConfig.saveConfig(context, "ydt.data", currentUser + ":login", isLogin,
                2, true);
    }

    public static void logout(Context context) {

        String currentUser = getCurrentUser(context);
        // Clears only this user's flag; currentUser itself is kept, so isLogin now reads the false
        // just written.
        AppsLocalConfig.saveConfig(context, "ydt.data", currentUser + ":login", false,
                2, true);

        // Blanking the member id also moves the per-member address keys onto the shared "" prefix.
        setCurrentMemberId(context, "");
        setCurrentPushMemberId(context, "");

        // Resetting loginState to 0 makes the next loginStateDidChanged call return true once.
        AppsLocalConfig.saveConfig(context, "loginState", 0, 1);
    }

    // 设置是否记住密码
    public static void setRemember(Context context, String password, boolean isChecked) {
        // The password is saved whether isChecked is true or not; getRememberPassword hides it by
        // checking the flag, not by the password being absent.
        AppsLocalConfig.saveConfig(context, "ydt.data", "RememberPasswordFlag", isChecked,
                2, true);
        AppsLocalConfig.saveConfig(context, "ydt.data", "RememberPassword", password,
                5, true);
    }

    // 读取记住密码选择框的值
    public static boolean isRemember(Context context) {
        boolean result = (Boolean) AppsLocalConfig.readConfig(context, "ydt.data",
                "RememberPasswordFlag", false, 2);
        return result;
    }

    // 获取记住密码的密码
    public static String getRememberPassword(Context context) {
        String password = null;
        // Gives null, not "", when the flag is off or no password was saved.
        if (isRemember(context)) {
            password = (String) AppsLocalConfig.readConfig(context, "ydt.data",
                    "RememberPassword", null, 5);
        }
        return password;
    }

    public static boolean checkLogin(Context context, boolean needUserCenter,
            boolean isImportant) {
        // Logged-in users get true and no UI is shown.
        if (isLogin(context)) {
            // 是登录用户哟
            return true;
        } else {
            // 登录吧
            if (isImportant) {
                // 来点友好的提示
                final Context cc = context;
                // isImportant asks through a dialog first; cc is a final copy of the context so
                // the anonymous listener below can reach it.
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                        context);
                customBuilder.setTitle(R.string.prompt);
                customBuilder.setMessage("对不起，您还未登录");
                // 确认？
                customBuilder.setPositiveButton("现在登录",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(cc,
                                        JLSessionLoginActivity.class);
                                // needUserCenter reaches the login screen under
                                // "FLAG_TO_USER_CENTER", the same extra the direct branch sets.
                                intent.putExtra("FLAG_TO_USER_CENTER",
                                        needUserCenter);
                                cc.startActivity(intent);
                            }
                        });
                // 取消？
                customBuilder
                        .setNegativeButton(
                                "以后再说",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Declining only closes the dialog; the refusal is not
                                        // recorded anywhere.
                                        dialog.dismiss();
                                    }
                                });
                customBuilder.create().show();
            } else {
                Intent intent = new Intent(context,
                        JLSessionLoginActivity.class);
                intent.putExtra("FLAG_TO_USER_CENTER", needUserCenter);
                context.startActivity(intent);
            }
            // Returned at once in both branches, before the user answers the dialog or finishes
            // logging in, so callers must stop here rather than wait for a login result.
            return false;
        }
    }

    public static boolean checkDirectLogin(Context context) {
        // Gives the same answer as isLogin but never shows a dialog or opens the login screen.
        if (isLogin(context)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFirstInstalled(Context context) {
        boolean result = false;
        // Defaults to true, so the very first read on a fresh install sees true.
        boolean isFirst = (Boolean) AppsLocalConfig.readConfig(context,
                "isFirstInstalledUser", true, 2);
        if (isFirst) {
            // The flag is flipped before returning, so only the first call ever returns true;
            // later calls read false.
            AppsLocalConfig.saveConfig(context, "isFirstInstalledUser", false,
                    2);
            result = true;
        }
        return result;
    }

    public static boolean loginStateDidChanged(Context context) {
        boolean result = false;
        // Defaults to 0 when never written, so the first call after install also counts as a
        // change.
        int loginState = (Integer) AppsLocalConfig.readConfig(context,
                "loginState", 0, 1);
        // Trace: logout stores 0, the next call sees 0, stores 1 and returns true; every later
        // call sees 1 and returns false until logout runs again.
        if (loginState <= 0) {
            AppsLocalConfig.saveConfig(context, "loginState", 1,
                    1);
            result = true;
        }
        return result;
    }

    public static boolean iamKefu(Context context) {
        // An empty member id, as after logout, always yields false.
        if (AppsCommonUtil.stringIsEmpty(getCurrentMemberId(context)))
            return false;
        // True only when the member id is exactly "41", compared through AppsCommonUtil.isEqual.
        if (AppsCommonUtil.isEqual(getCurrentMemberId(context), "41"))
            return true;
        else
            return false;
    }

}
