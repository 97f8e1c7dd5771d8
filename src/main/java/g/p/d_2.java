/*
 * Five static methods, each forwarding its arguments unchanged to the same-named static method of
 * f_2 and returning that result.
 */
package g.p;

public final class d_2 extends f_2 {
   public static int a(int value, int other) {
      return f_2.a(value, other);
   }

   public static int b(int value, int other) {
      return f_2.b(value, other);
   }

   public static int c(int value, int start, int end) {
      return f_2.c(value, start, end);
   }

   public static a_2 d(int start, int end) {
      return f_2.d(start, end);
   }

   public static c_2 e(int start, int end) {
      return f_2.e(start, end);
   }
}
