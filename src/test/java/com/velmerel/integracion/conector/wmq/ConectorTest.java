/*
 * Tests Conector, an IBM MQ client, against the GestorColas stub queue manager, started once for
 * the whole class on a free loopback port. The stub echoes every message put on TEST.REQ onto
 * TEST.RESP with the request's message id as correlation id, so a receive by the id saved from the
 * send finds the reply. The queues live for the whole class, so messages left by one test stay on
 * TEST.RESP, and the tests pick their reply by id. puertoLibre and salida are also used by
 * AdaptadorASTest.
 */
package com.velmerel.integracion.conector.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.velmerel.stubs.GestorColas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConectorTest {

	private static final String QM = "PRON01.EC.D.QM", CANAL = "SYSTEM.ADMIN.SVRCONN(1414)", HOST = "127.0.0.1";
	private static ServerSocket gestor;
	private static int puerto;

	@BeforeClass
	public static void iniciar() throws Exception {
		// The REQUEST=REPLY pair makes the stub answer TEST.REQ on TEST.RESP; any other queue gets
		// no answer.
		gestor = GestorColas.iniciar(0, "TEST.REQ=TEST.RESP");
		puerto = gestor.getLocalPort();
	}

	@AfterClass
	public static void detener() throws Exception {
		gestor.close();
	}

	@Test
	public void enviaYRecibeLaRespuestaConElIdGuardado() throws Exception {
		Conector con = new Conector(500);
		assertTrue(con.enviarMensaje(QM, CANAL, HOST, puerto, "TEST.REQ", "<req>hola</req>"));
		// Sending leaves the text empty; reading it twice after a receive gives the same text, so
		// getTextoMensaje does not consume it.
		assertEquals("", con.getTextoMensaje());
		assertTrue(con.recibirMensaje(QM, CANAL, HOST, puerto, "TEST.RESP", con.getMessageId()));
		assertEquals("<req>hola</req>", con.getTextoMensaje());
		assertEquals("<req>hola</req>", con.getTextoMensaje());
	}

	@Test
	public void recibirSinPuertoUsaElPuertoYElIdDelUltimoEnvio() throws Exception {
		Conector con = new Conector(500);
		con.enviarMensaje(QM, CANAL, HOST, puerto, "TEST.REQ", "uno");
		con.enviarMensaje(QM, CANAL, HOST, puerto, "TEST.REQ", "dos");
		// The id saved by the second send replaces the first, so the reply to "dos" is found and
		// the one to "uno" stays on TEST.RESP.
		assertTrue(con.recibirMensaje(QM, CANAL, HOST, "TEST.RESP"));
		assertEquals("dos", con.getTextoMensaje());
	}

	@Test
	public void sinRespuestaDevuelveFalseTrasLaEspera() throws Exception {
		Conector con = new Conector(500);
		// SIN.RESPUESTA has no reply pair, so nothing with this id ever reaches TEST.RESP.
		con.enviarMensaje(QM, CANAL, HOST, puerto, "SIN.RESPUESTA", "nadie contesta");
		long inicio = System.currentTimeMillis();
		assertFalse(con.recibirMensaje(QM, CANAL, HOST, puerto, "TEST.RESP", con.getMessageId()));
		// An elapsed time of at least the 500 given to the constructor shows the receive waited
		// that long before returning false.
		assertTrue(System.currentTimeMillis() - inicio >= 500);
	}

	@Test
	public void fallosAlEnviar() throws Exception {
		Conector con = new Conector(500);
		// This message makes the send return false, whereas an unreachable port makes it throw
		// MQException with these codes.
		assertFalse(con.enviarMensaje(QM, CANAL, HOST, puerto, "TEST.REQ", "precio \u20ac"));
		try {
			con.enviarMensaje(QM, CANAL, HOST, puertoLibre(), "TEST.REQ", "hola");
			fail();
		} catch (MQException e) {
			assertEquals(MQConstants.MQCC_FAILED, e.completionCode);
			assertEquals(MQConstants.MQRC_HOST_NOT_AVAILABLE, e.reasonCode);
		}
	}

	@Test
	public void leerArchivoUneLasLineas() throws Exception {
		Path archivo = Files.createTempFile("req", ".xml");
		Files.write(archivo, Arrays.asList("<req>", "  <a>1</a>", "</req>"));
		Conector con = new Conector(500);
		// Lines are joined with no separator and their leading spaces are kept; a missing file
		// gives "" instead of an exception.
		assertEquals("<req>  <a>1</a></req>", con.leerArchivo(archivo.toString()));
		assertEquals("", con.leerArchivo(archivo + ".no"));
	}

	@Test
	public void losProgramasImprimenLaRespuesta() throws Exception {
		Path archivo = Files.createTempFile("req", ".xml");
		Files.write(archivo, Arrays.asList("<req>", "</req>"));
		// Both main programs read server, port and request file from these properties, which stay
		// set for later tests.
		System.setProperty("wmq.servidor", HOST);
		System.setProperty("wmq.puerto", String.valueOf(puerto));
		System.setProperty("wmq.archivo", archivo.toString());
		// Each program prints the echoed reply, the file's two lines joined, with no trailing line
		// break.
		assertEquals("<req></req>", salida(() -> App.main(null)));
		assertEquals("<req></req>", salida(() -> Conector.main(null)));
	}

	/** A port where nothing listens. */
	public static int puertoLibre() throws Exception {
		// Binding port 0 lets the system choose a port; closing the socket straight away leaves
		// nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public interface Programa {
		void correr() throws Exception;
	}

	/**
	 * System.out is swapped for a buffer and restored in finally, so a program that throws does
	 * not leave output redirected; the captured bytes are decoded with the platform charset.
	 */
	public static String salida(Programa programa) throws Exception {
		PrintStream antes = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			programa.correr();
		} finally {
			System.setOut(antes);
		}
		return bytes.toString();
	}
}
