/*
 * Default command receiver whose onCommand ignores every command until overridden.
 */
package com.branebex.entrix.ui;

/**
 * Header listener
 */
public class HeaderListener {
	public void onCommand(int cmd, String data) { }
}
