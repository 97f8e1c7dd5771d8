/*
 * Drives the ad SDK end to end under Robolectric. For each requested list position it prints the
 * ad type the rig recorded, whether bindAd placed it and what the row shows. It then clicks every
 * placed ad and prints what the click opened. The rig must go through init, prefetch and show in
 * that order before any position is scrolled to. Its types, placed and view lookups are the state
 * shared between the listing pass and the click pass, and close runs in a finally so it happens
 * even when a step throws.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.ads.AdSdkTestRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The native ad SDK's start: the stand-in ad server (data folder -Ddata, default
 * stubs/server-data; placements in adserver/sdk/placement.json), an Activity with a RecyclerView
 * of 20 articles, AdManager.init, AdManager.trackEvent (prefetch) once per ad position, then the
 * list: for each ad position (-Dpositions, default 1,3,5,7,9,11,13) the adapter asks createAdView
 * for the cached ad's type, builds the matching template view and calls bindAd. It prints what
 * each position got, then clicks each placed ad and prints what opened (the started Activity or
 * Intent, the fullscreen video dialog). -Dlog=true prints the SDK's log too.
 *
 * mvn -B test -Dtest=AdSdkExample -Dpositions=1,3,5,7,9,11,13
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean reads a system property, so only -Dlog=true (any letter case) routes
        // ShadowLog to standard output; any other value, or none, leaves it off.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Positions are comma-separated and each entry is trimmed, so "1, 3" works; a non-numeric
        // or empty entry makes Integer.valueOf throw NumberFormatException before the rig is
        // built.
        String[] given = System.getProperty("positions", "1,3,5,7,9,11,13").split(",");
        Integer[] positions = new Integer[given.length];
        for (int i = 0; i < given.length; i++) {
            positions[i] = Integer.valueOf(given[i].trim());
        }
        AdSdkTestRig rig = new AdSdkTestRig(positions);
        rig.echo = System.out;
        try {
            rig.init();
            // The count passed is the number of positions parsed above, so prefetch is sized to
            // the positions this run asks for.
            rig.prefetch(positions.length);
            rig.show();
            for (int position : positions) {
                rig.scrollTo(position);
                // With a condition that never holds, the call waits out its full 1500 ms, giving
                // the adapter time to bind the row it just scrolled to.
                rig.runUntil(() -> false, 1500);
                System.out.println("[position " + position + "] " + rig.types.get(position) + ", bindAd "
                        + rig.placed.get(position) + ", shows " + describe(rig.view(position)));
            }
            for (int position : positions) {
                // Boolean.TRUE.equals tolerates a missing entry: a position that was never bound
                // (null) or bound with false is skipped instead of being unboxed.
                if (Boolean.TRUE.equals(rig.placed.get(position))) {
                    click(rig, position);
                }
            }
        } finally {
            rig.close();
        }
    }

    /**
     * Returns "(not laid out)" for a null row. For a row with a view tagged "web" it returns the
     * HTML last passed to loadDataWithBaseURL. Otherwise it returns the quoted text of the view
     * tagged "title", or empty quotes when there is none.
     */
    private static String describe(View item) {
        if (item == null) {
            return "(not laid out)";
        }
        WebView web = item.findViewWithTag("web");
        if (web != null) {
            return "HTML " + shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        TextView title = item.findViewWithTag("title");
        return "\"" + (title == null ? "" : title.getText()) + "\"";
    }

    private static void click(AdSdkTestRig rig, int position) {
        // Scrolling first lays the row out; without it view(position) can be null and the tag
        // lookups below would throw.
        rig.scrollTo(position);
        View item = rig.view(position);
        System.out.println("[click " + position + "]");
        if (item.findViewWithTag("web") != null) {
            // An HTML ad's link: the SDK hands it to the host instead of following it.
            WebView web = item.findViewWithTag("web");
            // Calling the WebViewClient directly stands for a tap on a link inside the HTML.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/display");
        } else if (item.findViewWithTag("video") != null && item.findViewWithTag("video").hasOnClickListeners()) {
            // A tap on a playing video opens it fullscreen.
            item.findViewWithTag("video").performClick();
        } else {
            // Any other row, including a video whose view has no click listener, gets a plain
            // click on the whole item.
            item.performClick();
        }
        // Runs the main looper for a full second so the activities and dialogs the click causes
        // exist before they are read.
        rig.runUntil(() -> false, 1000);
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop drains every activity
        // the click started, in order, and stops when the queue is empty.
        while ((started = shadowOf(rig.activity).getNextStartedActivity()) != null) {
            // An intent with data prints its action and data; one without data prints its
            // component's short class name and its extras.
            System.out.println("[opened] " + (started.getData() != null ? started.getAction() + " " + started.getDataString()
                    : started.getComponent().getShortClassName() + " " + started.getExtras()));
            // A host landing page is built and set up for real, so that the URL its WebView loaded
            // can be printed.
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("HostLandingActivity")) {
                AdSdkTestRig.HostLandingActivity landing =
                        Robolectric.buildActivity(AdSdkTestRig.HostLandingActivity.class, started).setup().get();
                WebView page = landing.findViewById(com.wghp.localtv.R.id.default_stories_webView);
                System.out.println("[landing page] " + shadowOf(page).getLastLoadedUrl());
            }
        }
        // Only a dialog that is still showing counts as opened; dismissing it keeps a later click
        // from reporting it again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[opened] fullscreen video dialog");
            dialog.dismiss();
        }
    }
}
