/*
 * Groups the third-party measurement settings, a MoatMediaConfig and an OmsdkFeature, for
 * MediaConfig; MoatClient.initialize reaches the Moat flag through it and treats a null at either
 * level as disabled.
 */
package com.elvovia.ad.internal.media_config;

public class ThirdPartyMediaFeature {
    public final MoatMediaConfig moatMediaConfig;
    public final OmsdkFeature omsdkFeature;

    public ThirdPartyMediaFeature(MoatMediaConfig moatMediaConfig, OmsdkFeature omsdkFeature) {
        this.moatMediaConfig = moatMediaConfig;
        this.omsdkFeature = omsdkFeature;
    }

    @Override
    public String toString() {
        return "ThirdPartyMediaFeature{" +
                "moatMediaConfig=" + moatMediaConfig +
                "omsdkFeature=" + omsdkFeature +
                '}';
    }

}
