/*
 * Sets up a pie chart home screen widget when it is added. The work in onCreate runs in this
 * order: cancelled result, AppSettings load, widget id read, then configureWidget. When premium,
 * the static BGService.usageAccessGranted flag and the live AppUtils access check all pass, and
 * buyFullAppDefault is set, it queues an update through PiechartWidgetService.enqueueUpdate. It
 * then returns the widget id with RESULT_OK. The other outcomes show a billing dialog or a toast
 * explaining which access or premium condition failed.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ConfigurationPiechartWidgetActivity extends Activity{
    
    private Context context = this;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    private void configureWidget(){
        
        // Called before the static access flag is tested, so that flag is read after this check.
        BGService.checkUsageAccess(this);
        boolean hasUsageAccess = AppUtils.isUsageAccessGranted(this);
        
        // The else-if branches only separate access problems. A toast names either disabled usage
        // statistics or access that is not enabled or not supported.
        if (AppUtils.hasPremium() 
                && BGService.usageAccessGranted
                && hasUsageAccess) {
            
            if (AppSettings.buyFullAppDefault){
                Intent intent = new Intent(ConfigurationPiechartWidgetActivity.this,
                        PiechartWidgetService.class);
                // The service is given the id under the key "widgetId", a different key from the
                // AppWidgetManager extra used in the result.
                intent.putExtra("widgetId", appWidgetId);
                PiechartWidgetService.enqueueUpdate(ConfigurationPiechartWidgetActivity.this,
                        intent);
                
                // Returning the id with RESULT_OK tells the host the widget is set up and should
                // be kept.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } else {
                // Here the activity is not finished, so it stays open while the widget dialog is
                // shown.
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
     * A missing extras bundle or missing id leaves INVALID_APPWIDGET_ID, which triggers finish.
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
     * Each finish is logged under "usageAnalyzer" before the normal finish.
     */
    @Override
    public void finish(){
        AppUtils.logDebug(this, "usageAnalyzer", "*** ConfigPiechartWidgetActivity FINISH");
        super.finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so leaving early reports cancellation and the host removes the
        // widget.
        setResult(RESULT_CANCELED);
        
        // Settings load before configureWidget reads AppSettings.buyFullAppDefault.
        loadSettings();
        
        // Read the widget id.
        readWidgetId();
        
        configureWidget();
    }
        
}
