/* Stand-in (stubs/): a comScore publisher client configuration (its publisher id, the "c2" value),
   built with its Builder and added to the analytics configuration. */
package com.comscore;

public class PublisherConfiguration {

    private final String publisherId;

    private PublisherConfiguration(String publisherId) {
        this.publisherId = publisherId;
    }

    @Override
    public String toString() {
        return "[publisherId=" + publisherId + "]";
    }

    public static class Builder {
        private String publisherId;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(publisherId);
        }
    }
}
