package com.dravitra.plugin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener for device details dialog actions
 */
public final class DeviceDetailsSaveListener implements View.OnClickListener {

  private final BrareRex connect;
  private final EditText firstField;
  private final EditText secondField;
  private final TrackerRecord record;
  private final AlertDialog dialog;

  public DeviceDetailsSaveListener(final BrareRex connect,
                                   final EditText firstField,
                                   final EditText secondField,
                                   final TrackerRecord record,
                                   final AlertDialog dialog) {
    this.connect = connect;
    this.firstField = firstField;
    this.secondField = secondField;
    this.record = record;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(final View view) {
    connect.handleShowDeviceDetailsDialogClick(
            firstField,
            secondField,
            record,
            dialog,
            view);
  }
}
