package org.galteza.pdf2;

/**
 * The core PostScript operators, registered in <code>systemdict</code>
 * and <code>errordict</code>.
 */
final class CoreExtension extends PostScript.Extension {
    /**
     * Registers every core operator in systemdict under its PostScript name, then fills errordict.
     * Each operator is given this extension as owner and the same name it is stored under.
     */
    public void init(PostScript.Context ctx) {
        PostScript.PSDict sys = ctx.getSystemDict();
        sys.put("[", new OpenBracketOperator(this,"["));
        sys.put("]", new ArrayFromMarkOperator(this,"]"));
        sys.put("<<", new DictStartOperator(this,"<<"));
        sys.put(">>", new DictFromMarkOperator(this,">>"));
        sys.put("=", new PrintEqualOperator(this,"="));
        sys.put("==", new PrintEqualEqualOperator(this,"=="));
        // $error starts as an empty dictionary stored as a plain value, not as an operator.
        sys.put("$error", new PostScript.PSDict());
        sys.put("abs", new AbsOperator(this,"abs"));
        sys.put("add", new AddOperator(this,"add"));
        sys.put("aload", new ArrayLoadOperator(this,"aload"));
        sys.put("anchorsearch", new AnchorSearchOperator(this,"anchorsearch"));
        sys.put("and", new AndOperator(this,"and"));
        sys.put("array", new ArrayOperator(this,"array"));
        sys.put("astore", new ArrayStoreOperator(this,"astore"));
        sys.put("atan", new ArcTangentOperator(this,"atan"));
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
        sys.put("forall", new ForAllOperator(this,"forall"));
        sys.put("ge", new GreaterOrEqualOperator(this,"ge"));
        sys.put("get", new GetOperator(this,"get"));
        sys.put("getinterval", new GetIntervalOperator(this,"getinterval"));
        // globaldict and userdict are bound to the interpreter's own globalDict and userDict
        // objects rather than to new dictionaries.
        sys.put("globaldict", ctx.interpreter.globalDict);
        sys.put("gt", new GreaterThanOperator(this,"gt"));
        sys.put("handleerror", new HandleErrorOperator(this,"handleerror"));
        sys.put("idiv", new IntegerDivideOperator(this,"idiv"));
        sys.put("if", new IfOperator(this,"if"));
        sys.put("ifelse", new IfElseOperator(this,"ifelse"));
        sys.put("index", new IndexOperator(this,"index"));
        sys.put("internaldict", new InternalDictOperator(this,"internaldict"));
        sys.put("known", new KnownOperator(this,"known"));
        sys.put("languagelevel", new LanguageLevelOperator(this,"languagelevel"));
        sys.put("le", new LessOrEqualOperator(this,"le"));
        sys.put("length", new LengthOperator(this,"length"));
        sys.put("ln", new NaturalLogOperator(this,"ln"));
        sys.put("load", new LoadOperator(this,"load"));
        sys.put("log", new LogOperator(this,"log"));
        sys.put("loop", new LoopOperator(this,"loop"));
        sys.put("lt", new LessThanOperator(this,"lt"));
        sys.put("mark", new MarkOperator(this,"mark"));
        sys.put("maxlength", new MaxLengthOperator(this,"maxlength"));
        sys.put("mod", new ModOperator(this,"mod"));
        sys.put("mul", new MultiplyOperator(this,"mul"));
        sys.put("ne", new NotEqualOperator(this,"ne"));
        sys.put("neg", new NegateOperator(this,"neg"));
        sys.put("noaccess", new NoAccessOperator(this,"noaccess"));
        sys.put("not", new NotOperator(this,"not"));
        // null is bound to a PSNull value, not to an operator.
        sys.put("null", new PostScript.PSNull());
        sys.put("or", new OrOperator(this,"or"));
        sys.put("pop", new PopOperator(this,"pop"));
        sys.put("print", new PrintOperator(this,"print"));
        sys.put("product", new ProductOperator(this,"product"));
        sys.put("pstack", new PrintStackOperator(this,"pstack"));
        sys.put("put", new PutElementOperator(this,"put"));
        sys.put("putinterval", new PutIntervalOperator(this,"putinterval"));
        sys.put("quit", new QuitOperator(this,"quit"));
        sys.put("rand", new RandOperator(this,"rand"));
        sys.put("rcheck", new ReadCheckOperator(this,"rcheck"));
        sys.put("readonly", new ReadOnlyOperator(this,"readonly"));
        sys.put("readstring", new ReadStringOperator(this,"readstring"));
        sys.put("realtime", new RealTimeOperator(this,"realtime"));
        sys.put("repeat", new RepeatOperator(this,"repeat"));
        sys.put("resourcestatus", new ResourceStatusOperator(this,"resourcestatus"));
        sys.put("restore", new RestoreOperator(this,"restore"));
        sys.put("revision", new RevisionOperator(this,"revision"));
        sys.put("roll", new RollOperator(this,"roll"));
        sys.put("round", new PushNumberOperator(this,"round"));
        sys.put("rrand", new ZeroOperator(this,"rrand"));
        sys.put("save", new SaveOperator(this,"save"));
        sys.put("search", new SearchOperator(this,"search"));
        sys.put("serialnumber", new SerialNumberOperator(this,"serialnumber"));
        sys.put("sin", new SineOperator(this,"sin"));
        sys.put("sqrt", new SquareRootOperator(this,"sqrt"));
        sys.put("srand", new SeedRandomOperator(this,"srand"));
        sys.put("start", new StartOperator(this,"start"));
        sys.put("stop", new StopOperator(this,"stop"));
        sys.put("stopped", new PushStoppedContextOperator(this,"stopped"));
        sys.put("store", new StoreOperator(this,"store"));
        sys.put("string", new StringOperator(this,"string"));
        sys.put("sub", new SubtractOperator(this,"sub"));
        sys.put("systemdict", new SystemDictOperator(this,"systemdict"));
        sys.put("token", new TokenOperator(this,"token"));
        sys.put("true", new TrueOperator(this,"true"));
        sys.put("truncate", new TruncateOperator(this,"truncate"));
        sys.put("type", new TypeOperator(this,"type"));
        sys.put("undef", new UndefOperator(this,"undef"));
        sys.put("undefineresource", new UndefineResourceOperator(this,"undefineresource"));
        sys.put("userdict", ctx.interpreter.userDict);
        sys.put("usertime", new UserTimeOperator(this,"usertime"));
        sys.put("version", new VersionOperator(this,"version"));
        sys.put("wcheck", new WriteCheckOperator(this,"wcheck"));
        sys.put("where", new WhereOperator(this,"where"));
        sys.put("xcheck", new ExecCheckOperator(this,"xcheck"));
        sys.put("xor", new XorOperator(this,"xor"));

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
        error.put("dictfull", new DictFullErrorOperator(this,"dictfull"));
        error.put("dictstackoverflow", new DictStackOverflowErrorOperator(this,"dictstackoverflow"));
        error.put("dictstackunderflow", new DictStackUnderflowErrorOperator(this,"dictstackunderflow"));
        error.put("errorstackoverflow", new ErrorStackOverflowErrorOperator(this,"errorstackoverflow"));
        error.put("invalidcontext", new InvalidContextErrorOperator(this,"invalidcontext"));
        error.put("invalidexit", new InvalidExitErrorOperator(this,"invalidexit"));
        error.put("ioerror", new IoErrorOperator(this,"ioerror"));
        error.put("limitcheck", new LimitCheckErrorOperator(this,"limitcheck"));
        error.put("rangecheck", new RangeCheckErrorOperator(this,"rangecheck"));
        error.put("stackoverflow", new StackOverflowErrorOperator(this,"stackoverflow"));
        error.put("stackunderflow", new StackUnderflowErrorOperator(this,"stackunderflow"));
        error.put("syntaxerror", new SyntaxErrorOperator(this,"syntaxerror"));
        error.put("typecheck", new TypeCheckErrorOperator(this,"typecheck"));
        error.put("undefined", new UndefinedErrorOperator(this,"undefined"));
        error.put("undefinedresource", new UndefinedResourceErrorOperator(this,"undefinedresource"));
        error.put("undefinedresult", new UndefinedResultErrorOperator(this,"undefinedresult"));
        error.put("unmatchedmark", new UnmatchedMarkErrorOperator(this,"unmatchedmark"));
    }

    /**
     * Fixed label used when the extension is printed.
     */
    public String toString() {
        return "(core)";
    }

}
