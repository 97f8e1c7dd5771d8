/*
 * Stand-in (stubs/): the ranges facade part of the Kotlin standard library under its obfuscated
 * name; each member hands on to the served kotlin-stdlib.
 */
package g.p;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public class f_2 {
   public static int a(int value, int other) {
      return RangesKt.coerceAtLeast(value, other);
   }

   public static int b(int value, int other) {
      return RangesKt.coerceAtMost(value, other);
   }

   public static int c(int value, int start, int end) {
      return RangesKt.coerceIn(value, start, end);
   }

   public static a_2 d(int start, int end) {
      IntProgression p = RangesKt.downTo(start, end);
      return new a_2(p.getFirst(), p.getLast(), p.getStep());
   }

   public static c_2 e(int start, int end) {
      IntRange r = RangesKt.until(start, end);
      return new c_2(r.getFirst(), r.getLast());
   }
}
