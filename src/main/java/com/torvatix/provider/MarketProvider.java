/*
 * Exposes two SQLite tables, "download" and "update_tab", through content provider URIs and also
 * through direct helper methods keyed by package name. URI calls go through a static matcher that
 * picks a table and, for numeric "#" paths, a row id that is added to the WHERE clause. Through
 * URIs, only the download table accepts insert, update and delete, while both tables can be
 * queried. All methods share the readable and writable database handles opened in onCreate, and
 * most helpers reopen them from MarketDbHelper when they are null. URI writes notify observers of
 * that URI unless applyBatch has switched notification off, in which case it notifies each
 * distinct URI once after the transaction ends.
 */
package com.torvatix.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.management.Download;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Content provider for the download and update tables, supporting batch
 * operations inside a single transaction.
 */
public class MarketProvider extends ContentProvider {
	/**
	 * Authority under which all four URI patterns below are registered.
	 */
	public static final String AUTHORITY = "com.torvatix";

	/**
	 * Codes the matcher returns. The switches map codes 1 and 2 to the download table and codes 3
	 * and 4 to update_tab; the even codes mean a single row chosen by _id.
	 */
	private static final int URI_CODE_DOWNLOAD = 1;
	private static final int URI_CODE_DOWNLOAD_ID = 2;
	private static final int URI_CODE_UPDATE = 3;
	private static final int URI_CODE_UPDATE_ID = 4;

	/**
	 * Returned by getType: the "dir" types describe whole-table URIs and the "item" types describe
	 * id URIs.
	 */
	public static final String URI_MIME_DOWNLOAD = "vnd.android.cursor.dir/vnd.market.download";
	public static final String URI_ITEM_MIME_DOWNLOAD = "vnd.android.cursor.item/vnd.market.download";

	public static final String URI_MIME_UPDATE = "vnd.android.cursor.dir/vnd.market.update";
	public static final String URI_ITEM_MIME_UPDATE = "vnd.android.cursor.item/vnd.market.update";

	private static final String TAG = MarketProvider.class.getSimpleName();

	/**
	 * Shared by every method. Any URI not registered below yields NO_MATCH, which sends each
	 * switch to its default branch, where it logs and throws IllegalArgumentException.
	 */
	private static UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The "#" wildcard matches only a numeric segment, so an id URI such as "download/7"
		// always ends in digits. That last segment is later joined into the WHERE clause.
		mUriMatcher.addURI(AUTHORITY, "download", URI_CODE_DOWNLOAD);
		mUriMatcher
				.addURI(AUTHORITY, "download/#", URI_CODE_DOWNLOAD_ID);
		mUriMatcher.addURI(AUTHORITY, "update_tab", URI_CODE_UPDATE);
		mUriMatcher.addURI(AUTHORITY, "update_tab/#",
				URI_CODE_UPDATE_ID);
	}

	/**
	 * Singleton helper from which both database handles below are obtained.
	 */
	private MarketDbHelper mMarketDbHelper;
	/**
	 * Shared by the URI methods and the package-name helpers. The helpers reopen these handles
	 * when they are null, and addDownload, deleteDownload, addUpdate, deleteUpdate and
	 * setUpdateIgnored fill mReadableDb with a writable database.
	 */
	private SQLiteDatabase mReadableDb;
	private SQLiteDatabase mWritableDb;

	/**
	 * Flag to signal if MarketProvider have to notify ContentResolver when data
	 * changes occurred
	 */
	private volatile boolean mNotifyChange;

	/**
	 * Opens both databases eagerly. Returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		// by default tell ContentResolver to notify our observers on changes
		mNotifyChange = true;
		mMarketDbHelper = MarketDbHelper.getInstance(getContext());
		mReadableDb = mMarketDbHelper.getReadableDatabase();
		mWritableDb = mMarketDbHelper.getWritableDatabase();
		return true;
	}

	/**
	 * Maps the matched code to one of the four MIME strings and throws on any other URI.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			type = URI_MIME_DOWNLOAD;
			break;
		case URI_CODE_DOWNLOAD_ID:
			type = URI_ITEM_MIME_DOWNLOAD;
			break;
		case URI_CODE_UPDATE:
			type = URI_MIME_UPDATE;
			break;
		case URI_CODE_UPDATE_ID:
			type = URI_ITEM_MIME_UPDATE;
			break;
		default:
			Log.e(TAG, "Unknown URI:" + uri);
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}

		return type;
	}

	/**
	 * Only the plain download URI is accepted. An id URI or any update_tab URI throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = null;
		Uri baseUri = null;
		long id;
		Uri insertedUri = null;

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			table = "download";
			baseUri = Download.CONTENT_URI;
			break;
		default:
			Log.e(TAG, "Unknown URI:" + uri);
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}

		// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
		id = mWritableDb.insert(table, null, values);

		// On success, the returned URI is Download.CONTENT_URI with the new row id appended; for
		// example, row 42 becomes ".../42". On failure the method returns null.
		if (id != -1) {
			insertedUri = ContentUris.withAppendedId(baseUri, id);
		}

		// Stays false while applyBatch is running, so batched inserts do not notify one by one.
		// Otherwise, observers are notified even when the insert returned -1.
		if (mNotifyChange) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}

		return insertedUri;
	}

	/**
	 * The first switch resolves the table and id column and rejects unknown URIs. The second
	 * switch performs the delete, so no URI reaches the database unvalidated by the matcher.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = null;
		String idColumnName = null;
		int rowsAffected = 0;

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			table = "download";
			break;
		case URI_CODE_DOWNLOAD_ID:
			table = "download";
			idColumnName = "_id";
			break;
		default:
			Log.e(TAG, "Unknown URI:" + uri);
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			rowsAffected = mWritableDb.delete(table, selection, selectionArgs);
			break;
		case URI_CODE_DOWNLOAD_ID:
            // For "download/7" with the selection "state=?", the WHERE clause becomes "_id=7 AND
            // (state=?)". The parentheses keep an OR in the caller's selection from escaping the
            // id condition. selectionArgs bind only the placeholders in the caller's selection.
            rowsAffected = mWritableDb.delete(table, idColumnName + "=" + uri.getLastPathSegment()
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
		default:
			break;
		}

		// Observers are notified even when zero rows were deleted, unless a batch has switched
		// notification off.
		if (mNotifyChange) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}

		return rowsAffected;
	}

	/**
	 * All four URI codes are readable here, including update_tab. Queries never send change
	 * notifications.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = null;
		String idColumnName = null;

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			table = "download";
			break;
		case URI_CODE_DOWNLOAD_ID:
			table = "download";
			idColumnName = "_id";
			break;
		case URI_CODE_UPDATE:
			table = "update_tab";
			break;
		case URI_CODE_UPDATE_ID:
			table = "update_tab";
			idColumnName = "_id";
			break;
		default:
			Log.e(TAG, "Unknown URI:" + uri);
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}

		// appendWhere places the id condition in the builder, and the builder ANDs it with the
		// caller's selection when the query runs.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			qb.setTables(table);
			break;
		case URI_CODE_DOWNLOAD_ID:
			qb.setTables(table);
			qb.appendWhere(idColumnName + "=" + uri.getLastPathSegment());
			break;
		case URI_CODE_UPDATE:
			qb.setTables(table);
			break;
		case URI_CODE_UPDATE_ID:
			qb.setTables(table);
			qb.appendWhere(idColumnName + "=" + uri.getLastPathSegment());
			break;
		default:
			break;
		}

		// No grouping or having clause is used. The caller's projection, selection, arguments and
		// sort order pass through unchanged.
		return qb.query(mReadableDb, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Same two-step structure as delete: validate and resolve the table first, then write. Only
	 * download URIs are allowed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table = null;
		String idColumnName = null;
		int rowsAffected = 0;

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
			table = "download";
			break;
		case URI_CODE_DOWNLOAD_ID:
			table = "download";
			idColumnName = "_id";
			break;
		default:
			Log.e(TAG, "Unknown URI:" + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		switch (mUriMatcher.match(uri)) {
		case URI_CODE_DOWNLOAD:
           	rowsAffected = mWritableDb.update(table, values, selection, selectionArgs);
			break;
		case URI_CODE_DOWNLOAD_ID:
			// Builds the same "_id=<id> AND (selection)" clause as delete, so an id URI can update
			// at most the row with that id.
			rowsAffected = mWritableDb.update(table, values, idColumnName + "="
					+ uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")")
							: ""), selectionArgs);
	    	break;
		default:
			break;
		}

		if (mNotifyChange) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}

		return rowsAffected;
	}

	/**
	 * Each operation in the list is dispatched by super.applyBatch to this provider's insert,
	 * update or delete. A null or empty list returns null without opening a transaction.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		ContentProviderResult[] results = null;

		// The distinct URIs are collected first so that each one is notified once. For example,
		// three inserts on "download" and one update on "download/5" produce two notifications.
		if (operations != null && !operations.isEmpty()) {
			Set<Uri> affectedUris = new HashSet<Uri>();

			Iterator<ContentProviderOperation> iter = operations.iterator();
			while (iter.hasNext()) {
				ContentProviderOperation operation = iter.next();
				affectedUris.add(operation.getUri());
			}

			// Turned off before any operation runs, so the per-call notifyChange in insert, update
			// and delete is skipped during the batch.
			mNotifyChange = false;

			// Every operation writes through mWritableDb, so all of them join this transaction. If
			// any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
			// the whole batch back.
			mWritableDb.beginTransaction();

			try {
				results = super.applyBatch(operations);
				mWritableDb.setTransactionSuccessful();
			} finally {
				// The finally block runs on failure as well. Notification is restored and
				// observers are notified of every collected URI even after a rollback, and then
				// the exception propagates to the caller.
				mWritableDb.endTransaction();
				mNotifyChange = true;

				Iterator<Uri> iterUri = affectedUris.iterator();
				while (iterUri.hasNext()) {
					Uri uri = iterUri.next();
					getContext().getContentResolver().notifyChange(uri, null,
							false);
				}
			}
		}

		return results;
	}
	
	/**
	 * 新增或更新一条数据到下载表中，以packageName为判断依据
	 * 
	 * @param app
	 */
	public void addDownload(App app) {
		// 插入数据
		Object[] bindArgs = { app.getAppId(),
				app.getPackageName(),
				app.getDownloadStatus(), 
				app.getDownloadSize(), 
				app.getApk(),
				app.getTpApk(), 
				app.getRealApkURL(),
				app.getDownLoadPercent(), 
				app.getIcon(), 
				app.getTpIcon(),
				app.getIconPath(), 
				app.getName(), 
				app.getInstallStatus(),
				app.getRank(), 
				app.getSize(), 
				app.getUpdateTime(),
				app.getVersionCode(), 
				app.getVersionName(), 
				app.getDownloadTime() };

		// Each handle is reopened independently, so a null in either field does not stop the
		// method.
		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}

			// Upsert keyed by package_name. When no row exists, all 19 values are inserted in the
			// same order as the column list. Otherwise, only status, percent and downloaded size
			// change, and every other column keeps its first stored value.
			if (!isExistsInDownload(app.getPackageName(), mReadableDb)) {
				mWritableDb
						.execSQL(
								"insert into download(id, package_name, download_status, downloadsize, apk, tpapk, realapkurl, download_percent, icon, tpicon, icon_path, name, install_status, rank, size, update_time, version_code, version_name, download_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
								bindArgs);
			} else {
				// The order matches the SET clause (download_status, download_percent,
				// downloadsize), with the package name last for the WHERE clause.
				Object[] args = { app.getDownloadStatus(),
						app.getDownLoadPercent(), app.getDownloadSize(),
						app.getPackageName() };
				mWritableDb
						.execSQL(
								"update download set download_status=?, download_percent=?, downloadsize=? where package_name =?;",
								args);
			}

		} catch (Exception e) {
			// Every failure, including one from the existence check, is logged and swallowed, so
			// the caller gets no signal. These direct writes never call notifyChange.
			Log.e("torvaTix", "addDownload error:" + e.getMessage());
		}
	}

	/**
	 * 删除下载表里的一条数据，以packageName为判断依据
	 * 
	 * @param packageName
	 */
	public void deleteDownload(Long appId, String packageName) {
		// Deletes every row with this package name. Rows are matched by package name only.
		Object[] args = { packageName };
		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			// The existence check runs on mReadableDb, and then the delete runs on mWritableDb.
			if (isExistsInDownload(packageName, mReadableDb)) {
				mWritableDb.execSQL(
						"delete from download where package_name =?;", args);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, as in the other helpers.
			Log.e("torvaTix", "delete Download error:" + e.getMessage());
		}
	}

	/**
	 * 通过packageName查询下载表里是否有这条数据，若有，返回true，否则，返回false
	 * 
	 * @param packName
	 */
	private boolean isExistsInDownload(String packName, SQLiteDatabase db) {
		// Asks only for _id under package_name=?. The loop stops at the first row, so the result
		// is true for one or many matches and false for none.
		boolean exists = false;
		String[] columns = { "_id" };
		String selection = "package_name=?";
		String[] selectionArgs = { packName };
		Cursor c = db.query("download", columns, selection,
				selectionArgs, null, null, null);
		while (c.moveToNext()) {
			exists = true;
			break;
		}
		// The cursor is closed before returning. An exception from the query itself reaches the
		// caller's catch block.
		c.close();
		return exists;
	}

	/**
	 * 通过packageName查询更新表里是否有这条数据，若有，返回true，否则，返回false
	 * 
	 * @param packName
	 */
	private boolean isExistsInUpdate(String packName, SQLiteDatabase db) {
		// Same check as isExistsInDownload, but against update_tab.
		boolean exists = false;
		String[] columns = { "_id" };
		String selection = "package_name=?";
		String[] selectionArgs = { packName };
		Cursor c = db.query("update_tab", columns, selection,
				selectionArgs, null, null, null);
		while (c.moveToNext()) {
			exists = true;
			break;
		}
		c.close();
		return exists;
	}

	/**
	 * 更新下载表里的下载大小，并以packageName为判断依据
	 * 
	 * @param position
	 * @param percent
	 * @param packageName
	 */
	public void updateDownloadSize(long position, int percent,
			String packageName) {
		// No existence check is made: when no row has this package name, the UPDATE simply changes
		// nothing. The value of position is written to downloadsize and percent to
		// download_percent.
		try {
			Object[] args = { position, percent, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb
					.execSQL(
							"update download set downloadsize=?, download_percent=? where package_name=?",
							args);
		} catch (Exception e) {
			Log.e("torvaTix", "updateDownloadPosition error:" + e.getMessage());
		}
	}

	/**
	 * 更新下载表下载的真实URL，并以packageName为判断依据
	 * 
	 * @param realUrl
	 * @param packageName
	 */
	public void updateRealApkURL(String realUrl, String packageName) {
		// Stores the resolved APK URL on the download row or rows with this package name.
		try {
			Object[] args = { realUrl, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb.execSQL(
					"update download set realapkurl=? where package_name=?",
					args);
		} catch (Exception e) {
			Log.e("torvaTix", "updateRealApkURL error:" + e.getMessage());
		}
	}

	/**
	 * 更新更新表下载的真实URL，并以packageName为判断依据
	 * 
	 * @param realUrl
	 * @param packageName
	 */
	public void updateUpdateRealApkURL(String realUrl, String packageName) {
		// Same as updateRealApkURL, but writes to update_tab.
		try {
			Object[] args = { realUrl, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb.execSQL(
					"update update_tab set realapkurl=? where package_name=?",
					args);
		} catch (Exception e) {
			Log.e("torvaTix", "updateDownloadPosition error:" + e.getMessage());
		}
	}

	/**
	 * 更新更新表里的更新大小，并以packageName为判断依据
	 * 
	 * @param position
	 * @param percent
	 * @param packageName
	 */
	public void updateUpdateSize(long position, int percent, String packageName) {
		// The value of position is written to update_size and percent to update_percent, on
		// update_tab rows with this package name.
		try {
			Object[] args = { position, percent, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb
					.execSQL(
							"update update_tab set update_size=?, update_percent=? where package_name=?",
							args);
		} catch (Exception e) {
			Log.e("torvaTix", "updateUpdateSize error:" + e.getMessage());
		}
	}

	/**
	 * 设置下载表里数据的下载状态，并以packageName为判断依据
	 * 
	 * @param status
	 * @param packageName
	 */
	public void setDownloadStatus(int status, String packageName) {
		// Writes the status code as given, with no range check. A value of 6 hides the row from
		// getDownLoadListOrderbyDownloadStatus.
		try {
			Object[] args = { status, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb.execSQL(
					"update download set download_status=? where package_name=?",
					args);
		} catch (Exception e) {
			Log.e("torvaTix", "setDownloadStatus error:" + e.getMessage());
		}
	}

	/**
	 * 设置更新表里数据的更新状态，并以packageName为判断依据
	 * 
	 * @param status
	 * @param packageName
	 */
	public void setUpdateStatus(int status, String packageName) {
		// Writes update_status, which sets the order of getUpdateListOrderbyUpdateStatus.
		try {
			Object[] args = { status, packageName };
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			mWritableDb
					.execSQL(
							"update update_tab set update_status=? where package_name=?",
							args);
		} catch (Exception e) {
			Log.e("torvaTix", "setUpdateStatus error:" + e.getMessage());
		}
	}

	/**
	 * 取得下载列表里所有数据，并按下载状态排序，下载状态为6时不取出
	 */
	public ArrayList<App> getDownLoadListOrderbyDownloadStatus() {
		// Returns null if the handle or query fails before the list exists, or if the cursor is
		// null. Returns an empty list when no rows match. If a row fails mid-loop, the cursor is
		// closed, the error is logged, and the rows read so far are returned.
		ArrayList<App> downloadAppList = null;
		App app = null;

		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getReadableDatabase();
			}

			// Rows whose download_status is 6 are excluded, and the rest are sorted ascending by
			// status. For example, stored statuses 3, 1, 6 and 2 come back as 1, 2 and 3.
			Cursor cursor = mReadableDb.query("download", null,
					"download_status != 6", null, null, null,
					"download_status");// 取出数据
			if (null == cursor) {
				return downloadAppList;
			}
			downloadAppList = new ArrayList<App>();
			try {
				while (cursor.moveToNext()) {
					// Reads the "id" column, the app id stored by addDownload, not the table's
					// "_id" row key.
					Long appId = cursor.getLong(cursor
							.getColumnIndex("id"));
					int downloadStatus = cursor.getInt(cursor
							.getColumnIndex("download_status"));
					Long downloadsize = cursor.getLong(cursor
							.getColumnIndex("downloadsize"));
					String packageName = cursor.getString(cursor
							.getColumnIndex("package_name"));
					String apk = cursor.getString(cursor
							.getColumnIndex("apk"));
					String tpApk = cursor.getString(cursor
							.getColumnIndex("tpapk"));
					int downLoadPercent = cursor.getInt(cursor
							.getColumnIndex("download_percent"));

					String icon = cursor.getString(cursor
							.getColumnIndex("icon"));
					String tpIcon = cursor.getString(cursor
							.getColumnIndex("tpicon"));
					String iconPath = cursor.getString(cursor
							.getColumnIndex("icon_path"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					int status = cursor.getInt(cursor
							.getColumnIndex("install_status"));

					int rank = cursor.getInt(cursor
							.getColumnIndex("rank"));
					long size = cursor.getLong(cursor
							.getColumnIndex("size"));
					long update_time = cursor.getLong(cursor
							.getColumnIndex("update_time"));
					String version_code = cursor.getString(cursor
							.getColumnIndex("version_code"));
					String version_name = cursor.getString(cursor
							.getColumnIndex("version_name"));
					// download_time is read as a long and cast to int, which keeps only its low 32
					// bits.
					int download_time = (int) cursor.getLong(cursor
							.getColumnIndex("download_time"));

					// A new App is built for each row, so the list holds independent objects.
					app = new App();

					app.setAppId(appId);
					app.setDownloadStatus(downloadStatus);
					app.setDownloadSize(downloadsize);
					app.setPackageName(packageName);
					app.setApk(apk);
					app.setTpApk(tpApk);
					app.setDownLoadPercent(downLoadPercent);

					app.setIcon(icon);
					app.setTpIcon(tpIcon);
					app.setIconPath(iconPath);
					app.setName(name);
					app.setInstallStatus(status);

					app.setRank(rank);
					app.setSize(size);
					app.setUpdateTime(update_time);
					app.setVersionCode(version_code);
					app.setVersionName(version_name);
					app.setDownloadTime(download_time);
					downloadAppList.add(app);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("torvaTix", "getDownLoadList error:" + e.getMessage());
		}
		return downloadAppList;
	}

	/**
	 * 取得更新列表里所有数据，并按更新状态排序
	 */
	public ArrayList<AppUpdateInfo> getUpdateListOrderbyUpdateStatus() {
		// Same null, empty and partial-result behaviour as the download list. Ignored rows are
		// included, and rows are sorted by update_status ascending.
		ArrayList<AppUpdateInfo> updateAppList = null;
		AppUpdateInfo app = null;

		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getReadableDatabase();
			}

			Cursor cursor = mReadableDb.query("update_tab", null, null,
					null, null, null, "update_status asc");// 取出数据
			if (null == cursor) {
				return updateAppList;
			}
			updateAppList = new ArrayList<AppUpdateInfo>();
			try {
				while (cursor.moveToNext()) {
					Long appId = cursor.getLong(cursor
							.getColumnIndex("id"));
					int updateStatus = cursor.getInt(cursor
							.getColumnIndex("update_status"));
					Long updatesize = cursor.getLong(cursor
							.getColumnIndex("update_size"));
					String packageName = cursor.getString(cursor
							.getColumnIndex("package_name"));
					String apk = cursor.getString(cursor
							.getColumnIndex("apk"));
					String tpApk = cursor.getString(cursor
							.getColumnIndex("tpapk"));
					int updatePercent = cursor.getInt(cursor
							.getColumnIndex("update_percent"));

					String icon = cursor.getString(cursor
							.getColumnIndex("icon"));
					String tpIcon = cursor.getString(cursor
							.getColumnIndex("tpicon"));
					String iconPath = cursor.getString(cursor
							.getColumnIndex("icon_path"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					// The ignore flag comes back as the int stored by setUpdateIgnored or
					// addUpdate.
					int isIgnored = cursor.getInt(cursor
							.getColumnIndex("is_ignored"));

					int rank = cursor.getInt(cursor
							.getColumnIndex("rank"));
					long size = cursor.getLong(cursor
							.getColumnIndex("size"));
					long update_time = cursor.getLong(cursor
							.getColumnIndex("update_time"));
					String version_code = cursor.getString(cursor
							.getColumnIndex("version_code"));
					String version_name = cursor.getString(cursor
							.getColumnIndex("version_name"));
					// The previous version columns fill the old-version fields of AppUpdateInfo.
					String old_version_code = cursor.getString(cursor
							.getColumnIndex("version_old_code"));
					String old_version_name = cursor.getString(cursor
							.getColumnIndex("version_old_name"));
					int download_time = (int) cursor.getLong(cursor
							.getColumnIndex("download_time"));

					app = new AppUpdateInfo();

					app.setAppId(appId);
					app.setUpdateStatus(updateStatus);
					app.setUpdateSize(updatesize);
					app.setPackageName(packageName);
					app.setApk(apk);
					app.setTpApk(tpApk);
					app.setUpdatePercent(updatePercent);

					app.setIcon(icon);
					app.setTpIcon(tpIcon);
					app.setIconPath(iconPath);
					app.setName(name);
					app.setIsIgnored(isIgnored);

					app.setRank(rank);
					app.setSize(size);
					app.setUpdateTime(update_time);
					app.setVersionCode(version_code);
					app.setVersionName(version_name);
					app.setOldVerionCode(old_version_code);
					app.setOldVerionName(old_version_name);
					app.setDownloadTime(download_time);
					updateAppList.add(app);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("torvaTix", "getDownLoadList error:" + e.getMessage());
		}

		return updateAppList;
	}

	/**
	 * 新增或修改更新表里的数据，并以packageName为判断依据
	 * 
	 * @param appUpdateInfo
	 */
	public void addUpdate(AppUpdateInfo appUpdateInfo) {
		// Holds 21 values, in the same order as the 21 columns of the insert statement below.
		Object[] bindArgs_insert = { appUpdateInfo.getAppId(),
				appUpdateInfo.getPackageName(),
				appUpdateInfo.getUpdateStatus(), 
				appUpdateInfo.getUpdateSize(), 
				appUpdateInfo.getApk(),
				appUpdateInfo.getTpApk(), 
				appUpdateInfo.getRealApkURL(),
				appUpdateInfo.getUpdatePercent(), 
				appUpdateInfo.getIcon(), 
				appUpdateInfo.getTpIcon(),
				appUpdateInfo.getIconPath(), 
				appUpdateInfo.getName(),
				appUpdateInfo.getIsIgnored(), 
				appUpdateInfo.getRank(), 
				appUpdateInfo.getSize(), 
				appUpdateInfo.getUpdateTime(),
				appUpdateInfo.getVersionCode(), 
				appUpdateInfo.getVersionName(), 
				appUpdateInfo.getOldVerionCode(), 
				appUpdateInfo.getOldVerionName(),
				appUpdateInfo.getDownloadTime() };

		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}

			// Upsert keyed by package_name: insert the full row when it is absent, otherwise
			// refresh it.
			if (!isExistsInUpdate(appUpdateInfo.getPackageName(), mReadableDb)) {
				mWritableDb
						.execSQL(
								"insert into update_tab (id, package_name, update_status, update_size, apk, tpapk, realapkurl, update_percent, icon, tpicon, icon_path, name, is_ignored, rank, size, update_time, version_code, version_name, version_old_code, version_old_name, download_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
								bindArgs_insert);
			} else {
				// The refresh rewrites id and the descriptive columns but leaves update_status,
				// update_size, update_percent and is_ignored untouched. Re-adding a known app
				// therefore keeps its progress and ignore flag. The final value binds the package
				// name for the WHERE clause.
				Object[] bindArgs_update = { appUpdateInfo.getAppId(),
						appUpdateInfo.getApk(), appUpdateInfo.getTpApk(),
						appUpdateInfo.getRealApkURL(),
						appUpdateInfo.getIcon(), appUpdateInfo.getTpIcon(),
						appUpdateInfo.getIconPath(), appUpdateInfo.getName(),
						appUpdateInfo.getRank(), appUpdateInfo.getSize(),
						appUpdateInfo.getUpdateTime(),
						appUpdateInfo.getVersionCode(),
						appUpdateInfo.getVersionName(),
						appUpdateInfo.getOldVerionCode(),
						appUpdateInfo.getOldVerionName(),
						appUpdateInfo.getDownloadTime(),
						appUpdateInfo.getPackageName() };
				mWritableDb
						.execSQL(
								"update update_tab set id=?, apk=?, tpapk=?, realapkurl=?, icon=?, tpicon=?, icon_path=?, name=?, rank=?, size=?, update_time=?, version_code=?, version_name=?, version_old_code=?, version_old_name=?, download_time=? where package_name =?;",
								bindArgs_update);
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, and no observer is notified.
			Log.e("torvaTix", "addUpdate error:" + e.getMessage());
		}
	}

	/**
	 * 删除更新表里的一条数据，并以packageName为判断依据
	 * 
	 * @param packageName
	 */
	public void deleteUpdate(String packageName) {
		// Removes every update_tab row with this package name, and only after the existence check
		// finds at least one.
		Object[] args = { packageName };
		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (isExistsInUpdate(packageName, mReadableDb)) {
				mWritableDb.execSQL(
						"delete from update_tab where package_name =?;", args);
			}
		} catch (Exception e) {
			Log.e("torvaTix", " deleteUpdate error:" + e.getMessage());
		}
	}

	/**
	 * 设置更新表里数据是否忽略，并以packageName为判断依据
	 * 
	 * @param ignored
	 * @param packageName
	 */
	public void setUpdateIgnored(int ignored, String packageName) {
		// Writes the ignored value as given, and only when a row for the package exists.
		// getUpdateListOrderbyUpdateStatus reads it back from is_ignored.
		Object[] args = { ignored, packageName };
		try {
			if (null == mReadableDb) {
				mReadableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (null == mWritableDb) {
				mWritableDb = MarketDbHelper.getInstance(getContext())
						.getWritableDatabase();
			}
			if (isExistsInUpdate(packageName, mReadableDb)) {
				mWritableDb
						.execSQL(
								"update update_tab set is_ignored=? where package_name=?",
								args);
			}
		} catch (Exception e) {
			Log.e("torvaTix", " setUpdateIgnored error:" + e.getMessage());
		}
	}
}
