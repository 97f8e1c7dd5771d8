/* Stand-in (stubs/): the ad event types of the Moat Mobile SDK (partner build
   com.moat.analytics.mobile.nbz), which is not served and whose service is discontinued. */
package com.moat.analytics.mobile.nbz;

public enum MoatAdEventType {
    AD_EVT_START,
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE,
    AD_EVT_PAUSED,
    AD_EVT_PLAYING,
    AD_EVT_STOPPED
}
