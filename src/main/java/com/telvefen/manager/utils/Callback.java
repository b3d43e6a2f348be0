package com.telvefen.manager.utils;

/**
 * Untyped one-result callback; DateSelectorDialog passes it the chosen date as a String.
 */
public interface Callback {

	void call(Object result);
}
