/* Stand-in (stubs/): a part of the Kotlin standard library's string facade (no members called). */
package g.s;

public class r extends p {
}
