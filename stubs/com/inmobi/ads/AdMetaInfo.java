// Stand-in for the InMobi SDK's AdMetaInfo (the ad service is not rebuilt here).
package com.inmobi.ads;

public class AdMetaInfo {
}
