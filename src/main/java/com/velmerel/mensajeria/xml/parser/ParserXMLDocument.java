package com.velmerel.mensajeria.xml.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ParserXMLDocument {

	/** The text's bytes as UTF-8, the encoding the SOAP responses declare. */
	public static InputStream crearInputStream(String texto) {
		return new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8));
	}
}
