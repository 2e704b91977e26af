package com.sinergia.pageengine;

import java.util.HashMap;

/**
 * Parameters handed to a page when it is entered, and the state a page returns from
 * onLeavePage, which the history keeps until the page is shown again.
 */
public class PageContext {

	/**
	 * Set in the context returned by onLeavePage to keep the page itself in the history: going
	 * back then recycles it (onRecyclePage, onShowPage) instead of entering a new one.
	 */
	public boolean cachePage = false;

	private final HashMap<String, String> params = new HashMap<String, String>();

	public PageContext addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

	public PageContext addParam(String name, int value) {
		return addParam(name, Integer.toString(value));
	}

	public String paramByName(String name) {
		return params.get(name);
	}

	public String paramByName(String name, String defaultValue) {
		String value = params.get(name);
		return value != null ? value : defaultValue;
	}

	public int intParamByName(String name, int defaultValue) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
