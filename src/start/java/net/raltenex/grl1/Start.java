/*
 * Drives the app under Robolectric: building Start creates and resumes GRL1Activity, picks out the
 * GRL1View that the activity put in its content frame, and takes the Screen that the DeviceDisplay
 * shadow keeps for that view. Touches go straight to the view's own touch handling, and
 * Screen.frames then lets the view's drawing thread run a set number of frames. Each tap is
 * therefore followed by those frames before anything else happens. JobsTest and RulesTest build
 * Start and use it in the same way.
 */
package net.raltenex.grl1;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;
import host.DeviceDisplay;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: launches GRL1Activity under Robolectric as a device does, lets GRL1View's loop run,
 * taps the keypad thirds given as digits in -Dtaps and saves the screen as target/screen.png.
 * mvn test -Dtest=Start -Dtaps=5
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  final ActivityController<GRL1Activity> controller =
      Robolectric.buildActivity(GRL1Activity.class).setup();
  final GRL1View view =
      (GRL1View) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
  final DeviceDisplay.Screen screen = ((DeviceDisplay) Shadow.extract(view)).getScreen();

  /** Touches the centre of a keypad third: 7 8 9 / 4 5 6 / 1 2 3. */
  void touch(int digit) {
    // A digit maps to a keypad column and row, with row 0 at the top: 7 gives column 0, row 0; 5
    // gives column 1, row 1; 3 gives (2) % 3 = 2 and 2 - 0 = 2. A 0 gives column -1, so that touch
    // lands left of the view.
    int column = (digit - 1) % 3, row = 2 - (digit - 1) / 3;
    // (2k + 1) / 6 is the centre of third k, so for a width of 480 column 1 gives 480 * 3 / 6 =
    // 240; only a down event is sent, with no matching up.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
        view.getWidth() * (2 * column + 1) / 6f, view.getHeight() * (2 * row + 1) / 6f, 0));
  }

  /** Touches a keypad third, then lets 20 frames pass. */
  void tap(int digit) throws InterruptedException {
    touch(digit);
    // frames returns only once the thread is held at its next lockCanvas, so the touch and 20
    // frames have run before the caller goes on.
    screen.frames(20);
  }

  void taps(String digits) throws InterruptedException {
    for (char digit : digits.toCharArray()) tap(digit - '0');
  }

  @Test
  public void start() throws Exception {
    // These first frames let the loop draw its opening screen before any touch arrives.
    screen.frames(20);
    // With no -Dtaps the string is empty, no taps are sent, and the saved picture is the opening
    // screen.
    taps(System.getProperty("taps", ""));
    File file = new File("target/screen.png");
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so Bitmap.compress ignores the quality of 100.
      screen.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The screen is saved in " + file.getAbsolutePath());
  }
}
