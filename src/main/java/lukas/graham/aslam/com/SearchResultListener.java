package lukas.graham.aslam.com;

final class SearchResultListener implements SearchRequest.ResultListener {
	final Audioplayer_1586151083_fddcc2550c owner;
	final AudioItem item;

	SearchResultListener(final Audioplayer_1586151083_fddcc2550c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 record the failing url on the owner; every other code is
		// ignored.
		if (-3 == errorCode || -1 == errorCode) {
			owner.failedUrl = url;
		}
	}

	@Override
	public final void onResult(final SearchResult result) {
		owner.handleSearchResult(item, result);
	}
}
