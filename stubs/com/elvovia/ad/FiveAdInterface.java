// Stand-in for the Five ad SDK's FiveAdInterface (the ad service is not rebuilt here).
package com.elvovia.ad;

public interface FiveAdInterface {
}
