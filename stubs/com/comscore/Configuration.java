/* Stand-in (stubs/): the global configuration of comScore's analytics SDK, as Analytics.getConfiguration()
   hands it out (publisher clients, application name, usage-properties update mode). It keeps what it
   is told and logs each setting. */
package com.comscore;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private String applicationName;
    private int usagePropertiesAutoUpdateMode;

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
        Log.i(Analytics.TAG, "addClient " + client);
    }

    public void setApplicationName(String name) {
        applicationName = name;
        Log.i(Analytics.TAG, "applicationName " + name);
    }

    public void setUsagePropertiesAutoUpdateMode(int mode) {
        usagePropertiesAutoUpdateMode = mode;
        Log.i(Analytics.TAG, "usagePropertiesAutoUpdateMode " + mode);
    }

    @Override
    public String toString() {
        return "app=" + applicationName + " clients=" + clients
                + " usagePropertiesAutoUpdateMode=" + usagePropertiesAutoUpdateMode;
    }
}
