/*
 * Runs the drawing and step-counting loop on its own thread, drawing one frame per pass onto the
 * SurfaceHolder's canvas with at least 98 ms per frame. There are two screens: a stopped screen
 * with a reset band at the bottom, and a running screen that advances a frame counter shown as
 * elapsed time and counts steps from the gravity and linear-acceleration arrays set by
 * setMeasurementValue. The step total is read from SharedPreferences key "count2" when the loop
 * starts and written back when it ends and on every reset. Touches, menu choices and the pause and
 * loop flags arrive from the UI thread through MainView.
 */
package jp.eldeza.apli.pedometersw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Calendar;

public class MainThread extends Thread {
	private static final int SCRN_SET = 0;
	private static final int SCRN_EXE = 1;
	/**
	 * count grows by one per frame, so the shown time assumes frames of about this length; slower
	 * frames make it run behind.
	 */
	private static final long LIMITMINSPEED = 98L; // 繰り返し処理の最低時間間隔（ミリ秒）
	private int SCREEN_WIDTH	= 0; //	画面幅
	private int SCREEN_HEIGHT	= 0; //	画面高さ
	private volatile boolean	loopFlg	= true;
	private int	scrn = SCRN_SET;
	/**
	 * Frames spent on the running screen, shown as tenths of a second; it wraps to 0 once it
	 * passes 8640000.
	 */
	private long count = 0; //経過時間（0.1秒単位）
	private int hour = 0; //時間
	private int minute = 0; //分
	private int second = 0;	//秒
	private int miri = 0;
    private String shour = "";
    private String sminute = "";
    private String ssecond = "";
    private String smiri = "";
	Paint pBLACK = null;
	Paint pWHITE = null;
	Paint pYELLOW = null;
	Paint pWHITE2 = null;
	Paint pBLUE = null;
	String title = null;
	String time = null;
	private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor	= null;
    long stepCount	= 0;
    boolean	saveElectFlg = false;
	/**
	 * volatile because pauseDrawing and resumeDrawing are called from the UI thread while the loop
	 * reads it.
	 */
	private volatile boolean	drawingPaused = true;
	private int	sensorType;
	private SurfaceHolder holder;
	private Activity context;
	/**
	 * grvValue and aclValue are replaced as whole arrays by setMeasurementValue; aclValuebk is the
	 * acceleration array used in the previous frame.
	 */
	private	float[]	grvValue;
	private	float[]	aclValue;
	private	float[]	aclValuebk;

	public MainThread(SurfaceHolder holder, Activity context, Handler handler)
    {
		this.holder = holder;
		this.context = context;
		WindowManager	windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display	display	= windowManager.getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
		pBLACK = new Paint();
		pBLACK.setColor(0xFF000000);
		pWHITE = new Paint();
		pWHITE.setColor(0xFFFFFFFF);
		pWHITE.setTextSize(40);
		pWHITE2 = new Paint();
		pWHITE2.setColor(0xFFFFFFFF);
		pWHITE2.setTextSize(30);
		pYELLOW	= new Paint();
		pYELLOW.setColor(0xFFFFFF00);
		pYELLOW.setTextSize(40);
		pBLUE = new Paint();
		pBLUE.setColor(0xFF0000FF);
		aclValue	= new float[3];
		grvValue	= new float[3];
		// Starts as the same all-zero array, so the first comparison has a drop of 0 and counts no
		// step.
		aclValuebk	= aclValue;
		preferences = this.context.getSharedPreferences("pedometersw", Context.MODE_PRIVATE);
    	editor = preferences.edit();
	}

    @Override
    public void	run() {
        init();
        Canvas canvas = null;
        long curTime;
    	while (loopFlg) {
        	// drawingPaused starts true and is set again by onPause, so nothing is drawn
        	// until onResume clears it.
        	if (drawingPaused) continue;
            try	{
                // If lockCanvas gives null, nothing is drawn or posted, but the frame still waits
                // out the minimum period.
                canvas = holder.lockCanvas();
                synchronized (holder) {
                    curTime	= System.currentTimeMillis();
                    //描画処理
                    if (canvas != null)
                    	mainProc(canvas);
                    // Example: a frame that draws in 30 ms sleeps 68 ms; the sleep happens while
                    // holding the holder lock and before the canvas is posted.
                    double	waitTime = System.currentTimeMillis()	-	curTime;
                    if (waitTime < LIMITMINSPEED) {
                    	// waitTimeが最低時間より短かった場合、残りの時間処理を休止する
                        sleep((long)(LIMITMINSPEED - waitTime));
                    }
                }
            } catch	(Exception	e) {
                // Any exception, including those from mainProc, is printed and the loop goes on
                // with the next frame.
                e.printStackTrace();
            } finally {
                if (canvas != null)	{
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        // Reached only after setThreadLoop(false), so the step total is saved when the thread
        // ends.
        exit();
    }
	public void setThreadLoop(boolean bLoop) {
		// Locking on holder makes the flag change wait until a frame in progress has finished.
		synchronized (holder) {
			loopFlg	= bLoop;
		}
	}
	public void init() {
		// Runs at the start of run, so a new thread continues from the total saved by the previous
		// one.
		stepCount = preferences.getLong("count2", 0); // 保存済みの歩数を読み込む
	}
    public void exit() {
    	editor.putLong("count2", stepCount); // 本スレッドが持っている情報を一時記憶
    	editor.commit();
    }

    public boolean onTouchEvent(MotionEvent	event) {
    	try	{
	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		switch (scrn) {
					case SCRN_SET:
						// A tap in the blue band drawn by mainProc resets; e.g. with height 1600
						// the band covers y from 1180 to 1600. A tap elsewhere starts measuring,
						// and on the running screen any tap stops it.
						if (event.getY() >= SCREEN_HEIGHT - SCREEN_HEIGHT / 4 - 20 && event.getY() <= SCREEN_HEIGHT) {
							count = 0;
							stepCount = 0;
					    	editor.putLong("count2", stepCount); // 本スレッドが持っている情報を一時記憶
					    	editor.commit();
						}
						else {
			    			scrn = SCRN_EXE;
						}
						break;
					case SCRN_EXE:
			    		scrn = SCRN_SET;
						break;
				}
	    	}
    	} catch	(Exception e) {
            e.printStackTrace();
        }
    	// Every touch is reported as handled, including ones that change nothing.
    	return true;
    }

    private	void mainProc(Canvas canvas)	throws Exception {
		// This larger local paint hides the field; the running title uses the field through
		// this.pYELLOW, while the step count below uses this one.
		Paint pYELLOW = new Paint();
		pYELLOW.setColor(0xFFFFFF00);
		pYELLOW.setTextSize(80);
		canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBLACK);
		switch (scrn) {
			case SCRN_SET:
				title = "〔停止中〕";
				// Centering estimates the text width as character count times text size.
				canvas.drawText(title, SCREEN_WIDTH / 2 - title.length() * pWHITE.getTextSize() / 2f, 50, pWHITE);
				canvas.drawRect(0, SCREEN_HEIGHT - SCREEN_HEIGHT / 4 - 20, SCREEN_WIDTH, SCREEN_HEIGHT, pBLUE);
				canvas.drawText("リセット", SCREEN_WIDTH / 2 - pWHITE2.getTextSize() * 4 / 2f, SCREEN_HEIGHT - SCREEN_HEIGHT / 4 + 10, pWHITE2);
				break;
			case SCRN_EXE:
				title = "〔計測中〕";
				canvas.drawText(title, SCREEN_WIDTH / 2 - title.length() * this.pYELLOW.getTextSize() / 2f, 50, this.pYELLOW);
				if (count > 8640000)
					count = 0; // 上限を超えたら0に戻す
	        	count++;
				break;
		}
        // Example: count 37425 gives tenth 5, second 22, minute 2 and hour 1, shown as
        // 01時間02分22秒5.
        miri = (int)(count % 10);
        second = (int)(count / 10) % 60;
        minute = (int)(count / 10 / 60) % 60;
        hour = (int)(count / 10 / 60 / 60) % 60;
        shour = "" + hour;
        if (shour.length() == 1)
        	shour = "0" + shour;
        sminute = "" + minute;
        if (sminute.length() == 1)
        	sminute = "0" + sminute;
        ssecond = "" + second;
        if (ssecond.length() == 1)
        	ssecond = "0" + ssecond;
        smiri = "" + miri;
		time = shour + "時間" + sminute + "分" + ssecond + "秒" + smiri;
		canvas.drawText(time, SCREEN_WIDTH / 2 - pWHITE2.getTextSize() * 8f / 2f, 100, pWHITE2);
		// Uses the axis with the largest signed gravity component. A step counts when linear
		// acceleration on that axis fell by at least 3 since the last frame and is now at or below
		// 0; e.g. 2.5 then -0.7 counts.
		// One reading for the whole frame, so one arriving meanwhile is checked on the next frame.
		float[]	aclValue = this.aclValue;
		// Steps are counted only while running, though aclValuebk is still updated on the stopped
		// screen.
		if (scrn == SCRN_EXE) {
			// 歩数処理
			if (grvValue[0] >= grvValue[1]) {
				if (grvValue[0] >= grvValue[2]) {
					if (aclValuebk[0] - aclValue[0] >= 3 && aclValue[0] <= 0)
						++stepCount;
				}
				else {
					if (aclValuebk[2] - aclValue[2] >= 3 && aclValue[2] <= 0)
						++stepCount;
				}
			}
			else {
				if (grvValue[1] >= grvValue[2]) {
					if (aclValuebk[1] - aclValue[1] >= 3 && aclValue[1] <= 0)
						++stepCount;
				}
				else {
					if (aclValuebk[2] - aclValue[2] >= 3 && aclValue[2] <= 0)
						++stepCount;
				}
			}
		}
	    // The total wraps to 0 after 999999, so it never needs more than six digits.
	    if (stepCount > 999999)
	        stepCount = 0;

	    // 歩数表示
		canvas.drawText("《歩数》", SCREEN_WIDTH / 2 - 4 * pWHITE.getTextSize() / 2f, SCREEN_HEIGHT / 2 - pWHITE.getTextSize() / 2f - 50 - 100, pWHITE);
		String	cnt	= "" + stepCount;
		// The count is placed from its character count so that longer numbers start further left.
		canvas.drawText(cnt, SCREEN_WIDTH - 50 - (cnt.length() * pYELLOW.getTextSize() + 10) / 2f, SCREEN_HEIGHT / 2 - pYELLOW.getTextSize() / 2f	+ 50 - 100, pYELLOW);

		// 歩数／分表示
		canvas.drawText("《歩数／分》", SCREEN_WIDTH / 2 - 6 * pWHITE.getTextSize() / 2f, SCREEN_HEIGHT / 2 - pWHITE.getTextSize() / 2f + 100 - 100, pWHITE);
		// Uses whole minutes only: under 600 frames it shows 0, and 250 steps at count 1500 (2
		// minutes) show 125.
		if (count / 10 / 60 != 0)
			cnt = "" + stepCount / (count / 10 / 60);
		else
			cnt = "0";
		canvas.drawText(cnt, SCREEN_WIDTH - 50 - (cnt.length() * pWHITE.getTextSize() + 10) / 2f, SCREEN_HEIGHT / 2 - pWHITE.getTextSize() / 2f + 150 - 100, pWHITE);

	    // Set on both screens, so the first running frame compares against the reading from the
	    // last stopped frame.
	    aclValuebk = aclValue;
    }

	public boolean	onCreateOptionsMenu(Menu menu) {
    	return true;
    }

	public boolean	onPrepareOptionsMenu(Menu menu)	{
		// The menu is rebuilt each time it opens, so item 1's label follows saveElectFlg.
		menu.clear();
		if (saveElectFlg) // 要素の追加
    		menu.add(0, 1, 0, "節電モードOFF");
    	else
    		menu.add(0, 1, 0, "節電モードON");
		menu.add(0, 2, 0, "リセット");
    	menu.add(0, 3, 0, "プライバシーポリシー");
    	menu.add(0, 4, 0, "SampleApps Home Page");
		return true;
	}

	public boolean	onOptionsItemSelected(MenuItem	item) {
		switch (item.getItemId()) {
		// Switches between a fixed brightness of 0.1 and the system's own brightness, flipping
		// saveElectFlg to match.
		case 1:
			if (saveElectFlg) {
		    	WindowManager.LayoutParams	lpBrightness	=	context.getWindow().getAttributes();
		    	lpBrightness.screenBrightness	= WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		    	context.getWindow().setAttributes(lpBrightness);
		    	saveElectFlg = false;
		    }
		    else {
		    	WindowManager.LayoutParams	lpBrightness	=	context.getWindow().getAttributes();
		    	lpBrightness.screenBrightness	= 0.1f;
		    	context.getWindow().setAttributes(lpBrightness);
		    	saveElectFlg = true;
		    }
	    	return true;
		// Does the same as tapping the reset band, including saving 0 at once.
		case 2:
    		count =	0;
    		stepCount = 0;
	    	editor.putLong("count2", stepCount); // 本スレッドが持っている情報を一時記憶
	    	editor.commit();
		    return true;
		case 3:
		    // Replaces the activity's whole content, including the layout that holds the drawing
		    // view, with the web page layout.
		    context.setContentView(R.layout.main);
		    WebView	webView	= context.findViewById(R.id.webview);
			webView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");
			return true;
		case 4:
		    context.setContentView(R.layout.main);
		    WebView	webView2 = context.findViewById(R.id.webview);
		    webView2.getSettings().setJavaScriptEnabled(true);
			webView2.loadUrl("https://apps.example/home/");
	    	return true;
		}
		// Item ids other than 1 to 4 are left to the caller.
		return false;
	}
	public void	resumeDrawing() {
		drawingPaused	= false; // スレッド保持用ロック開放
	}
	public void	pauseDrawing() {
		drawingPaused	= true;	// スレッド保持用ロック
	}
	/**
	 * The array is kept by reference, so the caller must pass a new array each time; MainActivity
	 * does so by cloning.
	 */
	public void	setMeasurementValue(int type, float[] values, Calendar cal)	{
		sensorType = type;
		switch (sensorType) {
		case Sensor.TYPE_LINEAR_ACCELERATION: // 加速度
			aclValue =	values;
			break;
		case Sensor.TYPE_GRAVITY: // 重力
			grvValue =	values;
			break;
		// Other sensor types change only sensorType.
		default:
			break;
		}
	}
}
