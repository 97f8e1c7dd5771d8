/* Stand-in (stubs/): the Kotlin standard library's char helpers; hands on to kotlin-stdlib. */
package g.s;

public class b_2 {
   public static int a(int radix) {
      return kotlin.text.CharsKt.checkRadix(radix);
   }
}
