/*
 * A user entry on a mindmap: a name, a user id and a role code such as ROLE_EDITOR.
 */
package com.bradetix.mind42.models;

public class M42Collaborator {
	public static final String ROLE_EDITOR = "ed";
	public static final String ROLE_VIEWER = "vi";
	public static final String ROLE_CREATOR = "cr";
	
	public String role;
	public String name;
	public String userId;
}
