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
		// Only ERROR_RESPONSE and ERROR_IO record the failing url on the owner; every other code
		// is ignored.
		if (SearchRequest.ERROR_RESPONSE == errorCode || SearchRequest.ERROR_IO == errorCode) {
			owner.failedUrl = url;
		}
	}

	@Override
	public final void onResult(final SearchResult result) {
		owner.handleSearchResult(item, result);
	}
}
