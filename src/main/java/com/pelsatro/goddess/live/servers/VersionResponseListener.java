/*
 * Forwards a string response from a Volley request to UpdateChecker.handleVersionInfo for the
 * version comparison.
 */
package com.pelsatro.goddess.live.servers;

import com.android.volley.Response;

class VersionResponseListener implements Response.Listener<String> {
    /**
     * Has no setter or constructor argument; it must be assigned before a response arrives, or
     * onResponse throws NullPointerException.
     */
    UpdateChecker updateChecker;

    @Override
    public void onResponse(final String s) {
        this.handleResponse(s);
    }
    
    public void handleResponse(final String value) {
        this.updateChecker.handleVersionInfo(value);
    }
}
