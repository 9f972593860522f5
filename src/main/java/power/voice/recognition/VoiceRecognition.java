/*
 * Turns spoken commands into camera actions. StartVoiceRecognition, or doTimerTask3 every 6 s,
 * launches a speech recognizer whose candidate phrases reach onActivityResult, which matches them
 * against fixed phrase sets and then switches the torch, starts or stops a torch strobe, takes a
 * photo written as a JPEG to the SD card, or starts a repeating toast. All camera work uses the
 * one Camera opened in onCreate, which the preview view also shows. Repeating jobs share one Timer
 * and one mTimerTask slot; each start calls stopTask first, and every tick is posted through
 * handler so camera and UI calls run on the main thread.
 */
package power.voice.recognition;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecognition extends Activity {

	// + Camera vars
	private Camera mcamera;
	private CameraPreview mPreview;
	// - Camera vars
	
	
	private ListView wordsList;   
	/**
	 * Sent with every recognizer launch here; onActivityResult acts only on results that carry it
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_CODE = 1234;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_recognition);

		wordsList = findViewById(R.id.listView1);

		// + Query installed speech recognizers (the result is not used)
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// - Query installed speech recognizers
		// Camera 
		mcamera = Camera.open();
		// Add the preview view to the camera frame.
		// + Preview
		  mPreview = new CameraPreview(this, mcamera);
		    // The frame comes from the layout set by setContentView above, so that call must come
		    // first or findViewById returns null and addView fails.
		    FrameLayout preview = findViewById(R.id.camera_preview);
		    preview.addView(mPreview);
		// - Preview
	}

	// + LED ON
	 public void LEDon ()	
	 {
	 // Reads the current parameters, changes only the flash mode and writes them back so the other
	 // settings are kept; the running preview is also what CapturePhoto needs.
	 Camera.Parameters p = mcamera.getParameters();
	    p.setFlashMode(Parameters.FLASH_MODE_TORCH);
	    mcamera.setParameters(p);
	 mcamera.startPreview();
	 } 
	// - LED ON
	
	// + LED OFF
	 public void LEDoff ()	
	 {
		 Camera.Parameters p = mcamera.getParameters();
		    p.setFlashMode(Parameters.FLASH_MODE_OFF);
		    mcamera.setParameters(p);
		 mcamera.stopPreview();
	 } 
	// - LED OFF
	 
	
	
	// + VoiceRecogniton start 
	public void StartVoiceRecognition(View v){
		// The result comes back asynchronously to onActivityResult under REQUEST_CODE; this method
		// only launches.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		startActivityForResult(intent, REQUEST_CODE);
	 }
	// - VoiceRecogniton start 
	
	
	 // + onActivityResult 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled or failed recognition and other request codes skip all command handling and
		// reach only the superclass call.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK ){
			
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Shows every candidate phrase the recognizer returned, in its order.
			wordsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, matches));
			
			// + LED ON recognition
			if (matches.contains("led on") || matches.contains("let on") || matches.contains("lead on") || matches.contains("let 1") ) {
				
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!LED On!",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				
				LEDon(); 	
			}
			// - LED ON recognition
			
			// + LED OFF recognition
			else if (matches.contains("led off") || matches.contains("let off") || matches.contains("let of")) {
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!LED Off!",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				LEDoff(); 
			} else if (matches.contains("strobe start") || matches.contains("strobe stud" )) {
				
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!Strobe start!",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				
				
				doTimerTask();
			}
				
			
			else if (matches.contains("strobe stop") || matches.contains("stop stop" )) {
				
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!Strobe stop!",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				stopTask();
			}
			else if (matches.contains("shutter") || matches.contains("shooter" ) || matches.contains("capture")) {
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!Shutter!Photo saved to sd card.",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				CapturePhoto();
			}	
			else if (matches.contains("photo") || matches.contains("foto") )
			{	
			
		       	
				try {
					// Unlike the "shutter" branch, this waits 2000 ms on the thread running this
					// callback before the toast and the capture.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK!Photo capture!Photo saved to sd card.",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				
				CapturePhoto();
			}
		
			
			else if (matches.contains("replay") || matches.contains("relay" ) || matches.contains("repeat"))
			{
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision OK! Replay.",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message	
				
				doTimerTask2(); 
			}
			else {
				// + Toast message
				Toast toast = Toast.makeText(getBaseContext(), "Recognision fail!Repeat the command!",
						Toast.LENGTH_SHORT);
				toast.show();
				// - Toast message			
			}		
				
		}
		
		// Runs for every result, whether handled above or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	// - onActivityResult 
	
	public int nCounter;
	/**
	 * delay is how long each tick holds its on-state in ms, Tperiod the tick spacing in ms;
	 * nCounter is only ever incremented.
	 */
	public int delay;
	public int Tperiod;
	/**
	 * Built when the activity is constructed, so it posts to the main thread; timer ticks reach
	 * that thread through it.
	 */
	final Handler handler = new Handler();
	// + doTimerTask()
	public void doTimerTask(){


		stopTask();
		// With a 1000 ms period and 500 ms delay, each tick lights the torch for 500 ms and leaves
		// it off for about 500 ms until the next.
		Tperiod = 1000;
		delay = 500;
		// Strobe: each tick turns the torch on for "delay" ms, then off
		mTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						nCounter++;
						// The clamps keep Tperiod within 50..20000 and delay at most Tperiod; with
						// the values set above (1000, 500) they change nothing. Changing Tperiod
						// here does not change the timer's schedule, which took its period when
						// schedule was called.
						if (Tperiod < 50)
							Tperiod = 50;
						if (Tperiod > 20000)	
							Tperiod = 20000;
						if (delay > Tperiod)
							delay = Tperiod;
						try {
					    Camera.Parameters p = mcamera.getParameters();
					    p.setFlashMode(Parameters.FLASH_MODE_TORCH);
					    mcamera.setParameters(p);
						Thread.sleep(delay);
					    p.setFlashMode(Parameters.FLASH_MODE_OFF);
					    mcamera.setParameters(p);
						} catch (InterruptedException e) {
						e.printStackTrace();
						}
						
					}});
			}};
			
			 // First tick after 500 ms, then every Tperiod ms as read now. A cancelled TimerTask
			 // cannot be scheduled again, which is why each start builds a new one.
			 timer.schedule(mTimerTask, 500, Tperiod);
			}
	// - doTimerTask()
			
	TimerTask mTimerTask;	 
	/**
	 * One Timer thread serves every repeating job; once onDestroy cancels it, further schedule
	 * calls throw IllegalStateException.
	 */
	Timer timer = new Timer();

		// + stopTask()
	public void stopTask() {

		// Each start command cancels the task it replaces, so mTimerTask is the only one running.
		// Ticks it has already posted are dropped too, so none runs after the camera is released.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		// Passing null removes every pending callback and message on handler.
		handler.removeCallbacksAndMessages(null);
	}
	// - stopTask()
	
	// + doTimerTask2()
	public void doTimerTask2(){
		stopTask();
		// Every 3000 ms a tick shows a toast and then sleeps 500 ms; the same clamps apply.
		Tperiod = 3000;
		delay = 500;
		mTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						nCounter++;
						if (Tperiod < 50)
							Tperiod = 50;
						if (Tperiod > 20000)	
							Tperiod = 20000;
						if (delay > Tperiod)
							delay = Tperiod;
						Toast.makeText(getBaseContext(), "Do something every 3 secs!!!", Toast.LENGTH_SHORT).show();
						try {
						Thread.sleep(delay);
						} catch (InterruptedException e) {
						e.printStackTrace();
						}
					}});
			}};
			
			 
			 timer.schedule(mTimerTask, 500, Tperiod);
			}
	// - doTimerTask2()
			
	// stopTask3
	public void stopTask3(View v) {

		// Cancels future ticks only; runnables already posted to handler still run.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}
	// - stopTask3

	
	// doTimerTask3
	public void doTimerTask3(View v){
		stopTask();
		// delay is left as it is because these ticks do not read it. Every 6000 ms a tick
		// relaunches the recognizer with REQUEST_CODE, so its phrases go through the same command
		// matching, and a strobe or replay command then replaces this loop through stopTask.
		Tperiod = 6000;
		mTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Recognision every 6 secs!!!", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						startActivityForResult(intent, REQUEST_CODE);						
						}
					});
			}
		};
		timer.schedule(mTimerTask, 500, Tperiod);
	  }
	// - doTimerTask3

	// CapturePhoto
	public void CapturePhoto() {
			// The picture is delivered asynchronously to mPicture, which writes the JPEG bytes to
			// the SD card. A picture needs a running preview, which LED off and each picture stop.
			mcamera.startPreview();
			mcamera.takePicture(null, null, mPicture);

		}
	// - CapturePhoto
		  
		  
	
	PictureCallback mPicture = new PictureCallback() {

	    @Override
	    public void onPictureTaken(byte[] data, Camera camera) {

	        
	        try {
	        	
	        	// The name carries the local date and time to the second. The pattern passed to
	        	// String.format has no format specifier, so the millisecond argument is ignored.
	        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	        	String strdate = dateFormat.format(new Date());
	        	
	        	FileOutputStream outStream = new FileOutputStream(String.format("/sdcard/voice_photo_" + strdate + ".jpg", System.currentTimeMillis()));
	        	try {
	                    outStream.write(data);
	        	} finally {
	                    // Closes the stream even when write fails; either exception shows the same
	                    // toast.
	                    outStream.close();
	        	}
	        } catch (FileNotFoundException e){
	        	Toast.makeText(getBaseContext(), "Photo not saved!", Toast.LENGTH_SHORT).show();
	        } catch (IOException e) {
	        	Toast.makeText(getBaseContext(), "Photo not saved!", Toast.LENGTH_SHORT).show();
	        }       

	    }
	};
		  
		  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.voice_recognition, menu);
		return true;
	}
	@Override
	protected void onStop() {
	 super.onStop();
	 // Stops the job and its pending ticks before the camera is released, then ends the activity
	 // so it does not return without a camera.
	 stopTask();
	 if (mcamera != null) {
	   mcamera.release();
	   finish();
	  }
	}
	 
	@Override
	protected void onDestroy()
	{
	   super.onDestroy();
	   stopTask();
	   // Ends the Timer thread itself, which stopTask leaves running.
	   timer.cancel();
	   if(mcamera != null)
	   {
	        mcamera.release();
	        finish();
	   }
	}	
	
}
