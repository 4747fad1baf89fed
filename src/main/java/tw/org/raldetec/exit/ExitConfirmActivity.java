/*
 * Shows a confirmation dialog when Back is pressed, and turns touch down and up positions into
 * swipe directions. Confirming rebuilds the snapshot of activity instances. Unless exitMode is 2,
 * confirming also closes the WiFi server, disconnects BLE when connectionState is 1, and calls the
 * exit and close hooks of the tab, BLE and pressure screens. It then restarts MainChoseActivity on
 * a cleared stack and sets exiting. All of this state is held in static fields shared by every
 * instance.
 */
package tw.org.raldetec.exit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.BLEListActivity;
import tw.org.raldetec.control_activity.MainChoseActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WIFIListActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.morsensor_3.PressureActivity_3;

public class ExitConfirmActivity extends Activity {

	// swipe direction
	final static int SWIPE_UP = 0;   
	final static int SWIPE_DOWN = 1;
	final static int SWIPE_LEFT = 2;
	final static int SWIPE_RIGHT = 3; 
	/**
	 * Minimum movement in pixels along either axis before a touch counts as a swipe.
	 */
	final static int OFFSET_THRESHOLD = 32;
	/**
	 * Static, so every instance of this class shares one touch-down point, and the last
	 * ACTION_DOWN anywhere sets it.
	 */
	private static float downX = 0, downY = 0;
	@SuppressWarnings("unused")
	private static float prevX = 0, prevY = 0;
	@SuppressWarnings("rawtypes")
    public static final Class[] activityClasses = new Class[] { BLEControlActivity.class, BLEListActivity.class, MainChoseActivity.class, MainTabActivity.class, WiFiControlActivity.class, WIFIListActivity.class, PressureActivity_3.class};
	/**
	 * Holds the activity references as they were when the array was built, so later changes to
	 * those static fields only show up once it is rebuilt.
	 */
	public static       Activity[] activityInstances = new     Activity[] { BLEControlActivity.activity, BLEListActivity.activity, MainChoseActivity.activity, MainTabActivity.activity, WiFiControlActivity.activity, WIFIListActivity.activity,  PressureActivity_3.activity};
	public static       boolean[] exitedFlags        = new boolean[activityClasses.length];
	/**
	 * Starts at 2, and while it stays 2, confirming the dialog performs no shutdown; setExitMode
	 * changes it.
	 */
	private static      int exitMode                 = 2;
	@SuppressWarnings("unused")
	private static      boolean confirmEnabled       = true;
	public static      boolean exiting              = false;

	private void rememberTouchDown(float x, float y) {
		downX = x;
		downY = y;
	}
	
	private void confirmExit() {
		showExitDialog();        
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("確定要離開？");
		builder.setTitle("離開");
		builder.setPositiveButton("確認",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Log.e("ActivityForExtend", "確認");
						ExitConfirmActivity.activityInstances = null;
				          	  // Rebuilt so it holds the current static activity references instead
				          	  // of those read when the class was loaded.
				          	  ExitConfirmActivity.activityInstances = new Activity[]{ BLEControlActivity.activity, BLEListActivity.activity, MainChoseActivity.activity, MainTabActivity.activity, WiFiControlActivity.activity, WIFIListActivity.activity, PressureActivity_3.activity};

				          	  if (ExitConfirmActivity.exitMode != 2) {
				          		  
				          		Log.e("ActivityForExtend", "mExit1");
				          		WiFiControlActivity.closeServer();
				          		Log.e("ActivityForExtend", "mExit2");
				          		// Disconnects only when connectionState is 1; close below runs
				          		// either way.
				          		if(BLEControlActivity.connectionState == 1){
				          			BLEControlActivity.disconnect();
				          		}
				          		MainTabActivity.exit();
				          		BLEControlActivity.close();
				          		PressureActivity_3.exit();

				          		Intent intent = new Intent(ExitConfirmActivity.this.getApplicationContext(), ExitConfirmActivity.activityClasses[2]);
				          		// NEW_TASK is needed because the intent is started from the
				          		// application context, and CLEAR_TOP removes activities above an
				          		// existing MainChoseActivity.
				          		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				          		ExitConfirmActivity.this.startActivity(intent);
				          		ExitConfirmActivity.exiting = true;
				          	  }
						Log.e("ActivityForExtend", "確認2");
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Log.e("ActivityForExtend", "取消");
						
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void detectSwipe(float x, float y) {
		float dx = Math.abs(downX - x);
		float dy = Math.abs(downY - y);
		// Example: down at (100,100) and up at (150,120) give dx 50 and dy 20; 50 exceeds 32, dx
		// is larger and x grew, so SWIPE_RIGHT. When dx equals dy the vertical branch decides.
		if ((dx > OFFSET_THRESHOLD) || (dy >OFFSET_THRESHOLD))
			if (dx > dy) {
				if (x > downX)
					onSwipe(SWIPE_RIGHT);
				else
					onSwipe(SWIPE_LEFT);
			} else if (y > downY)
			onSwipe(SWIPE_DOWN);
			else
				onSwipe(SWIPE_UP);
	}

	private void onSwipe(int direction) {
	}

	public static void logExitComplete() {
		Log.e("ActivityForExtend", "mExit3");
	}

	/**
	 * mode also indexes exitedFlags, so it must be 0 to 6; otherwise an
	 * ArrayIndexOutOfBoundsException is thrown after exitMode has already changed.
	 */
	public void setExitMode(int mode) {
		exitMode = mode;
		exitedFlags[mode] = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is not passed to super, so the default handling there never runs and the dialog
		// decides instead; the method then returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			confirmExit();
		else
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and up are used; every event still goes on to super.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			rememberTouchDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			detectSwipe(event.getX(), event.getY());
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}
}
