/*
 * Parses a response body into a DOM document with the platform DocumentBuilder and returns it as
 * XmlResponseData. Requests send an Accept header of text/xml, and responses are accepted when
 * their content type contains either text/xml or application/xml.
 */
package cz.obrirel.anuc.xml;

import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlUnmarschaller extends AbstractDataUnmarschaller {
	public static final String CONTENT_TYPE = "text/xml";
	public static final String CONTENT_TYPE2 = "application/xml";

	@Override
	public void fillRequestHeaders(Map<String, String> headers, Map<String,String> params) {
		headers.put("Accept", CONTENT_TYPE);	
	}

	@Override
	public boolean checkContentType(String contentType) {
		if(contentType==null){
			return false;
		}
		// Uses contains rather than equals, so a value such as "text/xml; charset=UTF-8" is
		// accepted.
		return contentType.contains(CONTENT_TYPE) || contentType.contains(CONTENT_TYPE2);
	}


	@Override
	public ResponseData unmarschallData(InputStream data,String contentType) throws AnucDataException, IOException {

		Document out;

		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignore) {
		}
		// Every failure, including an IOException from the stream, becomes AnucDataException. As a
		// result, the base class's IOException branch for canceled requests is never reached from
		// this parser.
		try {
			DocumentBuilder builder=factory.newDocumentBuilder();
			out=builder.parse(data);
		} catch (Exception e) {
			throw new AnucDataException("Error unmarshalling xml data", e);
		}
		return new XmlResponseData(out);	
	}

}
