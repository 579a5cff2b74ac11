/*
 * Plain holder for a node's name, dates and URL, all as strings.
 */
package com.bradetix.mind42.models;

public class M42NodeMetadata {
	public String name;
	public String dateCreated;
	public String dateLastModified;
	public String url;
}
