/*
 * Robolectric tests drive the VoiceRecognition activity as a user and the speech recognizer would.
 * A Speak or Timed tap starts a recognition request, and a helper answers it with a list of
 * phrases. Each test builds a new activity and takes its camera from the private field mcamera. It
 * then checks the flash mode, preview state, toasts, result list, strobe counter and saved photos.
 * Timed behaviour is checked by sleeping real time and then draining the main looper, and stopTask
 * runs after every test.
 */
package power.voice.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {

	private ActivityController<VoiceRecognition> controller;
	private VoiceRecognition activity;
	private Camera camera;

	@Before
	public void launch() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// buttons exist and can be clicked in every test.
		controller = Robolectric.buildActivity(VoiceRecognition.class).setup();
		activity = controller.get();
		// The camera is read by field name, so renaming mcamera in the activity makes this lookup
		// throw and fails every test here.
		camera = ReflectionHelpers.getField(activity, "mcamera");
	}

	@After
	public void cancelTimedTasks() {
		activity.stopTask();
	}

	private void tap(String word) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches case-insensitively on contained text, so the first view whose
		// text holds the word is tapped. With no match, get(0) throws and the test fails.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	private void answer(String... phrases) {
		// This pops the request the last tap or timer started. When none is pending it gives null
		// and the next lines throw, so answer must follow a Speak tap or a Timed round.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Phrases go in as EXTRA_RESULTS in the given order. For example, answer("hello", "let
		// on") yields a two-item list, and the LED test shows that a match in the second item
		// still counts.
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases)));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
	}

	private void say(String... phrases) {
		tap("Speak");
		answer(phrases);
	}

	/** Lets real time pass for the timer threads, then runs what they posted to the main looper. */
	private static void pass(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String flashMode() {
		return camera.getParameters().getFlashMode();
	}

	private static boolean photoSavedSince(long start) {
		// Only names of the form voice_photo_, eight digits, underscore, six digits, .jpg count.
		// The directory must exist, since listFiles otherwise gives null.
		File[] photos = new File("/sdcard").listFiles((dir, name) -> name.matches("voice_photo_\\d{8}_\\d{6}\\.jpg"));
		for (File photo : photos) {
			// File times may be whole seconds. A photo written 400 ms after a start of 5400 can be
			// stamped 5000, and 5000 >= 4400 keeps it counted.
			if (photo.lastModified() >= start - 1000) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchShowsLayoutOpensCameraAndStartsPreviewOnceSurfaceExists() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(VoiceRecognition.class.getName(), launcher.getComponent().getClassName());
		assertTrue(activity.findViewById(R.id.listView1) instanceof ListView);
		FrameLayout frame = activity.findViewById(R.id.camera_preview);
		CameraPreview preview = (CameraPreview) frame.getChildAt(0);
		assertFalse(shadowOf(camera).isPreviewing());

		// The fake holder never creates a surface itself, so the test plays the window system and
		// calls every registered callback, the CameraPreview among them.
		FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void speakButtonSendsFreeFormRecognitionRequest() {
		tap("Speak");
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("power.voice.recognition", request.intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
		assertEquals(1234, request.requestCode);
	}

	@Test
	public void resultsListShowsEveryAlternativeInOrder() {
		say("yellow", "hello", "fellow");
		ListAdapter items = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		assertEquals(3, items.getCount());
		assertEquals("yellow", items.getItem(0));
		assertEquals("hello", items.getItem(1));
		assertEquals("fellow", items.getItem(2));
	}

	@Test
	public void ledOnLightsTorchWithPreviewRunning() {
		say("hello", "let on");
		assertEquals("Recognision OK!LED On!", ShadowToast.getTextOfLatestToast());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void ledOffTurnsFlashOffAndStopsPreview() {
		say("led on");
		say("let of");
		assertEquals("Recognision OK!LED Off!", ShadowToast.getTextOfLatestToast());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void strobeTicksEverySecondAndLeavesTorchOff() throws Exception {
		say("strobe stud");
		assertEquals("Recognision OK!Strobe start!", ShadowToast.getTextOfLatestToast());
		// Right after the start no tick has run. The first tick comes after about a second, so
		// 1200 ms leaves margin.
		assertEquals(0, activity.nCounter);
		pass(1200);
		assertTrue(activity.nCounter >= 1);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void strobeStartedTwiceThenStoppedTicksNoMore() throws Exception {
		say("strobe start");
		say("strobe start");
		say("stop stop");
		assertEquals("Recognision OK!Strobe stop!", ShadowToast.getTextOfLatestToast());
		// 1600 ms is past a one-second tick, so a timer left running by either start would have
		// raised nCounter above zero.
		pass(1600);
		assertEquals(0, activity.nCounter);
	}

	@Test
	public void captureSavesPhotoToSdCard() {
		long start = System.currentTimeMillis();
		say("led off");
		say("shooter");
		assertEquals("Recognision OK!Shutter!Photo saved to sd card.", ShadowToast.getTextOfLatestToast());
		assertTrue(photoSavedSince(start));
		// A device takes no picture without a running preview.
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void photoWaitsTwoSecondsThenSavesPhoto() {
		long start = System.currentTimeMillis();
		say("foto");
		// The time is measured around say, so the two-second wait happens before the result
		// handling returns.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("Recognision OK!Photo capture!Photo saved to sd card.", ShadowToast.getTextOfLatestToast());
		assertTrue(photoSavedSince(start));
	}

	@Test
	public void replayRepeatsToastEveryThreeSeconds() throws Exception {
		say("relay");
		assertEquals("Recognision OK! Replay.", ShadowToast.getTextOfLatestToast());
		pass(700);
		assertEquals("Do something every 3 secs!!!", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// A three-second period gives exactly one more toast in this window after the first
		// repeat, which came within 700 ms.
		pass(3000);
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void unknownPhraseFailsAndCancelledRecognitionChangesNothing() {
		say("led on");
		say("hello");
		assertEquals("Recognision fail!Repeat the command!", ShadowToast.getTextOfLatestToast());
		ListAdapter shown = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		int toasts = ShadowToast.shownToastCount();

		tap("Speak");
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled result carries no data. The list adapter, the toast count and the torch from
		// the earlier "led on" must all stay as they were.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertSame(shown, ((ListView) activity.findViewById(R.id.listView1)).getAdapter());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
	}

	@Test
	public void timedRecognitionAsksEverySixSecondsUntilStopped() throws Exception {
		tap("Timed");
		pass(700);
		answer("led on");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		// The answered round starts no new request at once. The next one is expected only after
		// the six-second period.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		pass(6000);
		answer("led off");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

		tap("Stop");
		// A full period after Stop, no request may appear.
		pass(6000);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void leavingCancelsStrobeReleasesCameraAndFinishes() throws Exception {
		say("strobe start");
		pass(1200);
		// A tick is posted to the main looper, and not yet run, when the app is left.
		Thread.sleep(1100);
		int ticks = activity.nCounter;
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
		pass(1500);
		// The tick that was posted before destroy must not run afterwards, so the counter keeps
		// its value.
		assertEquals(ticks, activity.nCounter);
	}
}
