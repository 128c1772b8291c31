// Stand-in for the Five ad SDK's error reporter: there is no server to report to, so it prints.
package com.elvovia.ad;

public final class l0 {
	public static void a(Throwable e) {
		e.printStackTrace();
	}
}
