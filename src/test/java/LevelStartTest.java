import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class LevelStartTest {
   /** The shipped level loads, and the first frame turns state 0 into idle with the saved slot full. */
   @Test
   public void shippedLevelStartsIdleWithSavedSlot() throws IOException {
      Player player = Levels.shipped();
      Main.runLine("");
      assertEquals(2, player.state);
      assertEquals(0, player.getCurrentSlot());
      assertEquals(8, player.getSlotCurrent());
      assertEquals(32 + 24, player.getSlotReserve());
   }
}
