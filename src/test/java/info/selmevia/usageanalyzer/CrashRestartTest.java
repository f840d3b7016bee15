/*
 * Calls the process-wide uncaught-exception handler directly with a test exception and checks
 * three effects. These are the exit it attempts, one LogDatabase row holding the exception
 * message, and an RTC alarm about five seconds later whose PendingIntent broadcasts to
 * BootReceiver. System.exit is turned into a SecurityException, so the handler's exit ends the
 * call rather than the JVM.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;
import java.util.List;

/** J11: App's uncaught-exception handler logs the crash and sets the restart alarm before it exits. */
public class CrashRestartTest extends AppTestBase {

    @Test
    public void crashIsLoggedAndBootReceiverIsCalledFiveSecondsLater() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Lower bound for the alarm time, taken before the crash is raised.
        long before = System.currentTimeMillis();
        SecurityManager previous = System.getSecurityManager();
        // Java 17: a SecurityManager that refuses System.exit keeps the test JVM alive
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks are empty, so only exit is refused; everything else still
            // passes, including setting back the previous manager in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the status so the assertion below can check it.
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash for test"));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("exit 10", exit);

        List<LogEntry> logs = new LogDatabase(ctx).getAllLogs();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().contains("crash for test"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger must fall between five seconds after the start and five seconds after now,
        // which allows for any delay inside the handler.
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(BootReceiver.class.getName(), restart.getComponent().getClassName());
    }
}
