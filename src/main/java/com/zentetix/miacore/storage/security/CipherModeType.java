/*
 * Enum of cipher modes, each holding the mode name passed to its constructor.
 */
package com.zentetix.miacore.storage.security;

public enum CipherModeType
{
	CBC("CBC"),
	ECB("ECB");
	private String mName;

	CipherModeType(String mName)
	{
		this.mName = mName;
	}

	public String getAlgorithmName()
	{
		return mName;
	}

}
