/*
 * Callback by which a background download returns its result text.
 */
package com.dalrovel.arabiaweather;

public interface AsyncResponse {
	void processResult(String output);
}
