package br.com.talrenex.idr.webservice;

/**
 * The answer of the book-registration web service, as XStream reads it: an error code
 * ("erro") and an error message ("msgErro"), both null when the call succeeded.
 */
public abstract class ResponseWS {

    private String erro;
    private String msgErro;

    public String getErro() {
        return erro;
    }

    public void setErro(String erro) {
        this.erro = erro;
    }

    public String getMsgErro() {
        return msgErro;
    }

    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }
}
