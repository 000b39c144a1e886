/*
 * Fills the PostScript system dictionary with the core operators when the extension is
 * initialised. Each operator object is built with this table as its owner and with the name it is
 * stored under. After init runs, PostScript code in that context can look these operators up by
 * name. A context gets none of them until init is called on it.
 */
package org.galteza.pdf2;

/**
 * The table of core operators such as <code>AddOperator</code>, each registered in
 * <code>systemdict</code> under the PostScript name whose work it does.
 */
final class CoreOperatorTable extends PostScript.Extension {
    /**
     * Each entry puts a new operator instance under its key, and passes the same string to the
     * constructor so the operator's own name matches its dictionary key. The order of the puts has
     * no effect on lookups.
     */
    public void init(PostScript.Context ctx) {
        PostScript.PSDict sys = ctx.getSystemDict();
        sys.put("null", new NullOperator(this,"null"));
        sys.put("serialnumber", new SerialNumberOperator(this,"serialnumber"));
        sys.put("sin", new SinOperator(this,"sin"));
        sys.put("sqrt", new SqrtOperator(this,"sqrt"));
        sys.put("and", new AndOperator(this,"and"));
        sys.put("srand", new SrandOperator(this,"srand"));
        sys.put("forall", new ForallOperator(this,"forall"));
        sys.put("ge", new GeOperator(this,"ge"));
        sys.put("get", new GetOperator(this,"get"));
        // The key here is a symbol rather than a word, so the class name differs from the key,
        // which is "=" and not a name like "print".
        sys.put("=", new PrintToStringOperator(this,"="));
        sys.put("getinterval", new GetIntervalOperator(this,"getinterval"));
        sys.put("gt", new GtOperator(this,"gt"));
        sys.put("handleerror", new HandleErrorOperator(this,"handleerror"));
        sys.put("idiv", new IdivOperator(this,"idiv"));
        sys.put("if", new IfOperator(this,"if"));
        sys.put("ifelse", new IfElseOperator(this,"ifelse"));
        sys.put("index", new IndexOperator(this,"index"));
        sys.put("internaldict", new InternalDictOperator(this,"internaldict"));
        sys.put("known", new KnownOperator(this,"known"));
        sys.put("languagelevel", new LanguageLevelOperator(this,"languagelevel"));
        sys.put("le", new LeOperator(this,"le"));
        sys.put("length", new LengthOperator(this,"length"));
        sys.put("ln", new LnOperator(this,"ln"));
        sys.put("load", new LoadOperator(this,"load"));
        sys.put("log", new LogOperator(this,"log"));
        sys.put("loop", new LoopOperator(this,"loop"));
        sys.put("lt", new LtOperator(this,"lt"));
        sys.put("maxlength", new MaxLengthOperator(this,"maxlength"));
        sys.put("mod", new ModOperator(this,"mod"));
        sys.put("add", new AddOperator(this,"add"));
        sys.put("mul", new MulOperator(this,"mul"));
        sys.put("ne", new NeOperator(this,"ne"));
        sys.put("neg", new NegOperator(this,"neg"));
        sys.put("noaccess", new NoAccessOperator(this,"noaccess"));
        sys.put("not", new NotOperator(this,"not"));
        sys.put("or", new OrOperator(this,"or"));
        sys.put("pop", new PopOperator(this,"pop"));
        sys.put("print", new PrintOperator(this,"print"));
        sys.put("product", new ProductOperator(this,"product"));
        sys.put("pstack", new PstackOperator(this,"pstack"));
        sys.put("aload", new AloadOperator(this,"aload"));
        // "put" goes to PutElementOperator, not a class named after the key; "putinterval" follows
        // the usual pattern.
        sys.put("put", new PutElementOperator(this,"put"));
        sys.put("putinterval", new PutIntervalOperator(this,"putinterval"));
        sys.put("quit", new QuitOperator(this,"quit"));
    }

    /**
     * Returns a fixed label, the same for every instance of this table.
     */
    public String toString() {
        return "(core)";
    }
}
