/* Stand-in (stubs/): VastProperties of the IAB Open Measurement (OM) SDK for Android, 1.2-era API,
   in the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated
   package c.g.a.a.a), which is served on no public registry: how the video ad is played. */
package c.g.a.a.a.d.j;

public final class VastProperties {

    final boolean skippable;
    final boolean autoPlay;
    final Position position;

    private VastProperties(boolean skippable, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /**
     * The OM SDK also has a factory for skippable video taking a skip offset.
     */
    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(false, autoPlay, position);
    }

    @Override
    public String toString() {
        return "skippable=" + skippable + " autoPlay=" + autoPlay + " position=" + position;
    }
}
