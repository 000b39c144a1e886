/*
 * Holds a web-service response with a LivroRegistrado and the erro and msgErro strings, each kept
 * in a field of this class.
 */
package br.com.talrenex.idr.webservice.registrarLivro;

import br.com.talrenex.idr.webservice.ResponseWS;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * XStream maps the XML element response to this class; ResponseHelp carries the same alias.
 */
@XStreamAlias("response")
public class ResponseRegistrarLivro extends ResponseWS {

    private LivroRegistrado livro;

    private String erro;
    private String msgErro;

    public ResponseRegistrarLivro() {
    }

    public LivroRegistrado getLivro() {
        return livro;
    }

    public void setLivro(LivroRegistrado livro) {
        this.livro = livro;
    }

    /**
     * Overrides the ResponseWS accessor, so the value lives in this class's erro field.
     */
    @Override
    public String getErro() {
        return erro;
    }

    @Override
    public void setErro(String erro) {
        this.erro = erro;
    }

    @Override
    public String getMsgErro() {
        return msgErro;
    }

    @Override
    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }

    /**
     * Prints all three fields; livro uses its own toString, and a null field appears as null.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ResponseRegistrarLivro [livro=")
                .append(livro)
                .append(", erro=")
                .append(erro)
                .append(", msgErro=")
                .append(msgErro)
                .append("]")
                .toString();
    }

}
