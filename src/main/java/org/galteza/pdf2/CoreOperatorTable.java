package org.galteza.pdf2;

/**
 * The table of the anonymous core operators <code>PostScript$0$N</code>, each registered in
 * <code>systemdict</code> under the PostScript name whose work it does.
 */
final class CoreOperatorTable extends PostScript.Extension {
    public void init(PostScript.Context ctx) {
        PostScript.PSDict sys = ctx.getSystemDict();
        sys.put("null", new PostScript$0$1(this,"null"));
        sys.put("serialnumber", new PostScript$0$10(this,"serialnumber"));
        sys.put("sin", new PostScript$0$11(this,"sin"));
        sys.put("sqrt", new PostScript$0$12(this,"sqrt"));
        sys.put("and", new PostScript$0$13(this,"and"));
        sys.put("srand", new PostScript$0$14(this,"srand"));
        sys.put("forall", new PostScript$0$100(this,"forall"));
        sys.put("ge", new PostScript$0$101(this,"ge"));
        sys.put("get", new PostScript$0$102(this,"get"));
        sys.put("=", new PostScript$0$103(this,"="));
        sys.put("getinterval", new PostScript$0$104(this,"getinterval"));
        sys.put("gt", new PostScript$0$105(this,"gt"));
        sys.put("handleerror", new PostScript$0$106(this,"handleerror"));
        sys.put("idiv", new PostScript$0$107(this,"idiv"));
        sys.put("if", new PostScript$0$108(this,"if"));
        sys.put("ifelse", new PostScript$0$109(this,"ifelse"));
        sys.put("index", new PostScript$0$110(this,"index"));
        sys.put("internaldict", new PostScript$0$111(this,"internaldict"));
        sys.put("known", new PostScript$0$112(this,"known"));
        sys.put("languagelevel", new PostScript$0$113(this,"languagelevel"));
        sys.put("le", new PostScript$0$115(this,"le"));
        sys.put("length", new PostScript$0$116(this,"length"));
        sys.put("ln", new PostScript$0$117(this,"ln"));
        sys.put("load", new PostScript$0$118(this,"load"));
        sys.put("log", new PostScript$0$119(this,"log"));
        sys.put("loop", new PostScript$0$120(this,"loop"));
        sys.put("lt", new PostScript$0$121(this,"lt"));
        sys.put("maxlength", new PostScript$0$123(this,"maxlength"));
        sys.put("mod", new PostScript$0$124(this,"mod"));
        sys.put("add", new PostScript$0$125(this,"add"));
        sys.put("mul", new PostScript$0$126(this,"mul"));
        sys.put("ne", new PostScript$0$127(this,"ne"));
        sys.put("neg", new PostScript$0$128(this,"neg"));
        sys.put("noaccess", new PostScript$0$129(this,"noaccess"));
        sys.put("not", new PostScript$0$130(this,"not"));
        sys.put("or", new PostScript$0$131(this,"or"));
        sys.put("pop", new PostScript$0$132(this,"pop"));
        sys.put("print", new PostScript$0$133(this,"print"));
        sys.put("product", new PostScript$0$134(this,"product"));
        sys.put("pstack", new PostScript$0$135(this,"pstack"));
        sys.put("aload", new PostScript$0$136(this,"aload"));
        sys.put("put", new PostScript$0$137(this,"put"));
        sys.put("putinterval", new PostScript$0$138(this,"putinterval"));
        sys.put("quit", new PostScript$0$139(this,"quit"));
    }

    public String toString() {
        return "(core)";
    }
}
