/*
 * Exception carrying a numeric code; its message text is fetched by a key built from that code.
 */
package de.ixmevo.misc;

import de.ixmevo.Strings;

public class ErrorCodeException extends Exception
{
	private int code = 0;

	public ErrorCodeException()
	{

	}

	public ErrorCodeException(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		// Code -105 gives the key "5_MESSAGE".
		return Strings.get(((code+100)*-1)+"_MESSAGE");
	}

}
