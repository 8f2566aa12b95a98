// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.activity;

import android.app.Activity;

/** The SDK's full-screen activity; its presence on the class path marks the SDK as integrated. */
public class MTGCommonActivity extends Activity {
}
