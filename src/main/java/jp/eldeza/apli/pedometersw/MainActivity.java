/*
 * Runs a full-screen activity that shows one MainView in a vertical LinearLayout and feeds it
 * sensor readings. onStart starts the view's drawing thread and onResume looks up the
 * linear-acceleration and gravity sensors, registers for both and lets the thread draw. onPause
 * unregisters the listener and pauses drawing, and onStop ends the thread. The options-menu
 * callbacks are handed to the view. Each sensor event is passed to the view with its sensor type,
 * its values and the current time.
 */
package jp.eldeza.apli.pedometersw;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements SensorEventListener {
	private MainView view = null;
	LinearLayout layout = null;
	Window window = null;

	// センサ
	private SensorManager sensorManager = null;
	private Sensor accelerometerSensor = null; // 加速度センサ
	private	Sensor gravitySensor = null; // 重力センサ
	/**
	 * Holds a fresh copy of the latest event's values; the drawing thread keeps whichever array it
	 * is given.
	 */
	float[]	mValues	= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTheme(android.R.style.Theme_Holo);
        view = new MainView(this);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(view);
		setContentView(layout);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	view.startThread();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Only the first sensor of each type is used; if a list is empty, the field keeps its
		// earlier value, which is null on the first resume.
		List<Sensor> acl = sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
		if (!acl.isEmpty()) {
			accelerometerSensor = acl.get(0); // 有効できな場合の「指定の配列中の添字範囲が存在しない」エラーを回避
		}
		List<Sensor> grv = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
		if (!grv.isEmpty()) {
			gravitySensor = grv.get(0); // 有効できな場合の「指定の配列中の添字範囲が存在しない」エラーを回避
		}
    	sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL); // 加速度
    	sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL); // 重力
    	// Drawing resumes only after both listeners are registered, so the first frames can
    	// already receive readings.
    	view.resumeDrawing(); // スレッド保持用ロック開放
        // The window is kept in a field because onPause clears the keep-screen-on flag through it,
        // so onPause depends on an earlier onResume.
        window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this); // 計測停止
        view.pauseDrawing(); // スレッド保持用ロック
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
    	view.stopThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	return view.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return view.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return view.onOptionsItemSelected(item);
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The thread stores the array it receives and reads it on its own thread, so each event
		// hands over its own copy rather than the event's array.
		mValues =	event.values.clone();
		if (mValues != null)
			view.setMeasurementValue(event.sensor.getType(), mValues, Calendar.getInstance());
    }
}
