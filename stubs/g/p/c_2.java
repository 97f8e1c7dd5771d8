/* Stand-in (stubs/): Kotlin's IntRange (a progression of step 1) under its obfuscated name. */
package g.p;

public class c_2 extends a_2 {
   public c_2(int first, int last) {
      super(first, last, 1);
   }
}
