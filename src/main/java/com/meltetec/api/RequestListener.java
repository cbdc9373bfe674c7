/*
 * Callback pair for a finished request: the JSON response, or the failure cause.
 */
package com.meltetec.api;

import org.json.JSONObject;

public interface RequestListener {

    void onResponse(JSONObject response);

    void onFailure(Throwable throwable);
}
