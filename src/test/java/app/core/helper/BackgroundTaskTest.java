/*
 * Checks that a BackgroundTask cancelled from onPreExecute skips both doInBackground and
 * onPostExecute, yet still ends in FINISHED status.
 */
package app.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
	@Test
	public void aTaskCancelledBeforeItRunsRunsNeitherItsWorkNorItsEnd() throws Exception {
		List<String> calls = new ArrayList<>();
		BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
			@Override
			public void onPreExecute() {
				cancel(false);
			}

			@Override
			public String doInBackground(Void... params) {
				calls.add("doInBackground");
				return "done";
			}

			@Override
			public void onPostExecute(String result) {
				calls.add("onPostExecute");
			}
		};
		task.execute();
		// The sleep gives a background thread time to run if one was started, and idling the main
		// looper delivers any posted end. A step that ran anyway would therefore be recorded
		// before the asserts.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
		assertFalse(calls.contains("doInBackground"));
		assertFalse(calls.contains("onPostExecute"));
	}
}
