/* Stand-in (stubs/): ExoPlayer 2.12's ExoMediaCrypto, under its obfuscated name c.f.b.b.z1.c0: the crypto type a DRM hands its decoders (a marker type, as in ExoPlayer). */
package c.f.b.b.z1;

public interface c0 {
}
