/*
 * Parses VAST XML with VastParser into a JSON ad list, reads single ads through VastAd, and turns
 * ad tag URLs into Playables with VastAdParser. A StandInServer, started before and stopped after
 * each test, serves the documents that wrappers and ad tags point at. These include three added
 * here: a cut-off document, a wrapper to pod.xml, and an inline ad whose AdParameters hold another
 * VAST document. The wrapper and linear helpers build the XML, and ads parses a string with a
 * wrapper limit and a flag for keeping more than one ad.
 */
package com.jalvilix.androidsdk.util.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.player.playable.VastAdParser;
import com.jalvilix.androidsdk.util.VastAd;

import jalvilix.core.SdkTestRig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** VAST documents as the player's ads: inline ads and pods, wrappers, and broken documents. */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // bad-target.xml stops inside Creatives, so it is not well-formed XML.
        server = StandInServer.start(SdkTestRig.dataWith(
                "vast/bad-target.xml", "<VAST version=\"3.0\"><Ad id=\"x\"><InLine><Creatives>",
                "vast/to-pod.xml", wrapper("http://{{HOST}}/vast/pod.xml"),
                "vast/nested.xml", "<VAST version=\"3.0\">" + linear("outer", null, "00:00:05", MP4 + "<AdParameters><![CDATA[<VAST version=\"3.0\">"
                        + linear("inner", null, "00:00:05", MP4) + "</VAST>]]></AdParameters>") + "</VAST>"), 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String wrapper(String target) {
        // Builds one wrapper ad whose VASTAdTagURI is target and which adds its own impression URL
        // to whatever it leads to.
        return "<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><AdSystem>w</AdSystem><VASTAdTagURI><![CDATA[" + target
                + "]]></VASTAdTagURI><Impression>http://t/wrapper-impression</Impression></Wrapper></Ad></VAST>";
    }

    private static String linear(String id, String sequence, String duration, String mediaFiles) {
        // Every URL of the inline ad carries its id. A null sequence leaves out the attribute, and
        // a null duration leaves out the Duration element.
        return "<Ad id=\"" + id + "\"" + (sequence == null ? "" : " sequence=\"" + sequence + "\"") + "><InLine><AdSystem>s</AdSystem>"
                + "<AdTitle>" + id + " title</AdTitle><Impression>http://t/" + id + "/impression</Impression><Creatives><Creative><Linear>"
                + (duration == null ? "" : "<Duration>" + duration + "</Duration>")
                + "<TrackingEvents><Tracking event=\"midpoint\">http://t/" + id + "/midpoint</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://landing/" + id + "</ClickThrough><ClickTracking>http://t/" + id + "/click</ClickTracking></VideoClicks>"
                + mediaFiles + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    /**
     * The FLV file comes first, so picking the MP4 one shows the parser chooses by type, not by
     * document order.
     */
    private static final String MP4 = "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/x-flv\" width=\"1\" height=\"1\">http://m/a.flv</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1\" height=\"1\">http://m/a.mp4</MediaFile></MediaFiles>";

    private static JSONArray ads(String xml, int wrapperLimit, boolean multiple) throws Exception {
        // A null Vast gives null here rather than an empty list, which the broken-document asserts
        // depend on.
        Vast vast = VastParser.parse(new ByteArrayInputStream(xml.replace("{{HOST}}", "").getBytes(StandardCharsets.UTF_8)), wrapperLimit, multiple);
        return vast == null ? null : vast.getAds();
    }

    @Test
    public void inlineAdsBecomeTheAdListWithPodsInSequenceOrder() throws Exception {
        String companion = "<Creative><CompanionAds><Companion id=\"c1\" width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">"
                + "http://m/c.png</StaticResource><CompanionClickThrough>http://landing/c</CompanionClickThrough></Companion></CompanionAds></Creative>";
        String icons = "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\" xPosition=\"right\" yPosition=\"top\">"
                + "<StaticResource creativeType=\"image/png\">http://m/i.png</StaticResource><IconClicks><IconClickThrough>http://landing/why</IconClickThrough>"
                + "<IconClickTracking>http://t/icon-click</IconClickTracking></IconClicks><IconViewTracking>http://t/icon-view</IconViewTracking></Icon></Icons>";
        // Document order is second (sequence 2), alone (no sequence), first (sequence 1).
        String xml = "<VAST version=\"3.0\">"
                + linear("second", "2", "00:00:10", MP4)
                + linear("alone", null, "00:00:15.500", MP4.replace("</MediaFiles>", "</MediaFiles>" + icons)).replace("</Creatives>", companion + "</Creatives>")
                + linear("first", "1", "00:00:05", MP4) + "</VAST>";

        // The ad without a sequence comes first, then the pod in sequence order: alone, first,
        // second.
        JSONArray ads = ads(xml, 0, true);
        assertEquals(3, ads.length());
        assertEquals("alone", ads.getJSONObject(0).getString("ad_id"));
        assertEquals("first", ads.getJSONObject(1).getString("ad_id"));
        assertEquals("second", ads.getJSONObject(2).getString("ad_id"));
        JSONObject alone = ads.getJSONObject(0);
        assertEquals("alone title", alone.getString("ad_title"));
        // "00:00:15.500" parses to 15.5 s, and VastAd holds it as 15500 ms.
        assertEquals(15.5, alone.getDouble("duration"), 0);
        assertEquals("http://m/a.mp4", alone.getString("media_url"));
        assertEquals("http://m/c.png", alone.getJSONArray("companions").getJSONObject(0).getString("static_resource"));

        VastAd ad = new VastAd(alone);
        assertEquals(15500, ad.getDuration());
        assertEquals("http://t/alone/impression", ad.getTrackingEvents().get("impression").get(0));
        assertEquals("http://t/alone/midpoint", ad.getTrackingEvents().get("midpoint").get(0));
        assertEquals("http://landing/alone", ad.getClickUrls().get("clickthrough").get(0));
        assertEquals("http://t/alone/click", ad.getClickUrls().get("clicktracking").get(0));
        assertEquals("http://landing/why", ad.getIconClickThroughUrl());
        assertEquals("http://t/icon-view", ad.getIconViewTrackingUrls().get(0));
        // This ad is not clickable even though it has a ClickThrough.
        assertFalse(ad.isClickable());

        // one ad only: the first without a sequence
        assertEquals("alone", ads(xml, 0, false).getJSONObject(0).getString("ad_id"));
        assertEquals(1, ads(xml, 0, false).length());
    }

    @Test
    public void wrappersAreFollowedToTheirLimitAndAddTheirTrackingToEveryAdTheyLeadTo() throws Exception {
        String host = server.host();
        // Two wrapper hops are needed to reach pod.xml, and a limit of 2 covers both.
        JSONArray ads = ads(wrapper("http://" + host + "/vast/to-pod.xml"), 2, true);   // wrapper -> wrapper -> pod
        assertEquals(2, ads.length());
        for (int i = 0; i < 2; i++) {
            VastAd ad = new VastAd(ads.getJSONObject(i));
            // The outer wrapper's impression URL is added to each ad of the pod.
            assertTrue(ad.getTrackingEvents().get("impression").contains("http://t/wrapper-impression"));
        }
        assertEquals("pod-video", ads.getJSONObject(0).getString("ad_id"));
        assertTrue(new VastAd(ads.getJSONObject(1)).isClickable());

        assertNull(ads(wrapper("http://" + host + "/vast/to-pod.xml"), 1, true));    // the second wrapper is past the limit
        // A cut-off target and a file the server does not have both give null for the whole
        // document.
        assertNull(ads(wrapper("http://" + host + "/vast/bad-target.xml"), 3, true));
        assertNull(ads(wrapper("http://" + host + "/vast/missing.xml"), 3, true));
        // an unfollowed wrapper leaves the document's other ads
        JSONArray rest = ads("<VAST version=\"3.0\">" + wrapper("http://" + host + "/vast/pod.xml").replaceAll("</?VAST[^>]*>", "")
                + linear("inline", null, "00:00:05", MP4) + "</VAST>", 0, true);
        assertEquals(1, rest.length());
        assertEquals("inline", rest.getJSONObject(0).getString("ad_id"));
    }

    @Test
    public void brokenAdsAreLeftOutAndBrokenDocumentsGiveNone() throws Exception {
        // An ad with empty media files or with no Duration is left out, while the good ad stays.
        JSONArray ads = ads("<VAST version=\"3.0\">" + linear("no-media", null, "00:00:05", "")
                + linear("no-duration", null, null, MP4)
                + linear("good", null, "00:00:05", MP4) + "</VAST>", 0, true);
        assertEquals(1, ads.length());
        assertEquals("good", ads.getJSONObject(0).getString("ad_id"));
        // An empty VAST, cut-off XML and a non-VAST root each give null, not an empty list.
        assertNull(ads("<VAST version=\"3.0\"></VAST>", 0, true));
        assertNull(ads("<VAST version=\"3.0\"><Ad><InLine>", 0, true));
        assertNull(ads("<html><body>not vast</body></html>", 0, true));
    }

    @Test
    public void adTagBecomesAdPlayablesForThePlaylist() throws Exception {
        // The served wrapper leads to two ads, each turned into an MP4 ad Playable.
        ArrayList<Playable> ads = VastAdParser.parse(server.baseUrl() + "/vast/wrapper.xml", true);
        assertEquals(2, ads.size());
        assertTrue(ads.get(0).isAd());
        assertEquals(Playable.StreamType.MP4, ads.get(0).getType());
        assertEquals(3, ads.get(0).getStartTimeSec());
        assertFalse(ads.get(0).isVastClickable());
        // Unlike the first ad, the second is clickable and plays vpaid.js under the server's base
        // URL.
        assertTrue(ads.get(1).isVastClickable());
        assertEquals(server.baseUrl() + "/vast/vpaid.js", ads.get(1).getVastAd().getPlayUrl());

        // A tag the server cannot serve gives null, while preroll.xml gives a list.
        assertNull(VastAdParser.parse(server.baseUrl() + "/vast/missing.xml", true));
        assertNotNull(VastAdParser.parse(server.baseUrl() + "/vast/preroll.xml", true));
    }

    @Test
    public void adsOfAVastDocumentInAnAdsParametersJoinTheAdList() throws Exception {
        // The outer ad and the ad inside its AdParameters both count, giving two Playables.
        ArrayList<Playable> ads = VastAdParser.parse(server.baseUrl() + "/vast/nested.xml", true);
        assertEquals(2, ads.size());
    }
}
