/*
 * Bottom sheet dialog that blurs or dims what lies behind it while shown. show lets the parent
 * display the window first, then on API 31 and later sets a 15 pixel background blur, otherwise a
 * 0.4 dim, and on every level adds the blur-behind flag and a transparent window background.
 * dismiss clears the blur radius before the parent tears the dialog down.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BlurBottomSheetDialog extends BottomSheetDialog {
    public BlurBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        // setBackgroundBlurRadius exists only from API 31, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundBlurRadius(0);
            }
        }
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.setBackgroundBlurRadius(15);
            } else {
                window.setDimAmount(0.4f);
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
