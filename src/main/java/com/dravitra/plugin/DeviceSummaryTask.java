/*
 * Runnable wrapper whose run method passes one JSON device entry, the tracker list and three
 * counter arrays to BrareRex.processSummaryDevice, keeping no logic of its own.
 */
package com.dravitra.plugin;

import java.util.List;

import org.json.JSONObject;

public final class DeviceSummaryTask implements Runnable {
          private final BrareRex plugin;
          private final JSONObject device;
          private final List<TrackerRecord> trackers;
          /**
           * The counter arrays are shared by reference with the code that built this task, so any
           * changes processSummaryDevice makes to them are seen outside it.
           */
          private final int[] processedTrackers;
          private final int[] skippedTrackers;
          private final int[] markersCreated;

          public DeviceSummaryTask(
                  final BrareRex plugin,
                  final JSONObject device,
                  final List<TrackerRecord> trackers,
                  final int[] processedTrackers,
                  final int[] skippedTrackers,
                  final int[] markersCreated) {
            this.plugin = plugin;
            this.device = device;
            this.trackers = trackers;
            this.processedTrackers = processedTrackers;
            this.skippedTrackers = skippedTrackers;
            this.markersCreated = markersCreated;
          }

          @Override
          public final void run() {
            plugin.processSummaryDevice(device, trackers, processedTrackers, skippedTrackers, markersCreated);
          }
        }
