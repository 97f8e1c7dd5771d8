/*
 * Receives the calls the story page makes through the "nativoSDK" JavaScript interface. It closes
 * the hosting activity, opens a link in an outside browsable app, or stores the slide number
 * tracked under this story's key.
 */
package app.nativo.stories;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.imageloader.ErrorReporter;

class StoryBridge {
    private Activity activity;
    private Integer storyKey;

    public StoryBridge(Activity context, Integer key) {
        this.activity = context;
        this.storyKey = key;
    }

    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    @JavascriptInterface
    public void learnMore(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With the component and selector cleared, the system picks any activity that handles the
        // browsable VIEW intent.
        intent.setComponent(null);
        intent.setSelector(null);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void setSlideNumberTracked(String slideNumber) {
        // A non-numeric slideNumber makes parseInt throw NumberFormatException.
        ErrorReporter.getInstance().setSlideNumberTracked(storyKey,
                Integer.parseInt(slideNumber));
    }

}
