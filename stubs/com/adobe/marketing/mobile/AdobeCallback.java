/* Stand-in (stubs/): the callback interface of Adobe's Experience Platform Mobile SDK
   (com.adobe.marketing.mobile, Core 1.x), which is not served on Maven Central. */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {

    void call(T value);
}
