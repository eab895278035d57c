/*
 * Stand-in for the Analysis Services XMLA HTTP endpoint (msmdpump.dll), so that AdaptadorAS runs here.
 * No MDX engine: it asks for HTTP Basic credentials and answers every authorised Execute request with
 * the cube slice in the CSV data file it was started with (first line the column captions, every
 * other line a row caption followed by that row's formatted values), as a multidimensional response.
 */
package com.velmerel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

public class ServidorXmla {

	/** Serves POST /olap/msmdpump.dll on 127.0.0.1 (port 0: a free one); stop() ends it. */
	public static HttpServer iniciar(int puerto, String archivo, String usuario, String clave) throws IOException {
		List<String> lineas = Files.readAllLines(Paths.get(archivo), StandardCharsets.UTF_8);
		String credenciales = "Basic " + Base64.getEncoder()
				.encodeToString((usuario + ":" + clave).getBytes(StandardCharsets.UTF_8));
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/olap/msmdpump.dll", intercambio -> {
			String peticion = new String(leer(intercambio.getRequestBody()), StandardCharsets.UTF_8);
			if (!credenciales.equals(intercambio.getRequestHeaders().getFirst("Authorization"))) {
				intercambio.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"olap\"");
				intercambio.sendResponseHeaders(401, -1);
			} else if (!intercambio.getRequestMethod().equals("POST") || !peticion.contains("<Execute")) {
				intercambio.sendResponseHeaders(400, -1);
			} else {
				byte[] respuesta = responder(lineas).getBytes(StandardCharsets.UTF_8);
				intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				intercambio.sendResponseHeaders(200, respuesta.length);
				try (OutputStream out = intercambio.getResponseBody()) {
					out.write(respuesta);
				}
			}
			intercambio.close();
		});
		servidor.start();
		return servidor;
	}

	public static void main(String[] args) throws IOException {
		iniciar(Integer.parseInt(args[0]), args[1], args[2], args[3]);
	}

	private static String responder(List<String> lineas) {
		StringBuilder columnas = new StringBuilder(), filas = new StringBuilder(), celdas = new StringBuilder();
		for (String columna : lineas.get(0).split(",")) {
			columnas.append(tupla(columna));
		}
		int ordinal = 0;
		for (String linea : lineas.subList(1, lineas.size())) {
			String[] valores = linea.split(",");
			filas.append(tupla(valores[0]));
			for (int i = 1; i < valores.length; i++) {
				celdas.append("<Cell CellOrdinal=\"").append(ordinal++).append("\"><FmtValue>")
						.append(escapar(valores[i])).append("</FmtValue></Cell>");
			}
		}
		// The root holds only Axes and CellData, and each member only a Caption; a real XMLA
		// server also sends an OlapInfo section and further member fields such as UName and LNum.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n"
				+ "<ExecuteResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return>\n"
				+ "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:mddataset\"><Axes>\n"
				+ "<Axis name=\"Axis0\"><Tuples>" + columnas + "</Tuples></Axis>\n"
				+ "<Axis name=\"Axis1\"><Tuples>" + filas + "</Tuples></Axis>\n"
				+ "</Axes><CellData>" + celdas + "</CellData></root>\n"
				+ "</return></ExecuteResponse></soap:Body></soap:Envelope>\n";
	}

	private static String tupla(String caption) {
		return "<Tuple><Member><Caption>" + escapar(caption) + "</Caption></Member></Tuple>";
	}

	private static String escapar(String texto) {
		return texto.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] leer(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
