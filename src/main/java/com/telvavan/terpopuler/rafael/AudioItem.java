/*
 * Holds one playlist track's title, URL, description and type in final fields that the constructor
 * sets once.
 */
package com.telvavan.terpopuler.rafael;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public final String title;
	public final String url;
	public final String description;
	public final String type;

	public AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
