/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atak.plugins.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Inflates a plug-in layout with the plug-in's own resources. */
public final class PluginLayoutInflater {
    private PluginLayoutInflater() {
    }

    public static View inflate(Context pluginContext, int layoutId, ViewGroup root) {
        return LayoutInflater.from(pluginContext).inflate(layoutId, root);
    }
}
