/*
 * Fills the interpreter's systemdict with the core PostScript operators and fills an errordict it
 * creates with error operators. init does all the work in one pass. It reads systemdict from the
 * context and puts a new operator object under most names. Eight names go through core, which
 * reads back an entry that must already be present. At the end it fetches the errordict it stored
 * earlier and adds the error names. Operators receive this extension, the CoreOperatorTable held
 * in table, or only their name. That table instance is the only state the class keeps across
 * calls.
 */
package org.galteza.pdf2;

/**
 * The core PostScript operators, registered in <code>systemdict</code>
 * and <code>errordict</code>.
 */
final class CoreExtension extends PostScript.Extension {
    // Owner of the CoreOperatorTable operators registered below
    private final CoreOperatorTable table = new CoreOperatorTable();

    /**
     * Requires a context whose systemdict already holds every name passed to core. If one is
     * missing, init aborts with an undefined error, and the puts made before it remain in the
     * dictionary.
     */
    public void init(PostScript.Context ctx) {
        PostScript.PSDict sys = ctx.getSystemDict();
        // The keys [, << and mark each get their own MarkOperator instance; the three differ only
        // in the name passed in.
        sys.put("[", new MarkOperator(this,"["));
        sys.put("]", new ArrayFromMarkOperator(this,"]"));
        sys.put("<<", new MarkOperator(this,"<<"));
        sys.put(">>", new DictFromMarkOperator(this,">>"));
        sys.put("=", new PrintEqualOperator(this,"="));
        // core returns the object already stored under == and writes it back under the same name,
        // so no new operator is made here. The same holds for abs, globaldict, restore, revision,
        // save, systemdict and userdict.
        sys.put("==", core(sys,"=="));
        // $error and errordict both start as new, empty PSDict objects. errordict is filled at the
        // end of init, while $error gets no entries here.
        sys.put("$error", new PostScript.PSDict());
        sys.put("abs", core(sys,"abs"));
        // From here on, constructors differ: some take the shared table, some take this extension
        // and some take only a name. In every put in init, the name string given to the
        // constructor equals the key it is stored under.
        sys.put("add", new AddOperator(table,"add"));
        sys.put("aload", new AloadOperator(table,"aload"));
        sys.put("anchorsearch", new AnchorSearchOperator("anchorsearch"));
        sys.put("and", new AndOperator(table,"and"));
        sys.put("array", new ArrayAllocOperator("array"));
        sys.put("astore", new AstoreOperator("astore"));
        sys.put("atan", new Atan2Operator("atan"));
        sys.put("begin", new BeginOperator(this,"begin"));
        sys.put("bind", new BindOperator(this,"bind"));
        sys.put("bitshift", new BitShiftOperator(this,"bitshift"));
        sys.put("ceiling", new CeilingOperator(this,"ceiling"));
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
        sys.put("currentfile", new CurrentFileOperator(this,"currentfile"));
        sys.put("cvi", new ConvertToIntegerOperator(this,"cvi"));
        sys.put("cvlit", new ClearExecutableOperator(this,"cvlit"));
        sys.put("cvn", new ConvertToNameOperator(this,"cvn"));
        sys.put("cvr", new ConvertToRealOperator(this,"cvr"));
        sys.put("cvrs", new ConvertNumberToStringOperator(this,"cvrs"));
        sys.put("cvs", new ConvertToStringOperator(this,"cvs"));
        sys.put("cvx", new SetExecutableOperator(this,"cvx"));
        sys.put("def", new DefineOperator(this,"def"));
        sys.put("defineresource", new DefineResourceOperator(this,"defineresource"));
        sys.put("dict", new NewDictOperator(this,"dict"));
        sys.put("dictstack", new DictStackToArrayOperator(this,"dictstack"));
        sys.put("div", new DivideOperator(this,"div"));
        sys.put("dup", new DuplicateOperator(this,"dup"));
        sys.put("echo", new EchoOperator(this,"echo"));
        sys.put("end", new EndDictOperator(this,"end"));
        sys.put("eq", new EqualOperator(this,"eq"));
        // Storing errordict at this point lets the lookup after all the systemdict entries
        // retrieve this same dictionary object and add the error operators to it.
        sys.put("errordict", new PostScript.PSDict());
        sys.put("exch", new ExchangeOperator(this,"exch"));
        sys.put("exec", new ExecOperator(this,"exec"));
        sys.put("execstack", new ExecStackOperator(this,"execstack"));
        sys.put("executeonly", new ExecuteOnlyOperator(this,"executeonly"));
        sys.put("exit", new ExitOperator(this,"exit"));
        sys.put("exp", new ExpOperator(this,"exp"));
        sys.put("false", new FalseOperator(this,"false"));
        sys.put("findresource", new FindResourceOperator(this,"findresource"));
        sys.put("floor", new FloorOperator(this,"floor"));
        sys.put("for", new ForOperator(this,"for"));
        sys.put("forall", new ForallOperator(table,"forall"));
        sys.put("ge", new GeOperator(table,"ge"));
        sys.put("get", new GetOperator(table,"get"));
        sys.put("getinterval", new GetIntervalOperator(table,"getinterval"));
        // globaldict and userdict are bound to the interpreter's own dictionaries (those PostScriptCore
        // put in place) rather than to new dictionaries.
        sys.put("globaldict", core(sys,"globaldict"));
        sys.put("gt", new GtOperator(table,"gt"));
        sys.put("handleerror", new HandleErrorOperator(table,"handleerror"));
        sys.put("idiv", new IdivOperator(table,"idiv"));
        sys.put("if", new IfOperator(table,"if"));
        sys.put("ifelse", new IfElseOperator(table,"ifelse"));
        sys.put("index", new IndexOperator(table,"index"));
        sys.put("internaldict", new InternalDictOperator(table,"internaldict"));
        sys.put("known", new KnownOperator(table,"known"));
        sys.put("languagelevel", new LanguageLevelOperator(table,"languagelevel"));
        sys.put("le", new LeOperator(table,"le"));
        sys.put("length", new LengthOperator(table,"length"));
        sys.put("ln", new LnOperator(table,"ln"));
        sys.put("load", new LoadOperator(table,"load"));
        sys.put("log", new LogOperator(table,"log"));
        sys.put("loop", new LoopOperator(table,"loop"));
        sys.put("lt", new LtOperator(table,"lt"));
        sys.put("mark", new MarkOperator(this,"mark"));
        sys.put("maxlength", new MaxLengthOperator(table,"maxlength"));
        sys.put("mod", new ModOperator(table,"mod"));
        sys.put("mul", new MulOperator(table,"mul"));
        sys.put("ne", new NeOperator(table,"ne"));
        sys.put("neg", new NegOperator(table,"neg"));
        sys.put("noaccess", new NoAccessOperator(table,"noaccess"));
        sys.put("not", new NotOperator(table,"not"));
        // null is bound directly to a PSNull value, not to an operator object as true and false
        // are.
        sys.put("null", new PostScript.PSNull());
        sys.put("or", new OrOperator(table,"or"));
        sys.put("pop", new PopOperator(table,"pop"));
        sys.put("print", new PrintOperator(table,"print"));
        sys.put("product", new ProductOperator(table,"product"));
        sys.put("pstack", new PstackOperator(table,"pstack"));
        sys.put("put", new PutElementOperator(table,"put"));
        sys.put("putinterval", new PutIntervalOperator(table,"putinterval"));
        sys.put("quit", new QuitOperator(table,"quit"));
        sys.put("rand", new RandomOperator("rand"));
        sys.put("rcheck", new IsReadableOperator("rcheck"));
        sys.put("readonly", new ReadOnlyOperator("readonly"));
        sys.put("readstring", new ReadStringOperator("readstring"));
        sys.put("realtime", new RealTimeOperator("realtime"));
        sys.put("repeat", new RepeatOperator("repeat"));
        sys.put("resourcestatus", new ResourceStatusOperator("resourcestatus"));
        sys.put("restore", core(sys,"restore"));
        sys.put("revision", core(sys,"revision"));
        sys.put("roll", new RollOperator(this,"roll"));
        sys.put("round", new RoundOperator(this,"round"));
        sys.put("rrand", new ZeroOperator(this,"rrand"));
        sys.put("save", core(sys,"save"));
        sys.put("search", new SearchOperator(this,"search"));
        sys.put("serialnumber", new SerialNumberOperator(table,"serialnumber"));
        sys.put("sin", new SinOperator(table,"sin"));
        sys.put("sqrt", new SqrtOperator(table,"sqrt"));
        sys.put("srand", new SrandOperator(table,"srand"));
        sys.put("start", new InitSystemDictsOperator("start"));
        sys.put("stop", new StopOperator("stop"));
        sys.put("stopped", new PushStoppedContextOperator(this,"stopped"));
        sys.put("store", new StoreOperator("store"));
        sys.put("string", new StringAllocOperator("string"));
        sys.put("sub", new SubOperator("sub"));
        sys.put("systemdict", core(sys,"systemdict"));
        sys.put("token", new ReadSyntaxOperator("token"));
        sys.put("true", new TrueOperator("true"));
        sys.put("truncate", new TruncateOperator("truncate"));
        sys.put("type", new TypeNameOperator("type"));
        sys.put("undef", new UndefOperator("undef"));
        sys.put("undefineresource", new UndefineResourceOperator("undefineresource"));
        sys.put("userdict", core(sys,"userdict"));
        sys.put("usertime", new CurrentTimeOperator("usertime"));
        sys.put("version", new VersionOperator("version"));
        sys.put("wcheck", new IsWritableOperator("wcheck"));
        sys.put("where", new LookupDictOperator("where"));
        sys.put("xcheck", new IsExecutableOperator("xcheck"));
        sys.put("xor", new XorOperator("xor"));

        // The cast holds because init itself stored a new PSDict under errordict before reaching
        // this point.
        final PostScript.PSDict error = (PostScript.PSDict)sys.get("errordict");
        sys.get("handleerror");
        // errordict's handleerror is the same operator object that systemdict holds, read back
        // from it, so both dictionaries reach one instance. This depends on handleerror having
        // been put into systemdict above.
        error.put("handleerror", sys.get("handleerror"));
        // Each remaining error entry gets a new operator object whose name matches its key.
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
        // From syntaxerror onward, the error operators take this extension as well as their name.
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
        // Returns the object found under the name unchanged; nothing new is created.
        PostScript.PSObject op = sys.get(name);
        // An absent name raises a PostScriptException of kind undefined carrying that name. For
        // example, if systemdict holds none of these names, init stops at ==, after [, ], <<, >>
        // and = are already stored.
        if (op == null) {
            throw new PostScript.PostScriptException("undefined", name);
        }
        return op;
    }

    /**
     * The text form of the extension itself, separate from the names of the operators it
     * registers.
     */
    public String toString() {
        return "(core)";
    }

}
