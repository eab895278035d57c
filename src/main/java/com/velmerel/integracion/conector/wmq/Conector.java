/*
 * Wraps the MQ client so that one string message can be put on a queue and a reply matched by
 * correlation id can be got from another. Each call sets the static MQEnvironment host, channel
 * and port, connects a new queue manager, opens the queue, performs one put or get, then closes
 * the queue and disconnects. The connection, queue and latest message are kept in fields.
 * enviarMensaje saves the sent message's id in messageId, and the four-argument recibirMensaje
 * waits on that id. getTextoMensaje reads whatever message the last get left in mensaje.
 */
package com.velmerel.integracion.conector.wmq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Conector {

	private MQQueueManager queueManager;
	private MQQueue cola;
	/**
	 * Holds the message built by the last put, emptied once the put completes, or the message
	 * filled by the last get.
	 */
	private MQMessage mensaje;
	private MQPutMessageOptions opcionesEscritura;
	private MQGetMessageOptions opcionesLectura;
	
	/**
	 * Wait in milliseconds passed as waitInterval to every get.
	 */
	private int tiempoEsperaRespuesta;
	/**
	 * Null until enviarMensaje succeeds; afterwards it holds the id the sent message carries
	 * following the put.
	 */
	private byte[] messageId;

	public Conector(int tiempoEsperaRespuesta) {
		super();
		this.setTiempoEsperaRespuesta(tiempoEsperaRespuesta);
	}

	public int getTiempoEsperaRespuesta() {
		return tiempoEsperaRespuesta;
	}

	public void setTiempoEsperaRespuesta(int tiempoEsperaRespuesta) {
		this.tiempoEsperaRespuesta = tiempoEsperaRespuesta;
	}

	public byte[] getMessageId() {
		return messageId;
	}

	public void setMessageId(byte[] messageId) {
		this.messageId = messageId;
	}
	
	public MQQueueManager getQueueManager() {
		return queueManager;
	}

	public void setQueueManager(MQQueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public MQQueue getCola() {
		return cola;
	}

	public void setCola(MQQueue cola) {
		this.cola = cola;
	}

	public MQMessage getMensaje() {
		return mensaje;
	}

	public void setMensaje(MQMessage mensaje) {
		this.mensaje = mensaje;
	}

	public MQPutMessageOptions getOpcionesEscritura() {
		return opcionesEscritura;
	}

	public void setOpcionesEscritura(MQPutMessageOptions opcionesEscritura) {
		this.opcionesEscritura = opcionesEscritura;
	}

	public MQGetMessageOptions getOpcionesLectura() {
		return opcionesLectura;
	}

	public void setOpcionesLectura(MQGetMessageOptions opcionesLectura) {
		this.opcionesLectura = opcionesLectura;
	}
	/**
	 * Seeks to offset 0 first, so the whole body is read no matter where an earlier read stopped,
	 * then reads getMessageLength bytes as one string. It returns "" for an empty body, including
	 * right after a put, or when an IOException occurs.
	 */
	public String getTextoMensaje() {		
		try {
			getMensaje().seek(0);
			if (getMensaje().getMessageLength() <= 0) {
				return "";
			} else {
				return getMensaje().readStringOfByteLength(getMensaje().getMessageLength());
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	/**
	 * Returns true after a completed put and cleanup, and false if writeString throws an
	 * IOException. On an MQException it closes whatever is still open and rethrows with the same
	 * completion and reason codes, so callers see an exception rather than false.
	 */
	public boolean enviarMensaje(String nombreQueueManager,
			   					 String canal, String servidor, int puerto,
	                             String nombreCola, String textoMensaje) throws MQException{

		boolean flag = true;
		
		opcionesEscritura = new MQPutMessageOptions();

		
		// These MQEnvironment fields are static. They must be set before the MQQueueManager is
		// built, and they stay in force for every later connection in the JVM.
		MQEnvironment.hostname = servidor;
		MQEnvironment.channel = canal;
		MQEnvironment.port = puerto;
		
		try {
			setQueueManager(new MQQueueManager(nombreQueueManager));
			
			// Each option constant is a separate bit flag, so adding them combines them;
			// FAIL_IF_QUIESCING makes the open fail instead of waiting while the queue manager is
			// shutting down.
			int openOptions = MQConstants.MQOO_OUTPUT + MQConstants.MQOO_FAIL_IF_QUIESCING; 

			setCola(getQueueManager().accessQueue(nombreCola, openOptions));
			
	        setMensaje(new MQMessage());
	        // MQFMT_STRING marks the body as character data, so the receiving side can treat it as
	        // text.
	        getMensaje().format = MQConstants.MQFMT_STRING;

			getMensaje().writeString(textoMensaje);

			getCola().put(getMensaje(), opcionesEscritura);
			
			// The id is read only after put because the put is what fills it in; it becomes the
			// correlation id that replies are matched on.
			setMessageId(getMensaje().messageId);
			
			// After this, the body is empty and getTextoMensaje returns "" until a receive
			// replaces mensaje.
			getMensaje().clearMessage();
			
	        getCola().close();
			
			getQueueManager().disconnect();             
		} catch (MQException e) {
		  // A failure can leave the queue open or the connection up; each cleanup step has its own
		  // try, so a failed close does not skip the disconnect.
		  if(getCola() != null && getCola().isOpen()){
			  try{
				  getCola().close();
			  } catch(MQException e1){
				  e1.printStackTrace();
			  }
		  }
		  if(getQueueManager()!= null && getQueueManager().isConnected()){
			  try{
				  getQueueManager().disconnect();
			  } catch(MQException e1){
				  e1.printStackTrace();
			  }
		  }
		  flag = false;
		  throw new MQException(e.completionCode, e.reasonCode, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
    
	/**
	 * Gets one message whose correlation id equals msgid, waiting up to tiempoEsperaRespuesta ms,
	 * and leaves it in mensaje for getTextoMensaje. Any MQException, including a wait that ends
	 * with no matching message, is printed, cleaned up and reported as false.
	 */
	public boolean recibirMensaje(String nombreQueueManager,
			   					  String canal, String servidor, int puerto,
			                      String nombreCola, byte[] msgid) throws MQException{


		opcionesLectura = new MQGetMessageOptions();
		
		// Matching uses the correlationId placed on the empty message just before the get, so only
		// a reply carrying that id is taken from the queue.
		opcionesLectura.matchOptions = MQConstants.MQMO_MATCH_CORREL_ID; 
		opcionesLectura.waitInterval = tiempoEsperaRespuesta;
		// MQGMO_WAIT is what makes waitInterval apply; the assignment replaces every other get
		// option.
		opcionesLectura.options = MQConstants.MQGMO_WAIT;
		
		MQEnvironment.hostname = servidor;
		MQEnvironment.channel = canal;
		MQEnvironment.port = puerto;
	
		try {
			setQueueManager(new MQQueueManager(nombreQueueManager));
			
			int openOptions = MQConstants.MQOO_INPUT_SHARED + MQConstants.MQOO_FAIL_IF_QUIESCING;
			
			setCola(getQueueManager().accessQueue(nombreCola, openOptions));

			setMensaje(new MQMessage());
			
			getMensaje().correlationId = msgid;
	        getCola().get(	getMensaje(), opcionesLectura);
	        getCola().close();
			
			getQueueManager().disconnect();             

			return true;          
		} catch (MQException e) {
		  e.printStackTrace();
		  if(getCola() != null && getCola().isOpen()){
		    try{
		    	getCola().close();
		    } catch(MQException e1){
		    	e1.printStackTrace();
		    }
		  }
		  if(getQueueManager() != null && getQueueManager().isConnected()){
		    try{
		    	getQueueManager().disconnect();
		    } catch(MQException e1){
		    	e1.printStackTrace();
		    }
		  }
		  return false;
		}
	}


	/**
	 * Same as the version with a port parameter, except that it matches on the messageId saved by
	 * this instance's last enviarMensaje and never sets MQEnvironment.port. The connection
	 * therefore uses whatever port was last assigned, such as the one given to enviarMensaje.
	 */
	public boolean recibirMensaje(String nombreQueueManager,
			   					  String canal, String servidor, 
			                      String nombreCola){


		opcionesLectura = new MQGetMessageOptions();
		
		opcionesLectura.matchOptions = MQConstants.MQMO_MATCH_CORREL_ID;
		opcionesLectura.waitInterval = tiempoEsperaRespuesta;
		opcionesLectura.options = MQConstants.MQGMO_WAIT;
		
		MQEnvironment.hostname = servidor;
		MQEnvironment.channel = canal;
	
		try {
			setQueueManager(new MQQueueManager(nombreQueueManager));
			
			int openOptions = MQConstants.MQOO_INPUT_SHARED + MQConstants.MQOO_FAIL_IF_QUIESCING;
			
			setCola(getQueueManager().accessQueue(nombreCola, openOptions));

			setMensaje(new MQMessage());
			
			getMensaje().correlationId = messageId;
	        getCola().get(	getMensaje(), opcionesLectura);
	        getCola().close();
			
			getQueueManager().disconnect();             

			return true;          
		} catch (MQException e) {
		  e.printStackTrace();
		  if(getCola() != null && getCola().isOpen()){
		    try{
		    	getCola().close();
		    } catch(MQException e1){
		    	e1.printStackTrace();
		    }
		  }
		  if(getQueueManager() != null && getQueueManager().isConnected()){
		    try{
		    	getQueueManager().disconnect();
		    } catch(MQException e1){
		    	e1.printStackTrace();
		    }
		  }
		  return false;
		}
	}

	/**
	 * Reads the file with the platform default charset and joins its lines with no separator. On
	 * any exception it prints the message and returns "", so App and main then send an empty
	 * message instead of stopping.
	 */
	public String leerArchivo(String ruta){
		try{
			// Abrir el archivo
			FileInputStream fstream = new FileInputStream(ruta);
			// Convertir el objeto de entrada de datos en un DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			// Se obtiene el objeto BufferedReader
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String salida = "";
			String strLine;

			//Lee el archivo linea a linea
			while ((strLine = br.readLine()) != null)   {
				salida = salida + strLine;
			}

			//Cierra el archivo
			in.close();

			return salida;
		}catch (Exception e){
			System.err.println ("Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Same flow as App with a 10000 ms wait, except that it calls the receive variant that takes
	 * an explicit port and passes the saved message id as the correlation id.
	 */
	public static void main(String[] args) throws MQException {

		Conector con = new Conector(10000);
		if(con.enviarMensaje("PRON01.EC.D.QM","SYSTEM.ADMIN.SVRCONN(1414)",System.getProperty("wmq.servidor", "203.0.113.20"),Integer.getInteger("wmq.puerto", 1287),"TEST.REQ", con.leerArchivo(System.getProperty("wmq.archivo", "C:\\Test.xml")))) {
			
			if(con.recibirMensaje("PRON01.EC.D.QM", "SYSTEM.ADMIN.SVRCONN(1414)",System.getProperty("wmq.servidor", "203.0.113.20"),Integer.getInteger("wmq.puerto", 1287),"TEST.RESP", con.getMessageId())) {
				System.out.print(con.getTextoMensaje());
			}
		}
	}
}
