/*
 * ORMLite helper for the local cache database ydt.db with one table, tb_CacheArticle. onCreate
 * creates the table, onUpgrade drops it and builds it again, and getCacheDao hands out one lazily
 * created DAO. SQL errors while creating or dropping are rethrown unchecked, so opening the
 * database fails instead of going on without the table.
 */
package apps.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import apps.database.entity.CacheArticle;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 本地缓存数据库（表 tb_CacheArticle）
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "ydt.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which empties the cache.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<CacheArticle, Integer> cacheDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CacheArticle.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The table only holds cached replies, so an upgrade starts it afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// true ignores drop errors, for example a table that does not exist.
			TableUtils.dropTable(connectionSource, CacheArticle.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// The table is gone at this point, so it must be created again before any DAO use.
		onCreate(database, connectionSource);
	}

	/**
	 * Synchronized so that concurrent first calls store a single DAO.
	 */
	public synchronized Dao<CacheArticle, Integer> getCacheDao() throws SQLException {
		if (cacheDao == null) {
			cacheDao = super.getDao(CacheArticle.class);
		}
		return cacheDao;
	}

	/**
	 * Raw form, so that a Class<?> argument compiles (AppsCacheManager.fromCache).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Dao getDao(Class clazz) throws SQLException {
		return super.getDao(clazz);
	}
}
