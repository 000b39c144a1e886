package org.galteza.pdf2;

/**
 * The core PostScript operators, registered in <code>systemdict</code>
 * and <code>errordict</code>.
 */
final class CoreExtension extends PostScript.Extension {
    // Holder of the anonymous operators registered below
    private final CoreOperatorTable table = new CoreOperatorTable();

    /**
     * Registers every core operator in systemdict under its PostScript name, then fills errordict.
     * Each operator is given this extension as owner and the same name it is stored under.
     */
    public void init(PostScript.Context ctx) {
        PostScript.PSDict sys = ctx.getSystemDict();
        sys.put("[", new MarkOperator(this,"["));
        sys.put("]", new ArrayFromMarkOperator(this,"]"));
        sys.put("<<", new MarkOperator(this,"<<"));
        sys.put(">>", new DictFromMarkOperator(this,">>"));
        sys.put("=", new PrintEqualOperator(this,"="));
        sys.put("==", core(sys,"=="));
        // $error starts as an empty dictionary stored as a plain value, not as an operator.
        sys.put("$error", new PostScript.PSDict());
        sys.put("abs", core(sys,"abs"));
        sys.put("add", new PostScript$0$125(table,"add"));
        sys.put("aload", new PostScript$0$136(table,"aload"));
        sys.put("anchorsearch", new SearchStringOperator("anchorsearch"));
        sys.put("and", new PostScript$0$13(table,"and"));
        sys.put("array", new ArrayAllocOperator("array"));
        sys.put("astore", new ArrayReverseOperator("astore"));
        sys.put("atan", new Atan2Operator("atan"));
        sys.put("begin", new BeginOperator(this,"begin"));
        sys.put("bind", new CvxOperator(this,"bind"));
        sys.put("bitshift", new BitShiftOperator(this,"bitshift"));
        sys.put("ceiling", new RoundNumberOperator(this,"ceiling"));
        sys.put("clear", new ClearStackOperator(this,"clear"));
        sys.put("cleardictstack", new ClearDictStackOperator(this,"cleardictstack"));
        sys.put("cleartomark", new ClearToMarkOperator(this,"cleartomark"));
        sys.put("closefile", new CloseFileOperator(this,"closefile"));
        sys.put("copy", new CopyOperator(this,"copy"));
        sys.put("cos", new CosineOperator(this,"cos"));
        sys.put("count", new CountOperator(this,"count"));
        sys.put("countdictstack", new CountDictStackOperator(this,"countdictstack"));
        sys.put("countexecstack", new CountExecStackOperator(this,"countexecstack"));
        sys.put("counttomark", new CountToMarkOperator(this,"counttomark"));
        sys.put("currentdict", new CurrentDictOperator(this,"currentdict"));
        sys.put("currentfile", new CurrentContextOperator(this,"currentfile"));
        sys.put("cvi", new ConvertToIntegerOperator(this,"cvi"));
        sys.put("cvlit", new ClearExecutableOperator(this,"cvlit"));
        sys.put("cvn", new ConvertToNameOperator(this,"cvn"));
        sys.put("cvr", new ConvertToRealOperator(this,"cvr"));
        sys.put("cvrs", new ConvertNumberToStringOperator(this,"cvrs"));
        sys.put("cvs", new ConvertToStringOperator(this,"cvs"));
        sys.put("cvx", new SetExecutableOperator(this,"cvx"));
        sys.put("def", new DefineOperator(this,"def"));
        sys.put("defineresource", new PutOperator(this,"defineresource"));
        sys.put("dict", new NewDictOperator(this,"dict"));
        sys.put("dictstack", new DictStackToArrayOperator(this,"dictstack"));
        sys.put("div", new DivideOperator(this,"div"));
        sys.put("dup", new DuplicateOperator(this,"dup"));
        sys.put("echo", new SetBooleanStateOperator(this,"echo"));
        sys.put("end", new EndDictOperator(this,"end"));
        sys.put("eq", new EqualOperator(this,"eq"));
        // errordict has to be stored here, before the error section below, because that section
        // fetches it back by name and casts it to a PSDict.
        sys.put("errordict", new PostScript.PSDict());
        sys.put("exch", new ExchangeOperator(this,"exch"));
        sys.put("exec", new ExecOperator(this,"exec"));
        sys.put("execstack", new ExecStackOperator(this,"execstack"));
        sys.put("executeonly", new ExecuteOnlyOperator(this,"executeonly"));
        sys.put("exit", new ExitOperator(this,"exit"));
        sys.put("exp", new ExpOperator(this,"exp"));
        // false and true are operators that push a boolean, not stored boolean values.
        sys.put("false", new FalseOperator(this,"false"));
        sys.put("findresource", new FindResourceOperator(this,"findresource"));
        sys.put("floor", new FloorOperator(this,"floor"));
        sys.put("for", new ForOperator(this,"for"));
        sys.put("forall", new PostScript$0$100(table,"forall"));
        sys.put("ge", new PostScript$0$101(table,"ge"));
        sys.put("get", new PostScript$0$102(table,"get"));
        sys.put("getinterval", new PostScript$0$104(table,"getinterval"));
        // globaldict and userdict are bound to the interpreter's own dictionaries (those PostScriptCore
        // put in place) rather than to new dictionaries.
        sys.put("globaldict", core(sys,"globaldict"));
        sys.put("gt", new PostScript$0$105(table,"gt"));
        sys.put("handleerror", new PostScript$0$106(table,"handleerror"));
        sys.put("idiv", new PostScript$0$107(table,"idiv"));
        sys.put("if", new PostScript$0$108(table,"if"));
        sys.put("ifelse", new PostScript$0$109(table,"ifelse"));
        sys.put("index", new PostScript$0$110(table,"index"));
        sys.put("internaldict", new PostScript$0$111(table,"internaldict"));
        sys.put("known", new PostScript$0$112(table,"known"));
        sys.put("languagelevel", new PostScript$0$113(table,"languagelevel"));
        sys.put("le", new PostScript$0$115(table,"le"));
        sys.put("length", new PostScript$0$116(table,"length"));
        sys.put("ln", new PostScript$0$117(table,"ln"));
        sys.put("load", new PostScript$0$118(table,"load"));
        sys.put("log", new PostScript$0$119(table,"log"));
        sys.put("loop", new PostScript$0$120(table,"loop"));
        sys.put("lt", new PostScript$0$121(table,"lt"));
        sys.put("mark", new MarkOperator(this,"mark"));
        sys.put("maxlength", new PostScript$0$123(table,"maxlength"));
        sys.put("mod", new PostScript$0$124(table,"mod"));
        sys.put("mul", new PostScript$0$126(table,"mul"));
        sys.put("ne", new PostScript$0$127(table,"ne"));
        sys.put("neg", new PostScript$0$128(table,"neg"));
        sys.put("noaccess", new PostScript$0$129(table,"noaccess"));
        sys.put("not", new PostScript$0$130(table,"not"));
        // null is bound to a PSNull value, not to an operator.
        sys.put("null", new PostScript.PSNull());
        sys.put("or", new PostScript$0$131(table,"or"));
        sys.put("pop", new PostScript$0$132(table,"pop"));
        sys.put("print", new PostScript$0$133(table,"print"));
        sys.put("product", new PostScript$0$134(table,"product"));
        sys.put("pstack", new PostScript$0$135(table,"pstack"));
        sys.put("put", new PostScript$0$137(table,"put"));
        sys.put("putinterval", new PostScript$0$138(table,"putinterval"));
        sys.put("quit", new PostScript$0$139(table,"quit"));
        sys.put("rand", new RandomOperator("rand"));
        sys.put("rcheck", new TryRunOperator("rcheck"));
        sys.put("readonly", new AccessibleOperator("readonly"));
        sys.put("readstring", new ReadStringOperator("readstring"));
        sys.put("realtime", new CurrentTimeMillisAltOperator("realtime"));
        sys.put("repeat", new ForallArrayOperator("repeat"));
        sys.put("resourcestatus", new ResourceStatusOperator("resourcestatus"));
        sys.put("restore", core(sys,"restore"));
        sys.put("revision", core(sys,"revision"));
        sys.put("roll", new RollOperator(this,"roll"));
        sys.put("round", new PushNumberOperator(this,"round"));
        sys.put("rrand", new ZeroOperator(this,"rrand"));
        sys.put("save", core(sys,"save"));
        sys.put("search", new SearchOperator(this,"search"));
        sys.put("serialnumber", new PostScript$0$10(table,"serialnumber"));
        sys.put("sin", new PostScript$0$11(table,"sin"));
        sys.put("sqrt", new PostScript$0$12(table,"sqrt"));
        sys.put("srand", new PostScript$0$14(table,"srand"));
        sys.put("start", new InitSystemDictsOperator("start"));
        sys.put("stop", new StopOperator("stop"));
        sys.put("stopped", new PushStoppedContextOperator(this,"stopped"));
        sys.put("store", new StoreOperator("store"));
        sys.put("string", new StringAllocOperator("string"));
        sys.put("sub", new SubOperator("sub"));
        sys.put("systemdict", core(sys,"systemdict"));
        sys.put("token", new ReadSyntaxOperator("token"));
        sys.put("true", new TrueOperator("true"));
        sys.put("truncate", new SignOperator("truncate"));
        sys.put("type", new TypeNameOperator("type"));
        sys.put("undef", new UndefOperator("undef"));
        sys.put("undefineresource", new DefineNameOperator("undefineresource"));
        sys.put("userdict", core(sys,"userdict"));
        sys.put("usertime", new CurrentTimeOperator("usertime"));
        sys.put("version", new VersionOperator("version"));
        sys.put("wcheck", new TryCheckOperator("wcheck"));
        sys.put("where", new LookupDictOperator("where"));
        sys.put("xcheck", new IsExecutableOperator("xcheck"));
        sys.put("xor", new XorOperator("xor"));

        // This cast depends on the entry stored under "errordict" above being a PSDict. If that
        // put were moved below this line, the lookup would find no PSDict and the put calls that
        // follow would fail.
        final PostScript.PSDict error = (PostScript.PSDict)sys.get("errordict");
        sys.get("handleerror");
        // The same handleerror operator instance is stored in both dictionaries. Putting a new
        // value under handleerror in one dictionary leaves the other entry unchanged.
        error.put("handleerror", sys.get("handleerror"));
        // Each standard error name gets its own operator in errordict, registered under that
        // error's name.
        error.put("dictfull", new DictFullErrorOperator("dictfull"));
        error.put("dictstackoverflow", new DictStackOverflowOperator("dictstackoverflow"));
        error.put("dictstackunderflow", new DictStackUnderflowOperator("dictstackunderflow"));
        error.put("errorstackoverflow", new ErrorStackOverflowOperator("errorstackoverflow"));
        error.put("invalidcontext", new InvalidContextOperator("invalidcontext"));
        error.put("invalidexit", new InvalidExitOperator("invalidexit"));
        error.put("ioerror", new IoErrorOperator("ioerror"));
        error.put("limitcheck", new LimitCheckOperator("limitcheck"));
        error.put("rangecheck", new RangeCheckOperator("rangecheck"));
        error.put("stackoverflow", new StackOverflowOperator("stackoverflow"));
        error.put("stackunderflow", new StackUnderflowOperator("stackunderflow"));
        error.put("syntaxerror", new SyntaxErrorOperator(this,"syntaxerror"));
        error.put("typecheck", new TypeCheckErrorOperator(this,"typecheck"));
        error.put("undefined", new UndefinedErrorOperator(this,"undefined"));
        error.put("undefinedresource", new UndefinedResourceErrorOperator(this,"undefinedresource"));
        error.put("undefinedresult", new UndefinedResultErrorOperator(this,"undefinedresult"));
        error.put("unmatchedmark", new UnmatchedMarkErrorOperator(this,"unmatchedmark"));
    }

    /**
     * An operator that PostScriptCore, which every interpreter installs first, already defines.
     */
    private static PostScript.PSObject core(PostScript.PSDict sys, String name) {
        PostScript.PSObject op = sys.get(name);
        if (op == null) {
            throw new PostScript.PostScriptException("undefined", name);
        }
        return op;
    }

    /**
     * Fixed label used when the extension is printed.
     */
    public String toString() {
        return "(core)";
    }

}
