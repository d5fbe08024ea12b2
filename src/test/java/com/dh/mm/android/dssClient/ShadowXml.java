/*
 * A Robolectric shadow for android.util.Xml.parse. It runs the JDK's namespace-aware SAX parser
 * and sends its events to the given handler.
 */
package com.dh.mm.android.dssClient;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part of android.util.Xml.parse: a phone parses with its native expat library, which Robolectric
 * lacks, so the JDK's SAX parser reads the menus' raw XML here.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		// Enum names become charset names by swapping underscores for hyphens: UTF_8 becomes
		// "UTF-8", ISO_8859_1 becomes "ISO-8859-1".
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
