// Stand-in for the Five ad SDK's FiveAdListener: b() reports a load error, c() a loaded ad; the
// other callbacks are the SDK's remaining events.
package com.elvovia.ad;

public interface FiveAdListener {
	enum ErrorCode {
		NETWORK_ERROR
	}

	void a(FiveAdInterface ad);

	void b(FiveAdInterface ad, ErrorCode errorCode);

	void c(FiveAdInterface ad);

	void d(FiveAdInterface ad);

	void e(FiveAdInterface ad);

	void f(FiveAdInterface ad);

	void g(FiveAdInterface ad);

	void h(FiveAdInterface ad);

	void i(FiveAdInterface ad);

	void j(FiveAdInterface ad);

	void k(FiveAdInterface ad);

	void l(FiveAdInterface ad);
}
