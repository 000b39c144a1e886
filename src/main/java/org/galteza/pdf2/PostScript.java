package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.OrderedMap;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/*
 * A simple PostScript interpreter.
 */
class PostScript
{
    final ObjectStack dictStack, operandStack, execStack;
    final PSDict systemDict;
    private PrintStream outputStream = System.out;
    private final Map resources;
    final ArrayList procedureStack; // procedures currently being parsed, innermost last
    final ArrayList extensions = new ArrayList(5);
    boolean trace;
    final PSDict internalDict = new PSDict();
    private boolean started;

    PostScript()
    {
        procedureStack = new ArrayList(10);
        systemDict = new SystemDict(this);
        execStack = new ObjectStack("execstack");
        dictStack = new ObjectStack("dictstack");
        operandStack = new ObjectStack("stack");
        dictStack.push(systemDict);
        resources = new OrderedMap();
        trace = PDF.hasProperty("PostScriptToken");
        addExtension(CORE_EXTENSION);
    }

    void addExtension(Extension e)
    {
        if (!extensions.contains(e)) {
            extensions.add(e);
            e.init(new Context(this, null, null));
        }   
    }

    public void setOutputStream(PrintStream ps)
    {
        outputStream = ps;
    }

    Context createContext(InputStream in)
    {
        Context ctx = new Context(this, new PSFile(in), new PSNull());
        ctx.setOutputStream(outputStream);
        if (!started) {
            started = true;
            executeObject(systemDict.get("start"), ctx);
        }
        return ctx;
    }

    /**
     * Take a PostScript program provided in a string, parse it, execute it,
     * and return the Context it was run in.
     */
    public Context parse(String str)
    {
        return parse(BackedInputStream.getInstance(str));
    }

    /**
     * Take a PostScript program provided in an InputStream, parse it, execute it,
     * and return the Context it was run in.
     */
    public Context parse(InputStream in)
    {
        Context ctx = createContext(in);
        try {
            run(ctx);
        } catch (StopException e) {
            // Ok
        } catch (ExitException e) {
            // No loop was there to leave
            throw new PostScriptException("invalidexit");
        }
        return ctx;
    }

    /**
     * Read the tokens from the file of the context and execute each
     * object parsed from them.
     */
    private void run(Context ctx)
    { 
        InputStream in = ctx.file.getInputStream();
        PdfTokenizer tokens;
        if (in instanceof SeekableInputStream) {
            tokens = new PdfTokenizer((SeekableInputStream)in, 1);
        } else {
            tokens = new PdfTokenizer(new SemiSeekableInputStream(in), 1);
        }
        try {
            ByteBuffer tok;
            while ((tok = tokens.readToken()) != null) {
                PSObject obj = parseToken(tok, ctx);
                if (obj != null) {
                    executeObject(obj, ctx);
                }
            }
        } catch (IOException e) {
            throw new PostScriptException("ioerror", e);
        }
    }

    PSObject parseToken(ByteBuffer tok, Context ctx)
    {
        boolean trace = this.trace && execStack.size()==0;
        if (trace) {
            System.out.print(tok+" ");
        }
        char c0 = tok.charAt(0);
        if (c0 == '%') {
            Iterator it = extensions.iterator();
            while (it.hasNext()) {
                if (((Extension)it.next()).handleComment(tok.toString(), ctx)) {
                    break;
                }
            }
            if (trace) {
                System.out.println();
            }
            return null;
        }
        
        if (tok.equals("{")) {
            procedureStack.add(new ArrayList());
            return null;
        } else if (tok.equals("}")) {
            if (procedureStack.size()==0) {
                throw new PostScriptException("syntaxerror", "extra '}'");
            }
            List list = (List)procedureStack.remove(procedureStack.size()-1);
            PSArray array = new PSArray(list.size());
            for (int i=0;i<list.size();i++) {
                array.set(i, (PSObject)list.get(i));
            }
            array.setExecutable(true);
            if (procedureStack.size()>0) {
                ((List)procedureStack.get(procedureStack.size()-1)).add(array);
            } else {
                operandStack.push(array);
            }
            return null;
        }
        PSObject obj = null;
        if (c0 == '/') {
            // A PSName
            obj = new PSName(tok.toString().substring(1));
        } else if (c0 == '(' && tok.charAt(tok.length()-1) == ')') {
            // A string
            byte[] buf = new byte[tok.length()-2];
            for (int i=0;i<buf.length;i++) {
                buf[i] = (byte)tok.charAt(i+1);
            }
            obj = new PSString(buf);
        } else if (c0 == '<' && tok.charAt(tok.length()-1) == '>') {
            if (tok.length() > 4 && tok.charAt(1)=='-' && tok.charAt(tok.length()-2)=='-') {
                // An Ascii85 string
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                Ascii85InputStream in = new Ascii85InputStream(tok.substring(2, tok.length()-2).getBackedInputStream());
                try {
                    PDFObject.copyStream(in, bout);
                } catch (IOException e) {
                    throw new PostScriptException("ioerror", e);
                }
                obj = new PSString(bout.toByteArray());
            } else {
                // A hex string
                byte[] buf = new byte[(tok.length()-2)/2]; // e.g. <0102> is 2 bytes
                for (int i=0;i<buf.length;i++) {
                    buf[i] = (byte)((PDFObject.hexDigitValue(tok.charAt(i*2+1))<<4)+PDFObject.hexDigitValue(tok.charAt(i*2+2)));
                }
                obj = new PSString(buf);
            }
        } else if ((c0>='0' && c0<='9') ||
                   (((c0=='+' || c0=='-' || c0=='.') && tok.charAt(1)>='0' && tok.charAt(1)<='9')) ||
                   (c0=='-' && tok.charAt(1)=='.' && tok.charAt(2)>='0' && tok.charAt(2)<='9')) {
            int i = tok.indexOf('#'); // e.g. 2#001010101
            if (i > 0) {
                String text = tok.toString();
                int radix = Integer.parseInt(text.substring(0, i));
                obj = new PSInt(Integer.parseInt(text.substring(i+1), radix));
            } else if (tok.indexOf('.')<0 && tok.indexOf('e')<0 && tok.indexOf('E')<0) {
                obj = new PSInt(tok.parseInt());
            } else {
                obj = new PSReal(tok.parseDouble());
            }
        } else {
            obj = new PSName(tok.toString());
            obj.setExecutable(true);
        }
        if (procedureStack.size()>0) {
            ((List)procedureStack.get(procedureStack.size()-1)).add(obj);
        } else {
            return obj;
        }
        return null;
    }

    /**
     * Execute a PSObject. Operators are run, executable names are resolved
     * and the result executed, and executable arrays, strings and files are
     * run. Anything else is pushed onto the operand stack.
     *
     * @throws PostScriptException (Java) when a PS exception occurs that has
     * no handler in errordict
     */
    void executeObject(PSObject obj, Context ctx)
    {
        try {
            if (obj instanceof Operator && obj.isExecutable()) {
                int checkpoint = operandStack.size();
                try {
                    operandStack.setCheckpoint();
                    ((Operator)obj).run(ctx);
                    operandStack.clearCheckpoint();
                } catch (PostScriptException e) {
                    e.command = obj;
                    operandStack.checkpoint = checkpoint;
                    operandStack.restoreCheckpoint();
                    throw e;
                }
            } else if (obj instanceof PSName && obj.isExecutable()) {
                PSObject target = resolve((PSName)obj);
                if (target == null) {
                    String n = obj.toString();
                    for (int i=0;i<n.length();i++) {
                        char c = n.charAt(i);
                        if (c < '!' || c > 0x80) {
                            n = n.substring(0, i--)+n.substring(i+2, n.length());
                        }
                    }
                    if (n.length() > 0) {
                        throw new PostScriptException("undefined", n);
                    }
                } else {
                    executeObject(target, ctx);
                }
            } else if (obj instanceof PSArray && obj.isExecutable()) {
                PSArray array = (PSArray)obj;
                Context ctx2 = new Context(this, ctx.file, array);
                execStack.push(ctx2);
                try {
                    for (int i=0;i<array.rawLength();i++) {
                        PSObject elem = array.rawGet(i);
                        if (elem instanceof PSArray) {
                            // Nested procedures are pushed, not executed
                            operandStack.push(elem);
                        } else {
                            executeObject(elem, ctx);
                        }
                    }
                } finally {
                    execStack.pop();
                }
            } else if (obj instanceof PSString && obj.isExecutable()) {
                Context ctx2 = new Context(this, new PSFile(((PSString)obj).getInputStream()), obj);
                execStack.push(ctx2);
                try {
                    run(ctx2);
                } finally {
                    execStack.pop();
                }
            } else if (obj instanceof PSFile && obj.isExecutable()) {
                Context ctx2 = new Context(this, (PSFile)obj, obj); 
                execStack.push(ctx2);
                try {
                    run(ctx2);
                } finally {
                    execStack.pop();
                }
            } else {
                operandStack.push(obj);
            }
        } catch (PostScriptException e) {
            e.context = ctx;
            String n = e.getType();
            PSDict errdict = (PSDict)systemDict.get("$error");
            PSDict errhand = (PSDict)systemDict.get("errordict");
            errdict.put("newerror", new PSBoolean(true));
            errdict.put("errorname", new PSName(n));
            errdict.put("ostack", operandStack.toArray());
            if (e.command != null) {
                errdict.put("command", e.command);
            }
            errdict.entries.put("javaexception", e);
            PSObject action = errhand.get(n);
            if (action == null) {
                throw e;
            }
            executeObject(action, ctx);
        }
    }

    PSObject lookupResource(String category, String name)
    {
        PSObject obj = null;
        Map d = (Map)resources.get(category);
        if (d != null) {
            obj = (PSObject)d.get(name);
        }
        return obj;
    }

    final Map copyCategory(String category)
    {
        Map d = (Map)resources.get(category);
        if (d != null) {
            Map r = new HashMap();
            r.putAll(d);
            Map history = new HashMap();
            for (Iterator i=r.entrySet().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                e.setValue(((PSObject)e.getValue()).deepCopy(history));
            }
            return r;
        } else {
            return null;
        }
    }

    final void defineResource(PSName category, PSName name, PSObject obj)
    {
        Map d = (Map)resources.get(category.get());
        if (d == null) {
            d = new HashMap();
            resources.put(category.get(), d);
        }
        if (obj == null) {
            d.remove(name.get());
        } else {
            d.put(name.get(), obj);
        }
    }


    PSObject resolve(PSName name)
    {
        PSDict dict = findDict(name);
        return dict==null ? null : dict.get(name);
    }

    final PSDict findDict(PSName name)
    {
        for (int i=0;i<dictStack.size();i++) {
            PSDict d = (PSDict)dictStack.peek(i);
            if (d.get(name) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * The operand stack, bottom first
     */
    public String toString()
    {
        return operandStack.toString();
    }

    /**
     * Command line test harness
     */
    public static void main(String args[]) throws Exception
    {
        InputStream in = System.in;

        try {
            PostScript ps = new PostScript();
            System.out.println(ps.parse(in));
            System.out.println(ps);
        } catch (PostScriptFailure e) {
            e.printStackTrace();
        }
    }

    public final static class Context
    {
        final PostScript script;
        final PSFile file;
        private final PSObject prefix;
        private PrintStream outputStream;

        /**
         * Construct a new PostScript "Context" reading from the specified file
         */
        Context(PostScript script, PSFile file, PSObject prefix)
        {
            this.script = script;
            this.file = file;
            this.prefix = prefix;
            outputStream = System.out;
        }

        /**
         * Parse and execute some code, then pop the top object off the
         * stack and return it
         */
        public PSObject parsepop(String code)
        {
            PSString obj = new PSString(PDFObject.toBytes(code));
            Context ctx = new Context(script, new PSFile(obj.getInputStream()), obj);
            script.run(ctx);
            return pop();
        }

        public void parse(String code)
        {
            PSString obj = new PSString(PDFObject.toBytes(code));
            Context ctx = new Context(script, new PSFile(obj.getInputStream()), obj);
            script.run(ctx);
        }
        public void parse(InputStream in)
        {
            PSFile obj = new PSFile(in);
            Context ctx = new Context(script, obj, obj);
            script.run(ctx);
        }

        /**
         * Lookup a resource by category and name
         */
        public PSObject getResource(String category, String name)
        {
            return script.lookupResource(category, name);
        }

        /**
         * Set the stream that output from operators such as <tt>print</tt>
         * is sent to
         */
        public void setOutputStream(PrintStream out)
        {
            outputStream = out;
        }

        /**
         * Return the current print stream
         */
        public PrintStream getOutputStream()
        {
            return outputStream;
        }

        /**
         * Get the systemdict dictionary
         */
        public PSDict getSystemDict()
        {
            return script.systemDict;
        }

        /**
         * Executes a PSObject (which will usually be a PSArray or a PSName).
         *
         * @throws PostScriptException (Java) when a PS exception occurs that
         * has no handler in errordict
         */
        public void execute(PSObject obj)
        {
            script.executeObject(obj, this);
        }

        /**
         * Look up the object with the specified name and execute it
         *
         * @throws PostScriptException of type <tt>undefined</tt> if no such object exists
         */
        public void execute(String f)
        {
            PSObject obj = script.resolve(new PSName(f));
            if (obj == null) {
                throw new PostScriptException("undefined", f);
            }
            execute(obj);
        }

        /**
         * Pop the top object off the stack, and return it
         */
        public final PSObject pop()
        {
            return (PSObject)script.operandStack.pop();
        }

        final AccessControlled popAccessControlled()
        {
            PSObject obj = pop();
            if (obj instanceof AccessControlled) {
                return (AccessControlled)obj;
            }
            throw new PostScriptException("typecheck", obj.getType());
        }

        /**
         * Pop the top object off the stack, require that it's a dictionary, and
         * return it as a PSDict
         */
        public final PSDict popDict()
        {
            PSObject obj = pop();
            if (obj instanceof PSDict) {
                return (PSDict)obj;
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=dicttype");
        }

        /**
         * Pop the top object off the stack, require that it's an array, and
         * return it as a PSArray
         */
        public final PSArray popArray()
        {
            PSObject obj = pop();
            if (obj instanceof PSArray) {
                return (PSArray)obj;
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=arraytype");
        }

        /**
         * Pop the top object off the stack, require that it's a file, and
         * return it as a PSFile
         */
        public final PSFile popFile()
        {
            PSObject obj = pop();
            if (obj instanceof PSFile) {
                return (PSFile)obj;
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=filetype");
        }

        /**
         * Pop the top object off the stack, require that it's a string, and
         * return it as a PSString
         */
        public final PSString popString()
        {
            PSObject obj = pop();
            if (obj instanceof PSString) {
                return (PSString)obj;
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=stringtype");
        }

        /**
         * Pop the top object off the stack, require that it's a PSName,
         * and return it
         */
        public final PSName popName()
        {
            PSObject obj = pop();
            if (obj instanceof PSName) {
                return (PSName)obj;
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=nametype");
        }

        /**
         * Pop the top object off the stack, and make sure it's a PSNumber
         */
        public final double popNumber()
        {
            PSObject obj = pop();
            if (obj instanceof PSNumber) {
                return ((PSNumber)obj).realValue();
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=numbertype");
        }

        /**
         * Pop the top object off the stack, and make sure it's a PSBoolean
         */
        public final boolean popBoolean()
        {
            PSObject obj = pop();
            if (obj instanceof PSBoolean) {
                return ((PSBoolean)obj).booleanValue();
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=booleantype");
        }

        /**
         * Pop the top object off the stack, and make sure it's a PSInt
         */
        public final int popInt()
        {
            PSObject obj = pop();
            if (obj instanceof PSInt) {
                return ((PSInt)obj).intValue();
            }
            throw new PostScriptException("typecheck", obj.getType()+"!=numbertype");
        }

        /**
         * Push an object onto the stack
         */
        public final void push(PSObject obj)
        {
            script.operandStack.push(obj);
        }

        /**
         * Push an <tt>PSInt</tt> onto the stack
         */
        public final void push(int intval)
        {
            push(new PSInt(intval));
        }

        /**
         * Push an <tt>PSReal</tt> onto the stack
         */
        public final void push(double doubleval)
        {
            push(new PSReal(doubleval));
        }

        /**
         * Push an <tt>PSBoolean</tt> onto the stack
         */
        public final void push(boolean boolval)
        {
            push(boolval ? new PSBoolean(true) : new PSBoolean(false));
        }

        /**
         * Peek at certain value on the stack
         */
        public final PSObject peek(int i)
        {
            return (PSObject)script.operandStack.peek(i);
        }

        /**
         * Peek at certain value on the stack and return its type
         */
        public final String peekType(int i)
        {
            return peek(i).getType();
        }

        /**
         * Signal a PostScript exception
         *
         * @param type the PostScript name of this exception
         */
        public final void raiseException(String type)
        {
            throw new PostScriptException(type);
        }

        /**
         * Signal a PostScript exception with a cause exception
         *
         * @param type the PostScript name of this exception
         * @param cause the cause of the exception
         */
        public final void raiseException(String type, Throwable cause)
        {
            throw new PostScriptException(type, cause);
        }

        /**
         * Signal a PostScript exception, with an additional detail message.
         *
         * @param type the PostScript name of this exception
         * @param detail detail for additional information
         */
        public final void raiseException(String type, String detail)
        {
            throw new PostScriptException(type, detail);
        }

    }

    /**
     * An extension to the interpreter, which may add operators, handle
     * comments and find resources
     */
    public abstract static class Extension implements Serializable
    {
        public void init(Context ctx)
        {
        }

        /**
         * Handle a comment. Return true if no further extensions should see it
         */
        boolean handleComment(String comment, Context ctx)
        {
            return false;
        }

        PSObject findResource(String category, String name, Context ctx)
        {
            return null;
        }
    }

    static class ObjectStack
    {
        private Object items[];
        private int size, checkpoint;
        private final String name;

        ObjectStack(String name)
        {
            this.name = name;
            items = new Object[10];
        }

        void push(Object o)
        {
            if (size == items.length) {
                Object[] newitems = new Object[items.length+(items.length>>1)];
                System.arraycopy(items, 0, newitems, 0, items.length);
                items = newitems;
            }
            items[size++] = o;
        }

        int size()
        {
            return size;
        }

        Object getFromBottom(int i)
        {
            if (i < 0 || i >= size) {
                throw new PostScriptException(name+"underflow");
            }
            return items[i];
        }

        Object peek(int i)
        {
            if (size-i <= 0 || i < 0) {
                throw new PostScriptException(name+"underflow");
            }
            return items[size-i-1];
        }

        Object pop()
        {
            if (size==0) {
                throw new PostScriptException(name+"underflow");
            }
            return items[--size];
        }

        void setCheckpoint()
        {
            checkpoint = size;
        }

        void restoreCheckpoint()
        {
            size = checkpoint;
            checkpoint = 0;
        }

        void clearCheckpoint()
        {
            if (checkpoint != 0) {
                for (int i=size;i<checkpoint;i++) {
                    items[i] = null;
                }
                checkpoint = 0;
            }
        }

        public String toString()
        {
            return toArray().toString();
        }

        PSArray toArray()
        {
            PSArray a = new PSArray(size);
            for (int i=0;i<size;i++) {
                a.set(i, (PSObject)items[i]);
            }
            return a;
        }
    }

    /**
     * Represents a PostScript 'mark'
     */
    static PSObject MARK = new PSObject() {
        public String toString()
        {
            return "<mark>";
        }

        public String getType()
        {
            return "marktype";
        }

        Object deepCopy(Map history)
        {
            return "<mark>";
        }
    };

    private static final Extension CORE_EXTENSION = new PostScriptCore();

    /**
     * The shared null object
     */
    static final PSNull NULL = new PSNull();

    /**
     * Thrown by the <code>quit</code> operator to end the script, and caught
     * by <code>parse</code>.
     */
    static class StopException extends RuntimeException
    {
    }

    /**
     * Thrown by the <code>exit</code> operator to leave a loop, and caught by
     * the looping operators.
     */
    static class ExitException extends RuntimeException
    {
    }

    /**
     * Thrown by the <code>stop</code> operator, or by <code>handleerror</code>
     * to pass on an unhandled <code>PostScriptException</code>. Caught by
     * <code>stopped</code>.
     */
    static class PostScriptFailure extends RuntimeException
    {
        private String message;

        /**
         * Construct a new <code>PostScriptFailure</code> with the specified message
         */
        public PostScriptFailure(String message)
        {
            this.message = message;
        }

        /**
         * Construct from a <code>PostScriptException</code>, copying its
         * message and stack trace
         */
        public PostScriptFailure(PostScriptException e)
        {
            if (e!=null) {
                message = e.getMessage();
                try {
                    setStackTrace(e.getStackTrace());
                } catch (Throwable t) {
                }
            }
        }

        /**
         * Return the Exception message
         */
        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Represents a PostScript-level error of a given type.
     */
    public static class PostScriptException extends RuntimeException
    {
        private final String type;
        private final String detail;
        private PSObject command;
        private Context context;

        public PostScriptException(String type, Throwable cause)
        {
            this(type, (String)null);
            try {
                initCause(cause);
            } catch (Throwable t) {
            }
        }

        public PostScriptException(String type)
        {
            this(type, (String)null);
        }

        public PostScriptException(String type, String detail)
        {
            this.type = type;
            this.detail = detail;
        }

        /**
         * Return the Exception message */
        public String getMessage()
        {
            String s = "PostScript: "+getType();
            if (command!=null) {
                s += " in "+command;
            }
            if (detail != null) {
                s+=" ("+detail+")";
            }
            return s;
        }

        /**
         * Get the type of the exception
         */
        public String getType()
        {
            return type;
        }

        /**
         * Get the context in which an exception was thrown. May
         * be <code>null</code>
         */
        public final Context getContext()
        {
            return context;
        }
    }
    /**
     * The base class for a PostScript object.
     *
     * <p>All <code>PSObjects</code> have an executable attribute,
     * which is false by default.</p>
     */
    public static abstract class PSObject implements Serializable
    {
        private boolean executable;

        /**
         * Returns the PostScript type name of this object, e.g. "integertype"
         *
         * @return the type name of this object
         */
        public abstract String getType();

        /**
         * Determine if this object is executable or not
         *
         * @return boolean representation of its executability
         */
        public boolean isExecutable()
        {
            return executable;
        }

        // access types are from the Adobe Postscript Language Reference
        public static final int WRITABLE=0;
        public static final int READABLE=1;
        public static final int EXECUTABLE=2;
        public static final int NOACCESS=3;

        void setExecutable(boolean ex)
        {
            executable = ex;
        }

        /**
         * Return a plain Java copy of this object.
         *
         * @param objhash Objects we've copied so far, and the objects they
         *        copy to.
         */
        Object deepCopy(Map objhash) 
        {
            return null;
        }
    }

    /**
     * Super class for PSNumbers
     */
    public static abstract class PSNumber extends PSObject implements Comparable
    {
        /**
         * Returns the integer equivalent of this number.
         */
        public abstract int intValue();

        /**
         * Returns the floating point equivalent of this number.
         */
        public abstract double realValue();

        /**
         * Returns true if two numbers represent exactly the same mathematical
         * value - e.g. "<code>1.0</code>" and "<code>1</code>" are equals
         */
        public boolean equals(Object o)
        {
            return (o instanceof PSNumber) ? realValue()==((PSNumber)o).realValue() : false;
        }

        /**
         * Compare this PostScript number to another.
         *
         */
        public int compareTo(Object o)
        {
            if (o instanceof PSNumber) {
                double t = realValue();
                double u = ((PSNumber)o).realValue();
                return t<u ? -1 : t>u ? 1 : 0;
            } else {
                throw new ClassCastException();
            }
        }
    }

    /**
     * This class represents a <code>PostScript</code> Integer Object.
     */
    public final static class PSInt extends PSNumber
    {
        private final int value;

        /**
         * Constructs a PostScript integer object with the supplied <code>int</code> value.
         */
        public PSInt(int value)
        {
            this.value = value;
        }

        /**
         * The String representation of this object should be such that it
         * matches the PostScript integer.
         *
         * @return The <code>String</code> representation of this PSInt object
         */
        public String toString()
        {
            return Integer.toString(value);
        }

        /**
         * Returns the integer value of this PSInt.
         */
        public int hashCode()
        {
            return value;
        }

        /**
         * @return the integer value associated with this object.  This is the object's value as defined in PostScript
         */
        public int intValue()
        {
            return value;
        }

        /**
         * @return the floating point value associated with this object.  This is the object's value as defined in PostScript
         */
        public double realValue()
        {
            return value;
        }

        /**
         * @return the PostScript type "integertype"
         */
        public String getType()
        {
            return "integertype";
        }

        Object deepCopy(Map objhash)
        {
            return new Integer(value);
        }
    }

    /**
     * This represents a PostScript Real object.
     */
    public final static class PSReal extends PSNumber
    {

        private final double value;

        /**
         * Constructs a PostScript floating point object with the supplied initial double value.
         * Throws the exception <code>unknownresult</code> if the value is NaN or infinite
         */
        public PSReal(double value)
        {
            if (value!=value || Double.isInfinite(value)) {
                throw new PostScriptException("unknownresult");
            }
            this.value = value;
        }

        /**
         * Returns the int value of this PSReal.
         */
        public int intValue()
        {
            return (int)value;
        }

        /**
         * Returns the String value of this PSReal, via {@link java.lang.Double#toString(double)}
         */
        public String toString()
        {
            return Double.toString(value);
        }

        /**
         * Returns the double value of this PSReal.
         */
        public double realValue()
        {
            return value;
        }

        /**
         * Returns a hash code for this <code>PSReal</code> object. The result is 
         * the same as the result of the expression:
         *
         * <pre>
         *   long v = Double.doubleToLongBits(realValue());
         *   return (int)(v|(v>>32));
         * </pre>
         * @return  a hash code value for this object.
         */
        public int hashCode()
        {
            long v = Double.doubleToLongBits(value);
            return (int)(v | (v>>32));
        }

        /**
         * @return the PostScript type "realtype"
         */
        public String getType()
        {
            return "realtype";
        }

        Object deepCopy(Map objhash)
        {
            return new Double(value);
        }
    }

    /**
     * This is a PostScript Boolean object.
     */
    public final static class PSBoolean extends PSObject
    {
        private final boolean value;

        /**
          * Constructs a PostScript boolean object with the supplied initial boolean value.
          *
          */
        public PSBoolean(boolean value)
        {
            this.value = value;
        }

        /**
         * Two Boolean objects <i>a</i> and <i>b</i> test equal if and only
         * if they're the same object
         *
         * @param obj Object to check equality
         *
         * @return <code>true</code> if this == obj, <code>false</code>
         * otherwise.
         */
        public boolean equals(Object obj)
        {
            return (obj==this);
        }

        /**
         * Returns the boolean value of this PSBoolean.
         *
         * @return field <code>value</code> is returned
         */
        public boolean booleanValue()
        {
            return value;
        }

        /**
         * Returns a hash code value for this PSBoolean.
         * @return 1 if the boolean value of this PSBoolean is
         * <code>true</code> and 0 if it's false.
         * @see #PSBoolean(boolean)
         */
        public int hashCode()
        {
            return value ? 1 : 0;
        }

        /**
         * @return A representation of this boolean.  The representation is equal to
         * the primitive boolean <code>value</code>
         */
        public String toString()
        {
            return (value ? "true" : "false");
        }

        /**
         * @return the PostScript type "booleantype"
         */
        public String getType()
        {
            return "booleantype";
        }

        Object deepCopy(Map objhash)
        {
            return value ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    public final static class PSName extends PSObject implements Comparable
    {
        private final String name;

        public PSName(String n)
        {
            name = n;
        }

        /**
         * Returns a hash code value for this PSName.
         *
         * @return The hashCode value of this <code>PSName</code>
         */
        public int hashCode()
        {
            return name.hashCode();
        }

        public boolean equals(Object obj)
        {
            return obj instanceof PSName ? name.equals(((PSName)obj).name) : name.equals(obj);
        }

        public int compareTo(Object obj)
        {
            if (obj instanceof PSName) {
                return name.compareTo(((PSName)obj).name);
            } else {
                throw new ClassCastException();
            }
        }

        public String toString()
        {
            return (isExecutable() ? name : "/"+name);
        }

        public String getType()
        {
            return "nametype";
        }

        public String get()
        {
            return name;
        }

        Object deepCopy(Map objhash)
        {
            return name;
        }
    }

    /**
     * This class represents a <code>PostScript</code> Array Object.
     */
    public final static class PSArray extends AccessControlled
    {
        private PSObject[] items;
        private int offset;
        private int length;

        private PSArray(PSObject[] items, int offset, int length)
        {
            this.items = items;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Constructs a PostScript <code>Array</code> Object with a length of length
         */
        public PSArray(int l)
        {
            items = new PSObject[l];
            length = l;
            for (int i=0;i<l;i++) {
                set(i, new PSNull());
            }
        }

        PSArray subArray(int index, int l)
        {
            if (index < 0 || l < 0 || index+l > length) {
                throw new PostScriptException("rangecheck");
            } else if (l == length) {
                return this;
            }             
            return new PSArray(items, offset+index, l);
        }

        private int rawLength()
        {
            return length;
        }

        PSObject rawGet(int i)
        {
            return items[offset+i];
        }

        /**
         * Get the value at a certain index in this <code>PSArray</code>.  This method
         * uses range checking.
         *
         * @param index - the position to get the object from, start counting from 0.
         *
         * @return the object at the <code>index</code>
         *
         * @throws PostScriptException if <code>index</code> is less than 0 or
         * greater or equal to the length of this <code>PSArray</code>.
         */
        public PSObject get(int index)
        {
            checkRead();
            if (index < 0 || index >= length) {
                throw new PostScriptException("rangecheck");
            }
            return items[offset+index];
        }

        /**
         * Returns the current length of this <code>PSArray</code>.
         *
         * @return the current length of this PSArray
         */
        public int size()
        {
            checkRead();
            return length;
        }

        /**
         * Sets an PSObject to a certain <code>index</code> of the PSArray.
         *
         * Like <code>get(int)</code>, this uses range checking.
         *
         * @param index the index to place the PSObject.
         * @param obj   the PSObject to be placed.
         *
         * @return the <code>PSObject</code> previously at the <code>index</code>
         *
         * @throws PostScriptException if <code>index</code> is less than 0 or
         * greater or equal to the length of this <code>PSArray</code>.
         */
        public PSObject set(int index, PSObject obj)
        {
            checkWrite();
            if (index < 0 || index >= length) {
                throw new PostScriptException("rangecheck");
            }
            PSObject olditem = items[offset+index];
            items[offset+index] = obj;
            return olditem;
        }

        /**
         * Returns this <code>PSArray</code>'s String representation, as a PostScript array.
         * i.e. returns [ PSObject(0) PSObject(1) ... PSObject(length) ]
         *
         * @return a <code>String</code> representation of this PSArray.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(isExecutable() ? "{" : "[");
            for (int i=0;i<length;i++) {
                sb.append(items[offset+i].toString());
                sb.append(i==length-1 ? "" : " ");
            }
            sb.append(isExecutable() ? "}" : "]");
            return sb.toString();
        }

        /**
         * @return the PostScript type "arraytype"
         */
        public String getType()
        {
            return "arraytype";
        }

        Object deepCopy(Map objhash)
        {
            List r = new ArrayList(length);
            for (int i=0;i<length;i++) {
                PSObject obj = items[offset+i];
                Object v = objhash.get(obj);
                if (v == null) {
                    objhash.put(obj, v=obj.deepCopy(objhash));
                }
                r.add(v);
            }
            return r;
        }
    }

    public static class PSDict extends AccessControlled
    {
        OrderedMap entries;
        PSDict()
        {
            entries = new OrderedMap();
        }

        public PSObject put(PSName key, PSObject obj)
        {
            return put(key.get(), obj);
        }

        public PSObject get(PSName key)
        {
            return get(key.get());
        }

        public PSObject remove(PSName key)
        {
            return remove(key.get());
        }

        public PSObject put(String key, PSObject obj)
        {
            checkWrite();
            return (PSObject)entries.put(key, obj);
        }

        public PSObject remove(String key)
        {
            checkWrite();
            return (PSObject)entries.remove(key);
        }

        /**
         * Get an entry without checking for read access
         */
        public PSObject getExternal(String key)
        {
            return (PSObject)entries.get(key);
        }
        public PSObject get(String key)
        {
            checkRead();
            return (PSObject)entries.get(key);
        }

        public Set keySet()
        {
            return entries.keySet();
        }

        public int size()
        {
            checkRead();
            return entries.size();
        }

        public Map get()
        {
            return entries;
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer("<<");
            Iterator it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                buf.append(e.getKey()+"="+e.getValue());
                if (it.hasNext()) {
                    buf.append(" ");
                }
            }
            buf.append(">>");
            return buf.toString();
        }

        public String getType()
        {
            return "dicttype";
        }

        Object deepCopy(Map objhash)
        {
            Map d = new OrderedMap();
            for (Iterator i=entries.entrySet().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                PSObject obj = (PSObject)e.getValue();
                Object v = objhash.get(obj);
                if (v == null) {
                    objhash.put(obj, v=obj.deepCopy(objhash));
                }
                d.put(e.getKey(), v);
            }
            return d;
        }
    }

    public static final class PSNull extends PSObject
    {
        public String toString()
        {
            return "<null>";
        }

        public String getType()
        {
            return "nulltype";
        }

        // Nulls copy to null
        Object deepCopy(Map objhash)
        {
            return null;
        }
    }

    // A serialized copy of systemdict, created by "save" and used by "restore"
    static class SavedState extends PSObject
    {
        private byte data[];

        void save(Context ctx)
        {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(ctx.script.systemDict);
                out.close();
                data = bout.toByteArray();
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }

        void restore(Context ctx)
        {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                PSDict dict = (PSDict)in.readObject();
                in.close();
                ctx.script.systemDict.entries = dict.entries;
            } catch (ClassNotFoundException e) {
                throw PDFObject.wrapException(e);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            data = null;
        }

        public String getType()
        {
            return "savetype";
        }

        Object deepCopy(Map objhash)
        {
            return "<save>";
        }
    }

    /**
     * A PostScript file object, which wraps an <code>InputStream</code>
     */
    public final static class PSFile extends AccessControlled
    {
        private final transient InputStream stream;

        public PSFile(InputStream stream)
        {
            this.stream = stream;
        }

        public InputStream getInputStream()
        {
            checkRead();
            return stream;
        }

        /**
         * Returns the PostScript type for <code>PSFile</code> objects.
         *
         * @return the PostScript type "filetype"
         */
        public String getType()
        {
            return "filetype";
        }

        Object deepCopy(Map objhash)
        {
            return "< file>";
        }
    }

    /**
     * This represents a <code>PSString</code> in PostScript.
     */
    public final static class PSString extends AccessControlled implements Comparable
    {
        private ByteBuffer buffer;

        PSString(ByteBuffer buffer) 
        {
            this.buffer = buffer;
        }

        public PSString(byte[] buffer) 
        {
            this.buffer = new ByteBuffer(buffer);
        }

        /**
         * Two PSStrings are equal if their contents are equal
         *
         * @param obj the object to compare to
         */
        public boolean equals(Object obj)
        {
            if (obj==this) {
                return true;
            }
            if (obj instanceof PSString) {
                checkRead();
                ((PSString)obj).checkRead();
                return buffer.equals(((PSString)obj).buffer);
            }
            return false;
        }

        public int compareTo(Object obj)
        {
            if (obj instanceof PSString) {
                checkRead();
                ((PSString)obj).checkRead();
                return buffer.compareTo(((PSString)obj).buffer);
            } else {
                throw new ClassCastException();
            }
        }

        /**
         * Parse the string as a real number and return it */
        double toDouble() 
        {
            return Double.parseDouble(buffer.toString());
        }

        // Return a substring of length l starting at index
        PSString substring(int index, int l)
        {
            if (index < 0 || l < 0 || index+l > length()) {
                throw new PostScriptException("rangecheck");
            } 
            return new PSString(buffer.substring(index, index+l));
        }

        public BackedInputStream getInputStream()
        {
            checkRead();
            return buffer.getBackedInputStream();
        }

        public BackedInputStream getInputStreamExternal()
        {
            return buffer.getBackedInputStream();
        }

        void copyFrom(PSString buf) 
        {
            buf.checkRead();
            copyFrom(buf.buffer);
        }

        void copyFrom(ByteBuffer buf) 
        {
            checkWrite();
            if (buffer.length() < buf.length()) {
                throw new PostScriptException("rangecheck", buf.length()+">"+length());
            }
            int buf2offset = buf.getUnderlyingOffset();
            byte[] buf2bytes = buf.getUnderlyingByteArray();
            int offset = buffer.getUnderlyingOffset();
            System.arraycopy(buf2bytes, buf2offset, buffer.getUnderlyingByteArray(), offset, buf.length());
            if (buf.length() != buffer.length()) {
                buffer = buffer.substring(0, buf.length());
            }
        }

        public int get(int offset)
        {
            checkRead();
            if (offset < 0 || offset >= buffer.length()) {
                throw new PostScriptException("rangecheck");
            }
            return buffer.charAt(offset);
        }

        public void set(int offset, int c)
        {
            checkWrite();
            if (offset < 0 || offset >= buffer.length()) {
                throw new PostScriptException("rangecheck");
            }
            int off = buffer.getUnderlyingOffset();
            buffer.getUnderlyingByteArray()[off+offset] = (byte)c; // safe even with substring()
        }

        public int length()
        {
            checkRead();
            return buffer.length();
        }

        String asString()
        {
            checkRead();
            return buffer.toString();
        }

        byte[] asBytes()
        {
            checkRead();
            return buffer.toByteArray();
        }

        /**
         * Return the string in the form (...), followed by "!" if it's executable.
         * This is NOT the same as calling asString().
         */
        public String toString()
        {
            return "("+buffer.toString()+")"+(isExecutable() ? "!" : "");
        }

        public String getType()
        {
            return "stringtype";
        }

        Object deepCopy(Map objhash)
        {
            return buffer.toByteArray();
        }
    }

    /* Base class for objects that have an access level */
    abstract static class AccessControlled extends PSObject
    {
        private int access;

        private AccessControlled()
        {
        }

        void checkWrite()
        {
            if (access > WRITABLE) {
                throw new PostScriptException("invalidaccess", "write: "+this);
            }
        }
        void checkRead()
        {
            if (access > READABLE) {
                throw new PostScriptException("invalidaccess", "read: "+this);
            }
        }
        void checkExecute()
        {
            if (access > EXECUTABLE) {
                throw new PostScriptException("invalidaccess", "execute: "+this);
            }
        }

        public void setAccess(int access)
        {
            this.access = access;
        }
    }

    /**
     * This represents a PostScript Operator object
     */
    public static abstract class Operator extends PSObject 
    {
        /**
         * The name of this operator, may be null
         */
        private final String name;

        /**
         * Constructs an executable <code>Operator</code> with the name <code>s</code>
         */
        public Operator(String s)
        {
            name = s;
            setExecutable(true);
        }

        /**
         * Returns a String representation of what class this is - which is always 'operatortype' for this class
         */
        public final String getType()
        {
            return "operatortype";
        }

        /**
         * Returns a String representation of the name of this Operator.
         * For a null name, the super class representation is returned.
         *
         * @return a <code>String</code> representation of the name of this <code>Operator</code>
         * @see java.lang.Object#toString()
         */
        public final String toString()
        {
            return name==null ? super.toString() : "--"+name+"--";
        }

        /**
         * Run this operator in the specified context. If a
         * <code>PostScriptException</code> is thrown, the operand stack is
         * restored to the size it had before this method was called.
         */
        public abstract void run(Context ctx);

    }
}
