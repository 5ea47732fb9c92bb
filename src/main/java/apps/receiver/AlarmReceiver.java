/*
 * Handles alarm broadcasts. An action of the form alarm.<x>.<id> counts as a product reminder, and
 * the exact action ydt.alarm.action starts AppsUpdateService. For a reminder with an ID, it clears
 * the stored reminder for that ID, posts a notification that opens JLHomeTabContainerActivity with
 * itypeId set to the ID, and then cancels that alarm.
 */
package apps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import angel.devil.R;

import apps.common.AppsSessionCenter;
import apps.service.AppsUpdateService;
import apps.utility.AppsClock;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;

import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 新到货提醒
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppsLog.e("-=-===-=-=---=", "|" + action);
		// Splitting on a literal dot turns alarm.p.42 into [alarm, p, 42], so 42 becomes alarmId;
		// an alarm action with fewer than three parts leaves alarmId empty, and no notification is
		// posted.
		String[] actionParts = action.split("[.]");

		int alarmType = 0;
		String alarmId = "";

		if (actionParts != null && actionParts.length > 0) {
			if (actionParts[0].equals("alarm")) {
				alarmType = 1;
			}
		}

		if (alarmType == 1)// 根据ID触发
		{
			if (actionParts != null && actionParts.length > 2) {
				alarmId = actionParts[2];
			}
		}

		// ydt.alarm.action splits to a first part of ydt, so it never counts as a reminder; it
		// only starts the service.
		if (intent.getAction().equals("ydt.alarm.action")) {
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, AppsUpdateService.class);
			context.startService(serviceIntent);
		}

		if (alarmType == 1)// 根据ID触发
		{

			if (!AppsCommonUtil.stringIsEmpty(alarmId)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("itypeId", alarmId);
				// 更新数据库
				AppsSessionCenter.setRemind(context, alarmId, false);

				AppsCommonUtil
						.sendNotification(
								context,
								context.getResources().getString(R.string.app_name),
								"准备抢购提醒",
								com.rentelix.shell.shop.ydt.R.raw.msg,
								JLHomeTabContainerActivity.class,
								params,
								"fromProductActive",
								true);

				AppsClock.getInstance().cancelAlarm(context,
						AppsCommonUtil.objToInt(alarmId));
			}
		}
	}
}
