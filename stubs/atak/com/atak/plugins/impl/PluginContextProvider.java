/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atak.plugins.impl;

import android.content.Context;

/** Served by the host's IServiceController: the context of the plug-in's own package. */
public interface PluginContextProvider {
    Context getPluginContext();
}
