/*
 * Plain record of one provisioning request, filled field by field by its users and printed as a
 * single log line.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

import java.util.Map;

/** What is kept of a provisioning request: its data, result and the times of its states. */
public class ProvisioningRequestInfo
{
    public ProvisioningRequest.ERequestType type;
    public long time;
    public ProvisioningRequest.ERequestState state;
    public String username;
    public String serverUrl;
    public String requestData;
    public String responseData;
    /**
     * An int, so it reads 0 until a response code is set.
     */
    public int httpResponseCode;
    public String error;
    public String errorMessage;
    /**
     * Time reached for each state, keyed by state; toString leaves it out.
     */
    public Map<ProvisioningRequest.ERequestState, Long> stateTimestamps;

    @Override
    public String toString()
    {
        return toString(null, null);
    }

    /** The info on one line, after the title when one is given; prefix goes before the title. */
    public String toString(String prefix, String title)
    {
        // A null prefix or title prints nothing, and unset error fields print as null; e.g. prefix
        // "> " and title "Login" give "> Login: type: ..., error: null null".
        return (prefix == null ? "" : prefix) + (title == null ? "" : title + ": ") + "type: " + type + ", state: " + state + ", time: " + time + ", username: " + username + ", server: " + serverUrl
                + ", http: " + httpResponseCode + ", error: " + error + " " + errorMessage;
    }
}
