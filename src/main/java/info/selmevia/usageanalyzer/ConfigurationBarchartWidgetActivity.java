/*
 * Sets up a bar chart home screen widget after it is placed. onCreate first marks the result
 * cancelled, loads AppSettings, reads the widget id from the launching intent and then runs
 * configureWidget. That check needs premium plus both usage access signals. If
 * AppSettings.buyFullAppDefault is also set, it queues BarchartWidgetService for the widget and
 * returns RESULT_OK with the id. Otherwise it shows a billing dialog or a toast, and in most of
 * those cases it finishes the activity.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ConfigurationBarchartWidgetActivity extends Activity{
    private Context context = this;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    private void configureWidget(){
        
        // Runs before BGService.usageAccessGranted is read below, so the static flag is tested
        // only after this call.
        BGService.checkUsageAccess(this);
        boolean hasUsageAccess = AppUtils.isUsageAccessGranted(this);
        
        // If premium passes but access fails, the later branches tell two cases apart: the static
        // flag is set but the live check denies access, or the static flag itself is false.
        if (AppUtils.hasPremium() 
                && BGService.usageAccessGranted
                && hasUsageAccess) {
            if (AppSettings.buyFullAppDefault){
                Intent intent = new Intent(ConfigurationBarchartWidgetActivity.this,
                        BarchartWidgetService.class);
                // The queued work gets the id under the plain key "widgetId", while the host
                // result below uses the standard AppWidgetManager extra.
                intent.putExtra("widgetId", appWidgetId);
                BarchartWidgetService.enqueue(this, intent);
                
                // The host needs RESULT_OK and this same id to keep the widget; without it the
                // RESULT_CANCELED from onCreate stands.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } else {
                // In this branch the activity is not finished here, so it stays open behind the
                // dialog.
                if (AppUtils.shouldSetupBilling(this)){
                    AppUtils.showWidgetDialog(this);
                } else{
                    Toast.makeText(this, getString(R.string.premium_feature),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else if(BGService.usageAccessGranted && !hasUsageAccess){
            Toast.makeText(this, getString(R.string.enable_usage_statistics),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if(!BGService.usageAccessGranted){
            Toast.makeText(this, getString(R.string.usage_access_not_enabled_or_not_supported),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    /**
     * With no extras, or no id among them, appWidgetId keeps INVALID_APPWIDGET_ID and the activity
     * is told to finish.
     */
    private void readWidgetId(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // If they gave us an intent without the widget id,
        // just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }
    }
    
    private void loadSettings(){
        AppSettings.getInstance(context).loadSettings();
    }
    
    /**
     * Logs each finish, whether from readWidgetId or configureWidget, then finishes as usual.
     */
    @Override
    public void finish(){
        AppUtils.logDebug(this, "usageAnalyzer", "*** ConfigBarchartWidgetActivity FINISH");
        super.finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is set first, so any exit before a successful setup, such as pressing back,
        // makes the host drop the widget.
        setResult(RESULT_CANCELED);
        
        // Runs before configureWidget, which reads AppSettings.buyFullAppDefault.
        loadSettings();
        
        // Read the widget id.
        readWidgetId();
        
        configureWidget();
    }
    
}
