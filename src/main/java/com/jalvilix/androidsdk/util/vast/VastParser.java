/*
 * Turns VAST XML into a VastResponse object graph by walking an XmlPullParser with one reader
 * method per element. Each reader starts on its element's start tag and consumes everything up to
 * the matching end tag; the looping readers pass unknown children to XmlHelper.skip. parseStream
 * prepares the parser and calls readVast, which sends each Ad through readAd into readInLine or
 * readWrapper. A Wrapper fetches the document named by its VASTAdTagURI through parseUrl and
 * parses it with a smaller wrapper limit, then merges its own errors, impressions, extensions and
 * creatives into every ad that comes back. sortAds finally splits the resolved ads into plain ads
 * and sequenced ad pods, and the readers share no state except the parser position.
 */
package com.jalvilix.androidsdk.util.vast;

import android.util.Xml;

import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses VAST XML documents into {@link VastResponse} object graphs.
 */
public class VastParser {

  /**
   * Log tag passed to every Logger call in this class.
   */
  private static final String TAG = "VastParser";

  /**
   * Keeps each Creative that readCreative resolves and drops the nulls it returns. Elements other
   * than Creative are skipped, so the list holds only resolved creatives in document order.
   */
  private static List<VastCreative> readCreatives(XmlPullParser parser, final boolean strict)
      throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Creatives");
    final List<VastCreative> creatives = new LinkedList<VastCreative>();
    // Child readers consume their own end tags, so the first END_TAG this loop sees is the one
    // closing Creatives; text, comments and whitespace fall through the continue.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      final String name = parser.getName();
      if (name.equals("Creative")) {
        final VastCreative creative = readCreative(parser, strict);
        if (creative != null) {
          creatives.add(creative);
        }
      } else {
        XmlHelper.skip(parser);
      }
    }
    // InLine ads call this with strict true, so an InLine whose Creatives resolve to nothing fails
    // here. Wrappers pass false, so a Wrapper's Creatives may be empty because the fetched ad
    // supplies the real creatives.
    if (creatives.isEmpty() && strict) {
      throw new VastException("The Creatives element has no child Creative elements");
    }
    return creatives;
  }

  private static String readAdvertiser(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Advertiser");
    // readText is expected to leave the parser on the element's end tag; if nested markup leaves
    // it elsewhere, the require below throws XmlPullParserException and the enclosing Ad is
    // dropped.
    final String advertiser = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Advertiser");
    return advertiser;
  }

  /**
   * Unlike readMediaFiles and readCreatives, an empty Icons element in strict mode only logs a
   * warning and still returns the empty list.
   */
  private static List<VastIcon> readIcons(XmlPullParser parser, final boolean strict) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Icons");
    final List<VastIcon> icons = new LinkedList<VastIcon>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      final String name = parser.getName();
      if (name.equals("Icon")) {
        icons.add(readIcon(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
    if (strict && icons.isEmpty()) {
      Logger.warn(TAG, "An Icons element has no Icon child element");
    }
    return icons;
  }

  private static VastLinear readLinear(XmlPullParser parser, final boolean strict)
      throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Linear");
    final VastLinear linear = new VastLinear();

    final String skipoffset = parser.getAttributeValue(null, "skipoffset");
    TimeUtils.validate(skipoffset, false);

    // Children may come in any order. A repeated AdParameters, Duration, MediaFiles,
    // TrackingEvents or Icons element replaces the earlier value, while repeated VideoClicks
    // elements keep adding to the same click lists through readVideoClicks.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("AdParameters")) {
        linear.adParameters = readAdParameters(parser);
      } else if (name.equals("Duration")) {
        linear.duration = readDuration(parser);
      } else if (name.equals("MediaFiles")) {
        linear.mediaFiles = readMediaFiles(parser, strict);
      } else if (name.equals("TrackingEvents")) {
        linear.trackingEvents = readTrackingEvents(parser);
      } else if (name.equals("VideoClicks")) {
        readVideoClicks(parser, linear);
      } else if (name.equals("Icons")) {
        linear.icons = readIcons(parser, strict);
      } else {
        XmlHelper.skip(parser);
      }
    }

    // Returning null here, rather than throwing, lets readCreative drop only this creative;
    // readCreatives throws only if no creative is left afterwards.
    if (strict) {
      // readDuration's result below zero rejects the Linear in strict mode.
      if (linear.duration < 0) {
        return null;
      }
      if (linear.mediaFiles.isEmpty()) {
        return null;
      }
    }

    return linear;
  }

  private static String readClickThrough(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "ClickThrough");
    String clickThrough = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "ClickThrough");
    return clickThrough;
  }

  private static String readClickTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "ClickTracking");
    final String clickTracking = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "ClickTracking");
    return clickTracking;
  }

  private static List<VastMediaFile> readMediaFiles(XmlPullParser parser, final boolean strict)
      throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
    final List<VastMediaFile> mediaFiles = new LinkedList<VastMediaFile>();

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("MediaFile")) {
        mediaFiles.add(readMediaFile(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }

    // MediaFiles must contain at least one MediaFile element otherwise it is not considered valid
    if (strict && mediaFiles.isEmpty()) {
      throw new VastException("A MediaFiles element has no MediaFile child element");
    }

    return mediaFiles;
  }

  /**
   * width and height go through Integer.parseInt, so a missing (null) or non-numeric attribute
   * throws NumberFormatException; readVast's catch then drops the whole Ad, not just this
   * Companion.
   */
  private static VastCompanion readCompanion(XmlPullParser parser)
      throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Companion");
    final VastCompanion companion = new VastCompanion();

    companion.id = parser.getAttributeValue(null, "id");
    companion.width = Integer.parseInt(parser.getAttributeValue(null, "width"));
    companion.height = Integer.parseInt(parser.getAttributeValue(null, "height"));

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      // The three resource kinds share one field, so when a Companion has several resource
      // elements the last one in document order is the one kept.
      if (name.equals("StaticResource")) {
        companion.resource = readStaticResource(parser);
      } else if (name.equals("IFrameResource")) {
        companion.resource = readIFrameResource(parser);
      } else if (name.equals("HTMLResource")) {
        companion.resource = readHtmlResource(parser);
      } else if (name.equals("CompanionClickThrough")) {
        companion.clickThrough = readCompanionClickThrough(parser);
      } else {
        XmlHelper.skip(parser);
      }
    }

    return companion;
  }

  private static VastNonLinearAds readNonLinearAds(final XmlPullParser parser, final boolean strict)
      throws IOException, XmlPullParserException {
    Logger.error(TAG, "This function is not yet implemented!!");
    parser.require(XmlPullParser.START_TAG, null, "NonLinearAds");
    final VastNonLinearAds nonLinearAds = new VastNonLinearAds();

    // Every child, whatever its name, is handed to XmlHelper.skip, which leaves the parser on the
    // NonLinearAds end tag that readCreative's loop expects.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      XmlHelper.skip(parser);
    }

    return nonLinearAds;
  }

  /**
   * Parses the provided InputStream containing VAST XML and creates a VastResponse object graph
   * describing the result.
   *
   * @param xmlStream      The InputStream containing VAST XML
   * @param wrapperLimit   The maximum number of wrapper tags to follow
   * @param allowMultipleAds If true, every Ad element is kept; otherwise only the first ad
   * without a positive sequence is kept.
   * @return A VastResponse object graph describing the contents of the input XML, or null on failure
   */
  public static VastResponse parseStream(final InputStream xmlStream, final int wrapperLimit, final boolean allowMultipleAds) {
    try {
      // The reading loops below wait for their element's end tag, which a truncated document never
      // gives (the parser keeps answering END_DOCUMENT): such a document is refused first.
      if (xmlStream.markSupported()) {
        // The mark limit of Integer.MAX_VALUE lets reset return to the first byte however far the
        // check reads. A stream without mark support skips the check and is parsed directly; the
        // ByteArrayInputStream from parseUrl supports marks, so fetched documents are always
        // checked.
        xmlStream.mark(Integer.MAX_VALUE);
        final XmlPullParser check = Xml.newPullParser();
        check.setInput(xmlStream, null);
        // Drains every event; after END_DOCUMENT, a depth above zero means at least one element
        // was opened and never closed.
        while (check.next() != XmlPullParser.END_DOCUMENT) {
        }
        if (check.getDepth() > 0) {
          throw new VastException("The VAST document ends inside an element");
        }
        // Rewinds so the real parser below sees the document from its first byte again.
        xmlStream.reset();
      }
      final XmlPullParser parser = Xml.newPullParser();
      // With namespace processing off, getName returns the name as written, prefix included, so a
      // prefixed element such as v:Ad matches none of the plain names and is skipped.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(xmlStream, null);
      // nextTag moves past the prolog and whitespace onto the root start tag, which readVast then
      // requires to be VAST.
      parser.nextTag();
      return readVast(parser, wrapperLimit, allowMultipleAds);
    } catch (Exception e) {
      Logger.warn(TAG, "Unable to parse the VAST document: " + e);
      return null;
    }
  }

  /**
   * Same as {@link #parseStream}, with the result seen as the JSON ad list of {@link Vast}.
   *
   * @return the parsed document, or null on failure
   */
  public static Vast parse(final InputStream xmlStream, final int wrapperLimit, final boolean allowMultipleAds) {
    // Wraps a non-null parse result in Vast and passes a null result straight through.
    final VastResponse response = parseStream(xmlStream, wrapperLimit, allowMultipleAds);
    return response == null ? null : new Vast(response);
  }

  /**
   * Fetches a VAST document over HTTP, blocking until HttpFetcher.fetch returns, and parses it
   * with parseStream; a failed fetch or a failed parse both give null. readVastAdTagUri calls this
   * to resolve wrappers.
   */
  public static VastResponse parseUrl(final String vastUrl, int wrapperLimit, boolean allowMultipleAds) {
    VastResponse xmlResponse = null;
    ByteArrayInputStream byteArrayInputStream = null;
    // The URL is normalised by HttpUtil before the fetch, and the normalised form is what appears
    // in the failure log.
    String url = HttpUtil.normalizeUrl(vastUrl);

    // The second argument 2000 and the browser User-Agent string are handed to HttpFetcher.fetch
    // unchanged.
    String sXml = HttpFetcher.fetch(url, 2000, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/600.1.17 " +
            "(KHTML, like Gecko) Version/7.1 Safari/537.85.10");

    // something went wrong - couldn't connect...?
    if (sXml == null) {
      Logger.warn(TAG, "Unable get vast string from: " + url);
    } else {
      try {
        byteArrayInputStream = new ByteArrayInputStream(sXml.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // This is where wrapper resolution re-enters the parser: parseStream, readVast, readAd and
      // readWrapper may call back into parseUrl with a smaller wrapper limit.
      xmlResponse = parseStream(byteArrayInputStream, wrapperLimit, allowMultipleAds);
    }
    return xmlResponse;
  }

  /*** READ METHODS ***/

  private static String readCompanionClickThrough(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "CompanionClickThrough");
    String click = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "CompanionClickThrough");
    return click;
  }

  /**
   * Uses XmlHelper.readContent rather than readText and stores the returned string as the
   * extension object.
   */
  private static Object readCreativeExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "CreativeExtension");
    String content = XmlHelper.readContent(parser);
    parser.require(XmlPullParser.END_TAG, null, "CreativeExtension");
    return content;
  }

  private static List<Object> readCreativeExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "CreativeExtensions");
    final List<Object> creativeExtensions = new LinkedList<Object>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("CreativeExtension")) {
        creativeExtensions.add(readCreativeExtension(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
    return creativeExtensions;
  }

  private static String readCustomClick(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "CustomClick");
    String click = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "CustomClick");
    return click;
  }

  private static String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Description");
    String description = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Description");
    return description;
  }

  private static long readDuration(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Duration");
    final String time = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Duration");
    // parseDuration's result is returned unchanged; readLinear in strict mode rejects a Linear
    // whose value is below zero.
    return XmlHelper.parseDuration(time, true);
  }

  private static String readError(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Error");
    final String error = XmlHelper.readText(parser);
    // Each Error value is logged at warn level when read. Errors directly under VAST are read and
    // dropped by readVast, while those under InLine and Wrapper are kept in the ad's errors list.
    Logger.warn(TAG, "Error: " + error);
    parser.require(XmlPullParser.END_TAG, null, "Error");
    return error;
  }

  private static VastExtension readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Extension");
    final VastExtension extension = new VastExtension();
    parser.getAttributeValue(null, "type");
    XmlHelper.readContent(parser);
    parser.require(XmlPullParser.END_TAG, null, "Extension");
    return extension;
  }

  private static List<VastExtension> readExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Extensions");
    final List<VastExtension> extensions = new LinkedList<VastExtension>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("Extension")) {
        extensions.add(readExtension(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
    return extensions;
  }

  private static VastHtmlResource readHtmlResource(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "HTMLResource");
    final VastHtmlResource resource = new VastHtmlResource();
    resource.content = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "HTMLResource");
    return resource;
  }

  private static VastIFrameResource readIFrameResource(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "IFrameResource");
    final VastIFrameResource resource = new VastIFrameResource();
    resource.uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "IFrameResource");
    return resource;
  }

  /**
   * Reads an XML document describing a VAST response into an object graph.
   *
   * @throws VastException if no Ad element could be read
   */
  public static VastResponse readVast(XmlPullParser parser, final int wrapperLimit, final boolean allowMultipleAds)
      throws VastException, IOException, XmlPullParserException {
    // The document must start with a VAST element; any other root makes require throw, which
    // parseStream turns into null.
    parser.require(XmlPullParser.START_TAG, null, "VAST");
    final VastResponse vast = new VastResponse();
    final String version = parser.getAttributeValue(null, "version");
    XmlHelper.validateText(version);
    final List<VastAd> ads = new LinkedList<VastAd>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("Error")) {
        readError(parser);
      } else if (name.equals("Ad")) {
        // The depth of the Ad start tag is saved before reading so that, on failure, the recovery
        // loop below can find this Ad's own end tag.
        final int adDepth = parser.getDepth();
        try {
          // With allowMultipleAds, every ad the element resolves to is kept; a Wrapper can yield
          // several.
          if (allowMultipleAds) {
            ads.addAll(readAd(parser, wrapperLimit));
          } else if (ads.isEmpty()) {
            // Single-ad mode keeps the first resolved ad whose sequence is zero or below. For
            // example, if a wrapper returns ads with sequences 1, 2 and 0, only the third is kept.
            List<VastAd> parsedAds = readAd(parser, wrapperLimit);
            if (parsedAds != null) {
              for (VastAd vastAd : parsedAds) {
                if (vastAd.sequence <= 0) {
                  ads.add(vastAd);
                  break;
                }
              }
            }
          }
        } catch (Exception ex) {
          // One bad Ad does not fail the document: the failure is logged and parsing resumes with
          // the next sibling.
          Logger.warn(TAG, "Unable to parse Ad element: " + ex);
          ex.printStackTrace();
          // The failed Ad element is read up to its end tag, where the next one starts.
          while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == adDepth)
              && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            // A failure can leave the parser at any depth inside the Ad. getDepth at an end tag
            // equals the depth of its start tag, so the first END_TAG at adDepth is this Ad's
            // close; the END_DOCUMENT test stops the walk on a truncated document.
            parser.next();
          }
        }
      } else {
        XmlHelper.skip(parser);
      }
    }

    //remove any null in case Ad read fails
    ads.removeAll(Collections.singleton(null));

    // A document whose Ad elements all failed or resolved to nothing ends here. parseStream
    // catches this as null, and for a nested wrapper fetch the Wrapper then yields null.
    if (ads.isEmpty()) {
      throw new VastException("No Ad elements were found in the VAST document");
    }
    // Fills vast.ads and vast.adPods from the collected list; vast itself gets nothing else from
    // this method.
    sortAds(ads, vast);
    return vast;
  }

  private static VastIcon readIcon(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Icon");

    final String programAttr = parser.getAttributeValue(null, "program");
    final String width = parser.getAttributeValue(null, "width");
    final String height = parser.getAttributeValue(null, "height");
    parser.getAttributeValue(null, "xPosition");
    parser.getAttributeValue(null, "yPosition");
    final String duration = parser.getAttributeValue(null, "duration");
    final String offset = parser.getAttributeValue(null, "offset");
    parser.getAttributeValue(null, "apiFramework");

    VastIcon icon = new VastIcon();
    // The program value is what mergeIcons compares when deciding whether a wrapper icon
    // duplicates a target icon.
    icon.program = programAttr;
    XmlHelper.parseInt(width, false);
    XmlHelper.parseInt(height, false);
    XmlHelper.validateTime(duration, false, 0L);
    XmlHelper.validateTime(offset, false, 0L);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("StaticResource")) {
        readStaticResource(parser);
      } else if (name.equals("IFrameResource")) {
        readIFrameResource(parser);
      } else if (name.equals("HTMLResource")) {
        readHtmlResource(parser);
      } else if (name.equals("IconClicks")) {
        // IconClicks writes straight into icon, so a later IconClickThrough replaces an earlier
        // one while click trackings accumulate.
        readIconClicks(parser, icon);
      } else if (name.equals("IconViewTracking")) {
        // Each IconViewTracking is appended, so several are kept in document order.
        icon.viewTrackings.add(readIconViewTracking(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
    return icon;
  }

  private static String readIconClickThrough(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "IconClickThrough");
    String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "IconClickThrough");
    return uri;
  }

  private static String readIconClickTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "IconClickTracking");
    String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "IconClickTracking");
    return uri;
  }

  private static VastStaticResource readStaticResource(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "StaticResource");
    final VastStaticResource resource = new VastStaticResource();
    parser.getAttributeValue(null, "creativeType");
    resource.uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "StaticResource");
    return resource;
  }

  private static String readIconViewTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "IconViewTracking");
    String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "IconViewTracking");
    return uri;
  }

  private static String readSurvey(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Survey");
    String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Survey");
    return uri;
  }

  private static String readImpression(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Impression");
    String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Impression");
    return uri;
  }

  private static VastTracking readTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Tracking");
    final String event = parser.getAttributeValue(null, "event");
    final String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "Tracking");

    VastTracking tracking = new VastTracking();
    tracking.event = event;
    tracking.uri = uri;
    // The offset attribute is looked at only for progress events, matched case-insensitively, so
    // "Progress" counts too.
    if (event.equalsIgnoreCase("progress")) {
      TimeUtils.validate(parser.getAttributeValue(null, "offset"), false);
    }

    return tracking;
  }

  private static VastAd readInLine(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "InLine");
    final VastAd ad = new VastAd();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("AdSystem")) {
        readAdSystem(parser);
      } else if (name.equals("AdTitle")) {
        ad.title = readAdTitle(parser);
      } else if (name.equals("Description")) {
        readDescription(parser);
      } else if (name.equals("Advertiser")) {
        readAdvertiser(parser);
      } else if (name.equals("Pricing")) {
        readPricing(parser);
      } else if (name.equals("Survey")) {
        readSurvey(parser);
      } else if (name.equals("Error")) {
        ad.errors.add(readError(parser));
      } else if (name.equals("Impression")) {
        ad.impressions.add(readImpression(parser));
      } else if (name.equals("Creatives")) {
        // strict is true here, so readCreatives throws if no Creative resolves, and readLinear
        // rejects Linears with a duration below zero or no media files.
        ad.creatives = readCreatives(parser, true);
      } else if (name.equals("Extensions")) {
        ad.extensions = readExtensions(parser);
      } else {
        XmlHelper.skip(parser);
      }
    }

    if (ad.creatives.isEmpty()) {
      // The VastException goes up through readAd to readVast's catch, which logs it and drops this
      // Ad.
      throw new VastException("An InLine element is missing a required child element");
    }
    return ad;
  }

  private static List<VastTracking> readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");
    final List<VastTracking> trackingEvents = new LinkedList<VastTracking>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("Tracking")) {
        trackingEvents.add(readTracking(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
    return trackingEvents;
  }

  private static VastMediaFile readMediaFile(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "MediaFile");
    final VastMediaFile mediaFile = new VastMediaFile();
    // Every attribute is captured while the parser is still on the start tag; readText then moves
    // it to the end tag, where attribute values are no longer those of this element.
    parser.getAttributeValue(null, "id");
    final String delivery = parser.getAttributeValue(null, "delivery");
    final String type = parser.getAttributeValue(null, "type");
    final String bitrate = parser.getAttributeValue(null, "bitrate");
    final String minBitrate = parser.getAttributeValue(null, "minBitrate");
    final String maxBitrate = parser.getAttributeValue(null, "maxBitrate");
    final String width = parser.getAttributeValue(null, "width");
    final String height = parser.getAttributeValue(null, "height");
    final String scalable = parser.getAttributeValue(null, "scalable");
    final String maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio");
    parser.getAttributeValue(null, "codec");
    final String apiFramework = parser.getAttributeValue(null, "apiFramework");
    final String uri = XmlHelper.readText(parser);

    parser.require(XmlPullParser.END_TAG, null, "MediaFile");
    MediaDelivery.validate(delivery, false);
    final long bitrateL = XmlHelper.parseLongOrDefault(bitrate, false, 0L);
    XmlHelper.parseLongOrDefault(minBitrate, false, 0L);
    XmlHelper.parseLongOrDefault(maxBitrate, false, 0L);
    final int widthI = XmlHelper.parseInt(width, false);
    final int heightI = XmlHelper.parseInt(height, false);
    XmlHelper.parseBoolean(scalable, false, false);
    XmlHelper.parseBoolean(maintainAspectRatio, false, true);

    // The media file gets only the type, bitrate, width, height, apiFramework and URI read above.
    mediaFile.type = type;
    mediaFile.bitrate = bitrateL;
    mediaFile.width = widthI;
    mediaFile.height = heightI;
    mediaFile.apiFramework = apiFramework;
    mediaFile.uri = uri;
    return mediaFile;
  }

  private static VastCompanion findCompanionById(VastCompanion companion, VastCompanionAds vastCompanionAds) {
    VastCompanion found = null;
    // The first wrapper companion with an equal id wins, searched in the wrapper's document order.
    for (VastCompanion companion2 : vastCompanionAds.companions) {
      // A target companion without an id matches by id none of the wrapper's companions.
      if (companion.id != null && companion.id.equals(companion2.id)) {
        found = companion2;
        break;
      }
    }
    return found;
  }

  private static VastPricing readPricing(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Pricing");
    final VastPricing pricing = new VastPricing();
    final String model = parser.getAttributeValue(null, "model");
    PricingModel.validate(model, false);
    pricing.currency = parser.getAttributeValue(null, "currency");
    // The attributes above are taken before readText moves the parser off the start tag.
    final String price = XmlHelper.readText(parser);
    XmlHelper.validatePrice(price, false);
    XmlHelper.validateText(pricing.currency);
    parser.require(XmlPullParser.END_TAG, null, "Pricing");
    return pricing;
  }

  private static VastCompanionAds readCompanionAds(XmlPullParser parser, final boolean strict) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "CompanionAds");
    final VastCompanionAds companions = new VastCompanionAds();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("Companion")) {
        final VastCompanion companion = readCompanion(parser);
        // Companions are kept in document order, which is the order findCompanionById and
        // findCompanionBySize search, so the first match wins.
        companions.companions.add(companion);
      } else {
        XmlHelper.skip(parser);
      }
    }

    return companions;
  }

  /**
   * Finds the creative of otherAd that has the same type and the same position among creatives
   * of that type as the given creative has in ownerAd.
   */
  private static VastCreative findMatchingCreative(VastAd ownerAd, VastCreative creative, VastAd otherAd) {
    // Classes are compared with equals, not instanceof, so a creative matches only creatives of
    // exactly the same runtime class.
    final Class<? extends VastCreative> clazz = creative.getClass();

    final List<VastCreative> ownerCreatives = new LinkedList<VastCreative>();
    for (VastCreative creative2 : ownerAd.creatives) {
      if (creative2.getClass().equals(clazz)) {
        ownerCreatives.add(creative2);
      }
    }

    final List<VastCreative> otherCreatives = new LinkedList<VastCreative>();
    for (VastCreative creative3 : otherAd.creatives) {
      if (creative3.getClass().equals(clazz)) {
        otherCreatives.add(creative3);
      }
    }

    // mergeCreatives passes a creative taken from ownerAd.creatives, so indexOf finds it. For
    // example, with owner creatives [Linear L1, CompanionAds C1, Linear L2] and other creatives
    // [CompanionAds C2, Linear W1], L1 has index 0 and pairs with W1, while L2 has index 1 and
    // gets null because other has one Linear.
    final int index = ownerCreatives.indexOf(creative);
    if (otherCreatives.size() > index) {
      return otherCreatives.get(index);
    } else {
      return null;
    }
  }

  private static VastNonLinear findMatchingNonLinear(VastNonLinear nonLinear, VastNonLinearAds vastNonLinearAds) {
    VastNonLinear found = null;
    for (VastNonLinear nonLinear2 : vastNonLinearAds.nonLinears) {
      // A target NonLinear without an id matches by id none of the wrapper's NonLinears.
      if (nonLinear.id != null && nonLinear.id.equals(nonLinear2.id)) {
        found = nonLinear2;
        break;
      }
    }

    // When no id matches, the wrapper's first NonLinear is used, so null comes back only when the
    // wrapper has no NonLinear at all. A target NonLinear with id "x" against wrapper NonLinears
    // with ids "y" and "z" pairs with "y".
    if (found == null && vastNonLinearAds.nonLinears.size() > 0) {
      found = vastNonLinearAds.nonLinears.get(0);
    }

    return found;
  }

  private static String readAdParameters(final XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "AdParameters");
    final String xmlEncoded = parser.getAttributeValue(null, "xmlEncoded");
    final String adParameters = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "AdParameters");

    // Only when xmlEncoded parses as true is the text passed through XmlHelper.decodeEscapes;
    // otherwise it is returned as read.
    final boolean xmlEncodedValue = XmlHelper.parseBoolean(xmlEncoded, false, false);
    if (xmlEncodedValue) {
      return XmlHelper.decodeEscapes(adParameters);
    }
    return adParameters;
  }

  /**
   * Reads an Ad XML element.
   *
   * @return the ads described by the element, or null if none could be resolved
   */
  private static List<VastAd> readAd(final XmlPullParser parser, final int wrapperLimit)
      throws VastException, IOException, XmlPullParserException {
    List<VastAd> vastAds = null;
    VastAd vastAd = null;

    parser.require(XmlPullParser.START_TAG, null, "Ad");
    final String id = parser.getAttributeValue(null, "id");
    final String sequenceAttr = parser.getAttributeValue(null, "sequence");

    // The sequence comes from XmlHelper.parseIntOrDefault with 0 as its fallback argument; sortAds
    // treats 0 or less as a plain ad and above 0 as an ad pod member.
    final int sequence = XmlHelper.parseIntOrDefault(sequenceAttr, false, 0);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      // An InLine gives a one-element list, while a Wrapper gives null, one ad or several. If both
      // appear, the later element's result replaces the earlier one.
      if (name.equals("InLine")) {
        vastAd = readInLine(parser);
        vastAds = new LinkedList<VastAd>();
        vastAds.add(vastAd);
      } else if (name.equals("Wrapper")) {
        vastAds = readWrapper(parser, wrapperLimit);
      } else {
        XmlHelper.skip(parser);
      }
    }
    // a single resolved ad takes the id and sequence of this Ad element
    if (vastAds != null && vastAds.size() == 1) {
      // With several ads from a wrapper, each keeps the id and sequence it had in the fetched
      // document. For example, three fetched ads with sequences 1, 2 and 3 keep those values, and
      // this Ad element's own sequence is not applied.
      vastAd = vastAds.get(0);
      vastAd.id = id;
      vastAd.sequence = sequence;
    }
    return vastAds;
  }


  private static List<VastAd> readVastAdTagUri(XmlPullParser parser, int wrapperLimit, boolean allowMultipleAds)
      throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "VASTAdTagURI");
    final String uri = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "VASTAdTagURI");
    VastResponse xmlResponse;
    try {
      // The nested document is fetched and parsed while the outer parser sits on this element's
      // end tag; wrapperLimit has already been reduced by readWrapper.
      xmlResponse = parseUrl(uri, wrapperLimit, allowMultipleAds);
    } catch (Exception ex) {
      Logger.warn(TAG, "Unable to parse the VAST document: " + ex.getMessage());
      return null;
    }
    if (xmlResponse == null) {
      return null;
    }
    // Pods are appended after the plain ads, which flattens both into one list for the wrapper to
    // merge into. When the outer readVast collects them, sortAds splits them again by sequence.
    List<VastAd> adPods = xmlResponse.adPods;
    if (adPods != null) {
      xmlResponse.ads.addAll(adPods);
    }
    return xmlResponse.ads;
  }

  /*** MERGE METHODS ***/

  private static void mergeAdInto(VastAd wrapperAd, VastAd targetAd) {
    // Wrapper items are appended after the target's own. Because the innermost wrapper merges
    // first as fetches return, impressions end in the order inline, inner wrapper, outer wrapper.
    targetAd.errors.addAll(wrapperAd.errors);
    targetAd.impressions.addAll(wrapperAd.impressions);
    targetAd.extensions.addAll(wrapperAd.extensions);
    mergeCreatives(wrapperAd, targetAd);
  }

  private static void mergeAdIntoAll(VastAd wrapperAd, List<VastAd> targetAds) {
    // The same wrapper lists are appended to each target, so with three fetched ads every wrapper
    // impression, error and extension appears in all three.
    for (VastAd targetAd : targetAds) {
      mergeAdInto(wrapperAd, targetAd);
    }
  }

  private static void mergeCompanionAds(VastCompanionAds wrapperCompanionAds, VastCompanionAds targetCompanionAds) {
    // collected first, the target list must not change while it is iterated
    final List<VastCompanion> addedCompanions = new LinkedList<VastCompanion>();
    // For each target companion: an id match whose resource is set is appended to the target list
    // as an extra companion. An id match without a resource, or a fallback size match, only has
    // its tracking events and click trackings copied into the target companion.
    for (VastCompanion companion : targetCompanionAds.companions) {
      VastCompanion matching = findCompanionById(companion, wrapperCompanionAds);
      if (matching == null || matching.resource == null) {
        if (matching == null) {
          // A size match is tried only when no id matched, and even a size match that has a
          // resource is used for its trackings alone.
          matching = findCompanionBySize(companion, wrapperCompanionAds);
        }
        if (matching != null) {
          companion.trackingEvents.addAll(matching.trackingEvents);
          companion.clickTrackings.addAll(matching.clickTrackings);
        }
        continue;
      }
      addedCompanions.add(matching);
    }
    targetCompanionAds.companions.addAll(addedCompanions);
  }

  private static void mergeCreative(VastCreative wrapperCreative, VastCreative targetCreative) {
    if (targetCreative instanceof VastLinear) {
      // findMatchingCreative pairs creatives of exactly the same class, so when the target is a
      // VastLinear the wrapper creative is one too and these casts hold; the same applies to the
      // branches below.
      final VastLinear wrapperLinear = (VastLinear) wrapperCreative;
      final VastLinear targetLinear = (VastLinear) targetCreative;
      targetLinear.trackingEvents.addAll(wrapperLinear.trackingEvents);
      targetLinear.clickTrackings.addAll(wrapperLinear.clickTrackings);
      targetLinear.customClicks.addAll(wrapperLinear.customClicks);
      // A set wrapper id or adId overrides the target's; a null one leaves the target's value in
      // place.
      if (wrapperLinear.id != null) {
        targetLinear.id = wrapperLinear.id;
      }
      if (wrapperLinear.adId != null) {
        targetLinear.adId = wrapperLinear.adId;
      }
      mergeIcons(wrapperLinear, targetLinear);
    } else if (targetCreative instanceof VastNonLinearAds) {
      final VastNonLinearAds wrapperNonLinearAds = (VastNonLinearAds) wrapperCreative;
      final VastNonLinearAds targetNonLinearAds = (VastNonLinearAds) targetCreative;
      targetNonLinearAds.trackingEvents.addAll(wrapperNonLinearAds.trackingEvents);
      // Tracking events are merged at the NonLinearAds level, then click trackings and duration
      // per NonLinear.
      mergeNonLinear(wrapperNonLinearAds, targetNonLinearAds);
    } else if (targetCreative instanceof VastCompanionAds) {
      mergeCompanionAds((VastCompanionAds) wrapperCreative, (VastCompanionAds) targetCreative);
    }
  }

  private static void mergeIcons(VastLinear wrapperLinear, VastLinear targetLinear) {
    // Wrapper icons are added in wrapper order, after the target's existing icons. A target icon
    // without a program matches no wrapper icon.
    for (VastIcon icon : wrapperLinear.icons) {
      // For example, with target programs [A, null] and wrapper programs [A, B, null], wrapper A
      // is skipped, while B and the program-less wrapper icon are both added.
      boolean foundIcon = false;
      for (VastIcon targetIcon : targetLinear.icons) {
        //Compare Program attribute of Icon tag, add the wrapper's icon if the target has none with that program
        if (targetIcon.program != null && targetIcon.program.equals(icon.program)) {
          foundIcon = true;
          break;
        }
      }
      if (!foundIcon) {
        targetLinear.icons.add(icon);
      }
    }
  }

  private static void mergeNonLinear(VastNonLinearAds wrapperNonLinearAds, VastNonLinearAds targetNonLinearAds) {
    for (VastNonLinear targetNonLinear : targetNonLinearAds.nonLinears) {
      // Because of the fallback in findMatchingNonLinear, the wrapper's first NonLinear
      // contributes to every target NonLinear whose id finds no match.
      VastNonLinear wrapperNonLinear = findMatchingNonLinear(targetNonLinear, wrapperNonLinearAds);
      if (wrapperNonLinear != null) {
        targetNonLinear.clickTrackings.addAll(wrapperNonLinear.clickTrackings);
        // the wrapper's duration overrides the target's when it is set
        if (wrapperNonLinear.duration > 0) {
          targetNonLinear.duration = wrapperNonLinear.duration;
        }
      }
    }
  }

  /**
   * Sorts VastAds into vastResponse.ads or vastResponse.adPods depending on whether
   * the ad has a positive sequence.
   * @param vastAds given vast ads
   * @param vastResponse vastResponse the target to sort to
   */
  private static void sortAds(List<VastAd> vastAds, VastResponse vastResponse) {
    // For example, sequences 0, 2 and 1 put the first ad in ads and the other two in adPods, which
    // are then ordered by VastAd's own compareTo.
    for (VastAd vastAd : vastAds) {
      if (vastAd.sequence > 0) {
        // adPods is created only when a positive sequence appears, so it stays null for a response
        // without pods, and callers such as readVastAdTagUri check for that.
        if (vastResponse.adPods == null) {
          vastResponse.adPods = new LinkedList<VastAd>();
        }
        vastResponse.adPods.add(vastAd);
      } else {
        vastResponse.ads.add(vastAd);
      }
    }

    if (vastResponse.adPods != null) {
      Collections.sort(vastResponse.adPods);
    }
  }

  private static void readIconClicks(XmlPullParser parser, VastIcon icon) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "IconClicks");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("IconClickThrough")) {
        icon.clickThrough = readIconClickThrough(parser);
      } else if (name.equals("IconClickTracking")) {
        icon.clickTrackings.add(readIconClickTracking(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
  }

  /**
   * Fills linear directly: a later ClickThrough replaces an earlier one, while ClickTracking and
   * CustomClick values accumulate in document order.
   */
  private static void readVideoClicks(XmlPullParser parser, VastLinear linear) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("ClickThrough")) {
        linear.clickThrough = readClickThrough(parser);
      } else if (name.equals("ClickTracking")) {
        linear.clickTrackings.add(readClickTracking(parser));
      } else if (name.equals("CustomClick")) {
        linear.customClicks.add(readCustomClick(parser));
      } else {
        XmlHelper.skip(parser);
      }
    }
  }

  private static VastAdSystem readAdSystem(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "AdSystem");
    final VastAdSystem adSystem = new VastAdSystem();
    parser.getAttributeValue(null, "version");
    XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "AdSystem");
    return adSystem;
  }

  /**
   * Takes the first wrapper companion whose width and height both equal the target's. A 300x250
   * target against wrapper companions 728x90, 300x250 and 300x250 pairs with the second.
   */
  private static VastCompanion findCompanionBySize(VastCompanion companion, VastCompanionAds vastCompanionAds) {
    VastCompanion found = null;
    for (VastCompanion companion2 : vastCompanionAds.companions) {
      if (companion.width == companion2.width && companion.height == companion2.height) {
        found = companion2;
        break;
      }
    }
    return found;
  }

  private static VastCreative readCreative(XmlPullParser parser, final boolean strict)
      throws VastException, IOException, XmlPullParserException {
    List<Object> vastCreativeExtensions = null;
    VastCreative creative = null;
    parser.require(XmlPullParser.START_TAG, null, "Creative");
    final String adID = parser.getAttributeValue(null, "adID");
    final String id = parser.getAttributeValue(null, "id");
    final String sequenceAttr = parser.getAttributeValue(null, "sequence");
    final String apiFramework = parser.getAttributeValue(null, "apiFramework");

    // Parsed the same way as the Ad sequence, with 0 as the fallback argument.
    final int sequence = XmlHelper.parseIntOrDefault(sequenceAttr, false, 0);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      // Extensions are held until the loop ends, so CreativeExtensions may come before or after
      // the Linear element.
      if (name.equals("CreativeExtensions")) {
        vastCreativeExtensions = readCreativeExtensions(parser);
      } else if (name.equals("Linear")) {
        // The kind of creative is decided by its last recognised child; a Creative containing both
        // Linear and CompanionAds keeps whichever comes later.
        creative = readLinear(parser, strict);
      } else if (name.equals("CompanionAds")) {
        creative = readCompanionAds(parser, strict);
      } else if (name.equals("NonLinearAds")) {
        creative = readNonLinearAds(parser, strict);
      } else {
        XmlHelper.skip(parser);
      }
    }

    // A Creative with no recognised child, or a Linear rejected by readLinear in strict mode,
    // yields null, and readCreatives leaves it out.
    if (creative == null) {
      return null;
    }

    // Only a VastLinear receives the creative extensions; for CompanionAds and NonLinearAds
    // creatives they are not attached.
    if (vastCreativeExtensions != null && creative instanceof VastLinear) {
      ((VastLinear) creative).creativeExtensions = vastCreativeExtensions;
    }

    // The Creative element's own attributes are set after its child is read, so they replace
    // anything the child readers put in these fields.
    creative.id = id;
    creative.sequence = sequence;
    creative.adId = adID;
    creative.apiFramework = apiFramework;

    return creative;
  }

  private static List<VastAd> readWrapper(final XmlPullParser parser, final int wrapperLimit)
      throws VastException, IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "Wrapper");

    final String followAdditionalWrappersAttr = parser.getAttributeValue(null, "followAdditionalWrappers");
    final String allowMultipleAdsAttr = parser.getAttributeValue(null, "allowMultipleAds");
    final String fallbackOnNoAdAttr = parser.getAttributeValue(null, "fallbackOnNoAd");

    // The allowMultipleAds attribute of this Wrapper, not the caller's flag, decides how the
    // fetched document is read.
    boolean followAdditionalWrappers = XmlHelper.parseBoolean(followAdditionalWrappersAttr, false, true);
    boolean allowMultipleAds = XmlHelper.parseBoolean(allowMultipleAdsAttr, false, true);
    XmlHelper.parseBoolean(fallbackOnNoAdAttr, false, true);

    // Each followed wrapper costs one level. With wrapperLimit 3, a chain of wrappers fetches at
    // limits 3, 2 and 1, and the fourth receives 0 and skips its VASTAdTagURI. When
    // followAdditionalWrappers is false, the fetched document is parsed with 0, so its own
    // wrappers fetch nothing.
    final int newWrapperLimit = followAdditionalWrappers ? wrapperLimit - 1 : 0;
    List<VastAd> wrapperAds = null;
    final VastAd wrapperAd = new VastAd();

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      final String name = parser.getName();
      if (name.equals("AdSystem")) {
        readAdSystem(parser);
      } else if (name.equals("VASTAdTagURI")) {
        // With no levels left the URI is skipped, wrapperAds stays null, and this Wrapper resolves
        // to null.
        if (wrapperLimit > 0) {
          wrapperAds = readVastAdTagUri(parser, newWrapperLimit, allowMultipleAds);
        } else {
          XmlHelper.skip(parser);
        }
      } else if (name.equals("Error")) {
        wrapperAd.errors.add(readError(parser));
      } else if (name.equals("Impression")) {
        wrapperAd.impressions.add(readImpression(parser));
      } else if (name.equals("Creatives")) {
        // strict is false so a Wrapper with empty or rejected creatives still parses; its
        // creatives exist only to be merged into the fetched ad.
        wrapperAd.creatives = readCreatives(parser, false);
      } else if (name.equals("Extensions")) {
        wrapperAd.extensions = readExtensions(parser);
      } else {
        XmlHelper.skip(parser);
      }
    }

    // A skipped or failed fetch gives null, which readAd passes on, so the enclosing Ad
    // contributes no ads.
    if (wrapperAds == null) {
      return null;
    }

    // Merging waits until the whole Wrapper is read, so Impression, Error, Creatives and
    // Extensions elements that come after VASTAdTagURI are still merged into the fetched ads.
    mergeAdIntoAll(wrapperAd, wrapperAds);
    return wrapperAds;
  }

  //Note : the wrapper creative's id and adId replace the target's when they are set

  private static void mergeCreatives(VastAd wrapperAd, VastAd targetAd) {
    // Each target creative pairs with the wrapper creative of the same class at the same position
    // among creatives of that class. Target creatives with no counterpart stay unchanged, and
    // wrapper creatives with no target counterpart are not added.
    for (VastCreative targetCreative : targetAd.creatives) {
      VastCreative wrapperCreative = findMatchingCreative(targetAd, targetCreative, wrapperAd);
      if (wrapperCreative != null) {
        mergeCreative(wrapperCreative, targetCreative);
      }
    }
  }

  private static String readAdTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, "AdTitle");
    String title = XmlHelper.readText(parser);
    parser.require(XmlPullParser.END_TAG, null, "AdTitle");
    return title;
  }

}
