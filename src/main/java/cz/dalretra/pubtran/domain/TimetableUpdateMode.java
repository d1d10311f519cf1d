/*
 * Three modes, each tied to a string id; getById returns the matching mode and throws
 * RuntimeException for an unknown or null id.
 */
package cz.dalretra.pubtran.domain;

public enum TimetableUpdateMode
{
	NEVER("never"),
	WIFI_ONLY("wifi_only"),
	ALWAYS("always");

	private final String id;

	TimetableUpdateMode (String id)
	{
		this.id = id;
	}

	public static TimetableUpdateMode getById (String id)
	{
		for (TimetableUpdateMode mode : values())
			if (mode.id.equals(id))
				return mode;
		throw new RuntimeException();
	}

	public String getId ()
	{
		return id;
	}
}
