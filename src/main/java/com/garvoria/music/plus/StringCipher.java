/*
 * The constructor ignores its key and decrypt is the identity, so callers get back exactly the
 * string they pass in.
 */
package com.garvoria.music.plus;

/**
 * Decodes nothing, on purpose: the strings it is given (the config address and the client ids)
 * stay hidden, so decrypt hands its text back unchanged. The config address then does not parse
 * and MainActivity applies its defaults.
 */
public class StringCipher {
	public StringCipher(String key) {
	}

	public String decrypt(String text) {
		return text;
	}
}
