/*
 * Sends a SOAP request over HTTP with a user and password, parses the returned XML with dom4j, and
 * pulls three flat lists out of the multidimensional result: the captions of the first axis
 * tuples, the captions of the second axis tuples, and the formatted value of each cell.
 * realizarRequerimientoAS runs first and returns either the response text or the string "-1".
 * generarDocumento turns that text into a Document. obtenerColumnas, obtenerFilas and obtenerDatos
 * each take that Document. main shows this order and prints the cells row by row, reading the cell
 * list with a single running index.
 */
package com.velmerel.integracion.adaptador.analisisservices;

import com.velmerel.mensajeria.xml.parser.ParserXMLDocument;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.SAXException;

public class AdaptadorAS {

	public AdaptadorAS() {
		super();
	}

	/**
	 * Returns the whole response body as one string, or "-1" if any step throws, such as a
	 * malformed URL, a connect timeout, an error status raised by getInputStream, or an I/O
	 * failure. Because the catch covers Exception, callers learn of failure only through the "-1"
	 * value.
	 */
	public String realizarRequerimientoAS(String requerimientoSoap,
			String direccionUrl, String usuario, String clave)
			throws Exception {
		String respuestaSoap = "";
		try {

			final String login = usuario;
			final String password = clave;
			// setDefault replaces the process-wide authenticator, so any later URL connection in
			// this JVM that meets an authentication challenge gets these credentials. The final
			// locals exist so the anonymous class can capture them.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password
							.toCharArray());
				}
			});
			URL asserver = new URL(direccionUrl);
			URLConnection asconnection = asserver.openConnection();
			// Only the connect phase is bounded, at 8000 ms; reading the response uses the
			// connection's default read timeout.
			asconnection.setConnectTimeout(8000);
			asconnection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			// This must be set before getOutputStream; for an HTTP connection it turns the request
			// into a POST carrying the envelope.
			asconnection.setDoOutput(true);

			OutputStreamWriter out = new OutputStreamWriter(asconnection
					.getOutputStream(), "UTF-8");
			out.write(requerimientoSoap);
			// Closing the writer flushes the body, and the response is requested only after the
			// whole envelope has been written.
			out.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					asconnection.getInputStream(), "UTF-8"));
			String inputLine;

			// readLine drops line terminators and the lines are joined with no separator, so
			// "<a>\n<b/>" becomes "<a><b/>". This only changes text content that spans lines.
			while ((inputLine = in.readLine()) != null)
				respuestaSoap = respuestaSoap + inputLine;
			in.close();

			return respuestaSoap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "-1";
		}
	}

	public Document generarDocumento(String respuestaSoap) {
		// Creación del Documento XML
		InputStream xmlRespuestaSoapStream = ParserXMLDocument
				.crearInputStream(respuestaSoap);
		// lee el documento XML y crea el arbol DOM
		SAXReader xmlReader = new SAXReader();
		// la respuesta SOAP no necesita DOCTYPE; se rechaza para evitar entidades externas
		try {
			// If the parser does not support this feature, the SAXException is only printed and
			// reading goes on without the setting.
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document xmlRespuestaSoap = null;

		String xmlDatos = null;
		List xmlDatosLista = null;
		Iterator xmlDatosListaIterator = null;

		try {
			// A DocumentException is reported only on standard output and leaves the result null.
			// Malformed or empty input, including the "-1" failure value, therefore comes back as
			// null.
			xmlRespuestaSoap = xmlReader.read(xmlRespuestaSoapStream);
		} catch (DocumentException e) {
			System.out.println("Error en el parseo");
		}

		return xmlRespuestaSoap;
	}

	/**
	 * Counts the tuples on the first Axis, then builds one positional XPath per tuple. With 4
	 * tuples it evaluates Tuple[1] to Tuple[4], adding captions in document order.
	 * selectSingleNode keeps only the first Caption under each tuple. A tuple with no Caption
	 * makes it return null, and getStringValue then throws NullPointerException.
	 */
	public List obtenerColumnas(Document docXml) {
		List columnas = new ArrayList();
		HashMap map = new HashMap();
		XPath xp;
		String xPath;
		int NumeroDatos = 0;

		// The response elements live in this namespace, and an unprefixed XPath name matches only
		// elements with no namespace, so every step is written with the x prefix bound here.
		map.put("x", "urn:schemas-microsoft-com:xml-analysis:mddataset");
		xPath = "//x:Axes/x:Axis[1]/x:Tuples/x:Tuple";
		xp = docXml.createXPath(xPath);
		xp.setNamespaceContext(new SimpleNamespaceContext(map));
		NumeroDatos = (xp.selectNodes(docXml)).size();
		for (int i = 1; i <= NumeroDatos; i++) {
			// XPath positions start at 1, which is why the loop runs from 1 to NumeroDatos
			// inclusive.
			xPath = "//x:Axes/x:Axis[1]/x:Tuples/x:Tuple[" + Integer.valueOf(i).toString() + "]/x:Member/x:Caption";
			xp = docXml.createXPath(xPath);
			xp.setNamespaceContext(new SimpleNamespaceContext(map));
			columnas.add(xp.selectSingleNode(docXml).getStringValue());
		}

		return columnas;
	}

	/**
	 * Same procedure as obtenerColumnas, run against Axis[2]; main uses these captions as row
	 * labels. For a tuple built from several members, only the first member's caption is kept.
	 */
	public List obtenerFilas(Document docXml) {
		List filas = new ArrayList();
		HashMap map = new HashMap();
		XPath xp;
		String xPath;
		int NumeroDatos = 0;

		map.put("x", "urn:schemas-microsoft-com:xml-analysis:mddataset");
		xPath = "//x:Axes/x:Axis[2]/x:Tuples/x:Tuple";
		xp = docXml.createXPath(xPath);
		xp.setNamespaceContext(new SimpleNamespaceContext(map));
		NumeroDatos = (xp.selectNodes(docXml)).size();
		for (int i = 1; i <= NumeroDatos; i++) {
			xPath = "//x:Axes/x:Axis[2]/x:Tuples/x:Tuple[" + Integer.valueOf(i).toString() + "]/x:Member/x:Caption";
			xp = docXml.createXPath(xPath);
			xp.setNamespaceContext(new SimpleNamespaceContext(map));
			filas.add(xp.selectSingleNode(docXml).getStringValue());
		}

		return filas;
	}

	/**
	 * Returns the FmtValue text of each Cell in document order. A Cell without FmtValue makes
	 * selectSingleNode return null, and the call then throws NullPointerException.
	 */
	public List obtenerDatos(Document docXml) {
		List datos = new ArrayList();
		HashMap map = new HashMap();
		XPath xp;
		String xPath;
		int NumeroDatos = 0;

		map.put("x", "urn:schemas-microsoft-com:xml-analysis:mddataset");
		xPath = "//x:CellData/x:Cell";
		xp = docXml.createXPath(xPath);
		xp.setNamespaceContext(new SimpleNamespaceContext(map));
		NumeroDatos = (xp.selectNodes(docXml)).size();
		for (int i = 1; i <= NumeroDatos; i++) {
			xPath = "//x:CellData/x:Cell[" + Integer.valueOf(i).toString() + "]/x:FmtValue";
			xp = docXml.createXPath(xPath);
			xp.setNamespaceContext(new SimpleNamespaceContext(map));
			datos.add(xp.selectSingleNode(docXml).getStringValue());
		}

		return datos;
	}

	public static void main(String[] args) throws Exception {
		AdaptadorAS adaptador = new AdaptadorAS();
		// The statement sits inside XML text, so its quotes and ampersands are written as &apos;,
		// &amp; and &quot;. The server receives the decoded characters.
		String instruccionMDX = "WITH SET [ITEMS] AS &apos;{[PorArticulo].[Item].&amp;[0101],[PorArticulo].[Item].&amp;[0102]}&apos;  SET [CLIENTES] AS &apos;{[PorCliente].[Cliente].&amp;[104214]}&apos; SET [SEMANAS] AS &apos;lastPeriods(4,closingPeriod([Semana Anio].[Semana],[Semana Anio].DefaultMember).PrevMember)&apos;  MEMBER [MEASURES].[PROMUNDVENTA] AS &apos;AVG([Semanas],[Measures].[UnidadVenta])&apos; MEMBER [MEASURES].[PROMKILOS] AS &apos;AVG([Semanas],[Measures].[UnidadComunKg])&apos; MEMBER [MEASURES].[ITEM_CODIGO] AS &apos;[PorArticulo].CurrentMember.Properties(&quot;key&quot;)&apos; MEMBER [MEASURES].[CLIENTE_CODIGO] AS &apos;[PorCliente].CurrentMember.Properties(&quot;key&quot;)&apos; SELECT NON EMPTY { {[CLIENTES]}*{[ITEMS]}}ON ROWS, { [MEASURES].[PROMUNDVENTA], [MEASURES].[PROMKILOS], [MEASURES].[ITEM_CODIGO], [MEASURES].[CLIENTE_CODIGO] }ON COLUMNS FROM [VENTAS] ";

		// The PropertyList requests Multidimensional format with TupleFormat axes, which is the
		// Axes/Tuples/Tuple and CellData/Cell layout the three obtener methods query.
		String mensajeSoap = "<?xml version='1.0' encoding='UTF-8'?> <SOAP-ENV:Envelope   xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'   SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>   <SOAP-ENV:Body> <Execute  xmlns='urn:schemas-microsoft-com:xml-analysis' SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'> <Command> <Statement> "
				+ instruccionMDX
				+ "</Statement> "
				+ "</Command> "
				+ "<Properties> "
				+ "<PropertyList> "
				+ "<DataSourceInfo>Ventas Velmerel V2</DataSourceInfo> "
				+ "<Catalog>Ventas</Catalog> "
				+ "<Format>Multidimensional</Format> "
				+ "<Content>Data</Content> "
				+ "<AxisFormat>TupleFormat</AxisFormat> "
				+ "</PropertyList> "
				+ "</Properties> "
				+ "</Execute> " + "</SOAP-ENV:Body> " + "</SOAP-ENV:Envelope>";

		String respuestaSoap = adaptador.realizarRequerimientoAS(mensajeSoap, System.getProperty("as.url", "http://203.0.113.10/olap/msmdpump.dll") , "DOMINIO\\usuario" , "CLAVE_AQUI");

		// Retries once after a "-1" result. If the second attempt also fails, it says so and stops,
		// as there is no response to read.
		if (respuestaSoap.equals("-1")){
			respuestaSoap = adaptador.realizarRequerimientoAS(mensajeSoap, System.getProperty("as.url", "http://203.0.113.10/olap/msmdpump.dll") , "DOMINIO\\usuario" , "CLAVE_AQUI");
			if (respuestaSoap.equals("-1")){			
				System.out.print("No es posible obtener el reporte");
				return;
			}
		}

		// Creación del Documento XML
		Document docXml = adaptador.generarDocumento(respuestaSoap);
		adaptador.obtenerFilas(docXml);
		adaptador.obtenerColumnas(docXml);
		adaptador.obtenerDatos(docXml);

		System.out.println(respuestaSoap.toString());

		List filas = null;
		List columnas = null;
		List datos = null;

		filas = adaptador.obtenerFilas(docXml);
		columnas = adaptador.obtenerColumnas(docXml);
		datos = adaptador.obtenerDatos(docXml);
		for (int i = 0; i < columnas.size(); i++) {
			System.out.println(columnas.get(i).toString());
		}

		// k walks datos row-major, so the cell at row r, column c is at index r × columns + c.
		// With 2 rows and 4 columns, row 1 column 2 (both counted from 0) is datos.get(6). This
		// mapping holds only when datos has exactly rows × columns entries; if it has fewer, get
		// throws IndexOutOfBoundsException.
		int k = 0;
		for (int i = 0; i < filas.size(); i++) {
			System.out.println(filas.get(i).toString());
			for (int j = 0; j < columnas.size(); j++) {
				System.out.println(datos.get(k).toString());
				k++;
			}
		}
		
	}

}
