/*
 * Keeps one process-wide list of ad event listeners. The registry is created lazily by
 * getInstance, and the list is filled on the first getListeners call with a default listener, plus
 * an extra one when AdConfig enables it.
 */
package app.ad.listener;

import ads.request.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class AdListenerRegistry {

    private static AdListenerRegistry instance;
    
    private List<AdEventListener> listeners;
    
    private AdListenerRegistry() {
        listeners = new ArrayList<>();
    }
    
    public static AdListenerRegistry getInstance() {
        if (instance == null) {
            instance = new AdListenerRegistry();
        }
        return instance;
    }
    
    public List<AdEventListener> getListeners() {
        // The list is filled only while it is empty, so the config flag is read once. Callers get
        // the live list, so anything they add stays and stops later refilling.
        if (listeners.isEmpty()) {
            listeners.add(new DefaultAdListener());
            if (AdConfig.getInstance().isExtraListenerEnabled()) {
                listeners.add(new ExtraAdListener());
            }
        }
        return this.listeners;
    }
}
