/*
 * Opens the stories screen with story HTML that holds a quoted "@setSlideNumberTracked" marker,
 * then drives the JavaScript bridge registered as "nativoSDK". The test checks that the marker is
 * filled with the slide last tracked for the same story key, that learnMore starts an activity for
 * the given URL and that close finishes the screen.
 */
package app.nativo.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wghp.localtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a story's page asks of the SDK through window.nativoSDK. */
@RunWith(RobolectricTestRunner.class)
public class StoryBridgeTest {

    private static StoriesActivity open(int storyKey) {
        // The quoted marker is what the screen replaces with the slide number; a key with nothing
        // tracked yet gets 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class)
                .putExtra("ntvStoryData", "<p>\"@setSlideNumberTracked\"</p>").putExtra("ntvStoryKey", storyKey);
        return Robolectric.buildActivity(StoriesActivity.class, intent).setup().get();
    }

    private static WebView page(StoriesActivity story) {
        return story.findViewById(R.id.default_stories_webView);
    }

    @Test
    public void aStoryOpensAgainAtTheSlideItsPageTrackedAndCanOpenTheAdvertiserOrClose() {
        StoriesActivity story = open(42);
        assertEquals("<p>0</p>", shadowOf(page(story)).getLastLoadDataWithBaseURL().data);
        StoryBridge bridge = (StoryBridge) shadowOf(page(story)).getJavascriptInterface("nativoSDK");
        bridge.setSlideNumberTracked("3");
        bridge.learnMore("https://advertiser.example/story");
        assertEquals("https://advertiser.example/story", shadowOf(story).getNextStartedActivity().getDataString());
        bridge.close();
        assertTrue(story.isFinishing());

        // A new screen for key 42 starts at slide 3 as tracked above, while key 7 still gets 0, so
        // the number is kept per key across screens.
        assertEquals("<p>3</p>", shadowOf(page(open(42))).getLastLoadDataWithBaseURL().data);
        assertEquals("<p>0</p>", shadowOf(page(open(7))).getLastLoadDataWithBaseURL().data);
    }
}
