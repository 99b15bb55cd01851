/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.plugin;

/** A plug-in that the host builds with an IServiceController, then starts and stops. */
public interface IPlugin {
    void onStart();

    void onStop();
}
