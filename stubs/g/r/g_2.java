/* Stand-in (stubs/): the Kotlin standard library's sequence helpers; hands on to kotlin-stdlib. */
package g.r;

import g.o.c.l_2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public class g_2 {
   public static String c(a_2 source, CharSequence separator, CharSequence prefix, CharSequence suffix, int count, CharSequence more, l_2 function, int mask, Object marker) {
      // Kotlin's default arguments: bit i of mask stands for the i-th parameter after the receiver
      return SequencesKt.joinToString(source,
            (mask & 1) != 0 ? ", " : separator,
            (mask & 2) != 0 ? "" : prefix,
            (mask & 4) != 0 ? "" : suffix,
            (mask & 8) != 0 ? -1 : count,
            (mask & 16) != 0 ? "..." : more,
            (mask & 32) != 0 ? null : function);
   }

   public static <T, R> a_2<R> d(a_2<? extends T> source, l_2<? super T, ? extends R> function) {
      Sequence<R> mapped = SequencesKt.map(source, function);
      return mapped::iterator;
   }
}
