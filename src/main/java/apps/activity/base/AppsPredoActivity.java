package apps.activity.base;

import android.app.Activity;

/**
 * 启动前（闪屏、引导）页面的父类。AppsSplashActivity only uses the stock Activity API, so this
 * adds nothing to Activity.
 */
public class AppsPredoActivity extends Activity {

}
