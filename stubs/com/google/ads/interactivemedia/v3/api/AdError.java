/* Stand-in (stubs/): the IMA SDK's AdError, why the stand-in ad service has no ad to play (failed fetch, no usable ad in the VAST). */
package com.google.ads.interactivemedia.v3.api;

/**
 * This stub's AdError only carries a message; IMA's AdError also has an error type and an error
 * code.
 */
public class AdError extends Exception {

    public AdError(String message) {
        super(message);
    }
}
