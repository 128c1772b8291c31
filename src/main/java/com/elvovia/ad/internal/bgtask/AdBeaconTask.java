/*
 * Background task that sends one ad beacon as an HTTP GET to the URL built from its BeaconRequest.
 * execute returns true only for status 200. A transport failure or any other status returns false,
 * which TaskWorker retries with backoff, while a thrown exception makes it give up.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.beacon.BeaconRequest;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class AdBeaconTask extends BackgroundTask {
    public final BeaconRequest beacon;
    public final BeaconUrlBuilder urlBuilder;
    public final HttpClient httpClient;

    public AdBeaconTask(BeaconRequest beacon,
                        BeaconUrlBuilder urlBuilder,
                        HttpClient httpClient) {
        super(RequestType.AdBeaconRequest, null);

        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        final String url = urlBuilder.buildBeaconUrl(beacon);
        final Result<HttpResponse, AdError> result = this.httpClient.get(url);
        if (!result.success) {
            return false;
        }
        final HttpResponse response = result.value;
        if (response.statusCode == 200) {
            return true;
        }
        return false;
    }
}
