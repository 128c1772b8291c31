package androidx.media;

/** Keeps what a MediaBrowserServiceCompat sends to its Result (whose constructor is package-private). */
public class ResultCatcher<T> extends MediaBrowserServiceCompat.Result<T> {
	/**
	 * Stays null until the service sends a result.
	 */
	public T sent;

	public ResultCatcher() {
		super("test");
	}

	/**
	 * onResultSent is package-private too, which is why this class sits in androidx.media.
	 */
	@Override
	void onResultSent(T result) {
		sent = result;
	}
}
