/*
 * Declares an empty ConnectionWS subclass; every member comes from ConnectionWS.
 */
package br.com.talrenex.idr.webservice.registrarLivro;

import br.com.talrenex.idr.webservice.ConnectionWS;

public class ConnectionRegistrarLivro extends ConnectionWS {

    public ConnectionRegistrarLivro() {
    }

}
