/*
 * a passes value to b_2.a and then returns value unchanged.
 */
package g.s;

public final class a_2 extends c_2 {
   public static int a(int value) {
      b_2.a(value);
      return value;
   }
}
