/*
 * Holds the server root and the endpoint paths the app requests, as compile-time String constants
 * with no behaviour. Each path is relative with no leading slash, and SERVER_HOST has no trailing
 * slash, so a full URL needs a "/" added between them. Most paths end in ".action" and are grouped
 * by resource, such as muser, product, order, shopcart or address; the "visitor/" entries end in
 * ".htm". Several names hold the same path: the contact and feedback constants share one login
 * path, and the rollback and order-update constants share one status path. Editing one of them
 * leaves the others pointing at the old path.
 */
package apps.constants;

/**
 * 接口文档全局配置类
 */
public class AppsAPIConstants {
	
    /**
     * Plain HTTP root with no trailing slash; each path below needs a "/" before it when joined to
     * this root.
     */
    public static final String SERVER_HOST = "http://203.0.113.10/winebar";
	// 注册
	public static final String API_REGISTER_ACTION = "muser/create.action";
	
	// 获取验证码
	public static final String API_REGISTER_CODE_ACTION = "muser/sendVailCode.action";

	//获取邮箱验证码
	public static final String API_REGISTER_EMAIL_CODE_ACTION = "muser/msendVailCodeByEmail.action";

    //获取邮箱验证码
    public static final String API_REGISTER_EMAI_CODE_ACTION = "muser/msendVailCodeByEmail.action";
	
	// 验证验证码是否有效
	public static final String API_MEMBER_MVAILD_CODE_ACTION = "muser/mvaildCode.action";
	
	//修改密码
	public static final String API_CHANGE_PASSWORD_ACTION = "muser/mupdatepwd.action";
	
	//重置密码
	public static final String API_RESET_PASSWORD_ACTION = "muser/mfindPwd.action";
	
	// 登录
	public static final String API_LOGIN_ACTION = "muser/login.action";

	// 获取分类信息
	public static final String API_CATEGORY_LIST_ACTION = "category/mlist.action";
	
	// 获取商品列表
	public static final String API_PRODUCT_LIST_ACTION = "product/mlist.action";
	
	// 获取商品详情
	public static final String API_PRODUCT_DETAIL_ACTION = "product/mget.action";
	
	// 获取会员详情
	public static final String API_GET_MEMBER_DETAIL_ACTION = "muser/mget.action";
	
	//修改会员信息
	public static final String API_GET_MEMBER_UPDATE_ACTION = "muser/mupdate.action";

	//绑定会员用户
    public static final String API_MEMBER_VIP_BIND_USER_ACTION = "muser/mbindUser.action";
	// 获取首页商品列表
	public static final String API_GET_PRODUCT_HOMEPAGE_ACTION = "product/homepage.action";
	
	//获取商品评论列表
	public static final String API_PRODUCT_COMMENT_LIST_ACTION = "comment/mlist.action";
	
	//创建商品评论
	public static final String API_PRODUCT_COMMENT_EDIT_ACTION = "comment/mcreate.action";
	
	//创建收藏
	public static final String API_SHOP_COLLECTION_CREATE_ACTION = "collection/mcreate.action";
			
	//删除商品收藏
	public static final String API_SHOP_COLLECTION_DELETE_ACTION = "collection/mdelete.action";
	
	//获取商品收藏列表
	public static final String API_SHOP_COLLECTION_LIST_ACTION = "collection/mlist.action";
			
	//收货地址创建
	public static final String API_SHOP_ADDRESS_CREATE_ACTION = "address/mcreate.action";
    //兑换商品验证码查看待兑换商品
    public static final String API_SHOP_EXCHANGE_PRODUCT = "product/checkGoodCode.action";
			
	//收货地址删除
	public static final String API_SHOP_ADDRESS_DELETE_ACTION = "address/mdelete.action";
	
	//收货地址列表
	public static final String API_SHOP_ADDRESS_LIST_ACTION = "address/mlist.action";
			
	//兑换券创建
	public static final String API_SHOP_EXCOUPON_CREATE_ACTION = "excoupons/mcreate.action";
	
	//兑换券查看
	public static final String API_SHOP_EXCOUPON_GET_ACTION = "excoupons/mget.action";
	
	//我的兑换券列表ACTION
	public static final String API_SHOP_EXCOUPON_LIST_ACIONT = "excoupons/mlist.action";
	
	//用户领取优惠券
	public static final String API_COUPON_GET_ACTION = "coupons/mget.action";

	//用户优惠券列表
	public static final String API_COUPOM_LIST_ACTION = "coupons/mlist.action";
	
	//购物车创建
	public static final String API_SHOP_CART_OPERATION_ACTION = "shopcart/mcreate.action";
	
	//购物车删除
	public static final String API_SHOP_CART_DELETE_ACTION = "shopcart/mdelete.action";
	
	//购物车列表
	public static final String API_SHOP_CART_LIST_ACTION = "shopcart/mlist.action";
		
	//创建订单
	public static final String API_ORDER_AFFIRM_ACTION = "order/mcreate.action";
	
	//商品提交
	public static final String API_SHOW_CART_SUBMIT_ACTION = "";
	
	//限时购物检查数量
	public static final String API_SHOP_LIMIT_BUY_CHECK_NUM_ACTION = "order/mcheckProductNum.action";
	
	//限时购物修改订单状态
	public static final String API_SHOP_LIMIT_BUY_ROLLBACK_NUM_ACIONT = "order/mupdateOrderStatus.action";
	
	
	//我的订单列表
	public static final String API_ORDER_LIST_ACTION = "order/mlist.action";
	
	//我的订单总数
	public static final String API_ORDER_TOTAIL_ACTION = "order/mtotalOrder.action";
	
	//订单详情
	public static final String API_ORDER_GET_ACTION = "order/mget.action";
	
	//删除订单
	public static final String API_ORDER_DELETE_ACTION = "order/mdelete.action";
	
	//修改订单
	public static final String API_ORDER_UPDATE_ACTION = "order/mupdateOrderStatus.action"; 
	
	//订单物流
	public static final String API_ORDER_LOGISTICS_ACTION= "order/mcourier.action";
	
	// 提交反馈
	public static final String API_SESSION_FREEBACK_ACTION = "feedback/mcreate.action";

	//获取资讯详情
	public static final String API_NEWS_DETAIL_ACTION = "message/mget.action";
	
    /**
     * One of the "visitor/" paths ending in ".htm" rather than ".action"; "visitor" and "vistor"
     * both appear in it as written, and a request must use exactly this spelling.
     */
    public static final String API_ACTIVE_ACTION = "visitor/common/vistor/visit.htm";
	
	/**
	 * Sits under "visitor/common/" next to the visit path above and also ends in ".htm".
	 */
	public static final String API_NOTIFICTION = "visitor/common/cmkMessage.htm";
		
	// 联系顾问
	public static final String API_CONTACT_CONSULTOR_ACTION = "visitor/member/login.htm";
	
	// 联系商家
	public static final String API_CONTACT_INVESTOR_ACTION = "visitor/member/login.htm";
	
	// 会员反馈
	public static final String API_FEEDBACK_ACTION = "visitor/member/login.htm";
	
	//获取会员列表
	public static final String API_GET_MEMBER_LIST_ACTION = "muser/mmember.action";
	
	/**
	 * The image upload path under "file/", relative to SERVER_HOST like the others.
	 */
	public static final String API_UPLOAD_ACTION = "file/updateimg.action";
	
}
