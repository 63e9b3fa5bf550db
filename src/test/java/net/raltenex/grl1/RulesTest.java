/*
 * Checks single rules on hand-made grids. play reaches stage 1 through the real title, then
 * empties the stage and timer arrays in place and writes the chosen cells and the player's
 * position, so the running loop uses that grid from its next frame. step sends one touch per
 * frame, not JobsTest's 20, so each rule shows after exactly one frame. A cell number is row * 10
 * + column, on 32-pixel tiles starting at (80, 140).
 */
package net.raltenex.grl1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, played one frame a touch on grids of the tests' own. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  Start game;

  /** Starts stage 1, then puts the given grid in its place and the player on the given cell. */
  int[] play(int cell, int... cells) throws Exception {
    game = new Start();
    game.screen.frames(20);
    game.tap(5);
    int[] stage = grid();
    // The thread is held at lockCanvas while these writes happen, and the view keeps the same
    // array objects, so its next frame sees the new grid whole.
    java.util.Arrays.fill(stage, 0);
    java.util.Arrays.fill(timers(), 0);
    // The cells are read as pairs of index and value: play(44, 43, 1, 53, 1) puts 1 at cells 43
    // and 53.
    for (int i = 0; i < cells.length; i += 2) stage[cells[i]] = cells[i + 1];
    // Cell 95 gives px = 5 * 32 + 80 = 240 and py = 9 * 32 + 140 = 428.
    Fields.set(game.view, "px", cell % 10 * 32 + 80);
    Fields.set(game.view, "py", cell / 10 * 32 + 140);
    return stage;
  }

  /** Touches a keypad third and lets one frame pass. */
  void step(String digits) throws Exception {
    for (char digit : digits.toCharArray()) {
      game.touch(digit - '0');
      game.screen.frames(1);
    }
  }

  int[] grid() throws Exception {
    return (int[]) Fields.get(game.view, "stage");
  }

  int[] timers() throws Exception {
    return (int[]) Fields.get(game.view, "shori");
  }

  int cell() throws Exception {
    int px = Fields.number(game.view, "px") - 80, py = Fields.number(game.view, "py") - 140;
    // A player between tiles gives -1; for example px 96 leaves 16 % 32, which is not 0.
    return px % 32 == 0 && py % 32 == 0 ? py / 32 * 10 + px / 32 : -1;
  }

  @Test
  public void arrowsTurnTheGridAndRelabelTheArrows() throws Exception {
    int[] migi = (int[]) Fields.get(null, "migi"), ue = (int[]) Fields.get(null, "ue");
    int[] hida = (int[]) Fields.get(null, "hida");
    for (int k = 0; k < 100; k++) {
      // migi is a quarter turn: k = 1 (row 0, column 1) goes to 1 * 10 + 9 - 0 = 19. ue is the
      // half turn, and hida takes k = 1 to (9 - 1) * 10 + 0 = 80.
      assertEquals(k % 10 * 10 + 9 - k / 10, migi[k]);
      assertEquals(99 - k, ue[k]);
      assertEquals((9 - k % 10) * 10 + k / 10, hida[k]);
    }
    // For the right, up and left arrow: its table, then what 7 (down), 8, 9 and 10 become.
    Object[][] turns = {{8, migi, 10, 7, 8, 9}, {9, ue, 9, 10, 7, 8}, {10, hida, 8, 9, 10, 7}};
    for (Object[] turn : turns) {
      int[] table = (int[]) turn[1];
      // The tested arrow sits at 95 under the player, and arrows 7 to 10 sit at cells 1 to 4;
      // turn[arrow - 5] is then the label each one must carry after the turn.
      play(95, 95, (Integer) turn[0], 1, 7, 2, 8, 3, 9, 4, 10);
      timers()[6] = 10;
      step("5");
      for (int arrow = 7; arrow <= 10; arrow++) {
        assertEquals(turn[arrow - 5], grid()[table[arrow - 6]]);
      }
      assertEquals(table[95], cell());
      // The timer moved with cell 6 and lost one tick in the frame of the turn, so 10 became 9.
      assertEquals(9, timers()[table[6]]);
    }
  }

  @Test
  public void digNeedsAnEmptyCellBesideAndABrickBelow() throws Exception {
    play(44, 43, 1, 53, 1, 54, 1, 55, 2);
    // From 44 the 1 would dig 53, but 43 beside it holds a brick, so nothing is dug. The 3 leaves
    // 55 alone while it holds 2, and digs it once it is set to 1.
    step("13");
    assertEquals(1, grid()[53]);
    assertEquals(2, grid()[55]);
    grid()[55] = 1;
    step("3");
    assertEquals(0, grid()[55]);
    assertEquals(29, timers()[55]);
    // Frames without a tap or a fall do not count.
    game.screen.frames(20);
    assertEquals(29, timers()[55]);
  }

  @Test
  public void bricksEdgesLaddersAndFalling() throws Exception {
    play(44, 45, 1, 54, 1);
    // The brick at 45 blocks the step right, and with no ladder the 8 does nothing.
    step("6");
    assertEquals(44, cell());
    step("8");
    assertEquals(44, cell());
    play(90, 0, 1);
    // Column 0 is the grid's left edge, so the step left is refused.
    step("4");
    assertEquals(90, cell());
    play(44, 44, 3, 54, 3);
    // With 3 at 44 and 54, two 8s climb two half tiles to cell 34. Four 2s then go down 4 * 16 =
    // 64 pixels, two rows, to 54.
    step("88");
    assertEquals(34, cell());
    step("2222");
    assertEquals(54, cell());
    // Nothing to stand on or hold: half a tile down a frame, and touches are ignored.
    play(44);
    step("44");
    assertEquals(54, cell());
  }

  @Test
  public void goldIsTakenOnItsTileAndTheHoleClearsOnlyWithoutGold() throws Exception {
    play(95, 96, 6, 97, 5);
    // Two 6s put the player on the hole at 96 while the gold at 97 remains, and gamemode is still
    // 1, the value it keeps in play. After the gold is taken at 97, a return to 96 sets story to
    // 2.
    step("66");
    assertEquals(1, Fields.number(game.view, "gamemode"));
    step("66");
    assertEquals(0, grid()[97]);
    step("44");
    assertEquals(2, Fields.number(game.view, "story"));
  }

  @Test
  public void anyOtherTapResetsTheFiveTapCounts() throws Exception {
    play(95, 0, 1);
    // Runs of 7s are broken by a 9 or a 5 before reaching five, so the stage never restarts. px
    // keeps the single step right: 240 + 16 = 256.
    step("6" + "77779" + "75" + "77775" + "7");
    assertEquals(16 + 95 % 10 * 32 + 80, Fields.number(game.view, "px"));
    step("99997" + "95" + "99995" + "9");
    // In the same way the 9 runs never reach five, so the game does not go back to the title.
    assertEquals(1, Fields.number(game.view, "gamemode"));
  }
}
