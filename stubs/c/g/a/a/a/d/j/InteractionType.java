/* Stand-in (stubs/): InteractionType of the IAB Open Measurement (OM) SDK for Android, 1.2-era
   API, in the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated
   package c.g.a.a.a), which is served on no public registry: a user interaction with the ad. */
package c.g.a.a.a.d.j;

public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
