// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.glob3.mobile.generated.IStorage;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;

/**
 * Downloaded bytes in the SQLite file of that name in the external cache dir (the internal cache dir
 * when there is none), table cache(url TEXT PRIMARY KEY, contents BLOB, expiration INTEGER ms since
 * the epoch).
 */
public class SQLiteStorage_Android extends IStorage {
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS cache "
			+ "(url TEXT PRIMARY KEY, contents BLOB NOT NULL, expiration INTEGER NOT NULL)";

	private final SQLiteDatabase _db;

	public SQLiteStorage_Android(String databaseName, Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null || !dir.exists()) {
			dir = context.getCacheDir();
		}
		_db = SQLiteDatabase.openOrCreateDatabase(new File(dir, databaseName), null);
		_db.execSQL(CREATE_TABLE);
	}

	@Override
	public synchronized Entry read(URL url) {
		if (!_db.isOpen()) {
			return null;
		}
		final Cursor cursor = _db.rawQuery("SELECT contents, expiration FROM cache WHERE url = ?",
				new String[] { url._path });
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new Entry(cursor.getBlob(0), cursor.getLong(1) < System.currentTimeMillis());
		} finally {
			cursor.close();
		}
	}

	@Override
	public synchronized void save(URL url, byte[] contents, TimeInterval timeToExpires) {
		if (!_db.isOpen()) {
			return;
		}
		final long now = System.currentTimeMillis();
		final long ms = timeToExpires.milliseconds();
		final ContentValues values = new ContentValues();
		values.put("url", url._path);
		values.put("contents", contents);
		values.put("expiration", (ms > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + ms);
		_db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public synchronized void close() {
		_db.close();
	}
}
