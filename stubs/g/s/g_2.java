/* Stand-in (stubs/): the Kotlin standard library's Appendable helpers; hands on to kotlin-stdlib. */
package g.s;

import java.io.IOException;

public class g_2 {
   public static <T> void a(Appendable appendable, T element, g.o.c.l_2<? super T, ? extends CharSequence> function) throws IOException {
      kotlin.text.StringsKt.appendElement(appendable, element, function);
   }
}
