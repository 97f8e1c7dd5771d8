/* Stand-in (stubs/): Kotlin's Sequence under its obfuscated name. */
package g.r;

public interface a_2<T> extends kotlin.sequences.Sequence<T> {
}
