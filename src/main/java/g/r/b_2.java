/*
 * Two static methods, c and d, each passing its arguments straight to the same-named method of g_2
 * and returning that result without change.
 */
package g.r;

import g.o.c.l_2;

public final class b_2 extends g_2 {
   public static String c(a_2 source, CharSequence separator, CharSequence prefix, CharSequence suffix, int count, CharSequence more, l_2 function, int flags, Object extra) {
      return g_2.c(source, separator, prefix, suffix, count, more, function, flags, extra);
   }

   public static <T, R> a_2<R> d(a_2<? extends T> source, l_2<? super T, ? extends R> function) {
      return g_2.d(source, function);
   }
}
