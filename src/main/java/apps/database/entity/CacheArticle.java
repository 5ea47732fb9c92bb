/*
 * ORMLite row of tb_CacheArticle: one cached reply body per url and tabId, with the page it was
 * fetched for. Only json has a getter. url, tabId and currentPage are written so that queries can
 * filter on their columns.
 */
package apps.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 列表与详情接口返回的缓存，按 url 和 tabId 查找
 */
@DatabaseTable(tableName = "tb_CacheArticle")
public class CacheArticle {

	/**
	 * The database assigns the id on insert, so new rows leave it at 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "url")
	private String url;

	@DatabaseField(columnName = "tabId")
	private String tabId;

	/**
	 * LONG_STRING stores the body as long text, so large JSON replies are not cut to a VARCHAR
	 * length.
	 */
	@DatabaseField(columnName = "json", dataType = DataType.LONG_STRING)
	private String json;

	@DatabaseField(columnName = "currentPage")
	private int currentPage;

	/**
	 * ORMLite needs a no-argument constructor to build rows from query results.
	 */
	public CacheArticle() {
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
