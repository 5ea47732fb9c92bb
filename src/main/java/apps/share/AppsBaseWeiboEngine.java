/*
 * Base share engine that holds only an engine type, which stays 0 until setEngineType is called.
 */
package apps.share;

/**
 * 分享引擎的父类. Each engine marks its kind with an engine type (WeChat 1, Tencent Weibo 2).
 */
public class AppsBaseWeiboEngine {

	protected int engineType = 0;

	public AppsBaseWeiboEngine() {

	}

	public void setEngineType(int engineType) {
		this.engineType = engineType;
	}
}
