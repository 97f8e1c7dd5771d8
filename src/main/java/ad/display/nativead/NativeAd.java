/*
 * Holder for a native ad layout's views, which NativeAdView fills; setReady is called with true
 * once filling is done.
 */
package ad.display.nativead;

import android.widget.ImageView;
import android.widget.TextView;

import ad.display.AdTemplate;

import java.util.Date;

public interface NativeAd extends AdTemplate {
    TextView getBodyView();

    TextView getCtaView();

    String formatDate(Date date);

    ImageView getIconView();

    ImageView getMainImageView();

    void setReady(boolean ready);

    ImageView getAdChoicesView();

    TextView getSponsorView();

    TextView getTitleView();
}
