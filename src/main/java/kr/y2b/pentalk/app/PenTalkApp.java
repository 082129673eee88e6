/*
 * Sets up process-wide singletons once, when the application process starts and before any
 * activity runs: DatabaseManager, TimeUtil, the two memory caches and ActivityStream, in that
 * order. The caches are sized from the device's per-app memory class.
 */
package kr.y2b.pentalk.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import kr.y2b.pentalk.c2dm.ActivityStream;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.util.ImageDownloader;
import kr.y2b.pentalk.util.TimeUtil;

public class PenTalkApp extends Application {
    
    private static final int FIVE_HUNDRED_KB = 500 * 1024;
    
    @Override
    public void onCreate() {
        super.onCreate();

        DatabaseManager.initialize(this);
        TimeUtil.initialize(this);
        initializeCache();
        ActivityStream.initialize(this);
    }

    private void initializeCache() {

        // 메모리 클래스(MB)의 1/16을 캐시 크기로 사용합니다.
        // 아래 코드는 1M = 1,048,576으로 계산을 합니다.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        // Example: a memory class of 32 gives 1,048,576 * 32 / 16 = 2,097,152 bytes, so
        // CacheManager gets min(2,097,152, 512,000) = 512,000 while ImageDownloader gets the full
        // 2,097,152.
        int memoryMaxSize = 1024 * 1024 * memoryClass / 16;

        int maxMemory = Math.min(memoryMaxSize, FIVE_HUNDRED_KB);
        CacheManager.getInstance().init(maxMemory);
        ImageDownloader.getInstance().init(memoryMaxSize);
    }
}
