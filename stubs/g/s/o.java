/* Stand-in (stubs/): the Kotlin standard library's JVM string helpers; hands on to kotlin-stdlib. */
package g.s;

public class o extends g_2 {
   public static boolean b(String text, String other, boolean ignoreCase) {
      return kotlin.text.StringsKt.equals(text, other, ignoreCase);
   }

   public static boolean c(CharSequence text) {
      return kotlin.text.StringsKt.isBlank(text);
   }

   public static String f(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
      return kotlin.text.StringsKt.replace(text, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
   }
}
