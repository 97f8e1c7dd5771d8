/*
 * Robolectric tests of the placement request path. Each test writes the server's placement answer
 * as a file in the rig's data directory, calls AdManager.trackEvent for the rig's section and
 * waits for the host callback. The assertions show how the Ad2 queue in the section's AdConfig2
 * grows, how errors reach the host, which query keys the requests carry, how AdConfig falls back
 * without its config file, and how cached ads bind to positions. A new AdSdkTestRig is set up
 * before and closed after each test, so queues and answers do not leak between tests.
 */
package ads.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import ad.core.AdManager;
import app.ads.AdSdkTestRig;
import app.types.AdType;

import jalvilix.core.SdkTestRig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The placement request and its answer (AdServerClient, AdPrefetcher, AdRepository), against a
 * stand-in ad server whose placement answer each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest {
    private final File data = SdkTestRig.dataWith();
    /**
     * The file whose content the server returns for placement requests; answer rewrites or deletes
     * it before each request.
     */
    private final File placement = new File(data, "adserver/sdk/placement.json");
    private AdSdkTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new AdSdkTestRig(data, 1, 2);
        rig.init();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Serves the answer, prefetches once, and gives the host's last callback. */
    private String answer(String json) throws Exception {
        if (json == null) {
            // With no file the server's answer is empty; the next test shows this reaches the host
            // as an HTTP 204 error.
            placement.delete();
        } else {
            Files.write(placement.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        // The count is taken before the request so the wait below ends on this request's callback,
        // not an earlier one.
        int before = rig.answers();
        AdManager.getInstance().trackEvent(AdSdkTestRig.SECTION, rig.host, rig.targeting);
        // Fails the test if no new callback arrives within 5 s.
        assertTrue(rig.runUntil(() -> rig.answers() > before, 5000));
        // The newest recorded host event is the one this request produced.
        return rig.events.get(rig.events.size() - 1);
    }

    private AdConfig2 section() {
        return AdRepository.getInstance().getSection(AdSdkTestRig.SECTION);
    }

    @Test
    public void theFirstPlacementIsTheAdWithItsOtherKeysAndAnEmptyOneIsANoFill() throws Exception {
        // Only the first placement is used, so ad 6 is ignored; ad 5's lowercase "native" format
        // reaches the host as NATIVE, together with its title.
        assertEquals("onAdLoaded 5 NATIVE \"T\"", answer("{\"sys\":{\"viewableRatio\":30},\"placements\":["
                + "{\"ad\":{\"adId\":5,\"adFormat\":\"native\",\"title\":\"T\"},\"slot\":2},{\"ad\":{\"adId\":6}}]}"));
        Ad2 ad = section().getAdQueue().getLast();
        // The placement's own keys besides ad, here slot 2, are kept in the queued ad's content
        // next to the adAvailable flag.
        assertEquals(2, ad.getContent().getInt("slot"));
        assertTrue(ad.getContent().getBoolean("adAvailable"));
        // The answer's sys object becomes the section's extras.
        assertEquals(30, section().getExtras().getInt("viewableRatio"));

        // A placement without an ad still queues an entry that keeps its slot but has no ad
        // content, and the host gets a no-ad error.
        assertEquals("onError No ad available for section " + AdSdkTestRig.SECTION, answer("{\"placements\":[{\"slot\":3}]}"));
        assertFalse(section().getAdQueue().getLast().hasContent());
        assertEquals(3, section().getAdQueue().getLast().getContent().getInt("slot"));
        answer("{\"placements\":[]}");
        // An empty placements list queues an entry with null content, so three answers leave three
        // queued entries.
        assertNull(section().getAdQueue().getLast().getContent());
        assertEquals(3, section().getAdQueue().size());

        // Positions take the queued ads in order; a no-fill shows as such.
        assertEquals(AdType.AD_TYPE_NATIVE, AdManager.getInstance().createAdView(AdSdkTestRig.SECTION, rig.list, 1));
        assertEquals(AdType.AD_TYPE_NOFILL, AdManager.getInstance().createAdView(AdSdkTestRig.SECTION, rig.list, 2));
    }

    @Test
    public void badAnswersReachTheHostAsErrorsAndQueueNothing() throws Exception {
        // A missing file gives HTTP 204, an empty file gives a missing-placement error that names
        // ntv_url, and JSON without placements gives the parser's missing-key message.
        assertEquals("onError Error retrieving data. HTTP 204", answer(null));
        assertEquals("onError No placements setup with publication section ntv_url", answer(""));
        assertTrue(answer("{\"sys\":{\"viewableRatio\":1},\"ads\":[]}").contains("No value for placements"));
        assertTrue(answer("not json").startsWith("onError"));
        // Answers that end in an error queue nothing at all.
        assertTrue(section().getAdQueue().isEmpty());
        // A malformed "sys" is left out: the section keeps its extras.
        assertEquals("onAdLoaded 7 NATIVE \"null\"", answer("{\"sys\":3,\"placements\":[{\"ad\":{\"adId\":7,\"adFormat\":\"NATIVE\"}}]}"));
        // These extras come from the third answer above, since the later sys of 3 is not an
        // object; the missing title reached the host as "null".
        assertEquals("{\"viewableRatio\":1}", section().getExtras().toString());
    }

    @Test
    public void requestsNameTheSectionTheIdsReceivedAtTheAdsFilteringLevelAndTheTargeting() throws Exception {
        // Ad 1 is filtered at advertiser level and ad 2 at campaign level, which the later
        // requests report.
        answer("{\"placements\":[{\"ad\":{\"adId\":1,\"campaignId\":40,\"advertiserId\":9,\"filteringLevel\":\"ADVERTISER\"}}]}");
        answer("{\"placements\":[{\"ad\":{\"adId\":2,\"campaignId\":41,\"advertiserId\":8,\"filteringLevel\":\"CAMPAIGN\"}}]}");
        // Copied into a HashMap because Map.of gives an immutable map; the new targeting is used
        // from the next request on.
        rig.targeting = new HashMap<>(Map.of("ntv_url", "http://publisher.example/sports", "ntv_sdk", "0", "kw", "a b"));
        // commit writes synchronously, so both consent strings are stored before the next request
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(rig.activity).edit()
                .putString("IABTCF_TCString", "CONSENT").putString("IABUSPrivacy_String", "1YNN").commit();
        answer("{\"placements\":[{\"ad\":{\"adId\":3,\"filteringLevel\":\"AD\"}}]}");
        answer("{\"placements\":[]}");

        // Each answer sends one placement request, so four answers give four requests, indexed in
        // the order they were sent.
        List<String> requests = rig.requests("/adserver/sdk/placement?");
        assertEquals(4, requests.size());
        // The first request carries the section's own URL, encoded, and no filter keys, since no
        // ad had been received yet.
        assertTrue(requests.get(0).contains("ntv_url=http%3A%2F%2Fpublisher.example%2Fnews"));
        assertFalse(requests.get(0).contains("_tf="));
        // After ad 1, only its advertiser id 9 is filtered; no campaign filter is sent yet.
        assertTrue(requests.get(1).contains("ntv_avtf=9") && !requests.get(1).contains("ntv_ctf"));
        // After ad 2, the campaign filter lists both received campaign ids, 40 and 41, with the
        // comma encoded as %2C.
        assertTrue(requests.get(2).contains("ntv_ctf=40%2C41"));
        // The host's targeting replaces the section URL but not the SDK's own keys.
        assertTrue(requests.get(2).contains("ntv_url=http%3A%2F%2Fpublisher.example%2Fsports"));
        // The space in kw is encoded as %20, not '+', and ntv_sdk keeps the SDK's own value
        // although the host sent 0.
        assertTrue(requests.get(2).contains("kw=a%20b") && requests.get(2).contains("ntv_sdk=6.0.6"));
        // The consent strings stored above travel as ntv_gdpr_consent and us_privacy.
        assertTrue(requests.get(2).contains("ntv_gdpr_consent=CONSENT") && requests.get(2).contains("us_privacy=1YNN"));
        // After ad 3 at AD level, ntv_atf lists every received ad id: 1, 2 and 3.
        assertTrue(requests.get(3).contains("ntv_atf=1%2C2%2C3"));
    }

    @Test
    public void withoutAConfigTheDefaultsHoldAndTheNextInitAsksAgain() throws Exception {
        File config = new File(data, "adserver/sdk/config.json");
        File away = new File(data, "config.json");
        // With the config file moved away, config requests fail. Clearing the static instance
        // makes the next init build a new AdConfig.
        Files.move(config.toPath(), away.toPath());
        ReflectionHelpers.setStaticField(AdConfig.class, "instance", null);
        AdManager.getInstance().init(rig.activity);
        // The result is not checked; this only waits up to 2 s for a second config request.
        rig.runUntil(() -> rig.requests("/adserver/sdk/config").size() == 2, 2000);
        rig.idle();
        // With no config loaded, the defaults hold: a 10000 ms connect timeout and no extra query
        // parameters.
        assertFalse(AdConfig.getInstance().isLoaded());
        assertEquals(10000, AdConfig.getInstance().getConnectTimeout());
        assertEquals("", AdConfig.getInstance().getQueryParameters());

        // After the file is restored, the next init requests the config again and its 5000 ms
        // timeout replaces the default.
        Files.move(away.toPath(), config.toPath());
        AdManager.getInstance().init(rig.activity);
        assertTrue(rig.runUntil(() -> AdConfig.getInstance().isLoaded(), 2000));
        assertEquals(5000, AdConfig.getInstance().getConnectTimeout());
        // A context that is no Activity fails init after its first steps; the SDK only reports it.
        AdManager.getInstance().init(rig.activity.getApplication());
        // The error reporter already holds the Application context that init was given before it
        // failed.
        assertSame(rig.activity.getApplication(), app.imageloader.ErrorReporter.getInstance().getContext());
    }

    @Test
    public void anAdStaysWithItsPositionInEachContainer() throws Exception {
        // Ad 1 is native and ad 2 is a display ad, queued in that order.
        answer("{\"placements\":[{\"ad\":{\"adId\":1,\"adFormat\":\"NATIVE\"}}]}");
        answer("{\"placements\":[{\"ad\":{\"adId\":2,\"adFormat\":\"STANDARD_DISPLAY\"}}]}");
        AdRepository repository = AdRepository.getInstance();
        // In the list container, position 1 gets ad 1; with no container, the same position gets
        // ad 2, so each container keeps its own binding of positions to ads.
        Ad2 inList = repository.getCachedAd(section(), rig.list, 1);
        Ad2 elsewhere = repository.getCachedAd(section(), null, 1);
        assertEquals(Integer.valueOf(1), inList.adId);
        assertEquals(Integer.valueOf(2), elsewhere.adId);
        // fetchAd with true returns the same cached ad and marks it displayed, after which one ad
        // remains pending.
        assertEquals(inList, repository.fetchAd(section(), rig.list, 1, true));
        assertTrue(inList.isDisplayed());
        assertEquals(1, section().getPendingCount());
        // findAd returns the display ad for arguments 2 and 1, but nothing when they are swapped.
        assertEquals(elsewhere, section().findAd(2, 1));
        assertNull(section().findAd(1, 2));
        // Position 2 in the list has no cached ad.
        assertNull(repository.getCachedAd(section(), rig.list, 2));
        // Outside the host's ad positions nothing is looked up.
        assertEquals(AdType.AD_TYPE_NONE, AdManager.getInstance().createAdView(AdSdkTestRig.SECTION, rig.list, 3));
    }
}
