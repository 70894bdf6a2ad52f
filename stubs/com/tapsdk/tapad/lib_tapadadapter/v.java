// Stand-in for the ad SDK's provider adapter (not the ad SDK): every provider event goes out through c.
package com.tapsdk.tapad.lib_tapadadapter;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;

public final class v {
    public volatile AdapterAdEventSink c;

    public v(AdapterAdEventSink sink) { c = sink; }

    public void setEventSink(AdapterAdEventSink sink) { c = sink; }
}
