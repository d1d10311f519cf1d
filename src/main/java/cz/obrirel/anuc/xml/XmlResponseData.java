/*
 * Holds the DOM document built by XmlUnmarschaller, which is never null because a failed parse
 * throws instead.
 */
package cz.obrirel.anuc.xml;

import cz.obrirel.anuc.ResponseData;

import org.w3c.dom.Document;

public class XmlResponseData extends ResponseData {
	
	public final Document document;
	
	public XmlResponseData(Document document) {
		this.document = document;
	}

}
