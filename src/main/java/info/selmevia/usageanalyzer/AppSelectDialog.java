/*
 * Dialog fragment that asks the package manager for every activity handling MAIN with the LAUNCHER
 * category. It loads each activity's label and shows the labels as a list sorted without regard to
 * case. The title is passed to newInstance and read back in onCreateDialog from the fragment
 * arguments.
 */
package info.selmevia.usageanalyzer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the launchable apps by label to pick one for a reminder.
 */
public class AppSelectDialog extends DialogFragment {

    /**
     * The title is stored in the arguments Bundle, so it survives a recreated fragment;
     * onCreateDialog reads it with requireArguments.
     */
    public static AppSelectDialog newInstance(String title) {
        AppSelectDialog dialog = new AppSelectDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PackageManager pm = requireActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns one entry per launcher activity, so an app with two launcher activities is
        // listed twice.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        String[] labels = new String[apps.size()];
        for (int i = 0; i != apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(pm).toString();
        }
        // Sorts ignoring case, e.g. "apple" comes before "Banana".
        Arrays.sort(labels, String.CASE_INSENSITIVE_ORDER);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString("title"))
                .setItems(labels, null)
                .create();
    }
}
