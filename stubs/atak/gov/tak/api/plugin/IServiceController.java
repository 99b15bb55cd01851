/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.plugin;

/** Hands the host's services to a plug-in; null when the host has no such service. */
public interface IServiceController {
    <T> T getService(Class<T> serviceClass);
}
