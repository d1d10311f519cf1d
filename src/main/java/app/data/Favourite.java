/*
 * A saved search: its options, the key string it is looked up by, and a database id that stays 0
 * until setId is called.
 */
package app.data;

import cz.dalretra.pubtran.domain.SearchOptions;

public class Favourite
{

	private long id;
	private String hash;
	private SearchOptions options;

	public String getHash()
	{
		return this.hash;
	}


	public long getId()
	{
		return this.id;
	}


	public SearchOptions getOptions()
	{
		return this.options;
	}


	public Favourite(String hash, SearchOptions options)
	{
		this.hash = hash;
		this.options = options;
	}


	public void setId(long id)
	{
		this.id = id;
	}
}
