/*
 * Accepts any content type and returns the whole body, decoded with the platform default charset,
 * as PlainTextResponseData.
 */
package cz.obrirel.anuc.plaintext;

import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;

public class PlainTextUnmarshaller extends AbstractDataUnmarschaller{

	@Override
	public ResponseData unmarschallData(InputStream data, String contentType) throws AnucDataException, IOException {
		String stringData=stringFromInputStream(data);
		return new PlainTextResponseData(stringData);
	}
}
