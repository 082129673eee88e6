/*
 * Holds a process-wide string cache in an LruCache whose size is counted in characters of the
 * values, and can persist it to a single encrypted file. init must run before any other method,
 * because the map stays null until then. saveToDisk and loadFromDisk each run at most once a
 * minute, with separate timestamps. They do their file work on an AsyncTask while holding the
 * manager's monitor, so they do not interleave with the synchronized accessors. Entries are
 * written as key, separator, value, separator, encrypted with SimpleCrypto under the caller's key,
 * and loading reverses this.
 */
package kr.y2b.pentalk.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

public class CacheManager {
	private static CacheManager mInstance = null;
	public static final synchronized CacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new CacheManager();
		}
		return mInstance;
	}

	// =============================
	// Init
	// =============================

	private LruCache<String, String> map;

	/**
	 * The budget counts characters: with maxCacheSize 1000, values totalling up to 1000 chars fit,
	 * and the least recently used entries are evicted beyond that.
	 */
	public void init(final int maxCacheSize) {
		this.map = new LruCache<String, String>(maxCacheSize) {
			protected int sizeOf(final String key, final String value) {
				return value.length();
			}
		};
	}
	// =============================
	// Serialize
	// =============================
	private long lastSaveTime = 0;
	
	public synchronized String get(final String key) {
		return map.get(key);
	}

	public synchronized void put(final String key, final String value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.evictAll();
	}

	public synchronized int usedEntries() {
		return map.size();
	}

	public synchronized Collection<Map.Entry<String, String>> getAll() {
		// The snapshot is copied into a list so the caller can iterate without holding the lock.
		return new ArrayList<Map.Entry<String, String>>(map.snapshot().entrySet());
	}

	public void saveToDisk(final Context c, final String key) {// 1 min
		long curTime = Calendar.getInstance().getTimeInMillis();
		long gap = 1000 * 60;
		// The first call always passes because lastSaveTime starts at 0. A call 30 s after the
		// last save returns without writing.
		if(curTime - lastSaveTime < gap)
			return;
		
		lastSaveTime = curTime;
		
		final File f = getCacheDir(c);
		final File cacheFile = new File(f, "test");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Locks the same monitor as the synchronized accessors, so the map cannot change
				// while it is serialized.
				synchronized (CacheManager.this) {
					FileOutputStream fos = null;
					boolean errorFlag = true;
					try {
						fos = new FileOutputStream(cacheFile);
						Collection<Map.Entry<String, String>> allData = getAll();
						StringBuilder sb = new StringBuilder();
						for (Map.Entry<String, String> data : allData) {
							sb.append(data.getKey());
							sb.append(":!:");
							// Separators are stripped from values so a value cannot split into
							// extra tokens when loaded.
							sb.append(data.getValue().replaceAll(":!:", ""));
							sb.append(":!:");
						}

						byte[] dataToSave = SimpleCrypto.encrypt(key, sb.toString()).getBytes("UTF-8");
						fos.write(dataToSave);
						// Despite its name, errorFlag ends true on success and false after an
						// exception. The finally block deletes the file when it is false, so a
						// failed write leaves no partial file.
						errorFlag = true;
					} catch (Exception e) {
						e.printStackTrace();
						errorFlag = false;
					} finally {
						try {
							if (fos != null)
								fos.close();

							if (!errorFlag)
								cacheFile.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return errorFlag;
				}
			}
		}.execute();
	}
	
	private long lastLoadTime = 0;

	public void loadFromDisk(final Context c, final String key) {
		long curTime = Calendar.getInstance().getTimeInMillis();
		long gap = 1000 * 60;
		if(curTime - lastLoadTime < gap)
			return;		
		
		lastLoadTime = curTime;
		
		final File f = getCacheDir(c);
		final File cacheFile = new File(f, "test");

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				synchronized (CacheManager.this) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(cacheFile);
						int fileLength = (int) cacheFile.length();
						byte[] b = new byte[fileLength];
						fis.read(b);

						String decryptedString = SimpleCrypto.decrypt(key, new String(b, "UTF-8"));
						String[] tokens = decryptedString.split(":!:");
						
						// Tokens are read in key/value pairs. A trailing odd token is dropped:
						// ["k1","v1","k2"] restores only k1.
						for(int i = 0; i < tokens.length; i += 2) {
							if(i+1 >= tokens.length) break;
							// Loaded pairs are merged into whatever the map already holds and
							// count toward the LRU budget.
							map.put(tokens[i], tokens[i+1]);
						}	

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (fis != null)
								fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			}
		}.execute();
	}
	// =============================
	// Utility
	// =============================

	private File getCacheDir(final Context c) {
		final File f;

		// External storage is used when mounted, otherwise the app's private cache directory. A
		// missing directory is created.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			f = new File(Environment.getExternalStorageDirectory(), "Cache");
		} else {
			f = c.getCacheDir();
		}

		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

}
