/*
 * Translates between stored code strings and Chinese display labels for profile, project, funding,
 * experience and order fields, and turns flag strings into booleans or ints. Most "filter" methods
 * map a code to a label, and the matching "unfilter" method maps the label back, so each pair must
 * list the same pairs to round-trip: filterFund("3") gives "50万" and unfilterFund("50万") gives
 * "3". Every method is static and keeps no state. Null or unmatched input ends in an empty string,
 * false, 0 or a fixed default instead of a match.
 */
package apps.common;

import apps.utility.AppsCommonUtil;

/**
 * 进行日常数据过滤
 * 
 */
public class AppsFilter {
	/**
	 * 创业状态
	 * @return
	 */
	public static String filterEmotion(String emotion){
		// Null and any code outside "0" to "2" both leave the empty default, so callers cannot
		// tell a missing value from an unknown one.
		String result = "";
		if(emotion != null){
			if(emotion.equals("0")){
				result = "主导创业";
			}else if(emotion.equals("1")){
				result = "参与创业";
			}else if(emotion.equals("2")){
				result = "等人找我";
			}
		}
		return result;
	}
	
	/**
	 * 用户级别
	 * @return
	 */
	public static String filterUserType(String type){
		// Only the exact one-character codes "1" to "5" match; "0", "6" or " 1" with a space all
		// return empty.
		String result = "";
		if(type != null){
			if(type.equals("1")){
				result = "1级";
			}else if(type.equals("2")){
				result = "2级";
			}else if(type.equals("3")){
				result = "3级";
			}else if(type.equals("4")){
				result = "4级";
			}else if(type.equals("5")){
				result = "5级";
			}
		}
		return result;
	}
	
	/**
	 * 创业状态与id
	 * @return
	 */
	public static String unfilterEmotion(String emotion){
		// Inverse of filterEmotion: the label must match exactly, character for character, or the
		// result stays empty.
		String result = "";
		if(emotion != null){
			if(emotion.equals("主导创业")){
				result = "0";
			}else if(emotion.equals("参与创业")){
				result = "1";
			}else if(emotion.equals("等人找我")){
				result = "2";
			}
		}
		return result;
	}
	
	/**
	 * 项目进度
	 * @param progress
	 * @return
	 */
	public static String filterProgress(String progress){
		// Codes run from "0" to "4"; for example "2" traces through to "已有用户".
		String result = "";
		if(progress != null){
			if(progress.equals("0")){
				result = "创意阶段";
			}else if(progress.equals("1")){
				result = "产品成型";
			}else if(progress.equals( "2")){
				result = "已有用户";
			}else if(progress.equals( "3")){
				result = "已有盈利";
			}else if(progress.equals( "4")){
				result = "成熟阶段";
			}
		}
		return result;
	}
	
	/**
	 * 项目进度状态与id
	 * @return
	 */
	public static String unfilterProgress(String progress){
		String result = "";
		if(progress != null){
			// Inverse of filterProgress; the labels here must stay identical to those above for a
			// code to survive a label round trip.
			if(progress.equals("创意阶段")){
				result = "0";
			}else if(progress.equals("产品成型")){
				result = "1";
			}else if(progress.equals("已有用户")){
				result = "2";
			}else if(progress.equals("已有盈利")){
				result = "3";
			}else if(progress.equals("成熟阶段")){
				result = "4";
			}
		}
		return result;
	}
	
	/**
	 * 梦想状态
	 * @return
	 */
	public static String filterDreamProgress(String progress){
		String result = "";
		if(progress != null){
			// Only two states exist here, and code "0" shares its label with project progress code
			// "0".
			if(progress.equals("0")){
				result = "创意阶段";
			}else if(progress.equals("1")){
				result = "实施阶段";
			}
		}
		return result;
	}

	/**
	 * 梦想状态与id
	 * @return
	 */
	public static String unfilterDreamProgress(String progress){
		String result = "";
		if(progress != null){
			if(progress.equals("创意阶段")){
				result = "0";
			}else if(progress.equals("实施阶段")){
				result = "1";
			}
		}
		return result;
	}
	
	
	/**
	 * 性别
	 * @param sex
	 * @return
	 */
	public static String filterSex(String sex){
		String result = "";
		if(sex != null){
			// Code "1" maps to 女 and "0" to 男; unfilterSex below must keep the same pairing.
			if(sex.equals("1")){
				result = "女";
			}else if(sex.equals("0")){
				result = "男";
			}
		}
		return result;
	}
	
	
	/**
	 * 性别与id
	 * @return
	 */
	public static String unfilterSex(String sex){
		String result = "";
		if(sex != null){
			if(sex.equals("女")){
				result = "1";
			}else if(sex.equals("男")){
				result = "0";
			}
		}
		return result;
	}
	
	
	/**
	 * 预期筹款
	 * @param fund
	 * @return
	 */
	public static String filterFund(String fund){
		String result = "";
		if(fund != null){
			// Fund codes start at "1", not "0", and "7" is the open-ended top band.
			if(fund.equals("1")){
				result = "10万";
			}else if(fund.equals("2")){
				result = "25万";
			}else if(fund.equals("3")){
				result = "50万";
			}else if(fund.equals("4")){
				result = "100万";
			}else if(fund.equals("5")){
				result = "200万";
			}else if(fund.equals("6")){
				result = "500万";
			}else if(fund.equals("7")){
				result = "1000万以上";
			}
		}
		return result;
	}
	/**
	 * 预期筹款与id
	 * @param fund
	 * @return
	 */
	public static String unfilterFund(String fund){
		String result = "";
		if(fund != null){
			// Inverse of filterFund; "1000万以上" must match exactly, suffix included.
			if(fund.equals("10万")){
				result = "1";
			}else if(fund.equals("25万")){
				result = "2";
			}else if(fund.equals("50万")){
				result = "3";
			}else if(fund.equals("100万")){
				result = "4";
			}else if(fund.equals("200万")){
				result = "5";
			}else if(fund.equals("500万")){
				result = "6";
			}else if(fund.equals("1000万以上")){
				result = "7";
			}
		}
		return result;
	}
	
	/**
	 * 项目标签
	 * @param categorys
	 * @return
	 */
	public static String filterCatetorys(String categorys){
		// Passes the value through unchanged, null included.
		return categorys;
	}
	/**
	 * 项目标签去掉逗号
	 * @param categorys
	 * @return
	 */
	public static String filterCatetorysAndFormat(String categorys){
		String result = "";
		if(categorys != null){
			// The pattern "[,]" splits on single commas; trailing empty pieces are dropped, so
			// "a,b," gives two pieces.
			String[] strs = categorys.split("[,]");
			for(int i=0;i<strs.length;i++){
				strs[i] = "[" + strs[i] + "]";
				// Each piece is wrapped in brackets and preceded by a space, so "a,b" becomes "
				// [a] [b]" with a leading space, and "" becomes " []".
				result = result + " " + strs[i];
			}
		}
		return result;
	}
	
	/**
	 * 有人推荐
	 * @param support
	 * @return
	 */
	public static String filterSupport(String support){
		String result = "";
		if(support != null){
			// Only "1" yields the recommendation mark; every other value gives empty.
			if(support.equals("1")){
				result = "荐";
			}
		}
		return result;
	}
	
	/**
	 * 是否有人推荐（字符串等于"1"）
	 * @param support
	 * @return
	 */
	public static boolean filterIsSupport(String support){
		boolean result = false;
		if(support != null){
			if(support.equals("1")){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 是否热门
	 * @param isHot
	 * @return
	 */
	public static boolean filterIsHot(String isHot){
		// Same test as filterIsSupport, written as one expression.
		return isHot!= null && isHot.equals("1");
	}
	
	/**
	 * 是否已投
	 * @param isvoted
	 * @return
	 */
	public static boolean filterIsvoted(String isvoted){
		if(isvoted != null)
		{
			// -1 is passed as the second argument to objToInt, and only a result of 0 or more
			// counts as true; filterIsJoined, filterIsEnd, filterIsComplain and filterIsCollected
			// repeat this same test.
			int vote = AppsCommonUtil.objToInt(isvoted,-1);
			if(vote > -1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 是否加入
	 * @param isJoined
	 * @return
	 */
	public static boolean filterIsJoined(String isJoined){
		if(isJoined != null)
		{
			int joined = AppsCommonUtil.objToInt(isJoined,-1);
			if(joined > -1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 是否结束活动
	 * @param isEnd
	 * @return
	 */
	public static boolean filterIsEnd(String isEnd){
		if(isEnd != null)
		{
			int end = AppsCommonUtil.objToInt(isEnd,-1);
			if(end > -1)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 是否已举报
	 * @param isComplain
	 * @return
	 */
	public static boolean filterIsComplain(String isComplain){
		if(isComplain != null)
		{
			int com = AppsCommonUtil.objToInt(isComplain,-1);
			if(com > -1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 是否已收藏
	 * @param isCollected
	 * @return
	 */
	public static boolean filterIsCollected(String isCollected){
		if(isCollected != null)
		{
			int collect = AppsCommonUtil.objToInt(isCollected,-1);
			if(collect > -1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 是否为投资人
	 * @param columnType
	 * @return 1到5为对应类型，其他为0
	 */
	public static int filterIsInvestor(String columnType){
		if(columnType != null)
		{
			// Codes are tried in order from "1" to "5" and the first match returns; anything else
			// falls through to 0.
			if(AppsCommonUtil.isEqual(columnType, "1"))
			{
				return 1;
			}
			if(AppsCommonUtil.isEqual(columnType, "2"))
			{
				return 2;
			}
			if(AppsCommonUtil.isEqual(columnType, "3"))
			{
				return 3;
			}
			if(AppsCommonUtil.isEqual(columnType, "4"))
			{
				return 4;
			}
			if(AppsCommonUtil.isEqual(columnType, "5"))
			{
				return 5;
			}
		}
		return 0;
	}
	
	/**
	 * 投资经验
	 * @param experience
	 * @return
	 */
	public static String filterExperience(String experience){
		// Returns directly instead of through a result variable; "1" means under one year, and "2"
		// to "6" mean one to five years or more.
		if(experience != null){
			if(experience.equals("1")){
				return "1年以下";
			}else if(experience.equals("2")){
				return "1年以上";
			}else if(experience.equals("3")){
				return "2年以上";
			}else if(experience.equals("4")){
				return "3年以上";
			}else if(experience.equals("5")){
				return "4年以上";
			}else if(experience.equals("6")){
				return "5年以上";
			}	
		}
		return "";
	}
	
	/**
	 * 投资经验和ID
	 * @param experience
	 * @return
	 */
	public static String unfilterExperience(String experience){
		// Inverse of filterExperience; an unmatched label returns empty.
		if(experience != null){
			if(experience.equals("1年以下")){
				return "1";
			}else if(experience.equals("1年以上")){
				return "2";
			}else if(experience.equals("2年以上")){
				return "3";
			}else if(experience.equals("3年以上")){
				return "4";
			}else if(experience.equals("4年以上")){
				return "5";
			}else if(experience.equals("5年以上")){
				return "6";
			}	
		}
		return "";
	}
	
	/**
	 * 顾问经验
	 * @param experience
	 * @return
	 */
	public static String filterConsultorExperience(String experience){
		// Consultant experience uses only three bands, coded "1" to "3".
		if(experience != null){
			if(experience.equals("1")){
				return "三年以上";
			}else if(experience.equals("2")){
				return "五年以上";
			}else if(experience.equals("3")){
				return "十年以上";
			}	
		}
		return "";
	}
	
	/**
	 * 顾问经验和ID
	 * @param experience
	 * @return
	 */
	public static String unfilterConsultorExperience(String experience){
		// Inverse of filterConsultorExperience.
		if(experience != null){
			if(experience.equals("三年以上")){
				return "1";
			}else if(experience.equals("五年以上")){
				return "2";
			}else if(experience.equals("十年以上")){
				return "3";
			}	
		}
		return "";
	}
	
	
	/**
	 * 顾问指导
	 * @param guwenzhidao
	 * @return
	 */
	public static String filterGuWenZhiDao(String guwenzhidao){
		// Label to code: only the exact bracketed label gives "1"; null, the label without
		// brackets, and anything else all give "2".
		return guwenzhidao!= null && guwenzhidao.equals("[需要]") ? "1":"2";
	}
	
	/**
	 * 沙龙通知
	 * @param shalong
	 * @return
	 */
	public static String filterShaLong(String shalong){
		// Same rule as filterGuWenZhiDao, applied to the bracketed notice label.
		return shalong!= null && shalong.equals("[通知]") ? "1":"2";
	}
	
	/**
	 * 项目图片
	 * @param projectImg
	 * @return
	 */
	public static String[] filterProjectImg(String projectImg){
		// Null gives three empty strings as placeholders; otherwise the array length follows the
		// commas, e.g. "a.jpg,b.jpg" gives two entries.
		return projectImg != null ? projectImg.split("[,]"):new String[]{"","",""};
	}
	
	/**
	 * 发票类型转化
	 * @param type
	 * @return
	 */
	public static String filterInvoiceType(String type){
		// Label to code: "单位" gives "1", "个人" gives "0", and anything else gives empty.
		return type != null ?
				(type.equals("单位") ? "1":
					(type.equals("个人") ? "0":"")):"";
	}
	
	
	/**
	 * 发票是否使用
	 * @param isUsed
	 * @return
	 */
	public static String filterIsUsed(String isUsed){
		return isUsed != null ?
				(isUsed.equals("使用") ? "1":
					(isUsed.equals("不使用") ? "0":"")):"";
	}

	
	/**
	 * 支付方式
	 * @param payWay
	 * @return
	 */
	public static String filterPayWay(String payWay){
		return payWay != null ?
				(payWay.equals("在线支付") ? "0":
					(payWay.equals("货到付款") ? "1":"")):"";
	}
	
	/**
	 * 配送方式
	 * @param mode
	 * @return
	 */
	public static String filterDeliveryMode(String mode){
		// Only one delivery label is recognised; every other value maps to empty.
		return mode != null ?
				(mode.equals("快递") ? "0":""):"";
	}
	
	
	/**
	 * 发票内容
	 * @param type
	 * @return
	 */
	public static String filterInvoiceContentType(String type){
		return type != null ?
				(type.equals("酒水") ? "0":
					(type.equals("明细") ? "1":"")):"";
	}

	/**
	 * 将状态码转化为状态
	 * @param status
	 * @return
	 */
	public static String unfilterPayStatus(String status){
		// Despite the prefix, this maps a code to a label, covering codes "0" to "3".
		return status != null ? 
				(status.equals("0") ? "待付款":
					(status.equals("1") ? "待发货":
						(status.equals("2") ? "待收货":
							(status.equals("3") ? "已完成":"")))):"";
	}
}
