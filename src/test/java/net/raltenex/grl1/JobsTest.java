/*
 * Runs whole features end to end. JUnit builds a new JobsTest for each test, so every test gets
 * its own Start: a fresh activity, view and drawing thread. Each test lets 20 frames draw the
 * title, taps, then checks screen pixels, the view's media players and private fields read through
 * Fields. An expected colour comes from decoding a drawable and sampling its centre, so a screen
 * pixel is compared with the picture that should cover it.
 */
package net.raltenex.grl1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.view.Window;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test a job, each through GRL1Activity and GRL1View's own loop as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Keypad digits for taps, each tap followed by 20 frames. After a 5 starts the stage, playing a
   * whole string ends on the stage-clear screen; the stages follow one another, so STAGE2 needs
   * STAGE1 played first.
   */
  static final String STAGE1 = "14466666666666666222222666666444444";
  static final String STAGE2 = "4444444444444444111111144444466666636644444444";
  static final String STAGE3 =
      "666662222222266666644444488884444166166884444446666662266666666";

  final Start game = new Start();

  /** The colour that a drawable has at its centre. */
  int colour(int drawable) {
    android.graphics.Bitmap bitmap =
        BitmapFactory.decodeResource(game.view.getResources(), drawable);
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  int pixel(int x, int y) {
    // getBitmap is read again on every call, so a bitmap replaced by setFixedSize is seen.
    return game.screen.getBitmap().getPixel(x, y);
  }

  /** Whether any pixel in the rows from top to bottom has the given colour. */
  boolean shows(int colour, int top, int bottom) {
    for (int y = top; y < bottom; y++) {
      // x runs from 0 to 479, which takes the screen to be 480 wide; getPixel throws for a point
      // outside the bitmap.
      for (int x = 0; x < 480; x++) if (pixel(x, y) == colour) return true;
    }
    return false;
  }

  int score() throws ReflectiveOperationException {
    return Fields.number(game.view, "score");
  }

  int[] grid() throws ReflectiveOperationException {
    return (int[]) Fields.get(game.view, "stage");
  }

  @Test
  public void launchShowsTheTitleFullScreenWithoutMusic() throws Exception {
    game.screen.frames(20);
    assertTrue(game.controller.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    // (240, 380) falls on the full-screen background picture, so its colour shows which screen is
    // up; the title, stage-clear and final-screen checks all use this point.
    assertEquals(colour(R.drawable.glrhaikei1), pixel(240, 380));
    assertFalse(game.view.bgm.isPlaying());
  }

  @Test
  public void fiveOnTheTitleStartsStageOneWithItsMusic() throws Exception {
    game.screen.frames(20);
    game.tap(5);
    assertTrue(game.view.bgm.isPlaying());
    // The grid starts at (80, 140) with 32-pixel tiles, and +16 samples the middle of a tile: (80,
    // 140) is cell 0, and (176, 204) is column 3, row 2, cell 23, where the player starts.
    assertEquals(colour(R.drawable.glrbackgraund5), pixel(5, 100));
    assertEquals(colour(R.drawable.glrrenga), pixel(80 + 16, 140 + 16));
    assertEquals(colour(R.drawable.glrltati1), pixel(176 + 16, 204 + 16));
    assertTrue(shows(0xffffffff, 25, 55));
    // The tap on 5 already counts as one frame with a tap.
    assertEquals(1, score());
  }

  @Test
  public void practiceShowsItsHintsInTurnAndReturnsToTheTitle() throws Exception {
    game.screen.frames(20);
    game.tap(2);
    assertTrue(shows(0xffffffff, 470, 497));
    assertFalse(shows(0xffffffff, 502, 529));
    // No touch comes during these 40 frames, so the second hint appears with time alone.
    game.screen.frames(40);
    assertTrue(shows(0xffffffff, 502, 529));
    // This tap string plays the practice through to its end, which brings the title back.
    game.taps("6636644444444444411111114466666666366");
    assertEquals(colour(R.drawable.glrhaikei1), pixel(240, 380));
  }

  @Test
  public void movesTurnClimbOnlyOnLaddersAndFall() throws Exception {
    game.screen.frames(20);
    game.taps("56");
    // The sprite faces left, its broad end on the right; facing right it is drawn mirrored.
    assertEquals(192, Fields.number(game.view, "px"));
    assertEquals(colour(R.drawable.glrltati1), pixel(192 + 1, 204 + 2));
    assertNotEquals(colour(R.drawable.glrltati1), pixel(192 + 30, 204 + 2));
    game.taps("84");
    // A tap moves half a tile: one 6 took px from 176 to 176 + 16 = 192. With no ladder the 8
    // leaves py at 204, and the 4 brings px back to 176.
    assertEquals(204, Fields.number(game.view, "py"));
    assertEquals(176, Fields.number(game.view, "px"));
    assertEquals(colour(R.drawable.glrltati1), pixel(176 + 30, 204 + 2));
    // The 1 digs cell 32, below and left of cell 23. Two 4s take px from 176 to 144, column 2,
    // above the hole, and the player falls through it to py 396, which is (396 - 140) / 32 = row
    // 8.
    game.taps("144");
    assertEquals(144, Fields.number(game.view, "px"));
    assertEquals(396, Fields.number(game.view, "py"));
  }

  @Test
  public void digRemovesTheBrickUntilThirtyTicksPass() throws Exception {
    game.screen.frames(20);
    game.taps("51");
    // Cell 32 is row 3, column 2, the brick below and left of the player.
    assertEquals(0, grid()[32]);
    assertTrue(game.view.se.isPlaying());
    // The timer is 29 after the dig, and each later tap takes one tick off. After these 28 taps
    // the cell is still open, and the 29th tap restores the brick.
    game.taps("5555555555555555555555555555");
    assertEquals(0, grid()[32]);
    game.tap(5);
    assertEquals(1, grid()[32]);
  }

  @Test
  public void goldAndHoleClearTheStagesToTheFinalScreen() throws Exception {
    game.screen.frames(20);
    game.taps("5" + STAGE1);
    assertEquals(colour(R.drawable.glrstagecleare), pixel(240, 380));
    game.taps("5" + STAGE2);
    assertEquals(colour(R.drawable.glrstagecleare), pixel(240, 380));
    game.taps("5" + STAGE3);
    assertEquals(colour(R.drawable.glrallcleare), pixel(240, 380));
    assertTrue(shows(0xffff00ff, 270, 305));
    game.tap(5);
    assertEquals(colour(R.drawable.glrhaikei1), pixel(240, 380));
  }

  @Test
  public void anArrowTurnsTheGridWithThePlayerAndTheDugBricks() throws Exception {
    game.screen.frames(20);
    game.taps("266366" + "4444444");
    assertEquals(0, grid()[45]);
    // The up arrow at 81 turns the grid half round: the player goes with its cell to 18, the
    // arrows are relabeled, the gold moves from 24 to 75 and the dug brick at 45 keeps its timer.
    game.tap(4);
    int[] after = grid();
    // The half turn sends the player's cell 81 to 99 - 81 = 18, column 8, so px = 8 * 32 + 80 =
    // 336.
    assertEquals(336, Fields.number(game.view, "px"));
    // The up arrow, value 9, lands on cell 18 relabelled as 7, which is the relabelling that
    // RulesTest checks for the half turn.
    assertEquals(7, after[18]);
    assertEquals(9, after[88]);
    assertEquals(5, after[75]);
    assertEquals(0, after[54]);
    // The timer went with the dug cell from 45 to 99 - 45 = 54, so the hole there stays open.
    assertTrue(((int[]) Fields.get(game.view, "shori"))[54] > 0);
  }

  @Test
  public void fiveTapsOnSevenRestartTheStage() throws Exception {
    game.screen.frames(20);
    game.taps("5" + "14");
    game.taps("77777");
    // After five 7s the player is back on the starting tile (176, 204), and the brick dug at cell
    // 32 is back.
    assertEquals(176, Fields.number(game.view, "px"));
    assertEquals(204, Fields.number(game.view, "py"));
    assertEquals(1, grid()[32]);
  }

  @Test
  public void fiveTapsOnNineGoBackToTheTitle() throws Exception {
    game.screen.frames(20);
    game.taps("5699999");
    assertEquals(colour(R.drawable.glrhaikei1), pixel(240, 380));
    // Going back to the title also resets the score.
    assertEquals(0, score());
  }

  @Test
  public void scoreCountsFramesWithATapOrAFall() throws Exception {
    game.screen.frames(20);
    game.taps("5144");
    // The tap on 5 and three more, then twelve half-tile falls from row 2 to row 8.
    assertEquals(16, score());
  }

  @Test
  public void leavingPausesTheMusicAndTheNextStageStartPlaysIt() throws Exception {
    game.screen.frames(20);
    game.tap(5);
    // pause().stop() runs onPause and onStop, as leaving the app does.
    game.controller.pause().stop();
    assertFalse(game.view.bgm.isPlaying());
    // After the restart the music stays paused until a stage starts again, here through the five-7
    // restart.
    game.controller.restart().resume();
    game.taps("77777");
    assertTrue(game.view.bgm.isPlaying());
    game.tap(6);
    // The 6 moving px to 192 shows that the loop draws again after the resume.
    assertEquals(192, Fields.number(game.view, "px"));
    game.controller.pause().stop().destroy();
    // destroy() has to release bgm, which puts its shadow in the END state.
    assertEquals(ShadowMediaPlayer.State.END,
        ((ShadowMediaPlayer) Shadow.extract(game.view.bgm)).getState());
  }

  @Test
  public void aSurfaceGoneMidFrameEndsTheLoopWithoutACrash() throws Exception {
    game.screen.frames(20);
    // The thread field holds the view's drawing loop.
    Thread loop = (Thread) Fields.get(game.view, "thread");
    Throwable[] crash = new Throwable[1];
    // An exception that escapes the loop is stored in crash[0] instead of reaching the default
    // handler.
    loop.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
    // With a tap on 5 waiting, the loop draws twice in its next pass: the title, then stage 1.
    game.touch(5);
    ((ViewGroup) game.view.getParent()).removeView(game.view);
    // join waits at most 10 seconds, so the loop must have ended on its own.
    loop.join(10000);
    assertFalse(loop.isAlive());
    assertEquals(null, crash[0]);
  }
}
