/*
 * Holds one configured module: its id, display name and url, set once by the constructor.
 */
package com.appyet.data;

/**
 * A module of the app as the settings list it; a forum module's url is its forum's address.
 */
public class Module {
	public final long id;
	public final String url;
	private final String name;

	public Module(long id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}
}
