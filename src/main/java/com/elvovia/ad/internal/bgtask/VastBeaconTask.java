/*
 * Fires a VAST beacon by requesting a URL through the given HttpClient, returning true only when
 * the request succeeds and the response status is 200.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class VastBeaconTask extends BackgroundTask {
    public final String url;
    public final HttpClient httpClient;

    public VastBeaconTask(String url, HttpClient httpClient) {
        // No session is passed, so the inherited release does nothing for this task.
        super(RequestType.VastBeaconRequest, null);
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        Result<HttpResponse> resp = this.httpClient.request(this.url);
        if (!resp.isSuccess) {
            return false;
        }
        if (resp.value.statusCode == 200) {
            return true;
        } else {
            return false;
        }
    }
}
