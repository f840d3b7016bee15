/*
 * Wraps the three PendingIntent factory calls so callers pass their flags once. On API 31 and
 * later each method ORs FLAG_IMMUTABLE into the caller's flags, keeping bits such as
 * FLAG_UPDATE_CURRENT, because apps targeting that level must declare mutability; earlier levels
 * get the flags unchanged.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentFactory {
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The activity variant also passes a null options Bundle.
            return PendingIntent.getActivity(context, requestCode, intent, flag | PendingIntent.FLAG_IMMUTABLE, null);
        }
        return PendingIntent.getActivity(context, requestCode, intent, flag, null);
    }

    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flag | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flag);
    }

    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, requestCode, intent, flag | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(context, requestCode, intent, flag);
    }
}
