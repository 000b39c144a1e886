/*
 * Declares an empty ConnectionWS subclass; every member comes from ConnectionWS.
 */
package br.com.talrenex.idr.webservice.registrar;

import br.com.talrenex.idr.webservice.ConnectionWS;

public class ConnectionRegistrar extends ConnectionWS {

    public ConnectionRegistrar() {
    }

}
