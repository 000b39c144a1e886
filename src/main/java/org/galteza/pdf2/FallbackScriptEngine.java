/*
 * Runs a small fixed set of form formatting calls without a JavaScript engine. It splits the
 * script text into tokens and passes the parsed arguments to the JSCoreMethods field. setMethods
 * must be called before execute, because every recognized call and every error report goes through
 * that field. A script must be a single call followed by a ";" token. Any failure is caught and
 * reported rather than thrown to the caller.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

class FallbackScriptEngine extends JSAction {
	
	private JSCoreMethods coreMethods;

	void setMethods(final JSCoreMethods coreMethods) {
		this.coreMethods = coreMethods;
	}
	String getScript() { 
		return "dummy";
	}
	String getName() { 
		return "No JavaScript Parser available";
	}

	Object getTarget(PDF pdf) { 
		return pdf;
	}

	void execute(Object context, JSEvent event, String script) {
		if (script==null || script.trim().length()==0)
			return;
		if (event != null) {
			// Parentheses, commas and spaces are delimiters, so "AFSpecial_Format(2);" yields the
			// tokens AFSpecial_Format, 2 and ";".
			StringTokenizer st = new StringTokenizer(script, "(, )");
			event.getValue();
			
			try {
				int val;
				String funcname = st.nextToken();
				if (funcname.equals("AFNumber_Format")) {
                    logEvent(event, script);
					int decimals = Integer.parseInt(st.nextToken());
					int style = Integer.parseInt(st.nextToken());
					int zeros = Integer.parseInt(st.nextToken());
					val = Integer.parseInt(st.nextToken());
					// The token still carries its surrounding quotes, which unescapeString strips.
					String strval = unescapeString(st.nextToken());
					boolean left = st.nextToken().equals("true");
					coreMethods.AFNumber_Format(event, decimals, style, zeros, val, strval, left);
				} else if (funcname.equals("AFPercent_Format")) {
                    logEvent(event, script);
					int decimals = Integer.parseInt(st.nextToken());
					int style = Integer.parseInt(st.nextToken());
					coreMethods.AFPercent_Format(event, decimals, style);
				} else if (funcname.equals("AFSpecial_Format")) {
                    logEvent(event, script);
					val = Integer.parseInt(st.nextToken());
					coreMethods.AFSpecial_Format(event, val);
				} else if (funcname.equals("AFTime_Format")) {
                    logEvent(event, script);
					// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException, which the
					// catch below reports like any other parse failure.
					String format = new String[] {"HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt"}[Integer.parseInt(st.nextToken())];
					coreMethods.AFDate_FormatEx(event, format);
				} else if (funcname.equals("AFDate_Format")) {
                    logEvent(event, script);
					String outputString = new String[] {"m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM"}[Integer.parseInt(st.nextToken())];
					coreMethods.AFDate_FormatEx(event, outputString);
				} else if (funcname.equals("AFDate_FormatEx")) {
                    logEvent(event, script);
					// The argument spans from the first "(" to the last ")" rather than being
					// tokenized, so a quoted format containing spaces or commas stays whole.
					int end = script.lastIndexOf(')');
					String outputString = unescapeString(script.substring(script.indexOf('(') + 1, end).trim());
					// The tokenizer is rebuilt over the text after ")" so the ";" check below
					// still applies to this branch.
					st = new StringTokenizer(script.substring(end + 1), "(, )");
					coreMethods.AFDate_FormatEx(event, outputString);
				} else {
					throw new IllegalArgumentException("Unsupported JavaScript in "+event.getType()+"/"+event.getName()+": \""+script+"\"");
				}
				// The token after the arguments must be exactly ";".
				if (!st.hasMoreTokens() || !st.nextToken().equals(";"))
					throw new IllegalArgumentException("Unrecognized JavaScript in "+event.getType()+"/"+event.getName()+": \""+script+"\"");
			} catch(Exception e) {
				// Stack traces print only when the JavaScript property is set, but reportThrowable
				// runs either way.
				if (PDF.hasProperty("JavaScript"))
					e.printStackTrace();
				coreMethods.reportThrowable(e);
			}
		}
	}

    private final static String unescapeString(String s) {
        StringBuffer out = new StringBuffer(s.length() - 2);
        for (int i = 1; i < s.length() - 1;) {
            char c = s.charAt(i++);
            if (c == '\\') {
                c = s.charAt(i++);
                if (c == 'n') {
                    c = (char)10;
                } else if (c == 'r') {
                    c = (char)13;
                } else if (c == 't') {
                    c = (char)9;
                } else if (c == 'u') {
                    c = (char)Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
