/* Stand-in (stubs/): the Open Measurement SDK's PlayerState (of a video ad), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.j.a_2. */
package c.g.a.a.b.d.j;

/**
 * Only NORMAL and FULLSCREEN here; the OM SDK's PlayerState also has MINIMIZED, COLLAPSED and
 * EXPANDED.
 */
public enum a_2 {
    NORMAL,
    FULLSCREEN
}
