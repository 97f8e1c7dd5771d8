/*
 * Contract shared by ad layouts: their root view and height.
 */
package ad.display;

import android.content.Context;
import android.view.View;

public interface AdTemplate {

    View getView();

    void setView(View view);

    int getAdHeight(Context context);
}
