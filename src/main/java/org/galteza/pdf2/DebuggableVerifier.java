package org.galteza.pdf2;

/**
 * Callback interface to supply verification details
 *
 */

interface DebuggableVerifier {

    /**
    * Verify {@code first} matches {@code second}. 
    * @return false if these values are not a match.
    */
    boolean verify(PDF pdf, Verifiable first, Verifiable second, Object[] args);

    /** 
    * Compare an expected and an actual result.
    * @return false if these are not a match.
    */
    boolean verifyResult(PDF pdf, Object expected, Object actual);

    /**
     * Removes identity hash codes from toString output. For example, dict@1a2b:3/0@ff<<...>>
     * becomes dict:3/0<<...>>, keeping the number and slash part.
     */
    static String toDebugString(Object o) {
        String s = o.toString();
outer:
        for (int i=0; i < s.length(); ++i) {
            if (s.charAt(i) == '@') {

                // the previous 'word', if any
                
                int c = -1;
                for (int j=i-1; j >= -1; --j) {
                    c = j < 0 ? -1 : s.charAt(j);
                    if (c < 'a' || c > 'z') {
                        break;
                    }
                }
                // An '@' is only touched when the lowercase word before it starts the string or
                // follows a space, '>', ',' or ']'. After anything else, such as a dot, it is
                // kept.
                if (c >= 0 && " >,]".indexOf((char) c) < 0) {
                    continue outer;
                }
                int j=i+1;
                while (j < s.length() && "0123456789abcdef".indexOf(s.charAt(j)) >= 0) ++j;
                // A hex run that reaches the end of the string is kept as it is.
                if (j == s.length()) continue outer;
                if (s.charAt(j) == '<' || s.charAt(j) == '[') {
                    // omit the @2de1 here...
                    s = s.substring(0, i) + s.substring(j);
                    continue outer;
                }
                if (s.charAt(j) != ':') continue outer;
                // omit the @2de1: here...
                s = s.substring(0, i) + s.substring(j);
                j = i+1;
                while (j < s.length() && "0123456789/".indexOf(s.charAt(j)) >= 0) ++j;
                int firstNumEnd = j; // might be 1/8 etc. retain this
                if (j == s.length() || s.charAt(j) != '@') continue outer;
                j++;
                while (j < s.length() && "0123456789abcdef".indexOf(s.charAt(j)) >= 0) ++j;
                if (j == s.length()) continue outer;
                if (s.charAt(j) == '<' || s.charAt(j) == '[') {
                    // omit the 0@2de1 here...
                    s = s.substring(0, firstNumEnd) + s.substring(j);
                    continue outer;
                }
            }
        }
        return s;
    }

}
