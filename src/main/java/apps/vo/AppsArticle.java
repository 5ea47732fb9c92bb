/*
 * Converts server JSON into nested maps and exposes fields by name. toAppsArticle parses the text
 * into a JSONObject, and fromJson and fromValue walk it recursively, turning objects, arrays and
 * scalars into AppsArticle, ArrayList and String. toPageList builds on toAppsArticle and then
 * syncs the paging keys between the top level and its "list" map. All accessors share one path:
 * string() reads a key and turns any value into text.
 */
package apps.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed JSON object of a server reply, as a map of its keys. JSON objects become AppsArticle,
 * arrays become ArrayList (objects in them AppsArticle), every other value its String form and
 * JSON null null. Each getter reads the key of its bean name (getProductName reads "productName",
 * getrUserName "rUserName"); getObjArticle reads "obj". Values set on the client go to the same
 * keys. Equality is identity, so lists can remove the very item.
 */
public class AppsArticle extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Paging keys, kept at the top level and inside "list" alike.
	 */
	private static final String[] PAGE_KEYS = { "totalRecord", "pageNum", "pageSize" };

	/**
	 * Starts as an empty map; values are added with put or the setters.
	 */
	public AppsArticle() {
	}

	/**
	 * One JSON object, e.g. {"status":1,"obj":{...}} or a push body; null when it does not parse.
	 */
	public static AppsArticle toAppsArticle(String json) {
		// Any exception, including a parse error, is printed and turned into null, so callers must
		// check the result for null.
		try {
			return fromJson(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A list reply as nested maps: "list" (with "pageList" or "pageMapList"), "param", "obj",
	 * "data" ... Paging keys found at only one of the top level and "list" are copied to the other.
	 * Null when it does not parse.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toPageList(String json) {
		AppsArticle page = toAppsArticle(json);
		// Only a "list" that is an object is touched; a list given as an array, or a null page, is
		// returned as is.
		if (page != null && page.get("list") instanceof Map) {
			Map<String, Object> list = (Map<String, Object>) page.get("list");
			for (String key : PAGE_KEYS) {
				// Example: {"totalRecord":30,"list":{"pageNum":1}} gives the page pageNum "1" and
				// the list totalRecord "30". A key present in both is left alone, even if the
				// values differ.
				if (!page.containsKey(key) && list.containsKey(key)) {
					page.put(key, list.get(key));
				} else if (page.containsKey(key) && !list.containsKey(key)) {
					list.put(key, page.get(key));
				}
			}
		}
		return page;
	}

	private static AppsArticle fromJson(JSONObject object) throws JSONException {
		AppsArticle article = new AppsArticle();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Each value is converted before it is stored, so the whole tree is converted once, at
			// parse time.
			article.put(key, fromValue(object.get(key)));
		}
		return article;
	}

	private static Object fromValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return fromJson((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Array elements go through the same conversion, so nested arrays become nested
				// lists.
				list.add(fromValue(array.get(i)));
			}
			return list;
		}
		if (value == null || value == JSONObject.NULL) {
			// A JSON null leaves the key present with a null value: containsKey is true while the
			// getters return null.
			return null;
		}
		// Numbers and booleans become text, e.g. 30 gives "30" and true gives "true".
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object o) {
		// Two articles with equal content are still unequal, so indexOf or remove on a list only
		// finds the same instance.
		return this == o;
	}

	@Override
	public int hashCode() {
		// Identity hashing keeps hashCode consistent with equals; the map's contents play no part.
		return System.identityHashCode(this);
	}

	/**
	 * Any stored value becomes text: a nested list or article gives its string form, and a stored
	 * Boolean gives "true" or "false".
	 */
	private String string(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * The nested "obj" object, or null.
	 */
	public AppsArticle getObjArticle() {
		Object value = get("obj");
		// A non-object "obj", such as a string or a list, also gives null.
		return value instanceof AppsArticle ? (AppsArticle) value : null;
	}

	/**
	 * Only a stored Boolean TRUE counts; a parsed JSON true is stored as the String "true" and
	 * reads as false here.
	 */
	public boolean isParentColumn() { return Boolean.TRUE.equals(get("parentColumn")); }
	public void setParentColumn(boolean parentColumn) { put("parentColumn", parentColumn); }
	public void setPinyinCha(boolean pinyinCha) { put("pinyinCha", pinyinCha); }

	/**
	 * Every getter returns null for an absent key or a JSON null, and text otherwise.
	 */
	public String getAboutUs() { return string("aboutUs"); }
	public String getAddress() { return string("address"); }
	public String getAmount() { return string("amount"); }
	/**
	 * Setters store the String as given; a null keeps the key with a null value.
	 */
	public void setAmount(String amount) { put("amount", amount); }
	public String getAndroidUrl() { return string("androidUrl"); }
	public String getAwbNumber() { return string("awbNumber"); }
	public String getBasePrice() { return string("basePrice"); }
	public String getBigPics() { return string("bigPics"); }
	public String getCarriage() { return string("carriage"); }
	public String getCashBack() { return string("cashBack"); }
	public void setCashBack(String cashBack) { put("cashBack", cashBack); }
	public String getCodes() { return string("codes"); }
	public void setCodes(String codes) { put("codes", codes); }
	public String getColumnName() { return string("columnName"); }
	public void setColumnName(String columnName) { put("columnName", columnName); }
	public String getCommentCount() { return string("commentCount"); }
	public String getContent() { return string("content"); }
	public String getCount0() { return string("count0"); }
	public String getCount1() { return string("count1"); }
	public String getCount2() { return string("count2"); }
	public String getCourierPrice() { return string("courierPrice"); }
	public String getCreateDate() { return string("createDate"); }
	public String getDdMoney() { return string("ddMoney"); }
	public String getDeliveryMode() { return string("deliveryMode"); }
	public String getDesc() { return string("desc"); }
	public void setDesc(String desc) { put("desc", desc); }
	public String getEmail() { return string("email"); }
	public String getEndDate() { return string("endDate"); }
	public String getFullMoney() { return string("fullMoney"); }
	public String getGold() { return string("gold"); }
	public void setGold(String gold) { put("gold", gold); }
	/**
	 * An id parsed from the number 123 reads back as "123", so ids compare as strings.
	 */
	public String getId() { return string("id"); }
	public void setId(String id) { put("id", id); }
	public String getInvoiceContentType() { return string("invoiceContentType"); }
	public String getInvoiceTitle() { return string("invoiceTitle"); }
	public String getInvoiceTitleType() { return string("invoiceTitleType"); }
	public String getIsCashBack() { return string("isCashBack"); }
	public String getIsCollection() { return string("isCollection"); }
	public String getIsComment() { return string("isComment"); }
	public void setIsComment(String isComment) { put("isComment", isComment); }
	public String getIsHost() { return string("isHost"); }
	public String getIsObtain() { return string("isObtain"); }
	public void setIsObtain(String isObtain) { put("isObtain", isObtain); }
	public String getIsPush() { return string("isPush"); }
	public String getIsUseCoupons() { return string("isUseCoupons"); }
	public String getIsvotedCount() { return string("isvotedCount"); }
	public void setIsvotedCount(String isvotedCount) { put("isvotedCount", isvotedCount); }
	public String getMarketPrice() { return string("marketPrice"); }
	public void setMarketPrice(String marketPrice) { put("marketPrice", marketPrice); }
	public String getMemberId() { return string("memberId"); }
	public String getMemberImg() { return string("memberImg"); }
	public String getMemberName() { return string("memberName"); }
	public String getName() { return string("name"); }
	public void setName(String name) { put("name", name); }
	public String getNotFullPrice() { return string("notFullPrice"); }
	public String getOrderCount() { return string("orderCount"); }
	public String getOrderNo() { return string("orderNo"); }
	public String getPayBaseMoney() { return string("payBaseMoney"); }
	public String getPayMoney() { return string("payMoney"); }
	public String getPayMoneyCount() { return string("payMoneyCount"); }
	public String getPayStatus() { return string("payStatus"); }
	public String getPayType() { return string("payType"); }
	public String getPhone() { return string("phone"); }
	public String getPic() { return string("pic"); }
	public void setPic(String pic) { put("pic", pic); }
	public String getPinyinFirst() { return string("pinyinFirst"); }
	/**
	 * These setters write the same keys the server sends, so a client value replaces a parsed one.
	 */
	public void setPinyinFirst(String pinyinFirst) { put("pinyinFirst", pinyinFirst); }
	public String getPinYinName() { return string("pinYinName"); }
	public void setPinYinName(String pinYinName) { put("pinYinName", pinYinName); }
	public String getProductId() { return string("productId"); }
	public void setProductId(String productId) { put("productId", productId); }
	public String getProductName() { return string("productName"); }
	public void setProductName(String productName) { put("productName", productName); }
	public String getProductPic() { return string("productPic"); }
	public void setProductPic(String productPic) { put("productPic", productPic); }
	public String getPushAccount() { return string("pushAccount"); }
	public String getQrcode2() { return string("qrcode2"); }
	public String getQrcode3() { return string("qrcode3"); }
	public String getQrcode4() { return string("qrcode4"); }
	public String getQrcode5() { return string("qrcode5"); }
	public String getQrCodePic2() { return string("qrCodePic2"); }
	public String getQrCodePic3() { return string("qrCodePic3"); }
	public String getQrCodePic4() { return string("qrCodePic4"); }
	public String getQrCodePic5() { return string("qrCodePic5"); }
	public String getRecipient() { return string("recipient"); }
	public String getReportTypeCount1() { return string("reportTypeCount1"); }
	public void setReportTypeCount1(String reportTypeCount1) { put("reportTypeCount1", reportTypeCount1); }
	public String getReportTypeCount2() { return string("reportTypeCount2"); }
	public void setReportTypeCount2(String reportTypeCount2) { put("reportTypeCount2", reportTypeCount2); }
	public String getReportTypeCount3() { return string("reportTypeCount3"); }
	public void setReportTypeCount3(String reportTypeCount3) { put("reportTypeCount3", reportTypeCount3); }
	public String getrUserName() { return string("rUserName"); }
	public String getSalesCount() { return string("salesCount"); }
	public String getServerPhone() { return string("serverPhone"); }
	public String getSex() { return string("sex"); }
	public String getShareAndroidLink() { return string("shareAndroidLink"); }
	public String getShareLink() { return string("shareLink"); }
	public String getShortDesc() { return string("shortDesc"); }
	public String getStar() { return string("star"); }
	/**
	 * A numeric status arrives as text, e.g. 1 reads as "1".
	 */
	public String getStatus() { return string("status"); }
	public String getTime() { return string("time"); }
	public String getTimeLimit() { return string("timeLimit"); }
	public String getTimeLimitCount() { return string("timeLimitCount"); }
	public String getTimeLimitEnd() { return string("timeLimitEnd"); }
	public String getTimeLimitPic() { return string("timeLimitPic"); }
	public String getTitle() { return string("title"); }
	public void setTitle(String title) { put("title", title); }
	public String getType() { return string("type"); }
	public String getUrl() { return string("url"); }
	public String getUseCashBack() { return string("useCashBack"); }
	public String getUserName() { return string("userName"); }
	public String getUserType() { return string("userType"); }
	/**
	 * Like the other setters, this overwrites any value parsed from the server for that key.
	 */
	public void setUserType(String userType) { put("userType", userType); }
}
