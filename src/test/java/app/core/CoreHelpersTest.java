/*
 * Checks AsyncTaskBase's lifecycle order. onPreExecute already sees RUNNING, doInBackground runs
 * off the main looper, and onPostExecute runs back on it while the status still reads RUNNING.
 * Status turns FINISHED only afterwards, and a second execute throws.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

import app.core.common.AsyncTaskBase;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreHelpersTest {

    @Test
    public void taskRunsItsStepsInOrderOnTheirThreadsAndOnlyOnce() throws Exception {
        // Synchronized because doInBackground adds from a worker thread while onPreExecute and
        // onPostExecute add from the main thread.
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        final AsyncTaskBase<Integer, Void, Integer> task = new AsyncTaskBase<Integer, Void, Integer>() {
            @Override
            public void onPreExecute() {
                steps.add("pre " + getStatus());
            }

            @Override
            public Integer doInBackground(Integer... values) {
                steps.add("bg on main " + (Looper.myLooper() == Looper.getMainLooper()));
                // 2 + 3 = 5, which onPostExecute records as "post 5".
                return values[0] + values[1];
            }

            @Override
            public void onPostExecute(Integer sum) {
                steps.add("post " + sum + " " + getStatus() + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        assertEquals(AsyncTaskBase.TaskStatus.PENDING, task.getStatus());
        task.execute(2, 3);
        // Polls up to 2000 times at 10 ms each (about 20 s), idling the main looper so the posted
        // onPostExecute can run.
        for (int i = 0; i < 2000 && task.getStatus() != AsyncTaskBase.TaskStatus.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("pre RUNNING", "bg on main false", "post 5 RUNNING on main true"), steps);
        assertEquals(AsyncTaskBase.TaskStatus.FINISHED, task.getStatus());
        assertThrows(IllegalStateException.class, () -> task.execute(1, 1));
    }
}
