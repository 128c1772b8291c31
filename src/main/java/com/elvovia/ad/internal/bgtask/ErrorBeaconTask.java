/*
 * Reports an AdError to the err endpoint. execute builds a URL from the BeaconSource's common,
 * context, visibility, error-code, cause-chain, ad and timing parameters, then POSTs the error's
 * description as the body. The ad and impression-time parameters appear only when the source has
 * them. It returns true only for HTTP 200, and false on a transport failure or any other status.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.BeaconSource;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorBeaconTask extends BackgroundTask {
    public final BeaconSource beacon;
    public final BeaconUrlBuilder urlBuilder;
    public final HttpClient httpClient;
    public final ErrorLogger sdk;

    public ErrorBeaconTask(BeaconSource beacon,
                           BeaconUrlBuilder urlBuilder,
                           HttpClient httpClient,
                           ErrorLogger sdk) {
        super(RequestType.ErrorBeaconRequest, null);

        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.sdk = sdk;
    }

    @Override
    public boolean execute() throws Exception {
        final BeaconUrlBuilder builder = this.urlBuilder;
        final BeaconSource source = this.beacon;
        final Ad ad = source.ad;
        final Long impressionTimeMs = source.impressionTimeMs;

        final Map<String, String> params = new HashMap<>();
        builder.putCommonParams(params);
        builder.putContextParams(params, source.context);
        final Boolean visible = source.visible;
        // The visible ratio is 0.0 only when visible is explicitly false; when it is null or true,
        // the current ratio from builder.visibility is reported.
        params.put("v", builder.formatRatio(visible != null && !visible ? 0.0 : builder.visibility.getRatio()));
        final ErrorCode code = source.error.code;
        params.put("c", "" + code.category.getValue());
        params.put("dc", "" + code.detailCode);

        // Detail codes of the chained causes, outermost first.
        final List<Integer> causes = new ArrayList<>();
        // Example: an error whose cause has detail code 12, and whose cause's cause has 7, yields
        // cause=12,7; with no cause the parameter is omitted.
        for (AdError cause = source.error.cause; cause != null; cause = cause.cause) {
            causes.add(cause.code.detailCode);
        }
        if (!causes.isEmpty()) {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(causes.get(0));
            for (int i = 1; i < causes.size(); i++) {
                buffer.append(",");
                buffer.append(causes.get(i));
            }
            params.put("cause", buffer.toString());
        }

        // Without an ad context, no token, ad type or creative identifiers are sent.
        if (ad != null) {
            params.put("t", ad.token);
            params.put("at", "" + ad.adType);
            params.put("a", "" + ad.creativeInfo.adId);
            params.put("av", "" + ad.creativeInfo.adVersion);
            params.put("cr", "" + ad.creativeInfo.creativeId);
        }
        // The play-time parameter is always sent; the impression-time parameter is sent only when
        // the source had an ad context.
        params.put("pt", "" + source.playTimeMs);
        if (impressionTimeMs != null) {
            params.put("it", "" + impressionTimeMs);
        }
        // chk=1 marks requests made in check mode.
        if (source.context.checkMode) {
            params.put("chk", "1");
        }

        final String url = builder.buildUrl(new Uri.Builder().scheme("https").authority("beacon.ads.example"), "err", params);
        final Result<HttpResponse, AdError> result = this.httpClient.request(url, "POST", this.beacon.error.describe());
        if (!result.success) {
            return false;
        }
        final HttpResponse resp = result.value;
        if (resp.statusCode == 200) {
            return true;
        }
        return false;
    }
}
