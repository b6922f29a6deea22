/*
 * Holds the results a ConfluenceRequest collected, across every page of a listing, as one list.
 */
package crawler.fetch.impl.confluence.model;

import java.util.List;

public class ConfluenceResponse<T> {

	private final List<T> results;

	public ConfluenceResponse(List<T> results) {
		this.results = results;
	}

	public List<T> getResults() {
		return results;
	}
}
