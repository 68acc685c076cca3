package jp.eldeza.apli.pedometersw;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import stubs.DeviceSurface;

/**
 * The start, doing the host's part: launches MainActivity as Android would (create, start,
 * resume), lets the draw thread run for a second, prints the text of the frame on screen, then
 * pauses, stops and destroys it. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceView view = (SurfaceView) controller.get().layout.getChildAt(0);
        Thread.sleep(1000);
        ShadowCanvas frame = shadowOf(DeviceSurface.shownFrame(view));
        for (int i = 0; i < frame.getTextHistoryCount(); i++)
            System.out.println(frame.getDrawnTextEvent(i).text);
        controller.pause().stop().destroy();
    }
}
