/*
 * Collects a birth date through a bottom-sheet dialog, checks it, stores it through AppSettings,
 * and answers age questions from the stored value. showAgeGateDialog wires the month, day and year
 * fields: text watchers move focus forward, key listeners move it back on delete, and the year's
 * Done action and the OK button both run validateAgeInputs. validateAgeInputs either shows an
 * error or hands the date to isValidBirthDate. On success, parseBirthDate turns the date into
 * local-midnight millis, saveBirthDate stores it, and the two callbacks run. isAdult,
 * isOlderThanYears and getAgeInYears read AppSettings.ageCheckBirthdateDefault, where
 * Long.MAX_VALUE means no date is stored, and count whole days with daysBetween against 365-day
 * years.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AgeGate {

    /**
     * True only when the stored birth date lies more than getMinAge() 365-day years back; with no
     * stored date isOlderThanYears returns false, so this does too.
     */
    public static boolean isAdult() {
        if (!isOlderThanYears(AgeGate.getMinAge())) {
            return false;
        }
        return true;
    }

    /**
     * Takes day, month and year as decimal strings and returns true only if they form a real
     * calendar date that is not in the current year, not after today, and between 1095 and 70000
     * days before now; every failed check returns false.
     */
    private static boolean isValidBirthDate(String day,
                                     String month,
                                     String year) {
        // Any blank part fails before parsing is attempted.
        if (TextUtils.isEmpty(day) ||
                TextUtils.isEmpty(month) ||
                TextUtils.isEmpty(year)) {
            return false;
        }

        // Check if the date is real date
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // setLenient(false) makes parse throw on out-of-range fields, e.g. 02/30/2001, instead of
        // rolling them into the next month.
        format.setLenient(false);
        try {
            // Month and day pass through AppUtils.toTwoDigits before being joined in MM/dd/yyyy
            // order; the parsed value is discarded, only whether parse throws matters.
            String s = AppUtils.toTwoDigits(month) + "/" + AppUtils.toTwoDigits(day) + "/" + year;
            format.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        // validateAgeInputs checks isDigitsOnly before calling here, so these parses see plain
        // numbers.
        int iDay = Integer.parseInt(day);
        int iMonth = Integer.parseInt(month);
        int iYear = Integer.parseInt(year);

        // check date incorrect
        final Calendar calendar = Calendar.getInstance();
        // Today is cut to local midnight so that a chosen date of today compares equal rather than
        // after.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);

        // A birth year equal to the current year is rejected outright, even for a date earlier
        // this year.
        if (iYear == curYear) {
            return false;
        }

        if (iMonth > 12) {
            return false;
        }

        // chosenDate is also set to local midnight so after() compares dates, not times of day.
        final Calendar chosenDate = Calendar.getInstance();
        chosenDate.set(Calendar.YEAR, iYear);
        // Calendar.MONTH is zero-based, so a typed month 3 (March) is stored as 2.
        chosenDate.set(Calendar.MONTH, iMonth - 1);
        chosenDate.set(Calendar.DAY_OF_MONTH, iDay);
        chosenDate.set(Calendar.HOUR_OF_DAY, 0);
        chosenDate.set(Calendar.MINUTE, 0);
        chosenDate.set(Calendar.SECOND, 0);
        chosenDate.set(Calendar.MILLISECOND, 0);
        if (chosenDate.after(calendar)) {
            return false;
        }

        // date of birth must be at least 3 years ago but not more than 70,000 days
        long days = AgeGate.daysBetween(chosenDate, Calendar.getInstance());
        // 365*3 is 1095 days. For example, a date two years back gives about 730 days and is
        // rejected. The end point here is the current instant, not midnight, and daysBetween
        // truncates to whole days.
        if (days < 365*3) {
            return false;
        }
        // 70000 days is about 191 years of 365 days; anything older fails.
        if (days <= 70000) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Compares whole days since the stored birth date with age * 365. For age 18 the limit is
     * 6570, so 6571 or more days return true and exactly 6570 returns false. With no stored date
     * (Long.MAX_VALUE) it returns false.
     */
    public static boolean isOlderThanYears(int age) {
        if (AppSettings.ageCheckBirthdateDefault == Long.MAX_VALUE) {
            return false;
        }

        Calendar calendarNow = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(AppSettings.ageCheckBirthdateDefault);
        long diff = AgeGate.daysBetween(birthDate, calendarNow);

        if (diff > (age *  365)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts the absolute millisecond gap to whole days, truncating, so argument order does not
     * matter; for example, 36 hours apart gives 1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    /**
     * Returns days divided by 365 as a float, e.g. 7300 days gives 20.0; -999F signals that no
     * birth date is stored.
     */
    public static float getAgeInYears() {
        if (AppSettings.ageCheckBirthdateDefault == Long.MAX_VALUE) {
            return -999F;
        }

        Calendar calendarNow = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(AppSettings.ageCheckBirthdateDefault);
        long diff = AgeGate.daysBetween(birthDate, calendarNow);

        return (float) diff / 365;
    }

    /**
     * Fixed threshold that isAdult passes to isOlderThanYears.
     */
    private static int getMinAge() {
        return 18;
    }


    /**
     * Builds a Calendar at local midnight for the given date. The OK handler calls it only after
     * validation passed, because Integer.parseInt throws on non-digit text.
     */
    private static Calendar parseBirthDate(String day,
                                           String month,
                                           String year) {
        final Calendar chosenDate = Calendar.getInstance();
        chosenDate.set(Calendar.HOUR_OF_DAY, 0);
        chosenDate.set(Calendar.MINUTE, 0);
        chosenDate.set(Calendar.SECOND, 0);
        chosenDate.set(Calendar.MILLISECOND, 0);

        int iDay = Integer.parseInt(day);
        // Subtract one because Calendar.MONTH counts from zero.
        int iMonth = Integer.parseInt(month)-1;
        int iYear = Integer.parseInt(year);

        chosenDate.set(Calendar.DAY_OF_MONTH, iDay);
        chosenDate.set(Calendar.MONTH, iMonth);
        chosenDate.set(Calendar.YEAR, iYear);

        return chosenDate;
    }

    /**
     * Returns the field's text, or an empty string when the field or its text is null or reading
     * it throws, so validateAgeInputs can test lengths without null checks.
     */
    private static String getTextOrEmpty(TextInputEditText edt) {
        try {
            if (edt == null || edt.getText() == null) {
                return "";
            }
            return edt.getText().toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the birth-date millis and the EEA flag through the AppSettings instance; a null
     * context skips saving, and exceptions are printed rather than rethrown.
     */
    private static void saveBirthDate(Context context, long birthdate, boolean isOutsideEea) {
        if (context == null) {
            return;
        }

        try {
            AppSettings.getInstance(context).setAgeCheckBirthdate(birthdate);
            AppSettings.getInstance(context).setOutsideEea(isOutsideEea);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a bottom sheet that cannot be cancelled and closes only when OK passes validation.
     * Listeners are attached only if all five views are found, yet the dialog is shown either way.
     * After saving, successTask then followUpTask run, but only when context is an
     * AppCompatActivity that is not finishing.
     */
    public static void showAgeGateDialog(Context context, Runnable successTask, Runnable followUpTask, boolean isOutsideEea) {
        if (context == null) {
            return;
        }

        BlurBottomSheetDialog dialog = new BlurBottomSheetDialog(context, R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_age_gate_dialog);
        dialog.setCancelable(false);
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);

        Button btnOk = dialog.findViewById(R.id.btnAgeOk);

        TextInputEditText txtMonth = dialog.findViewById(R.id.txtMonth);
        TextInputEditText txtDay = dialog.findViewById(R.id.txtDay);
        TextInputEditText txtYear = dialog.findViewById(R.id.txtYear);
        TextView tvErrorMessage = dialog.findViewById(R.id.tvErrorMessage);

        // Keeps the last seen month and day text so the watchers can tell a deletion (the text got
        // shorter) from typing, and skip auto-advance while the user erases.
        Hashtable prevTextProps = new Hashtable();
        prevTextProps.put("txtMonth", "");
        prevTextProps.put("txtDay", "");
        // when enabled, the auto focus of the text watchers is skipped
        FlagHolder flagHolder = new FlagHolder();

        if (txtDay != null
                && txtMonth != null
                && txtYear != null
                && tvErrorMessage != null
                && btnOk != null) {
            // Moves focus to day once the month is complete: two characters, or a single digit 2
            // to 9, since no month from 10 to 12 starts with those. For example, "1" stays because
            // 10 to 12 may follow, while "3" moves on.
            txtMonth.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (flagHolder.enabled) {
                            return;
                        }

                        String oldText = (String) prevTextProps.get("txtMonth");
                        if (oldText == null) {
                            oldText = "";
                        }
                        String newText = s.toString();
                        // The text got shorter, so record it and return; backspacing never pulls
                        // focus forward.
                        if (oldText.length() > newText.length()) {
                            prevTextProps.put("txtMonth", s.toString());
                            return;
                        }

                        // Focus on Day when input.length() == 2
                        if (newText.length() == 2) {
                            txtDay.requestFocus();
                        }
                        else if (newText.length() == 1) { // If input is a one digit month that greater than 1
                            if (TextUtils.isDigitsOnly(s)) { // only when isDigitsOnly
                                int month = Integer.parseInt(s.toString());
                                if (month > 1) {
                                    txtDay.requestFocus();
                                }
                            }
                        }

                        // Stored after the focus decision so that the next call compares against
                        // this text.
                        prevTextProps.put("txtMonth", s.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Same scheme for the day: two characters, or a single digit 4 to 9, moves to year,
            // since days 1 to 31 can only start with 0 to 3.
            txtDay.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (flagHolder.enabled) {
                            return;
                        }

                        String oldText = (String) prevTextProps.get("txtDay");
                        if (oldText == null) {
                            oldText = "";
                        }
                        String newText = s.toString();
                        if (oldText.length() > newText.length()) {
                            prevTextProps.put("txtDay", s.toString());
                            return;
                        }

                        // Focus on Year when input.length() == 2
                        if (s.length() == 2) {
                            txtYear.requestFocus();
                        }
                        else if (s.length() == 1) { // If input is a one digit day that greater than 3
                            if (TextUtils.isDigitsOnly(s)) { // only when isDigitsOnly
                                int day = Integer.parseInt(s.toString());
                                if (day > 3) {
                                    txtYear.requestFocus();
                                }
                            }
                        }

                        prevTextProps.put("txtDay", s.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // On the keyboard's Done action in the year field, fills an empty day and month with
            // "01", widens a two-digit year, then validates; returning false leaves the action
            // unconsumed.
            txtYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    tvErrorMessage.setVisibility(View.GONE);

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            String day = txtDay.getText().toString().trim();
                            String month = txtMonth.getText().toString().trim();
                            String year = v.getText().toString().trim();
                            if (!TextUtils.isEmpty(year)) {
                                // Set before the "01" defaults are written so those writes do not
                                // move focus, and cleared after them.
                                flagHolder.enabled = true;

                                if (TextUtils.isEmpty(day)) {
                                    txtDay.setText("01");
                                }
                                if (TextUtils.isEmpty(month)) {
                                    txtMonth.setText("01");
                                }

                                flagHolder.enabled = false;
                            }

                            // convert a two-digit year to a full year
                            if (TextUtils.isDigitsOnly(year)) {
                                if (year.length() > 0) {
                                    int iYear = Integer.parseInt(year);
                                    // 50 to 99 become 19xx, e.g. "85" becomes "1985". 0 to 14
                                    // become 2000 plus the value, e.g. "7" or "07" becomes "2007".
                                    // 15 to 49 are left alone and then fail the four-digit check
                                    // in validateAgeInputs.
                                    if (iYear >= 50 && iYear < 100) {
                                        txtYear.setText("19" + year);
                                        txtYear.setSelection(txtYear.getText().length());
                                        btnOk.requestFocus();
                                    } else if (iYear >= 0 && iYear < 15) {
                                        iYear = iYear + 2000;
                                        txtYear.setText("" + iYear);
                                        txtYear.setSelection(txtYear.getText().length());
                                        btnOk.requestFocus();
                                    }
                                }
                            }

                            // The local year still holds the text from before the rewrite, but
                            // validateAgeInputs reads the fields again and so sees the expanded
                            // year.
                            validateAgeInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return false;
                }
            });

            // Pressing delete in an empty day field moves focus back to month; the key event is
            // consumed only in that case.
            txtDay.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (TextUtils.isEmpty(txtDay.getText())) {
                                txtMonth.requestFocus();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // Pressing delete in an empty year field moves focus back to day; other keys pass
            // through.
            txtYear.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (TextUtils.isEmpty(txtYear.getText())) {
                                txtDay.requestFocus();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // Validates again at click time. On success it converts the fields to local-midnight
            // millis, saves them with isOutsideEea, runs the callbacks and dismisses. On failure
            // the dialog stays open with the error shown.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(!AppUtils.isFullFeatureMode(context)) {
                            toolbar.setVisibility(View.GONE);
                        }
                        else {
                            toolbar.setVisibility(View.VISIBLE);
                        }

                        tvErrorMessage.setVisibility(View.GONE);
                        if (validateAgeInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear)) {

                            String day = txtDay.getText().toString().trim();
                            String month = txtMonth.getText().toString().trim();
                            String year = txtYear.getText().toString().trim();

                            Calendar chosenDate = AgeGate.parseBirthDate(day, month, year);
                            long birthdate = chosenDate.getTimeInMillis();

                            AgeGate.saveBirthDate(context, birthdate, isOutsideEea);

                            // For any Context that is not a live AppCompatActivity the callbacks
                            // are skipped, yet the date is still saved and the dialog dismissed.
                            if (context != null) {
                                if (context instanceof AppCompatActivity) {
                                    if (!((AppCompatActivity)context).isFinishing()) {
                                        if (successTask != null) {
                                            successTask.run();
                                        }
                                        if (followUpTask != null) {
                                            followUpTask.run();
                                        }
                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        dialog.show();
    }




    /**
     * Reads the three fields and returns true only when isValidBirthDate accepts them. Otherwise
     * it sets an error message, except when all three are empty, where it focuses month and opens
     * the keyboard instead. The error view is hidden first so an old message does not linger.
     */
    private static boolean validateAgeInputs(Context context, TextView tvErrorMessage,
                                      TextInputEditText txtMonth,
                                      TextInputEditText txtDay,
                                      TextInputEditText txtYear) {
        if (tvErrorMessage == null
                || txtDay == null || txtMonth == null || txtYear == null) {
            return false;
        }

        boolean isValid = false;
        try {
            tvErrorMessage.setVisibility(View.GONE);
            String year = getTextOrEmpty(txtYear);
            String month = getTextOrEmpty(txtMonth);
            String day = getTextOrEmpty(txtDay);

            // All three empty counts as not started rather than an error; the keyboard request is
            // posted 300 ms later on the main looper and runs only if the Activity is not
            // finishing by then.
            if (day.length() == 0 && month.length() == 0 && year.length() == 0) {
                txtMonth.requestFocus();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (context instanceof Activity) {
                                if (!((Activity)context).isFinishing()) {
                                    AppUtils.showSoftKeyboard(context);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 300);
            } else if (day.length() == 0 || month.length() == 0) {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
            } else if (year.length() < 4) {
                txtYear.selectAll();
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(context.getString(R.string.year_error));
            } else if (TextUtils.isDigitsOnly(month)
                    && TextUtils.isDigitsOnly(day)
                    && TextUtils.isDigitsOnly(year)) {
                isValid = isValidBirthDate(day, month, year);
                if (isValid) {
                    tvErrorMessage.setVisibility(View.GONE);
                    return true;
                } else {
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(context.getString(R.string.please_enter_your_real_birthday));
                }
            } else if (year.length() < 4) {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
