/*
 * Shows the pedometer as a SurfaceView and owns the MainThread that draws on it; touches, menu
 * calls, sensor readings and pause and resume are all passed to that thread. The thread field is
 * null until startThread runs, so the activity must start the thread before any of these calls
 * arrive. startThread makes a new thread only when none exists or the last one has finished, so
 * stopping and starting again yields a fresh thread that reloads the saved step count.
 */
package jp.eldeza.apli.pedometersw;

import android.app.Activity;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Calendar;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
	
	private MainThread thread = null;
	private SurfaceHolder holder;
	private Activity context;

	public MainView(Activity context) {
		super(context);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
	}

	public boolean onTouchEvent(MotionEvent	event) {
    	return thread.onTouchEvent(event);
    }

	public boolean	onCreateOptionsMenu(Menu menu) {
    	return thread.onCreateOptionsMenu(menu);
    }

	public boolean	onPrepareOptionsMenu(Menu menu)	{
    	return thread.onPrepareOptionsMenu(menu);
    }

    public boolean	onOptionsItemSelected(MenuItem	item)	{
    	return thread.onOptionsItemSelected(item);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder,	int	format,	int	width,	int	height)	{
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)	{
    }
    
	@Override
	public void	onWindowFocusChanged(boolean hasWindowFocus)	{
	}
	public void	setMeasurementValue(int type, float[] values, Calendar cal)	{
		thread.setMeasurementValue(type, values, cal);
	}
	public void	startThread() {
    	// A finished Java thread can't be started again, so a new MainThread replaces one in
    	// TERMINATED state.
    	if (thread == null || thread.getState() == Thread.State.TERMINATED) {
	        thread = new MainThread(holder, context, new Handler());
	        thread.start();
    	}
    }
	/**
	 * Clearing the loop flag and then joining blocks the caller until the current frame ends and
	 * the step total has been saved.
	 */
	public void	stopThread() {
        try {
        	thread.setThreadLoop(false);
    		thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	public void	pauseDrawing() {
		thread.pauseDrawing();
	}
	public void	resumeDrawing() {
		thread.resumeDrawing();
	}
}
