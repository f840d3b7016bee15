/*
 * Shows the permissions that one installed package requests, chosen by the "packageName" extra,
 * with each one's granted state and a dangerous mark. onCreate reads the extras and loads the
 * app's label and package components. Only when both load does it set the action bar, inflate the
 * layout and fill the list; otherwise it finishes at once. populateList keeps only platform
 * permissions, shortens their names, sorts them and hands them to the adapter. It also writes the
 * app name, icon and a granted-count subtitle into the toolbar. start opens this screen for a
 * given package.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppPermissionActivity extends BannerAdActivity2 {
    private Context context = this;
    private String packageName = "";
    /**
     * Supplies requestedPermissions, requestedPermissionsFlags and targetSdkVersion. It is
     * non-null whenever the list is built, because readIntentExtras returns false without it.
     */
    private PackageComponents packageInfo;
    private AppInfo2 appLabel;
    private ListView permissionList;
    private TextView emptyText;
    private Toolbar toolbar;
    /**
     * Rebuilt by populateList and handed to the adapter, which keeps a reference to this same
     * list.
     */
    private ArrayList<ToggleState> permissionItems = new ArrayList<>();
    private PermissionAdapter adapter;

    private void setupContentView() {
        // The layout must be set before populateList looks up the list, the empty view and the
        // toolbar.
        this.setContentView(R.layout.activity_single_app_permission_group);

        // populate list
        this.populateList();
    }

    // package name
    private boolean readIntentExtras() {
        // Returns true only when the package is installed and both its label and components load.
        // Any exception along the way yields false, and onCreate then finishes the screen.
        try {
            Intent intent = this.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    this.packageName = extras.getString("packageName");
                    if (AppUtils.isPackageInstalled(this.context, this.packageName)) {
                        this.appLabel = AppUtils.loadAppInfo(this.context, this.packageName);
                        this.packageInfo = AppUtils.getPackageComponents(this.context, this.packageName);

                        if (this.appLabel != null && this.packageInfo != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void onBeforeCreate() {
    }

    private void setupActionBar() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            this.setTitle(this.getString(R.string.permissions));
        }
    }

    private void populateList() {
        // Views are wired first, so the empty text is set up even if no items get built.
        this.permissionList = (ListView) this.findViewById(R.id.lvPermission);
        this.emptyText = (TextView) this.findViewById(R.id.emptyView);
        this.emptyText.setText(this.context.getString(R.string.no_permission));
        this.permissionList.setEmptyView(this.emptyText);

        if (this.packageInfo != null && this.appLabel != null) {
            this.permissionItems = new ArrayList<>();
            int granted = 0;
            // requestedPermissions and requestedPermissionsFlags are read with the same index, so
            // the flags must be at least as long. Only entries starting with "android.permission."
            // are listed. granted counts the listed entries whose flags entry has bit value 2 set.
            for (int i = 0; i != this.packageInfo.requestedPermissions.length; i++) {
                ToggleState state = new ToggleState();
                state.label = this.packageInfo.requestedPermissions[i];
                // checked is computed for every entry, but it only counts toward granted after the
                // prefix test below.
                state.checked = (this.packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                // Permissions without the platform prefix are dropped and count toward neither
                // granted nor the listed total.
                if (state.label.startsWith("android.permission.")) {
                    if (state.checked) {
                        granted++;
                    }

                    // The item keeps the shortened label. isDangerousPermission is given that
                    // short form here, and the adapter calls it again on the same form.
                    state.label = AppUtils.getShortPermissionName(this.context, state.label);
                    state.dangerous = AppUtils.isDangerousPermission(state.label);
                    this.permissionItems.add(state);
                }
            }

            // Sort order: dangerous first, then checked before unchecked, then by label.
            // For example, an unchecked dangerous item sorts above a checked ordinary one.
            Collections.sort(this.permissionItems, new Comparator<ToggleState>() {
                @Override
                public int compare(ToggleState lhs, ToggleState rhs) {
                    if (lhs.dangerous && !rhs.dangerous) {
                        return -1;
                    } else if (!lhs.dangerous && rhs.dangerous) {
                        return 1;
                    } else {
                        if (lhs.checked && !rhs.checked) {
                            return -1;
                        } else if (!lhs.checked && rhs.checked) {
                            return 1;
                        } else {
                            // When both flags tie, the order falls back to String.compareTo, which
                            // is case-sensitive.
                            return lhs.label.compareTo(rhs.label);
                        }
                    }
                }
            });

            // The sorted list is passed by reference, so the adapter draws rows from exactly this
            // order.
            this.adapter = new PermissionAdapter(this.context, R.layout.dialog_permission_list_row, this.permissionItems, this.packageInfo);
            this.permissionList.setAdapter(adapter);

            // update toolbar
            this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            this.toolbar.setTitle(this.context.getString(R.string.permissions));

            // tvTitle and logo are null-checked, but tvSubtitle is used directly, so the toolbar
            // layout must contain R.id.tvSubtitle.
            TextView tvTitle = (TextView) this.toolbar.findViewById(R.id.tvTitle);
            TextView tvSubtitle = (TextView) this.toolbar.findViewById(R.id.tvSubtitle);
            ImageView image = (ImageView) this.toolbar.findViewById(R.id.logo);

            if (tvTitle != null) {
                tvTitle.setText(this.appLabel.appName);
            }

            // Below 23 the subtitle names the old permission model. Otherwise it shows granted
            // over listed, e.g. "Permissions: 4 / 10".
            if (this.packageInfo.targetSdkVersion < Build.VERSION_CODES.M) {
                tvSubtitle.setText(this.context.getString(R.string.old_permission_model) + ",  " +
                        this.context.getString(R.string.target_sdk) + ": " + this.packageInfo.targetSdkVersion);
            } else {
                tvSubtitle.setText(this.context.getString(R.string.permissions) + ": " + granted + " / " + this.permissionItems.size() + ",  " +
                                this.context.getString(R.string.target_sdk) + ": " + this.packageInfo.targetSdkVersion);
            }

            if (image != null) {
                image.setImageDrawable(AppUtils.getAppIcon(this.context, this.packageName));
            }

            // The title color is set last, after the title text and the custom views are filled.
            this.toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Caches a permission row's name view, status image and holder layout, found once per view.
     */
    static class PermissionRowHolder {
        public TextView nameView;
        public ImageView statusIcon;
        public LinearLayout holder;

        public PermissionRowHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.tvName);
            this.statusIcon = (ImageView) view.findViewById(R.id.image);
            this.holder = (LinearLayout) view.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Static, so it carries its own items and packageInfo. Rows are drawn from items, the same
     * list given to super, and the package's targetSdkVersion decides which status icons apply.
     */
    public static class PermissionAdapter extends ArrayAdapter<ToggleState> {
        Context context;
        int layoutRes;
        private final ArrayList<ToggleState> items;
        private final PackageComponents packageInfo;

        public PermissionAdapter(Context context, int layoutResource, ArrayList<ToggleState> items, PackageComponents packageInfo) {
            super(context, layoutResource, items);

            this.context = context;
            this.layoutRes = layoutResource;
            this.items = items;
            this.packageInfo = packageInfo;
        }

        @Override
        public int getCount() {
            if (this.items == null) {
                return 0;
            } else {
                return this.items.size();
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows use StorageFragment.PermissionViewHolder, whose nameView, imageView and
            // holderLayout fields are set below. A recycled view must already carry that holder
            // type in its tag.
            StorageFragment.PermissionViewHolder viewHolder;
            if (view == null) {
                view = View.inflate(this.getContext(), this.layoutRes, null);
                viewHolder = new StorageFragment.PermissionViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (StorageFragment.PermissionViewHolder) view.getTag();
            }

            ToggleState record = this.items.get(position);
            String permission = record.label;
            // Compared against the shortened label. For this one permission the status icon chosen
            // below is replaced at the end.
            boolean isUsageStats = permission.equals("PACKAGE_USAGE_STATS");

            viewHolder.nameView.setText(AppUtils.getPermissionLabel(this.context, permission));

            boolean dangerousPermission = AppUtils.isDangerousPermission(permission);
            // For targets of 23 and up, the icon and background follow the granted flag, with
            // separate text colors for dangerous and ordinary permissions. Older targets always
            // show the old-model icon on white, with the same text colors as an unchecked row.
            if (this.packageInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                if (record.checked) {
                    viewHolder.imageView.setImageResource(R.drawable.ic_permission_granted);
                    viewHolder.holderLayout.setBackgroundColor(Color.WHITE);

                    if (dangerousPermission) {
                        viewHolder.nameView.setTextColor(Color.parseColor("#F44336"));
                    } else {
                        viewHolder.nameView.setTextColor(Color.GRAY);
                    }
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.ic_permission_not_granted);
                    viewHolder.holderLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

                    if (dangerousPermission) {
                        viewHolder.nameView.setTextColor(Color.parseColor("#BF360C"));
                    } else {
                        viewHolder.nameView.setTextColor(Color.LTGRAY);
                    }
                }
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_permission_old_model);
                viewHolder.holderLayout.setBackgroundColor(Color.WHITE);

                if (dangerousPermission) {
                    viewHolder.nameView.setTextColor(Color.parseColor("#BF360C"));
                } else {
                    viewHolder.nameView.setTextColor(Color.LTGRAY);
                }
            }

            // Applied after the branches so it replaces whichever status icon they chose.
            if (isUsageStats) {
                viewHolder.imageView.setImageResource(R.drawable.ic_permission_old_model);
            }

            return (view);
        }
    }

    // static method to start activity
    public static void start(Context context, String packageName) {
        // Does nothing for a null context or a null or empty package name. The name travels as the
        // "packageName" extra that readIntentExtras reads.
        if (context != null) {
            if (packageName != null && !packageName.equals("")) {
                Intent intent = new Intent();
                intent.putExtra("packageName", packageName);
                intent.setClass(context, AppPermissionActivity.class);
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.initActivity(this.context, this);
        this.onBeforeCreate();

        // On failure the activity finishes before inflating any layout or setting up ads.
        if (this.readIntentExtras()) {
            this.setupActionBar();
            this.setupContentView();

            // setup ads
            this.setupAds(this, MainActivity.appKeyOne);
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar Up button closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
