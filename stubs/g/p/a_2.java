/* Stand-in (stubs/): Kotlin's IntProgression under its obfuscated name. */
package g.p;

public class a_2 extends kotlin.ranges.IntProgression {
   public a_2(int first, int last, int step) {
      super(first, last, step);
   }
}
