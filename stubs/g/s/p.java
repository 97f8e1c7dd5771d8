/* Stand-in (stubs/): the Kotlin standard library's string helpers; hands on to kotlin-stdlib. */
package g.s;

public class p extends o {
   public static String C(String text, char delimiter, String missing, int mask, Object marker) {
      return kotlin.text.StringsKt.substringBefore(text, delimiter, (mask & 2) != 0 ? text : missing);
   }

   public static boolean i(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
      return kotlin.text.StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
   }
}
