/*
 * Each test launches the real MainActivity under Robolectric and judges it only by the texts and
 * rectangle on the last canvas the surface holder received. launch adds sensor shadows, seeds
 * nothing itself, and waits for a first frame. Each action (tap, send, a menu call, or measured)
 * is followed by a call to frame, so the assertions read a frame drawn after the change. Saved
 * steps sit under key "count2" in the "pedometersw" preferences, which tests seed before
 * launching. The @After method takes the activity through pause, stop and destroy so its draw
 * thread ends.
 */
package jp.eldeza.apli.pedometersw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import stubs.DeviceSurface;

/** Each test starts the real MainActivity and reads what its draw thread puts on the surface. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ZERO_TIME = "00時間00分00秒0";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainView view;
    private ShadowSensorManager sensors;
    /**
     * Display height, from which the reset bar's top is found as height - height / 4 - 20; for a
     * height of 800 that is 800 - 200 - 20 = 580.
     */
    private int height;

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pedometersw", Context.MODE_PRIVATE);
    }

    /** Adds the given sensors to the device, then launches as Android would. */
    private void launch(int... sensorTypes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Sensors are added before setup so they already exist when the activity's lifecycle looks
        // them up and registers for them.
        for (int type : sensorTypes)
            sensors.addSensor(ShadowSensor.newInstance(type));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (MainView) activity.layout.getChildAt(0);
        height = activity.getWindowManager().getDefaultDisplay().getHeight();
        frame();
    }

    @After
    public void finish() {
        // controller stays null if a test failed before launch got as far as setup.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Waits, at most five seconds, for two new frames, and returns the text of the last one. */
    private List<String> frame() throws InterruptedException {
        // Only frames posted after this moment count, because seen starts as the frame already
        // shown.
        Canvas seen = DeviceSurface.shownFrame(view);
        long end = System.currentTimeMillis() + 5000;
        // Two new frames are awaited rather than one, since the first may have been in progress
        // when the caller acted; the second is then drawn wholly after it.
        for (int frames = 0; frames < 2; Thread.sleep(5)) {
            // A stalled draw thread fails the test here instead of hanging it.
            assertTrue("no frame drawn", System.currentTimeMillis() < end);
            // References are compared: lockCanvas builds a new Canvas for every frame, so a
            // different reference means a new post.
            if (DeviceSurface.shownFrame(view) != seen) {
                seen = DeviceSurface.shownFrame(view);
                frames++;
            }
        }
        ShadowCanvas canvas = shadowOf(seen);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    /** The value drawn after a label, from a new frame. */
    private String shown(String label) throws InterruptedException {
        List<String> texts = frame();
        // Relies on each value being drawn right after its label; a missing label gives index -1 +
        // 1 = 0, the title.
        return texts.get(texts.indexOf(label) + 1);
    }

    private String title() throws InterruptedException {
        return frame().get(0);
    }

    private String time() throws InterruptedException {
        // get() throws if no drawn text contains the hour unit.
        return frame().stream().filter(text -> text.contains("時間")).findFirst().get();
    }

    private void tap(float y) {
        // Only y picks the screen zone: tests use 60 to start or stop, and the bar's top edge or
        // below to reset.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
    }

    private void send(int type, float... values) throws InterruptedException {
        // Needs launch to have added a sensor of this type, or the list is empty and get(0)
        // throws.
        Sensor sensor = sensors.getSensorList(type).get(0);
        // The draw thread holds the holder through each frame; the event lands between frames.
        synchronized (view.getHolder()) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        }
        frame();
    }

    private void walkOneStep() throws InterruptedException {
        // Gravity along y makes y the step axis; the rise to 2.5 then the fall to -0.7 is a drop
        // of 3.2 ending below zero, which counts one step.
        send(Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 2.5f, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, -0.7f, 0);
    }

    private Menu menu() {
        // Invalidating and idling the main looper lets the options menu be rebuilt, so item titles
        // match the current state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private long savedSteps() {
        // The default -1 tells a missing value apart from a saved zero.
        return preferences().getLong("count2", -1);
    }

    private void assertZeroedAndSaved() throws InterruptedException {
        assertEquals(ZERO_TIME, time());
        assertEquals("0", shown("《歩数》"));
        assertEquals(0, savedSteps());
    }

    /** Sets the thread's elapsed ticks and step count, as if that long had been measured. */
    private void measured(long ticks, long steps) throws Exception {
        // Reflection is needed because both fields are private; count holds ticks, and 599 ticks
        // shows as 59.9 seconds, so one tick is a tenth of a second.
        Field thread = MainView.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Field count = MainThread.class.getDeclaredField("count");
        count.setAccessible(true);
        count.setLong(thread.get(view), ticks);
        ((MainThread) thread.get(view)).stepCount = steps;
    }

    @Test
    public void launchShowsStoppedScreenWithSavedStepsEvenWithoutSensors() throws Exception {
        preferences().edit().putLong("count2", 42).commit();
        launch();
        List<String> texts = frame();
        assertEquals(List.of("〔停止中〕", "リセット", ZERO_TIME, "《歩数》", "42", "《歩数／分》", "0"), texts);
        ShadowCanvas.RectPaintHistoryEvent bar = shadowOf(DeviceSurface.shownFrame(view)).getLastDrawnRect();
        // The bar is the last rectangle drawn, and it is opaque blue.
        assertEquals(0xFF0000FF, bar.paint.getColor());
        assertEquals(height - height / 4 - 20, bar.top, 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void tapStartsMeasuringAndTimeAdvances() throws Exception {
        launch();
        tap(60);
        assertEquals("〔計測中〕", title());
        assertNotEquals(ZERO_TIME, time());
    }

    @Test
    public void sensorEventsCountAStep() throws Exception {
        launch(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        tap(60);
        walkOneStep();
        assertEquals("1", shown("《歩数》"));
        // A second read with no new events shows a reading is not counted again on later frames.
        assertEquals("the same reading counts once", "1", shown("《歩数》"));
    }

    @Test
    public void tapWhileMeasuringStopsAndKeepsTime() throws Exception {
        preferences().edit().putLong("count2", 5).commit();
        launch();
        tap(60);
        // Lets the clock advance by at least one frame before the stopping tap.
        frame();
        tap(60);
        String time = time();
        assertNotEquals(ZERO_TIME, time);
        // Two later frames showing the same time prove the clock stopped.
        assertEquals(time, time());
        assertEquals("5", shown("《歩数》"));
    }

    @Test
    public void resetBarFromItsTopEdgeZeroesAndSaves() throws Exception {
        preferences().edit().putLong("count2", 7).commit();
        launch();
        int barTop = height - height / 4 - 20;
        // One pixel above the bar still toggles measuring, so the bar's zone begins exactly at its
        // top edge.
        tap(barTop - 1);
        assertEquals("〔計測中〕", title());
        tap(60);
        tap(barTop);
        assertZeroedAndSaved();
    }

    @Test
    public void powerSaveDimsAndRestoresAndItsTitleFollows() throws Exception {
        launch();
        // Menu ids as these tests use them: 1 toggles power saving, 2 resets, 3 opens the privacy
        // policy and 4 opens the home page.
        assertEquals("節電モードON", menu().findItem(1).getTitle());
        menu().performIdentifierAction(1, 0);
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("節電モードOFF", menu().findItem(1).getTitle());
        menu().performIdentifierAction(1, 0);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("節電モードON", menu().findItem(1).getTitle());
    }

    @Test
    public void menuResetZeroesAndSaves() throws Exception {
        preferences().edit().putLong("count2", 7).commit();
        launch();
        tap(60);
        frame();
        tap(60);
        menu().performIdentifierAction(2, 0);
        assertZeroedAndSaved();
    }

    @Test
    public void privacyPolicyLoadsInWebView() throws Exception {
        launch();
        menu().performIdentifierAction(3, 0);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void homePageLoadsWithJavaScript() throws Exception {
        launch();
        menu().performIdentifierAction(4, 0);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void lifecycleRegistersSensorsAndSavesSteps() throws Exception {
        launch(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL))
            assertTrue(sensors.hasListener(activity, sensor));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        tap(60);
        walkOneStep();

        controller.pause();
        assertFalse(sensors.hasListener(activity));
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        // The first sleep lets a frame that was underway at pause get posted; the next 300 ms must
        // then bring no new frame.
        Thread.sleep(200);
        Canvas last = DeviceSurface.shownFrame(view);
        Thread.sleep(300);
        assertSame("no drawing while paused", last, DeviceSurface.shownFrame(view));
        controller.stop().destroy();
        // Steps are saved by the time the activity is destroyed, and the next launch reads them
        // back.
        assertEquals(1, savedSteps());

        // The second launch replaces controller, so @After tears down only the new activity; the
        // old one is already destroyed.
        launch();
        assertEquals("1", shown("《歩数》"));
    }

    @Test
    public void stepCountsOnAxisOfLargestSignedGravity() throws Exception {
        launch(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        tap(60);
        // One case for each branch of the comparison; the others differ from each other.
        float[][] gravities = {{9, 1, 2}, {-5, 3, -9}, {2, 1, 9}, {1, 2, 9}};
        int[] axes = {0, 1, 2, 2};
        for (int i = 0; i < axes.length; i++) {
            send(Sensor.TYPE_GRAVITY, gravities[i]);
            // All three axes rise together, so only the later fall decides which axis counted.
            send(Sensor.TYPE_LINEAR_ACCELERATION, 2.5f, 2.5f, 2.5f);
            float[] otherAxesDrop = {-0.7f, -0.7f, -0.7f};
            // Every axis but the chosen one falls, so the count stays at i; it can rise only when
            // the chosen axis falls.
            otherAxesDrop[axes[i]] = 2.5f;
            send(Sensor.TYPE_LINEAR_ACCELERATION, otherAxesDrop);
            assertEquals("case " + i, "" + i, shown("《歩数》"));
            // This fall reaches every axis, including the chosen one, so the count becomes i + 1.
            send(Sensor.TYPE_LINEAR_ACCELERATION, -0.7f, -0.7f, -0.7f);
            assertEquals("case " + i, "" + (i + 1), shown("《歩数》"));
        }
    }

    @Test
    public void stepNeedsDropOfThreeToZeroOrBelowWhileMeasuring() throws Exception {
        launch(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        // While stopped, a drop to -5 is not counted, and it does not carry over once measuring
        // starts.
        send(Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, -5, 0);
        tap(60);
        assertEquals("a drop seen while stopped", "0", shown("《歩数》"));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 5, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 1.5f, 0);
        assertEquals("no crossing", "0", shown("《歩数》"));
        // From 1.5 down to -1 is a drop of 2.5, under the threshold of 3.
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, -1, 0);
        assertEquals("a drop under 3", "0", shown("《歩数》"));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 2, 0);
        // From 2 down to -1 is a drop of exactly 3 ending at or below zero, so it counts.
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, -1, 0);
        assertEquals("a drop of 3", "1", shown("《歩数》"));
    }

    @Test
    public void timeAndStepsPerMinuteUseWholeUnits() throws Exception {
        launch();
        // 599 ticks is 59.9 seconds, zero whole minutes, so steps per minute shows 0. At 600
        // ticks, one minute, it shows 250 / 1 = 250. 36615 ticks is 3661.5 seconds, or 1 hour, 1
        // minute and 1.5 seconds, which is 61 whole minutes, and 250 / 61 = 4 in integer division.
        measured(599, 250);
        assertEquals("00時間00分59秒9", time());
        assertEquals("0", shown("《歩数／分》"));
        measured(600, 250);
        assertEquals("250", shown("《歩数／分》"));
        measured(36615, 250);
        assertEquals("01時間01分01秒5", time());
        assertEquals("4", shown("《歩数／分》"));
    }
}
