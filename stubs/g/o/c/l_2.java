/* Stand-in (stubs/): Kotlin's Function1 under its obfuscated name. */
package g.o.c;

public interface l_2<P, R> extends kotlin.jvm.functions.Function1<P, R> {
}
