/*
 * Fills the interpreter's systemdict with the built-in operators, plus the $error, errordict,
 * globaldict, userdict and null entries, when the extension is initialised. Each operator is an
 * anonymous Operator whose run method pops its operands through the Context it is executed in and
 * pushes its results. A PostScriptException thrown from run makes executeObject restore the
 * operand stack size and look up a handler in errordict by error type; every handler installed at
 * the end sends the error on to handleerror, which rethrows it as a PostScriptFailure for stopped
 * to catch. Looping operators end on ExitException, and quit ends the program through
 * StopException.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.galteza.util.ByteBuffer;

/**
 * Holds no state of its own. All of its effect is what init writes into systemdict, and the
 * PostScript constructor registers one shared instance through addExtension, which skips an
 * extension already in the list.
 */
final class PostScriptCore extends PostScript.Extension {
    
    public String toString() { return "(core)"; }
    /**
     * Runs once per interpreter, with a Context that has no file. The ctx parameter of each run
     * method shadows this one, so every operator works on the context it is executed in, not on
     * the context passed here.
     */
    public void init(final PostScript.Context ctx) {
        PostScript.PSDict systemDict = ctx.getSystemDict();
        // The "[" operator, like "<<" and "mark", pushes the single shared MARK object. "]", ">>",
        // counttomark and cleartomark find it by identity (==), not by equals.
        systemDict.put("[", new PostScript.Operator("[")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(PostScript.MARK);
            }
        });
        systemDict.put("]", new PostScript.Operator("]")
        {
            public void run(PostScript.Context ctx)
            {
                // Scans downward from the top, where peek(0) is the top item, so i ends up as the
                // number of objects above the nearest mark.
                int depth = ctx.script.operandStack.size();
                for (int i=0;i<depth;i++) {
                    if (ctx.peek(i) == PostScript.MARK) {
                        // Worked example: for the stack MARK 1 2, the mark is found at i=2. The
                        // loop then fills index 1 with 2 and index 0 with 1, giving [1 2], and the
                        // mark is popped before the array is pushed.
                        PostScript.PSArray array = new PostScript.PSArray(i);
                        while (i-- > 0) {
                            array.set(i, ctx.pop());
                        }
                        ctx.pop();
                        ctx.push(array);
                        return;
                    }
                }
                // Nothing has been popped at this point, so the stack is unchanged when
                // unmatchedmark is raised.
                throw new PostScript.PostScriptException("unmatchedmark");
            }
        });
        systemDict.put("<<", new PostScript.Operator("<<")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(PostScript.MARK);
            }
        });
        systemDict.put(">>", new PostScript.Operator(">>")
        {
            public void run(PostScript.Context ctx)
            {
                // Pops values and keys in pairs from the top until it reaches the mark. For <</a 1
                // /a 2>>, the pair /a 2 is stored first and /a 1 replaces it, so for a duplicate
                // key the earliest pair wins.
                PostScript.PSDict dict = new PostScript.PSDict();
                for (;;) {
                    PostScript.PSObject obj = ctx.pop();
                    if (obj == PostScript.MARK) {
                        break;
                    }
                    // Keys must be names: popName raises typecheck for any other key. If there is
                    // no mark, the stack runs out and pop raises stackunderflow; executeObject
                    // then restores the operand stack to its size before the operator.
                    dict.put(ctx.popName(), obj);
                }
                ctx.push(dict);
            }
        });

        // Prints the object's toString form, so strings appear in parentheses and literal names
        // keep their slash, unlike print, which writes the raw text of a string.
        systemDict.put("=", new PostScript.Operator("=")
        {
            public void run(PostScript.Context ctx)
            {
                // The output goes to the stream of the running Context, which parse sets from the
                // interpreter's output stream.
                ctx.getOutputStream().println(ctx.pop());
            }
        });

        systemDict.put("==", new PostScript.Operator("==")
        {
            public void run(PostScript.Context ctx)
            {
                // Prints the same text as "=", but writes the line break as a separate call.
                ctx.getOutputStream().print(ctx.pop());
                ctx.getOutputStream().println();
            }
        });

        // This dictionary is refilled by executeObject on each caught PostScriptException with
        // newerror, errorname, ostack, command and the Java exception itself, which handleerror
        // reads back.
        systemDict.put("$error", new PostScript.PSDict());

        systemDict.put("abs", new PostScript.Operator("abs")
        {
            public void run(PostScript.Context ctx)
            {
                // popNumber yields a double and push(double) wraps it in a PSReal, so the result
                // is always real: -3 abs gives 3.0.
                ctx.push(Math.abs(ctx.popNumber()));
            }
        });
        
        systemDict.put("add", new PostScript.Operator("add")
        {
            public void run(PostScript.Context ctx)
            {
                // The sum is always real, so 1 2 add gives 3.0. If the sum is infinite, the PSReal
                // constructor raises unknownresult and the two operands are restored.
                ctx.push(ctx.popNumber()+ctx.popNumber());
            }
        });

        systemDict.put("aload", new PostScript.Operator("aload")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes the elements from index 0 upward, so the last element ends up just under
                // the array. size and get check read access, so a noaccess or executeonly array
                // raises invalidaccess here.
                PostScript.PSArray array = ctx.popArray();
                for (int i=0;i<array.size();i++) {
                    ctx.push(array.get(i));
                }
                ctx.push(array);
            }
        });

        systemDict.put("anchorsearch", new PostScript.Operator("anchorsearch")
        {
            public void run(PostScript.Context ctx)
            {
                // seek is popped first because it sits above source. Both must be strings, and the
                // match test uses PSString.equals, which compares content.
                PostScript.PSString seek = ctx.popString();
                PostScript.PSString source = ctx.popString();
                if (source.length() >= seek.length() && source.substring(0, seek.length()).equals(seek)) {
                    // substring takes an index and a length. For source (abcde) and seek (ab),
                    // this is substring(2, 3), which gives (cde). The popped seek object is pushed
                    // back as the match.
                    ctx.push(source.substring(seek.length(), source.length()-seek.length()));
                    ctx.push(seek);
                    ctx.push(true);
                } else {
                    // When there is no match, source goes back unchanged with false above it.
                    ctx.push(source);
                    ctx.push(false);
                }
            }
        });

        systemDict.put("and", new PostScript.Operator("and")
        {
            public void run(PostScript.Context ctx)
            {
                // The kind of operation is chosen from the second operand from the top. Comparing
                // with == works here because each getType returns a string literal, and Java
                // interns literals.
                if (ctx.peekType(1)=="arraytype") {
                    PostScript.PSArray array2 = ctx.popArray();
                    PostScript.PSArray array1 = ctx.popArray();
                    // The array form combines elements pairwise as integers, up to the shorter
                    // length: [3 5] [6] and gives [2], since 3&6 is 2.
                    int len = array1.size();
                    if (len > array2.size()) {
                        len = array2.size();
                    }
                    PostScript.PSArray result = new PostScript.PSArray(len);
                    for (int i=0;i<len;i++) {
                        PostScript.PSNumber i1 = (PostScript.PSNumber)array1.get(i);
                        PostScript.PSNumber i2 = (PostScript.PSNumber)array2.get(i);
                        result.set(i, new PostScript.PSInt(i1.intValue()&i2.intValue()));
                    }
                    ctx.push(result);
                } else if (ctx.peekType(1)=="booleantype") {
                    // The non-short-circuit & makes sure both booleans are always popped.
                    ctx.push(ctx.popBoolean() & ctx.popBoolean());
                } else {
                    // In the integer branch both operands must be PSInt: a real raises typecheck
                    // through popInt.
                    ctx.push(ctx.popInt() & ctx.popInt());
                }
            }
        });

        systemDict.put("array", new PostScript.Operator("array")
        {
            public void run(PostScript.Context ctx)
            {
                // The PSArray constructor fills each slot with a new PSNull, so a fresh array
                // never holds Java nulls.
                ctx.push(new PostScript.PSArray(ctx.popInt()));
            }
        });

        systemDict.put("astore", new PostScript.Operator("astore")
        {
            public void run(PostScript.Context ctx)
            {
                // Fills from the last index down, because the top of the stack belongs at the end.
                // With 1 2 3 and a 3-element array, step 0 sets index 2 to 3, step 1 sets index 1
                // to 2, and step 2 sets index 0 to 1, giving [1 2 3].
                PostScript.PSArray array = ctx.popArray();
                for (int i=0;i<array.size();i++) {
                    array.set(array.size()-i-1, ctx.pop());
                }
                ctx.push(array);
            }
        });

        systemDict.put("atan", new PostScript.Operator("atan")
        {
            public void run(PostScript.Context ctx)
            {
                // The denominator is on top and is popped first, then the numerator.
                double den = ctx.popNumber();
                double num = ctx.popNumber();
                // atan2 returns -180..180 degrees, and adding 360 to negative results maps the
                // answer into 0..360. For example, -1 1 atan gives -45, which becomes 315, while 0
                // -1 atan gives 180.
                double angle = Math.toDegrees(Math.atan2(num, den));
                if (angle < 0) {
                    angle += 360;
                }
                ctx.push(angle);
            }
        });

        systemDict.put("begin", new PostScript.Operator("begin")
        {
            public void run(PostScript.Context ctx)
            {
                // The dictionary goes on top of the dictionary stack. findDict searches from the
                // top, so its entries shadow same-named ones below it, and def writes into it.
                ctx.script.dictStack.push(ctx.popDict());
            }
        });

        systemDict.put("bind", new PostScript.Operator("bind")
        {
            public void run(PostScript.Context ctx)
            {
                // Replaces each executable name whose current definition is an Operator with the
                // operator object itself, so later redefining that name no longer affects the
                // procedure. Names bound to procedures or to nothing are left as names.
                PostScript.PSArray obj = ctx.popArray();
                for (int i=0;i<obj.size();i++) {
                    PostScript.PSObject e = obj.get(i);
                    if (e.isExecutable()) {
                        if (e instanceof PostScript.PSName) {
                            PostScript.PSObject value = ctx.script.resolve((PostScript.PSName)e);
                            if (value instanceof PostScript.Operator) {
                                // set needs write access, so binding a readonly procedure raises
                                // invalidaccess once a replacement is due.
                                obj.set(i, value);
                            }
                        } else if (e instanceof PostScript.PSArray) {
                            // Nested executable arrays are bound recursively by running "bind" by
                            // name. The name is resolved through the dictionary stack as it stands
                            // at that moment, and the bound array is then taken back off the
                            // stack.
                            ctx.push(e);
                            ctx.execute("bind");
                            obj.set(i, ctx.pop());
                        }
                    }
                }
                ctx.push(obj);
            }
        });

        systemDict.put("bitshift", new PostScript.Operator("bitshift")
        {
            public void run(PostScript.Context ctx)
            {
                // The shift count is on top and is popped first. A positive count shifts left, so
                // 1 3 bitshift gives 8; a negative count does an unsigned right shift, so 8 -1
                // bitshift gives 4.
                int shift = ctx.popInt();
                int i1 = ctx.popInt();
                ctx.push(shift<0 ? (i1>>>(-shift)) : (i1<<shift));
            }
        });

        systemDict.put("ceiling", new PostScript.Operator("ceiling")
        {
            public void run(PostScript.Context ctx)
            {
                // The ceiling is cast to int and pushed as a PSInt: 2.1 gives 3 and -2.5 gives -2.
                // The Java cast clamps values outside the int range.
                ctx.push((int)Math.ceil(ctx.popNumber()));
            }
        });

        systemDict.put("clear", new PostScript.Operator("clear")
        {
            public void run(PostScript.Context ctx)
            {
                // Empties the operand stack one pop at a time. An empty stack is left as it is.
                while (ctx.script.operandStack.size() > 0) {
                    ctx.script.operandStack.pop();
                }
            }
        });
        
        systemDict.put("cleardictstack", new PostScript.Operator("cleardictstack")
        {
            public void run(PostScript.Context ctx)
            {
                // systemdict stays at the bottom of the stack
                while (ctx.script.dictStack.size() > 1) {
                    // After this runs, only systemdict remains, so def writes into systemdict
                    // until the next begin.
                    ctx.script.dictStack.pop();
                }
            }
        });

        systemDict.put("cleartomark", new PostScript.Operator("cleartomark")
        {
            public void run(PostScript.Context ctx)
            {
                // Pops up to and including the nearest mark. If there is no mark, the whole stack
                // is emptied and no error is raised.
                while (ctx.script.operandStack.size()>0) {
                    PostScript.PSObject obj = ctx.pop();
                    if (obj == PostScript.MARK) {
                        return;
                    }
                }
            }
        });

        systemDict.put("closefile", new PostScript.Operator("closefile")
        {
            public void run(PostScript.Context ctx)
            {
                try {
                    // getInputStream checks read access first. An IOException from close is raised
                    // as ioerror.
                    ctx.popFile().getInputStream().close();
                } catch (IOException ioe) {
                    throw new PostScript.PostScriptException("ioerror", ioe);
                }
            }
        });
        
        systemDict.put("copy", new PostScript.Operator("copy")
        {
            public void run(PostScript.Context ctx)
            {
                // The type of the top operand chooses the form: an integer count, or a destination
                // array, dictionary or string.
                PostScript.PSObject obj = ctx.pop();
                if (obj instanceof PostScript.PSInt) {
                    int n = ((PostScript.PSInt)obj).intValue();
                    for (int j=0;j<n;j++) {
                        // Peeking at depth n-1 after each push walks along the items being copied.
                        // For a b c with n=2, the first step pushes b and the second pushes c,
                        // giving a b c b c. A count of 0 pushes nothing, and a count larger than
                        // the stack raises stackunderflow.
                        ctx.push(ctx.peek(n-1));
                    }
                } else if (obj instanceof PostScript.PSArray) {
                    PostScript.PSArray array2 = (PostScript.PSArray)obj;
                    PostScript.PSArray array1 = ctx.popArray();
                    // The destination must hold at least as many elements as the source. Only its
                    // prefix is overwritten, and the whole destination is pushed.
                    if (array2.size() < array1.size()) {
                        throw new PostScript.PostScriptException("rangecheck", "copy array way too large");
                    }
                    int s = array1.size();
                    for (int i=0;i<s;i++) {
                        array2.set(i, array1.get(i));
                    }
                    ctx.push(array2);
                } else if (obj instanceof PostScript.PSDict) {
                    PostScript.PSDict dict2 = (PostScript.PSDict)obj;
                    PostScript.PSDict dict1 = ctx.popDict();
                    // The destination is pushed before the copy starts, and each source entry is
                    // written into it by its String key, replacing entries with the same key.
                    ctx.push(dict2);
                    for (Iterator i=dict1.keySet().iterator();i.hasNext();) {
                        String key = (String)i.next();
                        dict2.put(key, dict1.get(key));
                    }
                } else if (obj instanceof PostScript.PSString) {
                    PostScript.PSString dest = (PostScript.PSString)obj;
                    PostScript.PSString source = ctx.popString();
                    // copyFrom raises rangecheck if the destination is shorter. Otherwise it
                    // writes the source bytes at the start and shrinks the destination to the
                    // source length. Copying (xy) into (abcde) turns the destination object,
                    // wherever it is referenced, into (xy).
                    dest.copyFrom(source);
                    ctx.push(dest);
                } else {
                    throw new PostScript.PostScriptException("typecheck", "cannot copy from "+obj.getType());
                }
            }
        });

        systemDict.put("cos", new PostScript.Operator("cos")
        {
            public void run(PostScript.Context ctx)
            {
                // The argument is in degrees and is converted to radians. The result is always
                // real.
                double r = ctx.popNumber() * Math.PI / 180;
                ctx.push(Math.cos(r));
            }
        });


        systemDict.put("count", new PostScript.Operator("count")
        {
            public void run(PostScript.Context ctx)
            {
                // The size is read before anything is pushed, so the count does not include
                // itself.
                ctx.push(ctx.script.operandStack.size());
            }
        });
        
        systemDict.put("countdictstack", new PostScript.Operator("countdictstack")
        {
            public void run(PostScript.Context ctx)
            {
                // systemdict at the bottom is always counted, so the result is at least 1 until
                // end removes it.
                ctx.push(ctx.script.dictStack.size());
            }
        });
        
        systemDict.put("countexecstack", new PostScript.Operator("countexecstack")
        {
            public void run(PostScript.Context ctx)
            {
                // Counts the Contexts that executeObject pushes while it runs executable arrays,
                // strings and files.
                ctx.push(ctx.script.execStack.size());
            }
        });

        systemDict.put("counttomark", new PostScript.Operator("counttomark")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes the number of objects above the nearest mark and leaves the mark in
                // place: MARK 1 2 gives 2.
                for (int i=0;i<ctx.script.operandStack.size();i++) {
                    if (ctx.peek(i) == PostScript.MARK) {
                        ctx.push(i);
                        return;
                    }
                }
                throw new PostScript.PostScriptException("unmatchedmark");
            }
        });

        systemDict.put("currentdict", new PostScript.Operator("currentdict")
        {
            public void run(PostScript.Context ctx)
            {
                // The current dictionary is the top of the dictionary stack, which is also where
                // def writes.
                ctx.push((PostScript.PSDict)ctx.script.dictStack.peek(0));
            }
        });

        systemDict.put("currentfile", new PostScript.Operator("currentfile")
        {
            public void run(PostScript.Context ctx)
            {
                // Procedure elements are executed with the enclosing Context, not the one pushed
                // for the array, so inside a procedure this is the file of the surrounding
                // program. Inside an executed string, it is the PSFile that wraps that string.
                ctx.push(ctx.file);
            }
        });

        systemDict.put("cvi", new PostScript.Operator("cvi")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject obj = ctx.pop();
                if (obj instanceof PostScript.PSNumber) {
                    // The int cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
                    ctx.push((int)((PostScript.PSNumber)obj).realValue());
                } else if (obj instanceof PostScript.PSString) {
                    try {
                        // The string is parsed as a double and then truncated, so (12.7) gives 12.
                        // Text that does not parse raises undefinedresult.
                        ctx.push((int)((PostScript.PSString)obj).toDouble());
                    } catch (NumberFormatException e) {
                        throw new PostScript.PostScriptException("undefinedresult");
                    }
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });

        systemDict.put("cvlit", new PostScript.Operator("cvlit")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject result = ctx.pop();
                // Clears the flag on the object itself, not on a copy, so every reference to the
                // same array or name sees the change. cvx works the same way.
                result.setExecutable(false);
                ctx.push(result);
            }
        });

        systemDict.put("cvn", new PostScript.Operator("cvn")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSString s = ctx.popString();
                // The new name is literal, because a PSObject starts non-executable.
                ctx.push(new PostScript.PSName(s.asString()));
            }
        });

        systemDict.put("cvr", new PostScript.Operator("cvr")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject obj = ctx.pop();
                if (obj instanceof PostScript.PSNumber) {
                    // Numbers and numeric strings always come back as PSReal, so 3 cvr gives 3.0.
                    ctx.push(((PostScript.PSNumber)obj).realValue());
                } else if (obj instanceof PostScript.PSString) {
                    try {
                        ctx.push(((PostScript.PSString)obj).toDouble());
                    } catch (NumberFormatException e) {
                        throw new PostScript.PostScriptException("undefinedresult");
                    }
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });

        systemDict.put("cvrs", new PostScript.Operator("cvrs")
        {
            public void run(PostScript.Context ctx)
            {
                // Operands are popped as radix, then string, then number, which is the reverse of
                // the order they were pushed.
                int radix = ctx.popInt();
                PostScript.PSString str = ctx.popString();
                PostScript.PSNumber num = (PostScript.PSNumber)ctx.pop();
                int val;
                String result;
                if (num instanceof PostScript.PSReal) {
                    throw new PostScript.PostScriptException("rangecheck");
                } else {
                    val = num.intValue();
                    // In radix 10, a negative value is written as a minus sign followed by its
                    // magnitude. In any other radix, the 32 bits are read as unsigned: -1 with
                    // radix 16 gives FFFFFFFF, and 255 gives FF. Digits are upper case.
                    if (radix==10 && val<0) {
                        val = -val;
                        result = "-"+Integer.toString(val, radix).toUpperCase();
                    } else {
                        result = Long.toString(val & 0xFFFFFFFFL, radix).toUpperCase();
                    }
                }
                // The check comes before the copy so that nothing is written when the text does
                // not fit. copyFrom then shrinks str to the length of the text.
                if (result.length()>str.length()) {
                    throw new PostScript.PostScriptException("rangecheck");
                }
                str.copyFrom(new PostScript.PSString(PDFObject.toBytes(result)));
                ctx.push(str);
            }
        });

        systemDict.put("cvs", new PostScript.Operator("cvs")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSString str = ctx.popString();
                PostScript.PSObject obj = ctx.pop();
                String result;
                // Strings give their raw bytes and names give their text without a slash.
                // Everything else uses toString, so 3 gives "3", 2.5 gives "2.5" and a procedure
                // gives its braces form.
                if (obj instanceof PostScript.PSString) {
                    result = ((PostScript.PSString)obj).asString();
                } else if (obj instanceof PostScript.PSName) {
                    result = ((PostScript.PSName)obj).get();
                } else {
                    result = obj.toString();
                }
                // Raises rangecheck when the text is longer than str. Otherwise str is overwritten
                // and shrunk to the text's length.
                if (result.length()>str.length()) {
                    throw new PostScript.PostScriptException("rangecheck");
                }
                str.copyFrom(new PostScript.PSString(PDFObject.toBytes(result)));
                ctx.push(str);
            }
        });

        systemDict.put("cvx", new PostScript.Operator("cvx")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject result = ctx.pop();
                result.setExecutable(true);
                ctx.push(result);
            }
        });

        systemDict.put("def", new PostScript.Operator("def")
        {
            public void run(PostScript.Context ctx)
            {
                // The value is on top, with the key below it. A key that is not a name raises
                // typecheck, and the entry always goes into the top dictionary, even if a lower
                // dictionary already defines the key.
                PostScript.PSObject value = ctx.pop();
                PostScript.PSName key = ctx.popName();
                ((PostScript.PSDict)ctx.script.dictStack.peek(0)).put(key, value);
            }
        });

        systemDict.put("defineresource", new PostScript.Operator("defineresource")
        {
            public void run(PostScript.Context ctx)
            {
                // Pops category, then object, then key. The object is stored in the interpreter's
                // registry under the category and name, and is then pushed back.
                PostScript.PSName category = ctx.popName();
                PostScript.PSObject o = ctx.pop();
                PostScript.PSName key = ctx.popName();
                ctx.script.defineResource(category, key, o);
                ctx.push(o);
            }
        });

        systemDict.put("dict", new PostScript.Operator("dict")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.popInt(); // ignore size
                ctx.push(new PostScript.PSDict());
            }
        });
        

        systemDict.put("dictstack", new PostScript.Operator("dictstack")
        {
            public void run(PostScript.Context ctx)
            {
                // Writes the dictionary stack bottom first, so systemdict is at index 0. What is
                // pushed is a subarray of length n that shares storage with dest; it is dest
                // itself when n equals its length.
                PostScript.PSArray dest = ctx.popArray();
                int n = ctx.script.dictStack.size();
                if (n > dest.size()) {
                    throw new PostScript.PostScriptException("rangecheck");
                }
                for (int i=0;i<n;i++) {
                    dest.set(i, (PostScript.PSObject)ctx.script.dictStack.getFromBottom(i));
                }
                ctx.push(dest.subArray(0, n));
            }
        });

        systemDict.put("div", new PostScript.Operator("div")
        {
            public void run(PostScript.Context ctx)
            {
                // Raises undefinedresult for a zero divisor before dividing. The quotient is
                // always real: 7 2 div gives 3.5.
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                if (n2 == 0d) {
                    throw new PostScript.PostScriptException("undefinedresult");
                }
                ctx.push(n1/n2);
            }
        });

        systemDict.put("dup", new PostScript.Operator("dup")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes the same reference twice, so a composite object is shared, not copied.
                PostScript.PSObject obj = ctx.pop();
                ctx.push(obj);
                ctx.push(obj);
            }
        });

        // Turns tracing of parsed tokens on or off
        systemDict.put("echo", new PostScript.Operator("echo")
        {
            // Sets the trace flag. parseToken prints tokens only while the exec stack is empty, so
            // only top-level tokens are echoed.
            public void run(PostScript.Context ctx)
            {
                ctx.script.trace = ctx.popBoolean();
            }
        });

        systemDict.put("end", new PostScript.Operator("end")
        {
            public void run(PostScript.Context ctx)
            {
                // Pops from the dictionary stack, not the operand stack, so the operand checkpoint
                // does not cover it. Once that stack is empty, ObjectStack raises
                // dictstackunderflow.
                ctx.script.dictStack.pop();
            }
        });

        systemDict.put("eq", new PostScript.Operator("eq")
        {
            public void run(PostScript.Context ctx)
            {
                // Relies on Java equals. Numbers compare by value, so 1 and 1.0 are equal; names
                // compare by text and strings by content; arrays and dictionaries match only the
                // same object.
                ctx.push(ctx.pop().equals(ctx.pop()));
            }
        });

        // Starts empty; its handlers are added at the end of init. executeObject looks up a
        // handler here by error type.
        systemDict.put("errordict", new PostScript.PSDict());

        systemDict.put("exch", new PostScript.Operator("exch")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject obj2 = ctx.pop();
                PostScript.PSObject obj1 = ctx.pop();
                ctx.push(obj2);
                ctx.push(obj1);
            }
        });

        systemDict.put("exec", new PostScript.Operator("exec")
        {
            public void run(PostScript.Context ctx)
            {
                // A literal object is just pushed back by executeObject, while an executable one
                // is run.
                ctx.execute(ctx.pop());
            }
        });

        systemDict.put("execstack", new PostScript.Operator("execstack")
        {
            public void run(PostScript.Context ctx)
            {
                // Each Context on the exec stack contributes its file, bottom first. dest must be
                // long enough, and a subarray of the used length is pushed.
                PostScript.PSArray dest = ctx.popArray();
                if (ctx.script.execStack.size() > dest.size()) {
                    throw new PostScript.PostScriptException("rangecheck");
                }
                for (int i=0;i<ctx.script.execStack.size();i++) {
                    dest.set(i, ((PostScript.Context)ctx.script.execStack.getFromBottom(i)).file);
                }
                ctx.push(dest.subArray(0, ctx.script.execStack.size()));
            }
        });

        systemDict.put("executeonly", new PostScript.Operator("executeonly")
        {
            public void run(PostScript.Context ctx)
            {
                // Changes the access level on the object itself. Levels rise from WRITABLE 0
                // through READABLE 1 and EXECUTABLE 2 to NOACCESS 3, and each check fails when the
                // level is above its limit, so after executeonly both reads and writes raise
                // invalidaccess.
                PostScript.AccessControlled obj = ctx.popAccessControlled();
                obj.setAccess(PostScript.AccessControlled.EXECUTABLE);
                ctx.push(obj);
            }
        });

        systemDict.put("exit", new PostScript.Operator("exit")
        {
            public void run(PostScript.Context ctx)
            {
                // ExitException is caught by for, forall, loop and repeat. It is not a
                // PostScriptException, so it bypasses errordict. If no loop catches it,
                // PostScript.parse turns it into invalidexit.
                throw new PostScript.ExitException();
            }
        });

        systemDict.put("exp", new PostScript.Operator("exp")
        {
            public void run(PostScript.Context ctx)
            {
                double n2 = ctx.popNumber(); // "exponent"
                double n1 = ctx.popNumber(); // "base"
                // Math.pow of a negative base with a fractional exponent is NaN, which PSReal
                // rejects with unknownresult: -8 0.5 exp raises it.
                ctx.push(Math.pow(n1, n2));
            }
        });
        
        // true and false are operators, not stored booleans, so each use pushes a new PSBoolean,
        // and bind replaces these names in procedures.
        systemDict.put("false", new PostScript.Operator("false")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(false);
            }
        });
        systemDict.put("findresource", new PostScript.Operator("findresource")
        {
            public void run(PostScript.Context ctx)
            {
                // The category is on top and is popped before the key.
                String category = ctx.popName().get();
                String key = ctx.popName().get();
                PostScript.PSObject o = ctx.script.lookupResource(category, key);
                if (o == null) {
                    // Asks each extension in registration order and takes the first non-null
                    // result. Results found this way are not stored in the registry, so each
                    // lookup asks again.
                    Iterator ei = ctx.script.extensions.iterator();
                    while (ei.hasNext()) {
                        if ((o=((PostScript.Extension)ei.next()).findResource(category, key, ctx))!=null) {
                            ctx.push(o);
                            return;
                        }
                    }
                    throw new PostScript.PostScriptException("undefinedresources", category+"/"+key);
                } else {
                    ctx.push(o);
                }
            }
        });

        systemDict.put("floor", new PostScript.Operator("floor")
        {
            public void run(PostScript.Context ctx)
            {
                // The floor is cast to int: -2.5 gives -3.
                ctx.push((int)Math.floor(ctx.popNumber()));
            }
        });
        
        systemDict.put("for", new PostScript.Operator("for")
        {
            public void run(PostScript.Context ctx)
            {
                // Operands come off in reverse order: procedure, limit, increment, initial.
                PostScript.PSArray proc = ctx.popArray();
                double limit = ctx.popNumber();
                double increment = ctx.popNumber();
                double initial = ctx.popNumber();

                // Invalid increment of "0"
                if (increment == 0d) {
                    throw new PostScript.PostScriptException("typecheck", "increment=0");
                }
                // The counter is pushed as an integer when both initial and increment have
                // integral values, and as a real otherwise. So 1 2 6 gives 1 3 5, and 0 0.5 1
                // gives 0.0 0.5 1.0.
                boolean integer = (initial==(int)initial && increment==(int)increment);
                // The sign of the increment sets the direction, and the limit is inclusive. The
                // counter is a double, so real steps can accumulate rounding.
                for (double i=initial;increment>0 ? i<=limit : i>=limit;i+=increment) {
                    try {
                        if (integer) {
                            ctx.push((int)i);
                        } else {
                            ctx.push(i);
                        }
                        
                        // popArray only checks the type. A literal array reaches executeObject and
                        // is pushed rather than run.
                        ctx.script.executeObject(proc, ctx);
                    } catch (PostScript.ExitException e) {
                        break;
                    }
                }
            }
        });

        systemDict.put("forall", new PostScript.Operator("forall")
        {
            public void run(PostScript.Context ctx)
            {
                // The container sits below the procedure, so its type is read at depth 1 before
                // anything is popped.
                String ptype = ctx.peekType(1);
                if (ptype=="arraytype") {
                    PostScript.PSArray proc = ctx.popArray();
                    PostScript.PSArray list = ctx.popArray();
                    // Each element is pushed in turn before the procedure runs. exit ends the loop
                    // early without an error.
                    for (int i=0;i<list.size();i++) {
                        try {
                            ctx.push(list.get(i));
                            ctx.script.executeObject(proc, ctx);
                        } catch (PostScript.ExitException e) {
                            break;
                        }
                    }
                } else if (ptype=="dicttype") {
                    PostScript.PSArray proc = ctx.popArray();
                    PostScript.PSDict list = ctx.popDict();
                    for (Iterator i=list.keySet().iterator();i.hasNext();) {
                        try {
                            String key = (String)i.next();
                            // Each key is pushed as a new literal name, followed by its value, in
                            // the order keySet returns the keys.
                            ctx.push(new PostScript.PSName(key));
                            ctx.push(list.get(key));
                            ctx.script.executeObject(proc, ctx);
                        } catch (PostScript.ExitException e) {
                            break;
                        }
                    }
                } else if (ptype=="stringtype") {
                    PostScript.PSArray proc = ctx.popArray();
                    PostScript.PSString list = ctx.popString();
                    for (int i=0;i<list.length();i++) {
                        try {
                            // Each byte of the string is pushed as an integer through get.
                            ctx.push(list.get(i));
                            ctx.script.executeObject(proc, ctx);
                        } catch (PostScript.ExitException e) {
                            break;
                        }
                    }
                } else {
                    throw new PostScript.PostScriptException("typecheck", ptype+"!=[arraytype|dicttype|stringtype]");
                }
            }
        });

        systemDict.put("ge", new PostScript.Operator("ge")
        {
            public void run(PostScript.Context ctx)
            {
                // Only numbers are compared; integers and reals mix freely, since both are read as
                // doubles. gt, le and lt follow the same pattern.
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1>=n2);
            }
        });


        systemDict.put("get", new PostScript.Operator("get")
        {
            public void run(PostScript.Context ctx)
            {
                // The key is on top and the container below it. String and array keys must be
                // PSInt, and dictionary keys must be PSName. Indexes outside the range raise
                // rangecheck.
                PostScript.PSObject key = ctx.pop();
                PostScript.PSObject input = ctx.pop();
                if (input instanceof PostScript.PSString) {
                    PostScript.PSString str = (PostScript.PSString)input;
                    ctx.push(str.get(((PostScript.PSInt)key).intValue()));
                } else if (input instanceof PostScript.PSDict) {
                    PostScript.PSDict dict = (PostScript.PSDict)input;
                    ctx.push(dict.get((PostScript.PSName)key));
                } else if (input instanceof PostScript.PSArray) {
                    PostScript.PSArray array = (PostScript.PSArray)input;
                    ctx.push(array.get(((PostScript.PSInt)key).intValue()));
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });

        systemDict.put("getinterval", new PostScript.Operator("getinterval")
        {
            public void run(PostScript.Context ctx)
            {
                // The count is popped before the offset. subArray and substring both take an index
                // and a length: [a b c d] 1 2 getinterval gives [b c]. A subarray shares storage
                // with its source, so writes through it show in the original.
                int olen = ctx.popInt();
                int off = ctx.popInt();

                PostScript.PSObject input = ctx.pop();
                if (input instanceof PostScript.PSArray) {
                    PostScript.PSArray array = (PostScript.PSArray)input;
                    ctx.push(array.subArray(off, olen));
                } else if (input instanceof PostScript.PSString) {
                    PostScript.PSString str = (PostScript.PSString)input;
                    ctx.push(str.substring(off, olen));
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });

        // Not pushed on the dictionary stack, so names defined here are found only through
        // explicit get or begin.
        systemDict.put("globaldict", new PostScript.PSDict());

        systemDict.put("gt", new PostScript.Operator("gt")
        {
            public void run(PostScript.Context ctx)
            {
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1>n2);
            }
        });

        // Passes the last error on as a PostScriptFailure
        systemDict.put("handleerror", new PostScript.Operator("handleerror")
        {
            // When no exception is stored under javaexception, the PostScriptFailure constructor
            // accepts the null and carries a null message.
            public void run(PostScript.Context ctx)
            {
                PostScript.PSDict errdict = (PostScript.PSDict)ctx.getSystemDict().get("$error");
                PostScript.PostScriptException e = (PostScript.PostScriptException)(errdict.entries.get("javaexception"));
                throw new PostScript.PostScriptFailure(e);
            }
        });

                
        systemDict.put("idiv", new PostScript.Operator("idiv")
        {
            public void run(PostScript.Context ctx)
            {
                // Java integer division truncates toward zero, so -7 2 idiv gives -3. A zero
                // divisor raises undefinedresult before dividing.
                int i2 = ctx.popInt();
                int i1 = ctx.popInt();
                if (i2 == 0) {
                    throw new PostScript.PostScriptException("undefinedresult", "div by 0");
                }
                ctx.push(i1/i2);
            }
        });

        systemDict.put("if", new PostScript.Operator("if")
        {
            public void run(PostScript.Context ctx)
            {
                // The body may be any object: executeObject runs it if it is executable and
                // otherwise pushes it. A non-boolean condition raises typecheck, and the
                // checkpoint restores both operands.
                PostScript.PSObject obj = ctx.pop();
                boolean cond = ctx.popBoolean();
                if (cond) {
                    ctx.script.executeObject(obj, ctx);
                }
            }
        });

        systemDict.put("ifelse", new PostScript.Operator("ifelse")
        {
            public void run(PostScript.Context ctx)
            {
                // Unlike if, both branches must be arrays. The false branch is on top, so it is
                // popped first.
                PostScript.PSObject proc2 = ctx.popArray();
                PostScript.PSObject proc1 = ctx.popArray();
                boolean cond = ctx.popBoolean();
                if (cond) {
                    ctx.script.executeObject(proc1, ctx);
                } else {
                    ctx.script.executeObject(proc2, ctx);
                }
            }
        });

        systemDict.put("index", new PostScript.Operator("index")
        {
            public void run(PostScript.Context ctx)
            {
                // Counts from the top, so 0 index duplicates the top: a b c 2 index pushes a. A
                // negative or too-large index raises stackunderflow.
                int n = ctx.popInt();
                ctx.push(ctx.peek(n));
            }
        });

        systemDict.put("internaldict", new PostScript.Operator("internaldict")
        {
            public void run(PostScript.Context ctx)
            {
                // Any other integer raises invalidaccess. On success, each call pushes a new empty
                // dictionary, not the interpreter's internalDict field.
                int i = ctx.popInt();
                if (i != 1183615869) {
                    throw new PostScript.PostScriptException("invalidaccess", "internaldict argument not 1183615869");
                }
                ctx.push(new PostScript.PSDict());
            }
        });

        systemDict.put("known", new PostScript.Operator("known")
        {
            public void run(PostScript.Context ctx)
            {
                // The name is on top and the dictionary below. An entry counts as known when get
                // returns non-null.
                PostScript.PSName name = ctx.popName();
                PostScript.PSDict dict = ctx.popDict();
                ctx.push(dict.get(name)!=null);
            }
        });
        
        systemDict.put("languagelevel", new PostScript.Operator("languagelevel")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(2);
            }
        });

        systemDict.put("le", new PostScript.Operator("le")
        {
            public void run(PostScript.Context ctx)
            {
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1<=n2);
            }
        });

        systemDict.put("length", new PostScript.Operator("length")
        {
            public void run(PostScript.Context ctx)
            {
                // Dictionaries report their entry count and names report the length of their text.
                // Other types raise typecheck.
                PostScript.PSObject obj = ctx.pop();
                if (obj instanceof PostScript.PSArray) {
                    ctx.push(((PostScript.PSArray)obj).size());
                } else if (obj instanceof PostScript.PSDict) {
                    ctx.push(((PostScript.PSDict)obj).size());
                } else if (obj instanceof PostScript.PSString) {
                    ctx.push(((PostScript.PSString)obj).length());
                } else if (obj instanceof PostScript.PSName) {
                    ctx.push(((PostScript.PSName)obj).get().length());
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });

        systemDict.put("ln", new PostScript.Operator("ln")
        {
            public void run(PostScript.Context ctx)
            {
                // Zero gives negative infinity and negative arguments give NaN; PSReal rejects
                // both with unknownresult.
                ctx.push(Math.log(ctx.popNumber()));
            }
        });

        systemDict.put("load", new PostScript.Operator("load")
        {
            public void run(PostScript.Context ctx)
            {
                // Walks the dictionary stack from the top, as findDict does, but pushes the value
                // without executing it.
                PostScript.PSName key = ctx.popName();
                for (int i=0;i<ctx.script.dictStack.size();i++) {
                    PostScript.PSDict d = (PostScript.PSDict)ctx.script.dictStack.peek(i);
                    if (d != null) {
                        PostScript.PSObject o = d.get(key);
                        if (o != null) {
                            ctx.push(o);
                            return;
                        }
                    }
                }
                // Unlike executing an undefined name, this raises undefined with no detail text.
                throw new PostScript.PostScriptException("undefined");
            }
        });

        systemDict.put("log", new PostScript.Operator("log")
        {
            public void run(PostScript.Context ctx)
            {
                double r = ctx.popNumber();
                // Base-10 logarithm, computed as the ratio of natural logarithms, so 100 log gives
                // 2.
                ctx.push(Math.log(r)/Math.log(10d));
            }
        });

        systemDict.put("loop", new PostScript.Operator("loop")
        {
            public void run(PostScript.Context ctx)
            {
                // Runs the procedure until it throws. Only ExitException ends the loop quietly;
                // any other exception ends it and propagates.
                PostScript.PSArray proc = ctx.popArray();
                for (;;) {
                    try {
                        ctx.script.executeObject(proc, ctx);
                    } catch (PostScript.ExitException e) {
                        break;
                    }
                }
            }
        });

        systemDict.put("lt", new PostScript.Operator("lt")
        {
            public void run(PostScript.Context ctx)
            {
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1<n2);
            }
        });

        systemDict.put("mark", new PostScript.Operator("mark")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(PostScript.MARK);
            }
        });

        systemDict.put("maxlength", new PostScript.Operator("maxlength")
        {
            public void run(PostScript.Context ctx)
            {
                // Because dict ignores its size argument, this reports the current number of
                // entries rather than a capacity.
                ctx.push(ctx.popDict().size());
            }
        });
        
        systemDict.put("mod", new PostScript.Operator("mod")
        {
            public void run(PostScript.Context ctx)
            {
                int n2 = ctx.popInt();
                int n1 = ctx.popInt();
                // The Java remainder takes the sign of the dividend: -7 3 mod gives -1. Both
                // operands must be PSInt.
                ctx.push(n1 % n2);
            }
        });

        systemDict.put("mul", new PostScript.Operator("mul")
        {
            public void run(PostScript.Context ctx)
            {
                // The product is always real, so 3 4 mul gives 12.0.
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1*n2);
            }
        });

        systemDict.put("ne", new PostScript.Operator("ne")
        {
            public void run(PostScript.Context ctx)
            {
                // Negates the same Java equals test that eq uses.
                ctx.push(!ctx.pop().equals(ctx.pop()));
            }
        });

        systemDict.put("neg", new PostScript.Operator("neg")
        {
            public void run(PostScript.Context ctx)
            {
                // Subtracting from 0d always gives a real, and turns 0 into 0.0 rather than -0.0.
                ctx.push(0d - ctx.popNumber());
            }
        });

        systemDict.put("noaccess", new PostScript.Operator("noaccess")
        {
            public void run(PostScript.Context ctx)
            {
                // After noaccess, every read or write check on the object raises invalidaccess,
                // but executeObject still runs it, because execution does not check access.
                PostScript.AccessControlled obj = ctx.popAccessControlled();
                obj.setAccess(PostScript.AccessControlled.NOACCESS);
                ctx.push(obj);
            }
        });

        systemDict.put("not", new PostScript.Operator("not")
        {
            public void run(PostScript.Context ctx)
            {
                // Booleans are negated. Anything else must be a PSInt and is complemented bitwise,
                // so 5 not gives -6.
                if (ctx.peekType(0)=="booleantype") {
                    ctx.push(!ctx.popBoolean());
                } else {
                    ctx.push(~ctx.popInt());
                }
            }
        });

        // Stored as a plain PSNull, not an operator. Executing the name null resolves to this
        // non-executable object, which is pushed.
        systemDict.put("null", new PostScript.PSNull());

        systemDict.put("or", new PostScript.Operator("or")
        {
            public void run(PostScript.Context ctx)
            {
                if (ctx.peekType(1)=="arraytype") {
                    PostScript.PSArray array2 = ctx.popArray();
                    PostScript.PSArray array1 = ctx.popArray();
                    int len = array1.size();
                    if (len > array2.size()) {
                        len = array2.size();
                    }
                    PostScript.PSArray result = new PostScript.PSArray(len);
                    for (int i=0;i<len;i++) {
                        PostScript.PSNumber i1 = (PostScript.PSNumber)array1.get(i);
                        PostScript.PSNumber i2 = (PostScript.PSNumber)array2.get(i);
                        result.set(i, new PostScript.PSInt(i1.intValue()|i2.intValue()));
                    }
                    ctx.push(result);
                } else if (ctx.peekType(1)=="booleantype") {
                    // Same dispatch as and: the operand at depth 1 picks the array, boolean or
                    // integer form.
                    ctx.push(ctx.popBoolean() | ctx.popBoolean());
                } else {
                    ctx.push(ctx.popInt() | ctx.popInt());
                }
            }
        });

        systemDict.put("pop", new PostScript.Operator("pop")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.pop();
            }
        });

        systemDict.put("print", new PostScript.Operator("print")
        {
            public void run(PostScript.Context ctx)
            {
                // Writes the string's raw bytes as text, with no parentheses and no line break.
                ctx.getOutputStream().print(ctx.popString().asString());
            }
        });
        

        systemDict.put("product", new PostScript.Operator("product")
        {
            public void run(PostScript.Context ctx)
            {
                // If either of the top two operands is real, the result is a real product.
                // Otherwise both must be PSInt, and the int product is pushed, wrapping on
                // overflow: 3 4 gives 12, while 3 4.0 gives 12.0.
                if (ctx.peekType(1)=="realtype" || ctx.peekType(0)=="realtype") {
                    ctx.push(ctx.popNumber()*ctx.popNumber());
                } else {
                    ctx.push(ctx.popInt()*ctx.popInt());
                }
            }
        });

        systemDict.put("pstack", new PostScript.Operator("pstack")
        {
            public void run(PostScript.Context ctx)
            {
                // Prints top first, one line per item, and leaves the stack unchanged.
                for (int i=0;i<ctx.script.operandStack.size();i++) {
                    ctx.getOutputStream().println(ctx.script.operandStack.peek(i));
                }
            }
        });
        

        systemDict.put("put", new PostScript.Operator("put")
        {
            public void run(PostScript.Context ctx)
            {
                // The value is on top, then the key, then the container.
                PostScript.PSObject val = ctx.pop();
                PostScript.PSObject key = ctx.pop();
                PostScript.PSObject container = ctx.pop();
                // Dictionary keys are cast to PSName, and array and string indexes to PSInt.
                // PSString.set stores the low byte of the value, so (abc) 0 65 put gives (Abc),
                // and 321 stores the same byte as 65.
                if (container instanceof PostScript.PSDict) {
                    ((PostScript.PSDict)container).put((PostScript.PSName)key, val);
                } else if (container instanceof PostScript.PSArray) {
                    ((PostScript.PSArray)container).set(((PostScript.PSInt)key).intValue(), val);
                } else if (container instanceof PostScript.PSString) {
                    ((PostScript.PSString)container).set(((PostScript.PSInt)key).intValue(), ((PostScript.PSInt)val).intValue());
                } else {
                    throw new PostScript.PostScriptException("typecheck", container.getType()+"!=[dicttype|arraytype|stringtype]");
                }
            }
        });

        systemDict.put("putinterval", new PostScript.Operator("putinterval")
        {
            public void run(PostScript.Context ctx)
            {
                // Pops the source, then the integer offset, then the destination.
                PostScript.PSObject src = ctx.pop();
                int off = ctx.popInt();
                PostScript.PSObject dest = ctx.pop();
                if (dest instanceof PostScript.PSString) {
                    // Bytes are written one at a time, each range-checked. If the source runs past
                    // the end, rangecheck is raised after the earlier bytes are already written,
                    // and those writes stay even though the operands are restored.
                    PostScript.PSString s = (PostScript.PSString)src;
                    for (int i=0;i<s.length();i++) {
                        ((PostScript.PSString)dest).set(off+i, s.get(i));
                    }
                } else if (dest instanceof PostScript.PSArray) {
                    PostScript.PSArray a = (PostScript.PSArray)dest;
                    // The array form copies only as many elements as fit. For a destination of
                    // length 5, offset 3 and a 4-element source, max is 2 and the last two source
                    // elements are not copied. An offset past the end makes max negative, so
                    // nothing is copied.
                    int max = Math.min(a.size()-off, ((PostScript.PSArray)src).size());
                    for (int i=0;i<max;i++) {
                        a.set(off+i, ((PostScript.PSArray)src).get(i));
                    }
                } else {
                    throw new PostScript.PostScriptException("typecheck");
                }
            }
        });
        
        systemDict.put("quit", new PostScript.Operator("quit")
        {
            public void run(PostScript.Context ctx)
            {
                // StopException is caught by PostScript.parse, which returns normally. On the way
                // out, the finally blocks in executeObject pop each exec stack entry.
                throw new PostScript.StopException();
            }
        });

        systemDict.put("rand", new PostScript.Operator("rand")
        {
            public void run(PostScript.Context ctx)
            {
                // Math.random lies in [0,1), so the result is a non-negative int below
                // Integer.MAX_VALUE.
                ctx.push((int)(Math.random()*Integer.MAX_VALUE));
            }
        });

        systemDict.put("rcheck", new PostScript.Operator("rcheck")
        {
            public void run(PostScript.Context ctx)
            {
                // The exception thrown by checkRead is caught inside this method, so it never
                // reaches executeObject or errordict; it only turns the result to false.
                PostScript.AccessControlled obj = ctx.popAccessControlled();
                boolean readable = true;
                try {
                    obj.checkRead();
                } catch (PostScript.PostScriptException e) {
                    readable = false;
                }
                ctx.push(readable);
            }
        });

        systemDict.put("readonly", new PostScript.Operator("readonly")
        {
            public void run(PostScript.Context ctx)
            {
                // READABLE passes read checks but fails write checks, so put, def into the
                // dictionary, and copy into the object raise invalidaccess.
                PostScript.AccessControlled obj = ctx.popAccessControlled();
                obj.setAccess(PostScript.AccessControlled.READABLE);
                ctx.push(obj);
            }
        });

        systemDict.put("readstring", new PostScript.Operator("readstring")
        {
            public void run(PostScript.Context ctx)
            {
                // The target string is on top and the file below it. Writing into the string needs
                // write access on it, and reading needs read access on the file.
                PostScript.PSString into = ctx.popString();
                PostScript.PSFile file = ctx.popFile();
                try {
                    InputStream in = file.getInputStream();
                    int len = into.length();
                    int n = 0;
                    while (n < len) {
                        int c = in.read();
                        if (c < 0) {
                            break;
                        }
                        into.set(n++, c);
                    }
                    // Stops at end of input. For a 4-byte string with 3 bytes left, this pushes
                    // the first 3 bytes and false; true is pushed only when the string was filled.
                    ctx.push(n < len ? into.substring(0, n) : into);
                    ctx.push(n == len);
                } catch(IOException e) {
                    throw new PostScript.PostScriptException("ioerror", e);
                }
            }
        });

        systemDict.put("realtime", new PostScript.Operator("realtime")
        {
            public void run(PostScript.Context ctx)
            {
                // The wall-clock time in milliseconds modulo 600000, so the value wraps every ten
                // minutes. usertime gives the same value.
                ctx.push((int)(System.currentTimeMillis()%600000));
            }
        });
        
        systemDict.put("repeat", new PostScript.Operator("repeat")
        {
            public void run(PostScript.Context ctx)
            {
                // The count is below the procedure. A zero or negative count runs the procedure no
                // times.
                PostScript.PSArray proc = ctx.popArray();
                int n = ctx.popInt();
                for (int i=0;i<n;i++) {
                    try {
                        ctx.script.executeObject(proc, ctx);
                    } catch (PostScript.ExitException e) {
                        break;
                    }
                }
            }
        });

        systemDict.put("resourcestatus", new PostScript.Operator("resourcestatus")
        {
            public void run(PostScript.Context ctx)
            {
                // Looks only in the interpreter's own registry. Unlike findresource, it does not
                // ask extensions, so a resource that only an extension provides reports false.
                PostScript.PSName category = ctx.popName();
                PostScript.PSName key = ctx.popName();
                PostScript.PSObject o = ctx.script.lookupResource(category.get(), key.get());
                if (o == null) {
                    ctx.push(false);
                } else {
                    ctx.push(0); // status
                    ctx.push(0); // size
                    ctx.push(true);
                }
            }
        });
 
        systemDict.put("restore", new PostScript.Operator("restore")
        {
            public void run(PostScript.Context ctx)
            {
                ((PostScript.SavedState)ctx.pop()).restore(ctx);
            }
        });

        // Fixed values: languagelevel pushes 2, revision pushes 0, and version pushes the string
        // (2015.3).
        systemDict.put("revision", new PostScript.Operator("revision")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(0);
            }
        });

        systemDict.put("roll", new PostScript.Operator("roll")
        {
            public void run(PostScript.Context ctx)
            {
                // The shift amount is on top and the item count below it.
                int j = ctx.popInt();
                int n = ctx.popInt();
                // A negative count raises rangecheck. A zero count returns early, which also keeps
                // the modulo below from dividing by zero.
                if (n < 0) {
                    throw new PostScript.PostScriptException("rangecheck");
                }
                if (n == 0) {
                    return;
                }
                PostScript.PSObject[] items = new PostScript.PSObject[n];
                for (int i=n-1;i>=0;i--) {
                    items[i] = ctx.pop();
                }
                // Normalises any shift into 0..n-1: for n=3, j=-1 becomes 2.
                j = ((j % n) + n) % n;
                for (int i=0;i<n;i++) {
                    // Worked example: a b c 3 1 roll leaves c a b, and a b c 3 -1 roll (j=2)
                    // leaves b c a.
                    ctx.push(items[(i - j + n) % n]);
                }
            }
        });

        systemDict.put("round", new PostScript.Operator("round")
        {
            public void run(PostScript.Context ctx)
            {
                // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2. The long result
                // is cast to int.
                ctx.push((int)Math.round(ctx.popNumber()));
            }
        });
        
        systemDict.put("rrand", new PostScript.Operator("rrand")
        {
            public void run(PostScript.Context ctx)
            {
            }
        });
        

        systemDict.put("save", new PostScript.Operator("save")
        {
            public void run(PostScript.Context ctx)
            {
                // Serialises the whole systemdict object graph into bytes, so anything reachable
                // from systemdict at this point is captured.
                PostScript.SavedState save = new PostScript.SavedState();
                save.save(ctx);
                ctx.push(save);
            }
        });

        systemDict.put("search", new PostScript.Operator("search")
        {
            public void run(PostScript.Context ctx)
            {
                // The pattern is on top and is popped before the source. The search is a plain
                // left-to-right scan for the first occurrence, and an empty pattern matches at 0.
                PostScript.PSString pattern = ctx.popString();
                PostScript.PSString source = ctx.popString();
                byte[] psb = source.asBytes();
                byte[] pb = pattern.asBytes();
                int off = -1;
                outer: for (int i=0;i+pb.length<=psb.length;i++) {
                    for (int k=0;k<pb.length;k++) {
                        if (psb[i+k] != pb[k]) {
                            continue outer;
                        }
                    }
                    off = i;
                    break;
                }
                if (off >= 0) {
                    // substring takes an index and a length. For (abcabc) and (ca), the match is
                    // at 2, so post is substring(4,2), which gives (bc); match is (ca); and pre is
                    // (ab). They are pushed post, match, pre, then true.
                    ctx.push(source.substring(off+pb.length, psb.length-off-pb.length));
                    ctx.push(source.substring(off, pb.length));
                    ctx.push(source.substring(0, off));
                    ctx.push(true);
                } else {
                    ctx.push(source);
                    ctx.push(false);
                }
            }
        });

        systemDict.put("serialnumber", new PostScript.Operator("serialnumber")
        {
            public void run(PostScript.Context ctx)
            {
                // Uses the interpreter object's hashCode, so the value is the same for every call
                // on one interpreter.
                ctx.push(new PostScript.PSInt(ctx.script.hashCode()));
            }
        });


        systemDict.put("sin", new PostScript.Operator("sin")
        {
            public void run(PostScript.Context ctx)
            {
                // The argument is in degrees, converted to radians before calling Math.sin. The
                // result is always real.
                double r = Math.PI*ctx.popNumber()/180d;
                ctx.push(Math.sin(r));
            }
        });

        systemDict.put("sqrt", new PostScript.Operator("sqrt")
        {
            public void run(PostScript.Context ctx)
            {
                // A negative argument gives NaN, which PSReal rejects with unknownresult.
                double r = ctx.popNumber();
                ctx.push(Math.sqrt(r));
            }
        });

        systemDict.put("srand", new PostScript.Operator("srand")
        {
            public void run(PostScript.Context ctx)
            {
                // The seed must be an integer, but it is discarded, so it does not affect rand.
                ctx.popInt();
            }
        });
        
        // Executed once, before the first program is run
        systemDict.put("start", new PostScript.Operator("start")
        {
            // createContext executes this once, the first time a context is created. Here it does
            // nothing.
            public void run(PostScript.Context ctx)
            {
            }
        });

        systemDict.put("stop", new PostScript.Operator("stop")
        {
            public void run(PostScript.Context ctx)
            {
                // PostScriptFailure is not a PostScriptException, so executeObject neither
                // restores the operand stack nor consults errordict for it. Only stopped catches
                // it; otherwise it escapes parse to the caller.
                throw new PostScript.PostScriptFailure("stop");
            }
        });

        systemDict.put("stopped", new PostScript.Operator("stopped")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes false when the object completes and true when a PostScriptFailure escapes
                // it. Because the errordict handlers route errors through handleerror, ordinary
                // errors count too. Objects pushed before the failure stay beneath true.
                PostScript.PSObject obj = ctx.pop();
                try {
                    ctx.script.executeObject(obj, ctx);
                    ctx.push(false);
                } catch (PostScript.PostScriptFailure e) {
                    ctx.push(true);
                }
            }
        });

        systemDict.put("store", new PostScript.Operator("store")
        {
            public void run(PostScript.Context ctx)
            {
                // Unlike def, this replaces the value in the topmost dictionary that already
                // defines the key, and falls back to the current dictionary only when no
                // dictionary does.
                PostScript.PSObject value = ctx.pop();
                PostScript.PSName key = ctx.popName();
                PostScript.PSDict dict = ctx.script.findDict(key);
                if (dict == null) {
                    dict = (PostScript.PSDict)ctx.script.dictStack.peek(0);
                }
                dict.put(key, value);
            }
        });

        systemDict.put("string", new PostScript.Operator("string")
        {
            public void run(PostScript.Context ctx)
            {
                // The new string holds len zero bytes. Its length is fixed, and copy or cvs can
                // only shrink the PSString's view of it.
                int len = ctx.popInt();
                byte b[] = new byte[len];
                ctx.push(new PostScript.PSString(b));
            }
        });

        systemDict.put("sub", new PostScript.Operator("sub")
        {
            public void run(PostScript.Context ctx)
            {
                // The difference is always real.
                double n2 = ctx.popNumber();
                double n1 = ctx.popNumber();
                ctx.push(n1-n2);
            }
        });

        systemDict.put("systemdict", new PostScript.Operator("systemdict")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes the interpreter's systemdict object itself. restore replaces that
                // object's entries, so a reference obtained here sees the restored contents.
                ctx.push(ctx.script.systemDict);
            }
        });



        systemDict.put("token", new PostScript.Operator("token")
        {
            public void run(PostScript.Context ctx)
            {
                // Parses from the string with the interpreter's shared procedure stack.
                PostScript.PSString str = ctx.popString();
                // parseToken pushes a finished procedure onto the operand stack itself instead of
                // returning it. So the result is detected by comparing the operand stack size, and
                // open procedures by comparing the procedure stack depth.
                int pStackSize = ctx.script.procedureStack.size();
                int oStackSize = ctx.script.operandStack.size();
                ByteBuffer tok;
                PdfTokenizer tokens = new PdfTokenizer(str.getInputStream(), 1);
                try {
                    while ((tok=tokens.readToken())!=null) {
                        PostScript.PSObject obj = ctx.script.parseToken(tok, ctx);
                        if (obj != null) {
                            ctx.push(obj);
                            break;
                        }
                    }
                    // If the string ends inside an open procedure, the procedure stack is left
                    // deeper than it started, which is reported as syntaxerror.
                    if (ctx.script.procedureStack.size()!=pStackSize) {
                        throw new PostScript.PostScriptException("syntaxerror");
                    }
                    if (ctx.script.operandStack.size()>oStackSize) {
                        PostScript.PSObject obj = ctx.pop();
                        // tell gives the tokenizer's position in the string. The remainder from
                        // there is pushed first, then the object, then true.
                        ctx.push(str.substring(tokens.tell(), str.length()-tokens.tell()));
                        ctx.push(obj);
                        ctx.push(true);
                    } else {
                        ctx.push(false);
                    }
                } catch (IOException e) {
                    throw new PostScript.PostScriptException("syntaxerror", e);
                } finally {
                    try {
                        // The tokenizer is closed even when an error is raised, and an IOException
                        // from close is ignored.
                        tokens.close();
                    } catch (IOException ioe) {}
                }
            }
        });
        
        systemDict.put("true", new PostScript.Operator("true")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(true);
            }
        });

        systemDict.put("truncate", new PostScript.Operator("truncate")
        {
            public void run(PostScript.Context ctx)
            {
                double d = ctx.popNumber();
                // Drops the fractional part toward zero and pushes an integer: -2.7 gives -2.
                ctx.push((int)(d>0 ? Math.floor(d) : Math.ceil(d)));
            }
        });

        systemDict.put("type", new PostScript.Operator("type")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSObject obj = ctx.pop();
                // Pushes the type as a new literal name, such as /integertype.
                ctx.push(new PostScript.PSName(obj.getType()));
            }
        });
        
        
        systemDict.put("undef", new PostScript.Operator("undef")
        {
            public void run(PostScript.Context ctx)
            {
                // The key is on top and the dictionary below. remove checks write access, so a
                // readonly dictionary raises invalidaccess.
                PostScript.PSName key = ctx.popName();
                ctx.popDict().remove(key);
            }
        });

        systemDict.put("undefineresource", new PostScript.Operator("undefineresource")
        {
            public void run(PostScript.Context ctx)
            {
                PostScript.PSName category = ctx.popName();
                PostScript.PSName key = ctx.popName();
                // Passing null makes defineResource remove the entry. It still creates an empty
                // map for a category that did not exist.
                ctx.script.defineResource(category, key, null);
            }
        });

        // The PostScript constructor pushes only systemdict, so userdict is not on the dictionary
        // stack. Without an explicit begin, top-level def writes into systemdict.
        systemDict.put("userdict", new PostScript.PSDict());

        systemDict.put("usertime", new PostScript.Operator("usertime")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push((int)(System.currentTimeMillis()%600000));
            }
        });
        
        systemDict.put("version", new PostScript.Operator("version")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.push(new PostScript.PSString(PDFObject.toBytes("2015.3")));
            }
        });

        systemDict.put("wcheck", new PostScript.Operator("wcheck")
        {
            public void run(PostScript.Context ctx)
            {
                // Like rcheck, this probes write access by catching the exception from checkWrite,
                // which never reaches errordict.
                PostScript.AccessControlled obj = ctx.popAccessControlled();
                boolean writable = true;
                try {
                    obj.checkWrite();
                } catch (PostScript.PostScriptException e) {
                    writable = false;
                }
                ctx.push(writable);
            }
        });

        systemDict.put("where", new PostScript.Operator("where")
        {
            public void run(PostScript.Context ctx)
            {
                // Pushes the dictionary and true when a dictionary on the stack defines the name,
                // or only false when none does.
                PostScript.PSName key = ctx.popName();
                PostScript.PSDict dict = ctx.script.findDict(key);
                if (dict == null) { 
                    ctx.push(false);
                } else {
                    ctx.push(dict);
                    ctx.push(true);
                }
            }
        });

        systemDict.put("xcheck", new PostScript.Operator("xcheck")
        {
            public void run(PostScript.Context ctx)
            {
                // Reports the executable flag only; access levels do not affect the result.
                PostScript.PSObject obj = ctx.pop();
                ctx.push(obj.isExecutable());
            }
        });

        systemDict.put("xor", new PostScript.Operator("xor")
        {
            public void run(PostScript.Context ctx)
            {
                // Same dispatch as and and or, with exclusive or applied to arrays, booleans or
                // integers.
                if (ctx.peekType(1)=="arraytype") {
                    PostScript.PSArray array2 = ctx.popArray();
                    PostScript.PSArray array1 = ctx.popArray();
                    int len = array1.size();
                    if (len > array2.size()) {
                        len = array2.size();
                    }
                    PostScript.PSArray result = new PostScript.PSArray(len);
                    for (int i=0;i<len;i++) {
                        PostScript.PSNumber i1 = (PostScript.PSNumber)array1.get(i);
                        PostScript.PSNumber i2 = (PostScript.PSNumber)array2.get(i);
                        result.set(i, new PostScript.PSInt(i1.intValue()^i2.intValue()));
                    }
                    ctx.push(result);
                } else if (ctx.peekType(1)=="booleantype") {
                    ctx.push(ctx.popBoolean() ^ ctx.popBoolean());
                } else {
                    ctx.push(ctx.popInt() ^ ctx.popInt());
                }
            }
        });

        // errordict is filled only after every operator is in systemdict, so handleerror already
        // exists to be copied in.
        PostScript.PSDict dict = (PostScript.PSDict)systemDict.get("errordict");

        systemDict.get("handleerror");
        // Puts the handleerror operator into errordict as well, as the same object that systemdict
        // holds.
        dict.put("handleerror", systemDict.get("handleerror"));

        // Each error handler passes the error on to handleerror
        dict.put("dictfull", new PostScript.Operator("dictfull")
        {
            // Every handler below runs handleerror by name, resolving it through the dictionary
            // stack at the time of the error, so a handleerror defined in a dictionary on top of
            // the stack takes over. Error types with no entry here, such as invalidaccess and
            // unknownresult, find no handler, so executeObject rethrows the PostScriptException
            // itself.
            public void run(PostScript.Context ctx)
            {
                // handleerror throws a PostScriptFailure, so this call never returns normally, and
                // the operand stack saved in $error as ostack stays as it was when the error was
                // caught.
                ctx.execute("handleerror");
            }
        });
        dict.put("dictstackoverflow", new PostScript.Operator("dictstackoverflow")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("dictstackunderflow", new PostScript.Operator("dictstackunderflow")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("errorstackoverflow", new PostScript.Operator("errorstackoverflow")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("invalidcontext", new PostScript.Operator("invalidcontext")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("invalidexit", new PostScript.Operator("invalidexit")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("ioerror", new PostScript.Operator("ioerror")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("limitcheck", new PostScript.Operator("limitcheck")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("rangecheck", new PostScript.Operator("rangecheck")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("stackoverflow", new PostScript.Operator("stackoverflow")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("stackunderflow", new PostScript.Operator("stackunderflow")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("syntaxerror", new PostScript.Operator("syntaxerror")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("typecheck", new PostScript.Operator("typecheck")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("undefined", new PostScript.Operator("undefined")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("undefinedresource", new PostScript.Operator("undefinedresource")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("undefinedresult", new PostScript.Operator("undefinedresult")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
        dict.put("unmatchedmark", new PostScript.Operator("unmatchedmark")
        {
            public void run(PostScript.Context ctx)
            {
                ctx.execute("handleerror");
            }
        });
    }
}
