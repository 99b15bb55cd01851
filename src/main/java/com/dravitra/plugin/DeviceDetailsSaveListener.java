/*
 * Passes a click in the device details dialog to BrareRex.saveDeviceDetails. With the clicked
 * view, it hands over the name and role fields, the tracker record and the dialog it was given at
 * construction. It keeps no logic of its own.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener for device details dialog actions
 */
public final class DeviceDetailsSaveListener implements View.OnClickListener {

  /**
   * The edit fields themselves are kept, not their text, so the values read at save time are
   * whatever the user typed before clicking.
   */
  private final BrareRex plugin;
  private final EditText deviceNameEdit;
  private final EditText deviceRoleEdit;
  private final TrackerRecord device;
  private final AlertDialog dialog;

  public DeviceDetailsSaveListener(final BrareRex plugin,
                                   final EditText deviceNameEdit,
                                   final EditText deviceRoleEdit,
                                   final TrackerRecord device,
                                   final AlertDialog dialog) {
    this.plugin = plugin;
    this.deviceNameEdit = deviceNameEdit;
    this.deviceRoleEdit = deviceRoleEdit;
    this.device = device;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(final View view) {
    plugin.saveDeviceDetails(
            deviceNameEdit,
            deviceRoleEdit,
            device,
            dialog,
            view);
  }
}
