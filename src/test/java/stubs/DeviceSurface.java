/*
 * Stand-in for the device's drawing surface, not part of the app. Robolectric's own SurfaceView
 * shadow returns no canvas from lockCanvas(), so the draw thread would never draw; this one hands
 * it a canvas over a screen-sized bitmap each frame and keeps the frame last posted, as a screen
 * would show it.
 */
package stubs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The frame last posted to the view's surface, or null before the first. */
    public static Canvas shownFrame(SurfaceView view) {
        return ((DeviceSurface) Shadow.extract(view)).holder.shown;
    }

    private static class Holder extends FakeSurfaceHolder {
        private volatile Canvas shown;

        @Override
        public Canvas lockCanvas() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return new Canvas(Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = canvas;
        }
    }
}
