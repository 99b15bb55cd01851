/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.ui;

/** Listens to a toolbar item; override what you need. */
public abstract class ToolbarItemAdapter {
    public void onClick(ToolbarItem item) {
    }
}
