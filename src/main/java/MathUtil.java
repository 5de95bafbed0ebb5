/**
 * Integer maths for the game. Angles are degrees 0..359, with 0 pointing along +x and 90 along +y
 * (down the screen). Sines and cosines are scaled by 256, so 120 * cos(a) added to a fixed point x
 * moves it 120 pixels.
 */
final class MathUtil {
   // Cosine of 0..90 degrees, scaled by 256. The other quadrants are folded onto it.
   private static final int[] cosTable = new int[91];
   /** The value of t that ends a bezier curve. */
   static final int bezierScale = 256;
   static int bezierX;
   static int bezierY;
   /** Milliseconds since the previous frame. */
   static int deltaTime;
   /** Game frames run so far, advanced once a frame by the game loop. */
   static int frameCounter;

   static {
      for (int angle = 0; angle <= 90; angle++) {
         // Rounded once at class load: 0° gives 256, 60° gives 128, 90° gives 0.
         cosTable[angle] = (int) Math.round(Math.cos(Math.toRadians(angle)) * 256);
      }
   }

   static int tableValue(int i) {
      return cosTable[i];
   }

   static int toAngle(int degrees) {
      return degrees;
   }

   static int toFixed(int pixels) {
      return pixels << 8;
   }

   static int toPixels(int fixed) {
      return fixed >> 8;
   }

   static int cos(int angle) {
      // Java's % keeps the sign, so -90 stays -90 and is lifted to 270 here.
      angle %= 360;
      if (angle < 0) {
         angle += 360;
      }
      if (angle <= 90) {
         return cosTable[angle];
      }
      if (angle <= 180) {
         // Each quadrant mirrors the table: 120° reads -cosTable[60] = -128.
         return -cosTable[180 - angle];
      }
      if (angle <= 270) {
         return -cosTable[angle - 180];
      }
      return cosTable[360 - angle];
   }

   static int sin(int angle) {
      // sin(a) = cos(a - 90), so sin(90) = cos(0) = 256.
      return cos(angle - 90);
   }

   /**
    * The angle of the vector (dx, dy), x component first; (0, 0) gives 0.
    */
   static int atan2(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }
      // Math.atan2 takes y first and returns -180..180 after rounding; (0, -1) gives -90, lifted
      // to 270.
      int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
      return angle < 0 ? angle + 360 : angle % 360;
   }

   /**
    * Quadratic bezier through the control point (x1, y1), from (x0, y0) at t = 0 to (x2, y2) at t =
    * bezierScale. The point is left in bezierX and bezierY, in the units of the inputs.
    */
   static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
      int rest = bezierScale - t;
      // The products reach 65536 times a coordinate, so inputs must stay within about ±32767 to
      // fit an int.
      int scale = bezierScale * bezierScale;
      // At t = 128 this is x0/4 + x1/2 + x2/4; the division truncates toward zero.
      bezierX = (rest * rest * x0 + 2 * rest * t * x1 + t * t * x2) / scale;
      bezierY = (rest * rest * y0 + 2 * rest * t * y1 + t * t * y2) / scale;
   }

   /**
    * Hands the camera back to the player, gliding there over the given number of frames.
    */
   static void restoreCamera(int frames) {
      GameState.attachCamera(GameState.player, frames);
   }
}
