/*
 * Stand-in for an IBM MQ queue manager, so that Conector runs here through the real MQ classes for
 * Java (com.ibm.mq.allclient) on 127.0.0.1. It answers only the client flows that
 * shared/mq-protocol.md lists: initial data, user id, connect, the queue manager inquiries, open,
 * put, get, close, commit, backout and disconnect. Queues live in memory and are made on first use;
 * any queue manager and channel name is taken. Single-segment messages only (up to the client's
 * 32748-byte transmission size); no TLS, exits, transactions, browsing or shared conversations.
 * It also stands in for the back-end application: for each REQUEST=REPLY pair given at start, every
 * message put on REQUEST is answered on REPLY with the same text and the request's MsgId as CorrelId.
 */
package com.velmerel.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GestorColas {

	/** Offset of the MD in a put or get body: right after the 16-byte API block. */
	private static final int MD = 16;

	private final Map<String, List<byte[][]>> colas = new HashMap<>();
	private final Map<String, String> respuestas = new HashMap<>();
	private final AtomicLong contador = new AtomicLong();

	/** Listens on 127.0.0.1 (port 0: a free one); closing the socket stops it. */
	public static ServerSocket iniciar(int puerto, String... pares) throws IOException {
		GestorColas gestor = new GestorColas();
		for (String par : pares) {
			String[] colas = par.split("=");
			gestor.respuestas.put(colas[0], colas[1]);
		}
		ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket conexion = servidor.accept();
					new Thread(() -> gestor.atender(conexion)).start();
				}
			} catch (IOException e) {
				// the socket was closed
			}
		}).start();
		return servidor;
	}

	public static void main(String[] args) throws IOException {
		iniciar(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	private void atender(Socket conexion) {
		try (Socket s = conexion) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Map<Integer, String> abiertas = new HashMap<>();
			while (true) {
				byte[] segmento = leer(in);
				byte[] tsh = Arrays.copyOf(segmento, 28);
				byte[] cuerpo = Arrays.copyOfRange(segmento, 28, segmento.length);
				ByteBuffer b = ByteBuffer.wrap(cuerpo);
				switch (tsh[9] & 0xff) {
				case 0x01:
					cuerpo[4] = 8;
					cuerpo[6] = 0;
					cuerpo[7] = 0;
					cuerpo[44] &= ~0x40;
					cuerpo[45] = 0;
					b.putInt(128, 0);
					enviar(out, tsh, 0x01, 0x30, cuerpo);
					break;
				case 0x81:
				case 0x84:
					responder(out, tsh, cuerpo, 0, 0);
					break;
				case 0x82:
				case 0x8A:
				case 0x8B:
					responder(out, tsh, Arrays.copyOf(cuerpo, 16), 0, 0);
					break;
				case 0x83:
					abrir(out, tsh, cuerpo, abiertas);
					break;
				case 0x89:
					inquirir(out, tsh, cuerpo);
					break;
				case 0x86:
					poner(out, tsh, cuerpo, abiertas.get(b.getInt(12)));
					break;
				case 0x85:
					obtener(in, out, tsh, cuerpo, abiertas.get(b.getInt(12)));
					break;
				default:
					// user id, status and heartbeat answers get no reply
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		}
	}

	private void abrir(OutputStream out, byte[] tsh, byte[] cuerpo, Map<Integer, String> abiertas) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(cuerpo);
		String nombre = new String(cuerpo, MD + 12, 48, StandardCharsets.ISO_8859_1).trim();
		if (nombre.equals("SYSTEM.PROTECTION.POLICY.QUEUE")) {
			b.putInt(12, -1);
			responder(out, tsh, cuerpo, 2, 2085);
			return;
		}
		abiertas.put(abiertas.size() + 1, nombre);
		int fopa = cuerpo.length - 28;
		b.putInt(12, abiertas.size()).putInt(fopa + 12, 0).putInt(fopa + 16, 1).putInt(fopa + 20, 0).putInt(fopa + 24, 0);
		responder(out, tsh, cuerpo, 0, 0);
	}

	private void inquirir(OutputStream out, byte[] tsh, byte[] cuerpo) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(cuerpo);
		int selectores = b.getInt(16), enteros = b.getInt(20), caracteres = b.getInt(24);
		int inicio = 28 + 4 * selectores;
		ByteBuffer r = ByteBuffer.wrap(Arrays.copyOf(cuerpo, inicio + 4 * enteros + caracteres));
		Arrays.fill(r.array(), inicio + 4 * enteros, r.capacity(), (byte) ' ');
		for (int i = 0, k = 0; i < selectores; i++) {
			int selector = b.getInt(28 + 4 * i);
			if (selector <= 2000 && k < enteros) {
				r.putInt(inicio + 4 * k++, selector == 31 ? 600 : selector == 2 ? 819 : selector == 32 ? 3 : 0);
			}
		}
		responder(out, tsh, r.array(), 0, 0);
	}

	private void poner(OutputStream out, byte[] tsh, byte[] cuerpo, String cola) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(cuerpo);
		int pmo = MD + longitudMD(b);
		int longitud = pmo + new int[] {0, 128, 152, 176}[b.getInt(pmo + 4)];
		byte[] desc = Arrays.copyOfRange(cuerpo, MD, pmo);
		byte[] datos = Arrays.copyOfRange(cuerpo, longitud + 4, longitud + 4 + b.getInt(longitud));
		if (Arrays.equals(Arrays.copyOfRange(desc, 48, 72), new byte[24])) {
			System.arraycopy(nuevoId(), 0, desc, 48, 24);
		}
		byte[] r = Arrays.copyOf(cuerpo, longitud + 4);
		System.arraycopy(desc, 0, r, MD, desc.length);
		ByteBuffer.wrap(r).putInt(longitud, 0);
		String destino = respuestas.get(cola);
		if (destino != null) {
			System.arraycopy(desc, 48, desc, 72, 24);
			System.arraycopy(nuevoId(), 0, desc, 48, 24);
			cola = destino;
		}
		synchronized (colas) {
			colas.computeIfAbsent(cola, k -> new ArrayList<>()).add(new byte[][] {desc, datos});
			colas.notifyAll();
		}
		responder(out, tsh, r, 0, 0);
	}

	private void obtener(DataInputStream in, OutputStream out, byte[] tsh, byte[] cuerpo, String cola)
			throws IOException, InterruptedException {
		ByteBuffer b = ByteBuffer.wrap(cuerpo);
		int gmo = MD + longitudMD(b);
		int longitud = gmo + new int[] {0, 72, 80, 100, 112}[b.getInt(gmo + 4)];
		int coincidir = longitud - gmo >= 80 ? b.getInt(gmo + 72) : 3;
		int espera = (b.getInt(gmo + 8) & 1) == 0 ? 0 : b.getInt(gmo + 12);
		long fin = espera < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + espera;
		long latido = System.currentTimeMillis() + 1000;
		byte[][] mensaje;
		while (true) {
			synchronized (colas) {
				mensaje = buscar(cola, cuerpo, coincidir, b.getInt(longitud));
				long ahora = System.currentTimeMillis();
				if (mensaje != null || ahora >= fin) {
					break;
				}
				if (ahora < latido) {
					colas.wait(Math.min(fin, latido) - ahora);
					continue;
				}
			}
			enviar(out, tsh, 0x09, 0x31, new byte[0]);
			leer(in);
			latido = System.currentTimeMillis() + 1000;
		}
		if (mensaje == null) {
			byte[] r = Arrays.copyOf(cuerpo, longitud + 4);
			ByteBuffer.wrap(r).putInt(longitud, 0);
			responder(out, tsh, r, 2, 2033);
			return;
		}
		boolean cabe = mensaje[1].length <= b.getInt(longitud);
		byte[] r = Arrays.copyOf(cuerpo, longitud + 4 + (cabe ? mensaje[1].length : 0));
		System.arraycopy(mensaje[0], 8, r, MD + 8, Math.min(mensaje[0].length, gmo - MD) - 8);
		ByteBuffer.wrap(r).putInt(longitud, mensaje[1].length);
		if (cabe) {
			System.arraycopy(mensaje[1], 0, r, longitud + 4, mensaje[1].length);
		}
		responder(out, tsh, r, cabe ? 0 : 2, cabe ? 0 : 2080);
	}

	/** The first message that matches; it leaves the queue when it fits the buffer. */
	private byte[][] buscar(String cola, byte[] cuerpo, int coincidir, int buffer) {
		Iterator<byte[][]> i = colas.getOrDefault(cola, new ArrayList<>()).iterator();
		while (i.hasNext()) {
			byte[][] mensaje = i.next();
			if (coincide(mensaje[0], cuerpo, 48, (coincidir & 1) != 0) && coincide(mensaje[0], cuerpo, 72, (coincidir & 2) != 0)) {
				if (mensaje[1].length <= buffer) {
					i.remove();
				}
				return mensaje;
			}
		}
		return null;
	}

	/** An id asked for in the get's MD matches when it is all zero or the same as the message's. */
	private static boolean coincide(byte[] desc, byte[] cuerpo, int campo, boolean usar) {
		byte[] pedido = Arrays.copyOfRange(cuerpo, MD + campo, MD + campo + 24);
		return !usar || Arrays.equals(pedido, new byte[24]) || Arrays.equals(pedido, Arrays.copyOfRange(desc, campo, campo + 24));
	}

	private static int longitudMD(ByteBuffer b) {
		return b.getInt(MD + 4) == 1 ? 324 : 364;
	}

	private byte[] nuevoId() {
		return ByteBuffer.allocate(24).put("AMQ STUB".getBytes(StandardCharsets.ISO_8859_1))
				.putLong(System.currentTimeMillis()).putLong(contador.incrementAndGet()).array();
	}

	private static byte[] leer(DataInputStream in) throws IOException {
		byte[] tsh = new byte[28];
		in.readFully(tsh);
		byte[] segmento = Arrays.copyOf(tsh, ByteBuffer.wrap(tsh).getInt(4));
		in.readFully(segmento, 28, segmento.length - 28);
		return segmento;
	}

	/** Answers an API flow: type + 0x10, the API block holding the whole length and the codes. */
	private static void responder(OutputStream out, byte[] tsh, byte[] cuerpo, int completion, int razon) throws IOException {
		ByteBuffer.wrap(cuerpo).putInt(0, 28 + cuerpo.length).putInt(4, completion).putInt(8, razon);
		enviar(out, tsh, (tsh[9] & 0xff) + 0x10, 0x30, cuerpo);
	}

	private static void enviar(OutputStream out, byte[] tsh, int tipo, int banderas, byte[] cuerpo) throws IOException {
		byte[] segmento = Arrays.copyOf(tsh, 28 + cuerpo.length);
		System.arraycopy(cuerpo, 0, segmento, 28, cuerpo.length);
		ByteBuffer.wrap(segmento).putInt(4, segmento.length);
		segmento[9] = (byte) tipo;
		segmento[10] = (byte) banderas;
		// one write, so that Nagle's algorithm does not hold the body back
		out.write(segmento);
		out.flush();
	}
}
