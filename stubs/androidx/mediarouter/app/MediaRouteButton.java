/* Stand-in (stubs/): androidx.mediarouter's MediaRouteButton, the cast button; a click stands for picking the stand-in cast device (starts a session on the shared CastContext) or, while casting, for disconnecting (ends it). */
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Starts or ends the cast session directly, where androidx opens a chooser or controller
        // dialog.
        boolean handled = super.performClick();
        SessionManager sessionManager = CastContext.getSharedInstance(getContext()).getSessionManager();
        if (sessionManager.getCurrentCastSession() == null) {
            sessionManager.startSession();
        } else {
            sessionManager.endCurrentSession(true);
        }
        return handled;
    }
}
