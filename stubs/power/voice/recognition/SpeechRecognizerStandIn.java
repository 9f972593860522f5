/*
 * Stand-in for the phone's user and its speech recognizer; Robolectric stands in for the phone.
 * Not a test: it asserts nothing, and `mvn test` alone does not run it. The README says how to
 * start it and what -Dsay holds.
 */
package power.voice.recognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerStandIn {

	@Test
	public void run() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		ShadowActivity screen = shadowOf(activity);

		// The window system's part: the preview's surface is created.
		SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
		FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Only surfaceCreated is fired here, while Android follows it with at least one
		// surfaceChanged call. CameraPreview leaves that callback empty.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(activity, "mcamera");
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		int toastsSeen = 0;

		for (String item : System.getProperty("say", "").split(";", -1)) {
			item = item.trim();
			Button button = button(activity, item);
			if (button != null) {
				button.performClick();
			} else {
				ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
				if (request == null) {
					button(activity, "Speak").performClick();
					request = screen.getNextStartedActivityForResult();
				}
				if (item.isEmpty()) {
					screen.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
				} else {
					Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(item.split("\\s*/\\s*"))));
					screen.receiveResult(request.intent, Activity.RESULT_OK, heard);
				}
			}
			for (int i = 0; i < 15; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}

			System.out.println("> " + (button != null ? "[tap " + item + "]" : item.isEmpty() ? "(recognition cancelled)" : "\"" + item + "\""));
			List<Object> list = new ArrayList<>();
			ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				list.add(adapter.getItem(i));
			}
			System.out.println("  list: " + list);
			for (; toastsSeen < toasts.size(); toastsSeen++) {
				System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
			}
			System.out.println("  flash: " + camera.getParameters().getFlashMode() + ", preview: " + (shadowOf(camera).isPreviewing() ? "running" : "stopped") + ", strobe ticks: " + ReflectionHelpers.getField(activity, "nCounter"));
			String[] photos = new File("/sdcard").list((dir, name) -> name.endsWith(".jpg"));
			Arrays.sort(photos);
			System.out.println("  photos in /sdcard: " + Arrays.asList(photos));
		}

		controller.pause().stop().destroy();
		System.out.println("> [leave the app]");
		System.out.println("  camera released: " + shadowOf(camera).isReleased() + ", activity finishing: " + activity.isFinishing());
	}

	private static Button button(Activity activity, String word) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(word)) {
				return (Button) view;
			}
		}
		return null;
	}
}
