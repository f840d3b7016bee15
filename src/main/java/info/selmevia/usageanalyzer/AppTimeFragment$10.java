package info.selmevia.usageanalyzer;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.widget.TextView;

/**
 * Receives one package's size stats and, on success, caches and shows its formatted sizes.
 */
class AppTimeFragment$10 extends IPackageStatsObserver.Stub {
    TextView cacheSizeView;
    TextView totalSizeView;

    @Override
    public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
        long cacheSize = packageStats.cacheSize;
        final long codeSize = packageStats.codeSize;
        final long dataSize = packageStats.dataSize;
        // A failed query leaves the cache and both views untouched.
        if (succeeded) {
            try {
                final CacheSizeInfo cacheSizeInfo = new CacheSizeInfo();
                cacheSizeInfo.size = SizeFormatter.format(cacheSize, 2);
                SizeFormatter.format(codeSize, 2);
                SizeFormatter.format(dataSize, 2);
                // Cached before the views update, so the entry is kept whatever the views do.
                AppSizeCache.sizeInfoByPackage.put(packageStats.packageName, cacheSizeInfo);
                // This callback comes on a binder thread; the views are set on their own thread.
                this.cacheSizeView.post(new Runnable() {
                    @Override
                    public void run() {
                        cacheSizeView.setText(cacheSizeInfo.size);
                        // Total size shown is code plus data
                        totalSizeView.setText(SizeFormatter.format(codeSize + dataSize, 2));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
