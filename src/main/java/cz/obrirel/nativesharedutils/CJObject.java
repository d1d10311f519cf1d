package cz.obrirel.nativesharedutils;

import android.util.Log;

/**
 * Test interface for native library.
 */
public class CJObject
{
	/**
	 * Each echo method returns its argument unchanged, so a native caller can compare what it sent
	 * with what comes back for every JNI type.
	 */
	private static final String LOGTAG = "CJObject";

	/* Java side of testing message handling. */

	/**
	 * Echoes given void.
	 * @param msg The msg.
	 */
	public void echoVoid(String msg)
	{
		Log.d(LOGTAG, "Echo void: " + msg);
	}

	/**
	 * Echoes given int value and returns int.
	 * @param msg The msg.
	 * @return the int
	 */
	public int echoInt(int msg)
	{
		Log.d(LOGTAG, "Echo int: " + msg);
		return msg;
	}

	/**
	 * Echoes given String value and returns String.
	 * @param msg The msg.
	 * @return the String
	 */
	public String echoString(String msg)
	{
		Log.d(LOGTAG, "Echo void: " + msg);
		return msg;
	}

	/**
	 * Echoes given boolean value and returns boolean.
	 * @param msg The msg.
	 * @return the boolean
	 */
	public boolean echoBoolean(boolean msg)
	{
		Log.d(LOGTAG, "Echo boolean: " + msg);
		return msg;
	}

	/**
	 * Echoes given byte value and returns byte.
	 * @param msg The msg.
	 * @return the byte
	 */
	public byte echoByte(byte msg)
	{
		// Logged as a signed decimal, so (byte) 0xFF shows as -1.
		Log.d(LOGTAG, "Echo byte: " + msg);
		return msg;
	}

	/**
	 * Echoes given char value and returns char.
	 * @param msg The msg.
	 * @return the char
	 */
	public char echoChar(char msg)
	{
		// Logged as the character itself, not its numeric code.
		Log.d(LOGTAG, "Echo char: " + msg);
		return msg;
	}

	/**
	 * Echoes given double value and returns double.
	 * @param msg The msg.
	 * @return the double
	 */
	public double echoDouble(double msg)
	{
		// Concatenation uses Double.toString, so NaN and infinities log as words.
		Log.d(LOGTAG, "Echo double: " + msg);
		return msg;
	}

	/**
	 * Echoes given float value and returns float.
	 * @param msg The msg.
	 * @return the float
	 */
	public float echoFloat(float msg)
	{
		Log.d(LOGTAG, "Echo float: " + msg);
		return msg;
	}

	/**
	 * Echoes given long value and returns long.
	 * @param msg The msg.
	 * @return the long
	 */
	public long echoLong(long msg)
	{
		Log.d(LOGTAG, "Echo long: " + msg);
		return msg;
	}


}
