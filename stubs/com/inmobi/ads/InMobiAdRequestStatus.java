// Stand-in for the InMobi SDK's InMobiAdRequestStatus: the reason a request failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	public final String message;

	public InMobiAdRequestStatus(String message) {
		this.message = message;
	}
}
