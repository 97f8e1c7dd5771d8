/*
 * Maps service numbers to names and back, kept in the order they were added; each lookup scans the
 * list and returns the first match, or 0 or null when nothing matches.
 */
package com.jalvilix.androidsdk.player.captions;

import java.util.ArrayList;

public class ServiceTable {
    private ArrayList<ServiceEntry> services = new ArrayList<ServiceTable.ServiceEntry>();

    /**
     * A null name matches no entry, so it returns 0.
     */
    public int getNumberForName(String name) {

        for (ServiceEntry se : services)
            if (name != null && name.equals(se.name))
                return se.number;
        return 0;
    }

    public String getNameForNumber(int number) {

        for (ServiceEntry se : services)
            if (se.number == number)
                return se.name;
        return null;
    }

    /**
     * Hands out the list itself, so changes made by the caller show up in later lookups.
     */
    protected ArrayList<ServiceEntry> getServices() {
        return this.services;
    }

    protected void addService(int number, String name) {
        this.services.add(new ServiceEntry(number, name));

    }

    protected class ServiceEntry {
        public int number;
        public String name;

        public ServiceEntry(int number, String name) {
            this.number = number;
            this.name = name;
        }
    }
}
