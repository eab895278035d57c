/*
 * Sends a file's contents to a request queue through Conector. If the put succeeds, it waits up to
 * 11000 ms on a response queue for a reply correlated with the sent message's id and prints the
 * reply's text. The receive uses the port that the send left in the MQ environment.
 */
package com.velmerel.integracion.conector.wmq;

import com.ibm.mq.MQException;

public class App {

	public App() {
	}

	public static void main(String[] args) throws MQException {
		Conector con = new Conector(11000);
		if(con.enviarMensaje("PRON01.EC.D.QM","SYSTEM.ADMIN.SVRCONN(1414)",System.getProperty("wmq.servidor", "203.0.113.20"),Integer.getInteger("wmq.puerto", 1287),"TEST.REQ", con.leerArchivo(System.getProperty("wmq.archivo", "C:\\Test.xml")))) {
			
			if(con.recibirMensaje("PRON01.EC.D.QM", "SYSTEM.ADMIN.SVRCONN(1414)",System.getProperty("wmq.servidor", "203.0.113.20"),"TEST.RESP")) {
				System.out.print(con.getTextoMensaje());
			}
		}
	}

}
