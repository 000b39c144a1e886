/*
 * Adds font support to the PostScript interpreter. It defines procedures that route encoding and
 * font names to resource calls, installs the eexec operator, and serves the StandardEncoding
 * resource.
 */
package org.galteza.pdf2;

final class EexecExtension extends PostScript.Extension {
    private PostScript.PSArray standardEncoding;
    
    public void init(final PostScript.Context context) {
        PostScript.PSDict systemdict = context.getSystemDict();

        // Each def binds a name to a procedure calling findresource, defineresource or
        // undefineresource in the Encoding or Font category. The systemdict pushed first is popped
        // at the end.
        context.parse(
                "systemdict " + 
                "/StandardEncoding { /StandardEncoding /Encoding findresource } def " +
                "/ISOLatin1Encoding { /ISOLatin1Encoding /Encoding findresource }  def " +
                "/findencoding { /Encoding findresource } def " +
                "/findfont { /Font findresource } def " +
                "/definefont { /Font defineresource } def " +
                "/undefinefont { /Font undefineresource } def " +
                "pop");                    

        systemdict.put("eexec", new EexecOperator(this, "eexec"));
    }

    public synchronized PostScript.PSObject findResource(String category, String name, PostScript.Context context) {
        if ("Encoding".equals(category) && "StandardEncoding".equals(name)) {
            // Built once on first request and then cached; synchronized so that concurrent first
            // calls share one array. Slots whose standard name is null stay unset, and the array
            // is made read-only.
            if (standardEncoding==null) {
                standardEncoding = new PostScript.PSArray(256);
                for (int i=0;i<256;i++) {
                    if (FontEncoding.STANDARD_NAMES[i] != null) {
                        standardEncoding.set(i, new PostScript.PSName(FontEncoding.STANDARD_NAMES[i]));
                    }
                }
                standardEncoding.setAccess(PostScript.AccessControlled.READABLE);
            }
            return standardEncoding;
        }
        // Any other category or name yields null.
        return null;
    }
}
