/*
 * Stores server JSON in a local database table and reads it back by url and tabId, as raw JSON,
 * one parsed article, one page map or a list of page maps. save appends one row per page and
 * clears the rows for the same url and tabId when page 1 arrives, so page 1 starts a fresh
 * sequence. fromCache does the same first-match lookup for any entity class and field map. The
 * helper is static, built with the first Context any method receives and then reused. SQL errors
 * are printed and turned into empty or null results rather than thrown.
 */
package apps.common;

import android.content.Context;

import apps.database.DatabaseHelper;
import apps.database.entity.CacheArticle;
import apps.utility.AppsLog;
import apps.vo.AppsArticle;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsCacheManager {
	
	/**
	 * Built from whichever context reaches a method first; later contexts are ignored.
	 */
	private static DatabaseHelper helper = null;
	private static AppsCacheManager manager = null;

	private AppsCacheManager() {
		
	}
	
	public static AppsCacheManager defaultManager() {
		// Locking makes the null check and the construction one step, so concurrent first calls
		// create only one manager.
		synchronized ("AppsCacheManager") {
			if (manager == null) {
				manager = new AppsCacheManager();
			}
		}
		return manager;
	}
	
	/**
	 * Returns one page map per cached row matching url and tabId, in the order the query returns
	 * them; the list is empty when nothing matches or the query fails.
	 */
	public List<Map<String, Object>> fromListCache(Context context, String url, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			
			HashMap<String, Object> EntityMap = new HashMap<String, Object>();
			EntityMap.put("url", url);
			EntityMap.put("tabId", tabId);
		
			// queryForFieldValues matches every given field by equality, so a row must match both
			// url and tabId.
			List<CacheArticle> tbl_list = dao.queryForFieldValues(EntityMap);
			
			for (int i = 0; i < tbl_list.size(); i++) {
				
				CacheArticle cacheArticle = tbl_list.get(i);
				String json = cacheArticle.getJson();
				
				Map<String, Object> page = AppsArticle.toPageList(json);
				list.add(page);	
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		AppsLog.e("AppsCacheManager.fromListCache()", list +" |");
		return list;
	}
	
	/**
	 * Only the first matching row is parsed; the result is null when none match or the query
	 * fails.
	 */
	public AppsArticle fromDetailCache(Context context, String url, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		
		AppsArticle appsArticle = null;
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			
			HashMap<String, Object> EntityMap = new HashMap<String, Object>();
			EntityMap.put("url", url);
			EntityMap.put("tabId", tabId);
		
			List<CacheArticle> tbl_list = dao.queryForFieldValues(EntityMap);
			
			if (tbl_list.size() > 0) {
				
				CacheArticle cacheArticle = tbl_list.get(0);
				String json = cacheArticle.getJson();

				appsArticle = AppsArticle.toAppsArticle(json);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		AppsLog.e("AppsCacheManager.fromMapCache()", appsArticle +" |");
		return appsArticle;
	}
	
	/**
	 * Returns the raw JSON of the first matching row, or an empty string when none match or the
	 * query fails.
	 */
	public String getJsonFromCache(Context context, String url, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		String json = "";
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			
			HashMap<String, Object> EntityMap = new HashMap<String, Object>();
			EntityMap.put("url", url);
			EntityMap.put("tabId", tabId);
		
			List<CacheArticle> tbl_list = dao.queryForFieldValues(EntityMap);
			
			if (tbl_list.size() > 0) {
				
				CacheArticle cacheArticle = tbl_list.get(0);
				json = cacheArticle.getJson();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		AppsLog.e("AppsCacheManager.getJsonFromCache()", json+" |");
		return json;
	}
	
	/**
	 * Works like fromDetailCache but returns the first row converted to a page map.
	 */
	public Map<String, Object> fromMapCache(Context context, String url, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		Map<String, Object> page = null;
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			
			HashMap<String, Object> EntityMap = new HashMap<String, Object>();
			EntityMap.put("url", url);
			EntityMap.put("tabId", tabId);
		
			List<CacheArticle> tbl_list = dao.queryForFieldValues(EntityMap);
			
			if (tbl_list.size() > 0) {
				
				CacheArticle cacheArticle = tbl_list.get(0);
				String json = cacheArticle.getJson();

				page = AppsArticle.toPageList(json);
				AppsArticle.toAppsArticle(json);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		AppsLog.e("AppsCacheManager.fromMapCache()", page +" |");
		return page;
	}
	
	/**
	 * Each call inserts a new row, and with currentPage 1 the matching url and tabId rows are
	 * deleted first. Saving pages 1, 2 and 3 leaves three rows; saving page 1 again leaves one.
	 */
	public void save(Context context, String url, String tabId, String json, int currentPage) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		// 第一页数据写入前先清除旧缓存
		if (currentPage == 1) {
			
			clearAll(context, url, tabId);
		}

		CacheArticle cacheArticle = new CacheArticle();
		cacheArticle.setJson(json);
		cacheArticle.setCurrentPage(currentPage);
		cacheArticle.setTabId(tabId);
		cacheArticle.setUrl(url);
		
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			dao.create(cacheArticle);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every cached row, whatever its url or tabId.
	 */
	public void clear(Context context) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			
			dao.executeRaw("DELETE FROM tb_CacheArticle");
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes all rows for tabId across all URLs.
	 */
	public void clearAll(Context context, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			String sql = "DELETE FROM 'tb_CacheArticle' WHERE tabId = ?";			
			dao.executeRaw(sql, tabId);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * save calls this for page 1; the arguments are passed in tabId, url order to fill the two
	 * placeholders in the same order.
	 */
	public void clearAll(Context context, String url, String tabId) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		try {
			Dao<CacheArticle, Integer> dao = helper.getCacheDao();
			String sql = "DELETE FROM 'tb_CacheArticle' WHERE tabId = ?" + " AND url = ?";
			dao.executeRaw(sql, tabId, url);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the DAO for any entity class and returns its first row whose fields equal the map's
	 * values, or null; the caller must cast the result.
	 */
	public Object fromCache(Context context, Class<?> classObject, Map<String, Object> EntityMap) {
		
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		Object object = null;
		try {
			Dao<?, Integer> dao = helper.getDao(classObject);
			List<?> tbl_list = dao.queryForFieldValues(EntityMap);
			
			if (tbl_list.size() > 0) {
				
				object = tbl_list.get(0);
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		AppsLog.e("AppsCacheManager.fromMapCache()", object +" |");
		return object;
	
	}
	
}
