/*
 * Lets a value supply its JSON form as bytes through getEscapedJsonValue.
 */
package org.velreren.basecore.http;

public interface JsonValueInterface {
	public byte[] getEscapedJsonValue();
}
