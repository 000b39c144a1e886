/*
 * Holds a web-service response with a help URL and an error message, each a plain field set and
 * read through accessors; toString prints both.
 */
package br.com.talrenex.idr.webservice.registrarLivro;

import br.com.talrenex.idr.webservice.ResponseWS;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * XStream maps the XML element named response to this class, so urlHelp and msgErro are read from
 * child elements of that name.
 */
@XStreamAlias("response")
public class ResponseHelp extends ResponseWS {

    private String urlHelp;
    private String msgErro;

    public ResponseHelp() {
    }

    public String getUrlHelp() {
        return urlHelp;
    }

    public void setUrlHelp(String urlHelp) {
        this.urlHelp = urlHelp;
    }

    @Override
    public String getMsgErro() {
        return msgErro;
    }

    @Override
    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("ResponseHelp [urlHelp=")
                .append(urlHelp)
                .append(", msgErro=")
                .append(msgErro)
                .append("]")
                .toString();
    }

}
