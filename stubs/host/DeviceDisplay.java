// Stand-in for the device's display, which Robolectric lacks: its SurfaceView has no surface, so
// lockCanvas() gives null and nothing calls surfaceCreated. Here the surface is a Bitmap of the
// size that setFixedSize asks for, created when the view is attached and destroyed when it is
// detached, as a device does: it stays valid while surfaceDestroyed runs, and then lockCanvas
// gives null. The start and the tests can hold the drawing thread at its next lockCanvas to tap
// and look at the screen between frames.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceDisplay extends ShadowSurfaceView {
  private final Screen screen = new Screen();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return screen;
  }

  public Screen getScreen() {
    return screen;
  }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    screen.setGone(false);
    for (SurfaceHolder.Callback callback : screen.getCallbacks()) callback.surfaceCreated(screen);
  }

  @Implementation
  protected void onDetachedFromWindow() {
    screen.open();
    for (SurfaceHolder.Callback callback : screen.getCallbacks()) callback.surfaceDestroyed(screen);
    screen.setGone(true);
  }

  /** The surface: a Bitmap that the drawing thread draws on, one frame a lockCanvas. */
  public static class Screen extends FakeSurfaceHolder {
    private Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private int allowed = Integer.MAX_VALUE;
    private int started;
    private boolean parked;
    private boolean gone;

    @Override
    public synchronized void setFixedSize(int width, int height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public synchronized Canvas lockCanvas() {
      try {
        // Unlike lockCanvas on a device, this one blocks once every frame allowed by frames() has
        // started, until the next frames() or open() call.
        while (started >= allowed) {
          parked = true;
          notifyAll();
          wait();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      parked = false;
      started++;
      return gone ? null : new Canvas(bitmap);
    }

    /** Lets the drawing thread draw without waiting, as it does while the surface goes. */
    synchronized void open() {
      allowed = Integer.MAX_VALUE;
      notifyAll();
    }

    synchronized void setGone(boolean gone) {
      this.gone = gone;
    }

    /**
     * Lets the drawing thread start n more frames and returns once it waits at the next
     * lockCanvas, where it stays until the next call; fails if it stops drawing.
     */
    public synchronized void frames(int n) throws InterruptedException {
      allowed = started + n;
      notifyAll();
      long end = System.currentTimeMillis() + 10000;
      while (!parked || started < allowed) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) throw new IllegalStateException("the drawing thread stopped drawing");
        wait(left);
      }
    }

    /** What the screen shows, as of the last frame drawn. */
    public synchronized Bitmap getBitmap() {
      return bitmap;
    }
  }
}
