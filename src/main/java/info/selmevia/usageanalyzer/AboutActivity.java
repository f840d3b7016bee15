package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    // property
    private Context context = this;

    //init object
    private String versionName = "";
    private TextView tvVersionName, tvLicense, tvPrivacyPolicy, tvBy;

    private void setupViews(){
        setContentView(R.layout.activity_about);
        tvVersionName = findViewById(R.id.tvVersionName);
        tvLicense = findViewById(R.id.tvLicense);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvBy = findViewById(R.id.tvBy);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        tvBy.setText(getString(R.string.copyright_notice, thisYear));
        tvVersionName.setText(versionName);

        String licenseMessage = readLicenseText();

        AppUtils.setupLinkTextView(tvLicense);
        AppUtils.setDialogLink(tvLicense, context.getString(R.string.component_license), licenseMessage, context, 13);

        AppUtils.setupLinkTextView(tvPrivacyPolicy);
        AppUtils.setUrlLink(tvPrivacyPolicy, getString(R.string.privacy_policy_url), context);
    }

    private void setupActionBar(){
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //Change the wording of action bar (ex. title)
        this.setTitle(context.getString(R.string.about));
    }

    /**
     * Any exception from the package lookup is printed and leaves versionName as an empty string,
     * so the label shows nothing rather than failing the screen.
     */
    private void loadVersionName(){
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
    }

    /**
     * Copies the asset one byte at a time into memory and decodes it with
     * ByteArrayOutputStream.toString(), which uses the platform default charset. If reading fails
     * partway, the bytes read so far are still returned. If the asset cannot be opened, the result
     * is empty.
     */
    private String readLicenseText(){
        String s = "";
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open("license.txt");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                int i = inputStream.read();
                while (i != -1) {
                    outputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            s = outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
            s = "";
        }

        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(context, this);

        loadVersionName();
        setupViews();
        setupActionBar();
    }

    // support up navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow arrives as android.R.id.home and simply finishes this screen,
        // returning to whatever started it. Other items go to the superclass.
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
