/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.ui;

/** The host's UI: its toolbar and the panes shown in its window. */
public interface IHostUIService {
    void addToolbarItem(ToolbarItem item);

    void removeToolbarItem(ToolbarItem item);

    void showPane(Pane pane, IPaneLifecycleListener listener);

    void closePane(Pane pane);

    /** Told when a pane opens and closes. */
    interface IPaneLifecycleListener {
    }
}
