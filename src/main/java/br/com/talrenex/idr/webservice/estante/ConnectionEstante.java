/*
 * Declares an empty ConnectionWS subclass; every member comes from ConnectionWS.
 */
package br.com.talrenex.idr.webservice.estante;

import br.com.talrenex.idr.webservice.ConnectionWS;

public class ConnectionEstante extends ConnectionWS {

    public ConnectionEstante() {
    }

}
