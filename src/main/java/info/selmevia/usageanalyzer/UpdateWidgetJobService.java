/*
 * Scheduled job that reloads settings and refreshes every widget when widget updates are enabled
 * and the full app was bought.
 */
package info.selmevia.usageanalyzer;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateWidgetJobService extends JobService {

    private Context context = this;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            if (AppUtils.isWidgetUpdateEnabled()) {
                // Settings are reloaded first so that buyFullAppDefault reflects the stored
                // values.
                AppSettings.getInstance(context).loadSettings();

                if (AppSettings.buyFullAppDefault) {
                    BGService.updateAllWidgets(context, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The work finishes synchronously, so false tells the scheduler the job is complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }
}
