/*
 * Codes for the pending toolbar action stored in M42Context.toolbarAction.
 */
package com.bradetix.mind42.toolbar;

public class ToolbarAction {
	public static final int NONE = 0;
	public static final int EDIT_TEXT = 1;
}
