/*
 * Holds shared string constants: an order-refresh broadcast action and the share text with its
 * placeholder.
 */
package apps.constants;

public class AppsConfig {

	/**
	 * 刷新订单列表的广播
	 */
	public static final String RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION = "RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION";

	/**
	 * 分享内容，XXXX 替换为会员的邀请码
	 */
	public static final String SHARE_CONTENT = "我在一点通选购好酒，注册时填写我的邀请码XXXX，即可成为会员，享受会员优惠！";
}
