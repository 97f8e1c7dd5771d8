/* Stand-in (stubs/): a part of the Kotlin standard library's char facade (no members called). */
package g.s;

public class c_2 extends b_2 {
}
