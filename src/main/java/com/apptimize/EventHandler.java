/*
 * Callback interface with ten methods: seven receive a JSONObject payload, while onConnected,
 * onDisconnected and onChanged take no arguments.
 */
package com.apptimize;

import org.json.JSONObject;

public interface EventHandler {
    public void onDataUpdated(JSONObject json);
    public void onDataRefreshed(JSONObject json);
    public void onDataStored(JSONObject json);
    public void onConnected();
    public void onError(JSONObject json);
    public void onMessage(JSONObject json);
    public void onWarning(JSONObject json);
    public void onDisconnected();
    public void onRequest(JSONObject json);
    public void onChanged();
}
