package norlelia.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Menu restart target.
 *
 * It kills the old game process (passed via EXTRA_PID), waits up to about
 * two seconds until /proc/<pid> disappears, then starts PortActivity in a
 * fresh task and exits.
 */
public class RestartActivity extends Activity {
    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        if (pid > 0) {
            android.os.Process.killProcess(pid);
            File proc = new File("/proc/" + pid);
            // At most 100 checks 20 ms apart, so the wait lasts about two seconds at most.
            for (int i = 0; i < 100 && proc.exists(); i++) {
                try { Thread.sleep(20); } catch (InterruptedException ignored) { break; }
            }
        }
        Intent i = new Intent(this, PortActivity.class);
        // CLEAR_TASK drops the old task's activities, so the game starts in a fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // This process ends too once the new start has been requested.
        Runtime.getRuntime().exit(0);
    }
}
