/*
 * A mutable builder of setup options: each setter stores one value and returns the same object, so
 * calls chain, as in new
 * ApptimizeOptions().setServerRegion(ServerRegion.EUCS).setDevicePairingEnabled(false). Unset
 * fields keep their defaults: the DEFAULT region, pairing on, developer mode not disabled, and
 * null server and dashboard addresses and device name.
 */
package com.apptimize;

/**
 * Options an app hands to {@link Apptimize} at setup.
 */
public class ApptimizeOptions {
    /** How much the library logs; a level lets through itself and every level after it. */
    public enum LogLevel {
        /**
         * Declaration order is the ranking, so moving a constant changes which levels pass; OFF
         * comes last and passes only itself.
         */
        VERBOSE, DEBUG, INFO, WARNING, ERROR, OFF;

        /**
         * The constant's own name, for example WARNING.
         */
        String getTag() {
            return name();
        }
    }

    /** The region whose servers the library talks to. */
    public enum ServerRegion {
        DEFAULT, EUCS
    }

    private ServerRegion serverRegion = ServerRegion.DEFAULT;
    private String serverUrl;
    private String dashboardUrl;
    private boolean devicePairingEnabled = true;
    /**
     * False by default, so developer mode stays available unless the app turns it off.
     */
    private boolean developerModeDisabled;

    public ApptimizeOptions setServerRegion(ServerRegion serverRegion) {
        this.serverRegion = serverRegion;
        return this;
    }

    public ServerRegion getServerRegion() {
        return serverRegion;
    }

    /** The metadata server's base address; unset, the region's server is used. */
    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** The dashboard's live-link address (host:port); unset, the default endpoint is used. */
    public ApptimizeOptions setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
        return this;
    }

    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public ApptimizeOptions setDevicePairingEnabled(boolean devicePairingEnabled) {
        this.devicePairingEnabled = devicePairingEnabled;
        return this;
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    public ApptimizeOptions setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
        return this;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    private String deviceName;

    /** The name this device shows under on the dashboard (by default its model and a part of its id). */
    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
