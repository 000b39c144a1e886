/*
 * Splits the bytes of a SeekableInputStream into PDF tokens. The raw stream methods here pass
 * straight through to that source, so tokens and direct reads share one position. readToken skips
 * whitespace and then picks a branch by the first byte: brackets, dictionary delimiters, braces in
 * content mode 1, comments, hex strings, literal strings with escapes decoded, names, and other
 * byte runs that end at a delimiter. Character classes are tested against 256-bit tables held as
 * eight ints each. readNextToken drops comment tokens, and peekToken reads one token that way and
 * then seeks back.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;

/**
 * Opens a stream and presents a token at a time.
 * The tokenizer is only responsible for basic tokenization - it will
 * see ']' '[' '{' etc. as distinct tokens, and leave it to the parser to sort that out.
 *
 * @private
 */
final class PdfTokenizer extends SeekableInputStream {

    /**
     * Tokens that never vary are shared constants, returned without touching the scratch buffer.
     */
    private static final ByteBuffer OPEN_BRACKET = new ByteBuffer("[");
    private static final ByteBuffer CLOSE_BRACKET = new ByteBuffer("]");

    private static final ByteBuffer HEX_START = new ByteBuffer("<");
    private static final ByteBuffer HEX_END = new ByteBuffer(">");

    private static final ByteBuffer DICT_START = new ByteBuffer("<<");
    private static final ByteBuffer DICT_END = new ByteBuffer(">>");

    private static final ByteBuffer BRACE_START = new ByteBuffer("{");
    private static final ByteBuffer BRACE_END = new ByteBuffer("}");

    private final SeekableInputStream source;
    /**
     * Must be 0 or 1, since it selects a row of DELIMITERS. Mode 1 makes braces tokens of their
     * own and token ends; name '#' handling runs only in mode 0.
     */
    private final int contentMode;
    /**
     * Reused by every token that is built byte by byte; each such branch resets it before writing.
     */
    private SeekableByteArrayOutputStream scratch = new SeekableByteArrayOutputStream(80);

    // NUL, tab, LF, FF, CR and space
    private static final int[] WHITESPACE = new int[] { 0x00003601, 0x00000001, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
    //                 [      ]     <     >      {      }     /      (      )      %
    private static final int[][] DELIMITERS_ALT = new int[][] {
                                   { 0x00000000, 0x50008320, 0x28000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 },

                                   { 0x00000000, 0x50008320, 0x28000000, 0x28000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 }
                                  };

    // whitespace and delimiters, indexed by mode; mode 1 also ends a token at braces
    private static final int[][] DELIMITERS = new int[][] {
                                   { 0x00003601, 0x50008321, 0x28000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 },
                                   { 0x00003601, 0x50008321, 0x28000000, 0x28000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 }
                                   };

    // control characters other than whitespace, DEL and everything above 127
    private static final int[] NAME_ESCAPE_CHARS = new int[] { 0xFFFFC9FE, 0x00000000, 0x00000000, 0x80000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff };
    // printable characters other than '#', whitespace and delimiters
    private static final int[] UNESCAPED_NAME_CHARS = new int[] { 0x00000000, 0xAFFF7CD6, 0xD7FFFFFF, 0x7FFFFFFF, 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

    PdfTokenizer(SeekableInputStream source) {
        // With one argument the tokenizer uses mode 0.
        this(source, 0);
    }

    PdfTokenizer(SeekableInputStream source, int contentMode) {
        this.source = source;
        this.contentMode = contentMode;
    }

    /**
     * Return the source underlying this tokenizer.
     */
    SeekableInputStream getSource() {
        return source;
    }

    public int read() throws IOException {
        // Reading through these methods moves the same position that readToken works from.
        return source.read();
    }

    public int read(byte[] ba) throws IOException {
        return read(ba, 0, ba.length);
    }

    public int read(byte[] ba, int start, int len) throws IOException {
        return source.read(ba, start, len);
    }

    public void close() throws IOException {
        source.close();
    }

    public int tell() {
        return source.tell();
    }

    public void seek(int pos) throws IOException {
        source.seek(pos);
    }

    public int available() throws IOException {
        return source.available();
    }

    /**
     * Read the next token from the underlying InputStream. If a token
     * cannot be found (ie the if the end of stream has been reached) null
     * is returned.
     */
    ByteBuffer readToken() throws IOException {
        // Stays null when only whitespace remains before the end of the stream.
        ByteBuffer token = null;
        int ch;
        while ((ch=source.read()) != -1 && isWhitespace(ch)) {
            // skip
        }
        // At end of stream ch is -1, so no branch runs and null is returned.
        if (ch > 0) {
            if (ch == '[') {
                token = OPEN_BRACKET;
            }
            else if (ch == ']') {
                token = CLOSE_BRACKET;
            }
            else if (contentMode == 1 && ch == '{') {
                token = BRACE_START;
            }
            else if (contentMode == 1 && ch == '}') {
                token = BRACE_END;
            }
            else if (ch == '%') {
            	// A comment runs from '%' up to a CR or LF. That line-end byte is consumed but not
            	// kept, so "%abc\n" gives "%abc".
            	scratch.reset();
            	do {
            		scratch.write(ch);
            	} while ((ch = source.read()) != -1 && ch != '\r' && ch != '\n');
            	return scratch.getAsByteBuffer();
            }
            else if (ch == '<') {
                int ch2 = source.read();
                if (ch2 == '<') {
                    token = DICT_START;
                }
                else {
                    scratch.reset();
                    scratch.write('<');
                    // Whitespace after '<' is dropped, and "<>" or "< >" gives the empty token
                    // "<>".
                    while (ch2 != -1 && isWhitespace(ch2)) {
                        ch2 = source.read();
                    }
                    if (ch2 != '>') { // non-empty hex string
                        // Each byte is written, then whitespace is skipped to the next. The loop
                        // stops at the first byte that is not a hex digit, and that byte must be
                        // '>'. For example, "< 4 1 >" gives "<41>".
                        while (true) {
                            scratch.write(ch2);
                            do {
                                ch2 = source.read();
                            } while (ch2 != -1 && isWhitespace(ch2));
                            if ((ch2 < '0' || ch2 > '9') && (ch2 < 'a' || ch2 > 'f') && (ch2 < 'A' || ch2 > 'F')) {
                                break;
                            }
                        }
                        if (ch2 != '>') {
                            parseError("Missing '>' after hex string");
                        }
                        else {
                            scratch.write(ch2);
                        }
                    }
                    else {
                        scratch.write('>');
                    }
                    token = scratch.getAsByteBuffer();
                }
            }
            else if (ch == '>') {
                // A hex string consumes its own '>', so a '>' here without a second one is an
                // error.
                int ch2 = source.read();
                if (ch2 == '>') {
                    token = DICT_END;
                }
                else {
                    parseError("Unexpected '>'");
                }
            }
            else if (ch == '(') {
                scratch.reset();
                scratch.write(ch);
                // bc counts unmatched inner parentheses, and the string ends at the ')' that
                // drives it below zero. "(a(b)c)" gives the whole "(a(b)c)", outer parentheses
                // included.
                int bc = 0;
                // This is the position just after '('. On an unterminated string the stream seeks
                // back here, so the error reports this position.
                final int tell = source.tell();
                // When false, ch already holds the next unprocessed byte, read ahead by the octal
                // or line-end handling.
                boolean nextchar = true;
                while (true) {
                    ch = nextchar ? source.read() : ch;
                    nextchar = true;
                    if (ch == '\\') {
                    	ch = source.read();
                        if (ch == 'n') {
                            scratch.write('\n');
                        }
                        else if (ch == 'r') {
                            scratch.write('\r');
                        }
                        else if (ch == 't') {
                            scratch.write('\t');
                        }
                        else if (ch == 'b') {
                            scratch.write('\b');
                        }
                        else if (ch == 'f') {
                            scratch.write('\f');
                        }
                        else if (ch >= '0' && ch <= '7') {
                            // Up to three octal digits make one value; "\101" writes 65. The byte
                            // after the digits stays in ch for the next pass.
                            int octal = ch - '0';
                            ch = source.read();
                            if (ch >= '0' && ch <= '7') {
                                octal = (octal << 3) + (ch - '0');
                                ch = source.read();
                                if (ch >= '0' && ch <= '7') {
                                	octal = (octal << 3) + (ch-'0');
                                	ch = source.read();
                                }
                            }
                            scratch.write(octal);
                            nextchar = false;
                        }
                        else if (ch != '\r' && ch != '\n') {
                            // Other escaped bytes are kept as themselves. An escaped "\(" or "\)"
                            // therefore leaves bc unchanged and does not affect the balance.
                            scratch.write(ch);
                        }
                        else {
                            // A backslash before a line end joins the lines. The line end, whether
                            // a CR, an LF or a CR LF pair, is dropped.
                            final boolean cr = ch == '\r';
                            ch = source.read();
                            if (cr && ch == '\n') {
                                ch = source.read();
                            }
                            nextchar = false;
                        }
                    }
                    else if (ch == '\r' || ch == '\n') {
                        // An unescaped line end, whether a CR, an LF or a CR LF pair, is stored
                        // as a single '\n'.
                        final boolean cr = ch == '\r';
                        ch = source.read();
                        if (cr && ch == '\n') {
                            ch = source.read();
                        }
                        scratch.write('\n');
                        nextchar = false;
                    }
                    else {
                        if (ch == '(') {
                            bc++;
                        }
                        else if (ch == ')') {
                            bc--;
                        }
                        scratch.write(ch);
                    }
                    // End of stream also ends the loop, which leads to the unterminated-string
                    // error below.
                    if (ch == -1 || (ch == ')' && bc < 0)) {
                        break;
                    }
                }
                if (ch == -1) {
                	source.seek(tell);
                    throw new PDFException("Parse error at byte "+tell()+": Unterminated String");
                }
                return scratch.getAsByteBuffer();
            }
            else if (ch == '/') {
                if (ch == ')' || ch == '>') {
                    parseError("Unexpected character '"+(char)ch+"'");
                }
                // start points at the '/', which is part of the name token.
                final int start = source.tell()-1;
                scratch.reset();
                boolean log = false;
                while (true) {
                    scratch.write(ch);
                    ch = source.read();
                    // In mode 0, "#xx" is decoded when the result is a plain name byte, and
                    // otherwise kept as its three bytes. Bytes that need escaping are rewritten as
                    // '#' plus two lowercase hex digits. For example, "/A#42" gives "/AB" and a
                    // raw byte 0x80 gives "#80". log records any rewrite.
                    if (contentMode == 0) {
                        while (ch == '#' || (ch != -1 && needsNameEscape(ch))) {
                            while (ch == '#') {
                                int ch2 = source.read();
                                int ch3 = source.read();
                                // hexDigitValue throws on any non-hex byte, end of stream
                                // included, so "#4G" fails the whole read.
                                final int chr = (hexDigitValue(ch2)<<4)+hexDigitValue(ch3);
                                if (isRawNameChar(chr)) {
                                    scratch.write(chr);
                                    log = true;
                                }
                                else {
                                    scratch.write(ch);
                                    scratch.write(ch2);
                                    scratch.write(ch3);
                                }
                                ch = source.read();
                            }
                            while (ch != -1 && needsNameEscape(ch)) {
                                scratch.write('#');
                                scratch.write(Character.forDigit(ch >> 4, 16));
                                scratch.write(Character.forDigit(ch & 0xf, 16));
                                ch = source.read();
                                log = true;
                            }
                        }
                    }
                    if (ch == -1 || isDelimiter(ch)) {
                        break;
                    }
                }
                if (ch != -1) {
                    // The delimiter that ended the name is pushed back so the next call starts at
                    // it.
                    source.unread();
                }
                int len = source.tell()-start;
                // Without rewrites the name equals the source bytes from '/' up to the delimiter,
                // so it is sliced from a BackedInputStream directly. Otherwise it comes from
                // scratch.
                if (!log && source instanceof BackedInputStream) {
                    return ((BackedInputStream)source).getByteBuffer(start, len);
                }
                else {
                    return new ByteBuffer(scratch.getAsByteBuffer());
                }
            }
            else {
                if (ch == ')' || ch == '>') {
                    parseError("Unexpected character '"+(char)ch+"'");
                }
                // Numbers, keywords and other bare words are read until a delimiter or the end. In
                // mode 0 braces are not delimiters, so they fall here as part of such a word.
                scratch.reset();
                while (true) {
                    scratch.write(ch);
                    ch = source.read();
                    if (ch == -1 || isDelimiter(ch)) {
                        break;
                    }
                }
                if (ch != -1) {
                    // The ending delimiter is pushed back, as for names.
                    source.unread();
                }
                return scratch.getAsByteBuffer();
            }
        }
        return token;
    }

    /**
     * Read the next token from the underlying InputStream, ignoring any comments. (But note that
     * comments are still returned by {@link #readToken()}). If a token
     * cannot be found (ie the if the end of stream has been reached) null
     * is returned.
     */
    ByteBuffer readNextToken() throws IOException {
    	ByteBuffer t = readToken();
    	// Only comment tokens start with '%', since literal strings start with '(' and keep any
    	// '%' inside them.
    	while (t != null && t.charAt(0) == '%') {
    		t = readToken();
    	}
        return t;
    }

    /**
     * Look ahead to find the next token after the current position, without
     * changing the position.
     */
    ByteBuffer peekToken() throws IOException {
        final int tell = source.tell();
        ByteBuffer next = readNextToken();
        // Restoring the position means the next readNextToken starts at the same place as the peek
        // did.
        source.seek(tell);
        return next;
    }

    /**
     * Returns the value of one hex digit; 'B' gives 66 - 55 = 11. On a non-hex byte parseError
     * throws.
     */
    private final int hexDigitValue(int ch2) throws IOException {
        if (ch2 >= '0' && ch2 <= '9') {
            return ch2 - '0';
        }
        else if (ch2 >= 'A' && ch2 <= 'F') {
            return ch2 - 55; // 65 - 10
        }
        else if (ch2 >= 'a' && ch2 <= 'f') {
            return ch2 - 87; // 97 - 10
        }
        else {
            parseError("Illegal Hex Digit "+(char)ch2);
            return 0;
        }
    }

    private final static boolean isRawNameChar(int chr) {
        // The word is chr >> 5 and the bit is chr & 31, since subtracting chr & ~31 leaves those
        // low bits. For 0x41 that is word 2, bit 1. This only holds for 0 to 255, and callers rule
        // out -1 first.
        return (UNESCAPED_NAME_CHARS[chr >> 5] & (1 << (chr - (chr & 0xffffffe0)))) != 0;
    }

    private final static boolean needsNameEscape(int chr) {
        return (NAME_ESCAPE_CHARS[chr >> 5] & (1 << (chr - (chr & 0xffffffe0)))) != 0;
    }

    private final static boolean isWhitespace(int chr) {
        return (WHITESPACE[chr >> 5] & (1 << (chr - (chr & 0xffffffe0)))) != 0;
    }

    private final boolean isDelimiter(int chr) {
        return (DELIMITERS[contentMode][chr >> 5] & (1 << (chr - (chr & 0xffffffe0)))) != 0;
    }

    private void parseError(String message) throws IOException {
        // The message carries the stream position at the time of the error.
        throw new IOException("Parse error at byte "+tell()+": "+message);
    }

}
