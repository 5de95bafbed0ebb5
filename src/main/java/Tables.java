/**
 * Fixed game data.
 */
final class Tables {
   /**
    * Five ints for each of the 24 weapon slots: clip size, damage of a shot, reload time in frames,
    * ammunition spent per shot, and total capacity (clip plus reserve). Slots 0..3 are pistols,
    * 4..7 rifles, 8..11 flamers, 12..15 spin blades, 16..19 launchers and 20..23 strike blades. The
    * blades keep one round that they never spend.
    */
   static int[] slotStats = {
         8, 10, 20, 1, 40, 8, 12, 20, 1, 48, 10, 14, 18, 1, 60, 12, 16, 16, 1, 72,
         30, 6, 30, 1, 120, 30, 7, 28, 1, 150, 40, 8, 26, 1, 160, 40, 9, 24, 1, 200,
         60, 4, 40, 1, 180, 60, 5, 38, 1, 240, 80, 6, 36, 1, 320, 80, 7, 34, 1, 400,
         1, 20, 0, 0, 1, 1, 24, 0, 0, 1, 1, 28, 0, 0, 1, 1, 32, 0, 0, 1,
         4, 40, 40, 1, 12, 4, 48, 38, 1, 16, 6, 56, 36, 1, 24, 6, 64, 34, 1, 30,
         1, 25, 0, 0, 1, 1, 30, 0, 0, 1, 1, 35, 0, 0, 1, 1, 40, 0, 0, 1 };

   /**
    * Accessory values stats[1] and stats[2] by accessory (row 0 is none), used when an
    * alternate accessory is worn too.
    */
   static int[][] accessoryStats = { { 0, 0 }, { 2, 10 }, { 3, 15 }, { 4, 20 }, { 5, 25 } };

   /**
    * The same values for an accessory worn alone.
    */
   static int[][] altAccessoryStats = { { 0, 0 }, { 1, 5 }, { 2, 10 }, { 3, 15 }, { 4, 20 } };

   /**
    * The flame effect's base animation for each flamer slot (8..11) and upgrade level (0..3).
    */
   static int[][] effectFrames = { { 15, 20, 25, 30 }, { 15, 20, 25, 30 }, { 20, 25, 30, 35 }, { 20, 25, 30, 35 } };
}
