/*
 * Static helpers that turn domain objects into byte arrays through ParcelUtils and back, which the
 * DAOs use to store them as database blobs. Each method passes null through as null, apart from
 * journeysFromBytes.
 */
package app.data;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;

import app.util.ParcelUtils;

import java.util.List;

public abstract class ByteCodec
{

	public static Journey journeyFromBytes(final byte[] input)
	{
		// The type's CREATOR is handed to ParcelUtils so it can rebuild that type, and the
		// returned object is cast to it.
		return input != null ? (Journey) ParcelUtils.unmarshal(input, Journey.CREATOR) : null;
	}

	public static List<Journey> journeysFromBytes(final byte[] input)
	{
		// This method has no null check of its own, so whatever ParcelUtils.unmarshalList does
		// with null input applies.
		return ParcelUtils.unmarshalList(input, Journey.CREATOR);
	}


	public static Place placeFromBytes(final byte[] input)
	{
		return input != null ? (Place) ParcelUtils.unmarshal(input, Place.CREATOR) : null;
	}


	public static Results resultsFromBytes(final byte[] input)
	{
		return input != null ? (Results) ParcelUtils.unmarshal(input, Results.CREATOR) : null;
	}


	public static SearchOptions searchOptionsFromBytes(final byte[] input)
	{
		return input != null ? (SearchOptions) ParcelUtils.unmarshal(input, SearchOptions.CREATOR) : null;
	}


	public static byte[] journeyToBytes(Journey input)
	{
		return input != null ? ParcelUtils.marshal(input) : null;
	}


	public static byte[] journeysToBytes(List<Journey> input)
	{
		// Lists go through marshalList, the counterpart of the unmarshalList call in
		// journeysFromBytes.
		return input != null ? ParcelUtils.marshalList(input) : null;
	}


	public static byte[] placeToBytes(Place place)
	{
		return place != null ? ParcelUtils.marshal(place) : null;
	}


	public static byte[] resultsToBytes(Results results)
	{
		return results != null ? ParcelUtils.marshal(results) : null;
	}


	public static byte[] searchOptionsToBytes(SearchOptions options)
	{
		return options != null ? ParcelUtils.marshal(options) : null;
	}

}
