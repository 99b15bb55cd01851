/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.ui;

import gov.tak.api.commons.graphics.Bitmap;

/** A button in the host's toolbar. */
public class ToolbarItem {
    private final String title;
    private final Bitmap icon;
    private final ToolbarItemAdapter listener;

    private ToolbarItem(Builder builder) {
        title = builder.title;
        icon = builder.icon;
        listener = builder.listener;
    }

    public String getTitle() {
        return title;
    }

    /** What the host calls when the user presses the item. */
    public void press() {
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public static class Builder {
        private final String title;
        private final Bitmap icon;
        private ToolbarItemAdapter listener;

        public Builder(String title, Bitmap icon) {
            this.title = title;
            this.icon = icon;
        }

        public Builder setListener(ToolbarItemAdapter listener) {
            this.listener = listener;
            return this;
        }

        public ToolbarItem build() {
            return new ToolbarItem(this);
        }
    }
}
