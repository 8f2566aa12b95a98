// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** An ad object; every listener callback receives the ad that raised it. */
public interface Ad {
}
