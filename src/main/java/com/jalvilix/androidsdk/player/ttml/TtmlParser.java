/*
 * Loads a TTML document from a URL, parses it with a namespace-aware DOM parser, and posts one
 * library event per paragraph with its begin and end times in milliseconds and its text.
 * parseTimestamp turns clock times into millisecond offsets and returns -1 when neither format
 * fits. A null URL or failed fetch posts nothing, and parse errors are only printed.
 */
package com.jalvilix.androidsdk.player.ttml;

import android.os.Bundle;

import jalvilix.core.VideoSdk;

import app.analytics.DeviceDetector.AnalyticsEventType;

import com.jalvilix.androidsdk.util.HttpFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TtmlParser {
    /**
     * Tries a dotted fraction first and then a colon-separated one; a missing attribute arrives as
     * an empty string, fails both, and gives -1.
     */
    private static long parseTimestamp(String timeS) {
        try {
            // Prefixing the epoch date in UTC makes the result a millisecond offset, so
            // "00:00:01.500" gives 1500. The fraction is made three digits first ("01.5" is 1500,
            // "01" is 1000).
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            int dot = timeS.indexOf('.');
            Date date = formatter.parse("1970-01-01 " + (dot < 0 ? timeS + ".000" : (timeS + "00").substring(0, dot + 4)));
            return date.getTime();
        } catch (ParseException e) {
            try {
                // Here the field after the last colon is read as milliseconds, so "00:00:01:50"
                // gives 1050.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", Locale.ENGLISH);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = formatter.parse("1970-01-01 " + timeS);
                return date.getTime();
            } catch (ParseException e2) {
                return -1;
            }
        }
    }

    public static void parseTtml(String url){
        if(url == null) return;

        // A null result ends parsing here without posting any event.
        String content = HttpFetcher.fetch(url, 5000);

        if (content == null)
            return;

        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // so that a prefixed paragraph (tt:p) is found as a p too
            dbf.setNamespaceAware(true);
            try {
                // do not load external entities from the fetched document
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(content.getBytes()));
            // The wildcard namespace matches p elements whether prefixed or not.
            NodeList nodeList = doc.getElementsByTagNameNS("*", "p");
            for(int i=0;i<nodeList.getLength();i++){
                Element node = (Element)nodeList.item(i);
                // A new Bundle is made for each paragraph because each one is handed off with its
                // own event.
                final Bundle data = new Bundle();
                data.putLong("beginTime",parseTimestamp(node.getAttribute("begin")));
                data.putLong("endTime",parseTimestamp(node.getAttribute("end")));
                // Line breaks are removed without adding a space, so text split across lines is
                // run together.
                data.putString("text",node.getTextContent().trim().replace("\n", ""));
                VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_METADATA_TTML, data);
            }
        }catch (ParserConfigurationException | SAXException | IOException e){
            e.printStackTrace();
        }
    }
}
