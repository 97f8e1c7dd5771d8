/*
 * Six static forwarders with no logic of their own. C and i call p, b, c and f call o, and a calls
 * g_2; each passes its arguments in the same order, and those with a result return it unchanged.
 */
package g.s;

import java.io.IOException;

public final class f_2 extends r {
   public static String C(String text, char separator, String fallback, int flags, Object extra) {
      return p.C(text, separator, fallback, flags, extra);
   }

   /**
    * Returns nothing; any IOException declared here passes straight out from g_2.a to the caller.
    */
   public static <T> void a(Appendable appendable, T element, g.o.c.l_2<? super T, ? extends CharSequence> function) throws IOException {
      g_2.a(appendable, element, function);
   }

   public static boolean b(String text, String other, boolean flag) {
      return o.b(text, other, flag);
   }

   public static boolean c(CharSequence text) {
      return o.c(text);
   }

   public static String f(String text, String oldValue, String newValue, boolean flag, int flags, Object extra) {
      return o.f(text, oldValue, newValue, flag, flags, extra);
   }

   public static boolean i(CharSequence text, CharSequence other, boolean flag, int flags, Object extra) {
      return p.i(text, other, flag, flags, extra);
   }
}
