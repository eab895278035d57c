/*
 * Tests AdaptadorAS against the ServidorXmla stub on loopback, which answers a SOAP Execute with a
 * fixed cube slice read from a temporary CSV file. The flow under test is realizarRequerimientoAS
 * posting the request with user and password, generarDocumento parsing the reply into a dom4j
 * Document, then the three readers pulling column captions, row captions and cell values in order.
 * Every test that needs a server starts its own through iniciar and detener stops it afterwards;
 * main is driven through the as.url system property, with its output captured by
 * ConectorTest.salida.
 */
package com.velmerel.integracion.adaptador.analisisservices;

import static com.velmerel.integracion.conector.wmq.ConectorTest.puertoLibre;
import static com.velmerel.integracion.conector.wmq.ConectorTest.salida;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velmerel.stubs.ServidorXmla;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.dom4j.Document;
import org.junit.After;
import org.junit.Test;

public class AdaptadorASTest {

	private static final String SOAP = "<Envelope><Body><Execute xmlns='urn:schemas-microsoft-com:xml-analysis'/></Body></Envelope>";
	private static final String USUARIO = "DOMINIO\\usuario", CLAVE = "CLAVE_AQUI";
	private final AdaptadorAS adaptador = new AdaptadorAS();
	private HttpServer servidor;

	/** A new server on a new port each time, so no earlier test's cached credentials apply. */
	private String iniciar() throws Exception {
		Path datos = Files.createTempFile("cubo", ".csv");
		// The header gives 4 column captions and each row a caption plus 4 values, so 2 rows yield
		// 8 cells in row order; "0101" must come back with its leading zero because the cells are
		// formatted text.
		Files.write(datos, Arrays.asList("UND,KG,ITEM,CLIENTE", "Fila A,1.5,2.5,0101,104214", "Fila B,3.5,4.5,0102,104215"));
		servidor = ServidorXmla.iniciar(0, datos.toString(), USUARIO, CLAVE);
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/olap/msmdpump.dll";
	}

	@After
	public void detener() {
		if (servidor != null) {
			servidor.stop(0);
		}
	}

	@Test
	public void leeColumnasFilasYCeldasDeLaRespuesta() throws Exception {
		String respuesta = adaptador.realizarRequerimientoAS(SOAP, iniciar(), USUARIO, CLAVE);
		// The stub ends each line of its reply with a newline, so this checks that the adapter
		// returns the response without line breaks but still starting at the XML declaration.
		assertTrue(respuesta.startsWith("<?xml") && !respuesta.contains("\n"));
		Document doc = adaptador.generarDocumento(respuesta);
		assertEquals(Arrays.asList("UND", "KG", "ITEM", "CLIENTE"), adaptador.obtenerColumnas(doc));
		assertEquals(Arrays.asList("Fila A", "Fila B"), adaptador.obtenerFilas(doc));
		assertEquals(Arrays.asList("1.5", "2.5", "0101", "104214", "3.5", "4.5", "0102", "104215"), adaptador.obtenerDatos(doc));
	}

	@Test
	public void fallosDelRequerimientoDevuelvenMenosUno() throws Exception {
		// A wrong password gets a 401 from the stub and a port with no listener fails to connect;
		// in both cases the adapter must return "-1" rather than throw.
		assertEquals("-1", adaptador.realizarRequerimientoAS(SOAP, iniciar(), USUARIO, "OTRA"));
		assertEquals("-1", adaptador.realizarRequerimientoAS(SOAP, "http://127.0.0.1:" + puertoLibre() + "/olap/msmdpump.dll", USUARIO, CLAVE));
	}

	@Test
	public void generarDocumentoRechazaLoQueNoEsXmlYElDoctype() {
		assertNull(adaptador.generarDocumento("No es XML"));
		// The second input declares an internal entity, and null means a document carrying a
		// DOCTYPE is refused instead of having the entity expanded.
		assertNull(adaptador.generarDocumento("<!DOCTYPE r [<!ENTITY e \"x\">]><r>&e;</r>"));
	}

	@Test
	public void mainImprimeLaTablaOAvisaQueNoHayReporte() throws Exception {
		// The property stays set in the JVM after this test.
		System.setProperty("as.url", iniciar());
		String[] lineas = salida(() -> AdaptadorAS.main(null)).split("\r?\n");
		// The first printed line is the raw response; after it come the column captions, then each
		// row caption followed by its four values, one per line.
		assertTrue(lineas[0].contains("<CellData>"));
		assertEquals(Arrays.asList("UND", "KG", "ITEM", "CLIENTE", "Fila A", "1.5", "2.5", "0101", "104214",
				"Fila B", "3.5", "4.5", "0102", "104215"), Arrays.asList(lineas).subList(1, lineas.length));
		System.setProperty("as.url", "http://127.0.0.1:" + puertoLibre() + "/olap/msmdpump.dll");
		// The output must be exactly this text with no line break after it.
		assertEquals("No es posible obtener el reporte", salida(() -> AdaptadorAS.main(null)));
	}
}
