/*
 * Immutable pair of a title and a stream address; CatalogueTest reads it back from each result
 * row's view tag.
 */
package com.garvoria.music.plus;

/**
 * One search result: its title and the address its audio streams from.
 */
public class Track {
	private final String title;
	private final String streamUrl;

	public Track(String title, String streamUrl) {
		this.title = title;
		this.streamUrl = streamUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getStreamUrl() {
		return streamUrl;
	}
}
