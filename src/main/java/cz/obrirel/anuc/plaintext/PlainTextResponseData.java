/*
 * Carries the response body as one decoded string, which is empty when there is no stream.
 */
package cz.obrirel.anuc.plaintext;

import cz.obrirel.anuc.ResponseData;

public class PlainTextResponseData extends ResponseData {
	
	public final String data;
	
	public PlainTextResponseData(String data) {
		this.data = data;
	}

}
