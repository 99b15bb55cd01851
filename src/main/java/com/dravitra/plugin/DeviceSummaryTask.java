package com.dravitra.plugin;

import java.util.List;

import org.json.JSONObject;

public final class DeviceSummaryTask implements Runnable {
          private final BrareRex connect;
          private final JSONObject object;
          private final List list;
          private final int[] values1;
          private final int[] values2;
          private final int[] values3;

          public DeviceSummaryTask(
                  final BrareRex connect,
                  final JSONObject object,
                  final List list,
                  final int[] values1,
                  final int[] values2,
                  final int[] values3) {
            this.connect = connect;
            this.object = object;
            this.list = list;
            this.values1 = values1;
            this.values2 = values2;
            this.values3 = values3;
          }

          @Override
          public final void run() {
            connect.handlePollTrackerApi(object, list, values1, values2, values3);
          }
        }
