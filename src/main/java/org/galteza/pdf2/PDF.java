package org.galteza.pdf2;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentitySet;
import org.galteza.util.log.BFOLogger;

/**
 * A PDF document. The document is its own trailer dictionary: the "Root" catalog,
 * the "Info" dictionary, the "ID" and "Encrypt" entries are held here, and the
 * cross-reference table that numbers its objects is the <code>writer</code>.
 * A new document is created with {@link #PDF()}; an existing one is read with
 * {@link #PDF(PDFReader)}, and either is saved with {@link #render(OutputStream)}.
 */
public class PDF extends PDFDictionary {

    /**
     * The version of this library
     */
    public static final String VERSION = "2.0";

    /**
     * The major version of the Java runtime: 4 for 1.4, 5 for 1.5, 17 for 17.
     */
    static final int javaMajorVersion;
    static {
        String v = System.getProperty("java.specification.version", "1.4");
        if (v.startsWith("1."))
            v = v.substring(2);
        int i = 0;
        while (i < v.length() && Character.isDigit(v.charAt(i)))
            i++;
        javaMajorVersion = i == 0 ? 4 : Integer.parseInt(v.substring(0, i));
    }

    /**
     * The logger used for all warnings and debug output of the library
     */
    public static final BFOLogger logger = new BFOLogger("org.galteza.pdf2");

    private static PropertyManager propertyManager = PropertyManager.SYSTEM;

    /**
     * True while the properties of the library are read from the System properties
     */
    static boolean isSystemPropertySet = true;

    /**
     * From the "ErrorLevel" property: at 4 or above, some recoverable errors are thrown as they are
     * instead of being wrapped or reported.
     */
    static int errorLevel = parseInt(propertyManager.getProperty("ErrorLevel"), 0);

    /**
     * Whether the licence library is on the classpath
     */
    static final boolean isLicenseLibPresent = classExists("org.galteza.license.LicensePDF");

    private static ExecutorService executor;
    private static long licenseExpiry;              // ms since Jan 1, 1970; 0 = no licence
    private static final List registeredClasses = new ArrayList();

    // Instance fields

    /**
     * The cross-reference table that numbers and writes the objects of this document
     */
    final XRefTable writer;
    OutputProfile outputProfile;
    private OutputProfile requiredProfile;
    XMPMetadata xmp;
    final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private EncryptionHandler encryptionHandler;
    private PageTreeList pages;
    private JSEngine jsEngine;
    private final List fonts = new ArrayList();

    /**
     * Create a new, empty PDF document.
     */
    public PDF() {
        writer = new XRefTable();
        outputProfile = new OutputProfile(OutputProfile.Default);
        setDocument(this);
        PDFDictionary root = new PDFDictionary("Catalog");
        root.makeReferenceable();
        PDFDictionary pageroot = new PDFDictionary("Pages");
        pageroot.makeReferenceable();
        pageroot.put("Kids", new PDFArray(0));
        pageroot.put("Count", new PDFNumber(0));
        root.put("Pages", pageroot);
        put("Root", root);
        Calendar now = Calendar.getInstance();
        setInfo("CreationDate", now);
        setInfo("ModDate", now);
        getDocumentID(true);
    }

    /**
     * Read a PDF document from the specified {@link PDFReader}.
     */
    public PDF(PDFReader reader) {
        writer = reader.getXRef();
        writer.setOriginal(reader.getInputStream().duplicate(), reader.getXRefOffset());
        outputProfile = reader.getProfile();
        encryptionHandler = reader.getEncryption();
        merge(writer.getTrailer());
        // These belong to a cross-reference stream, not to the trailer
        remove("Filter");
        remove("DecodeParms");
        remove("Prev");
        remove("XRefStm");
        remove("Size");
        setDocument(this);
        for (XRefTable xref = writer; xref != null; xref = xref.getPrev()) {
            for (Iterator i = xref.entryIterator(); i.hasNext();) {
                PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
                if (o != null)
                    o.setDocument(this);
            }
        }
        if (getDictionary("Root") == null)
            throw new IllegalStateException("No document catalog");
        DocumentFixer.fixDocument(this, writer);
        // Signed signatures verify against the bytes of the file as read
        if (getDictionary("Root").get("AcroForm") != null) {
            for (Iterator i = getForm().getElements().values().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof FormSignature && ((FormSignature)o).getState() == FormSignature.STATE_SIGNED) {
                    // Rewriting the file whole would break the signature, so changes are appended
                    outputProfile.setRequired(OutputProfile.Feature.MultipleRevisions);
                    try {
                        ((FormSignature)o).prepareVerification(reader.getInputStream().duplicate(), reader.getRevisionEnds(), false);
                    } catch (IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                }
            }
        }
        OutputIntent.applyOutputIntentFeatures(outputProfile, getDictionary("Root").getArray("OutputIntents"));
        if (containsKey("ID"))
            outputProfile.set(OutputProfile.Feature.HasDocID);
        applyInfoFeatures();
        loadXMP();
        // Record in the output profile the stream filters the document uses
        FilterProfileWorker scan = new FilterProfileWorker(this, getThreadCount("Read"), outputProfile);
        for (Iterator i = writer.entryIterator(); i.hasNext();) {
            PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
            if (o instanceof PDFStream)
                scan.enqueue(o);
        }
        try {
            scan.start();
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    //------------------------------------------------------------------
    // Statics: logging, properties, threads
    //------------------------------------------------------------------

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Report a warning with the specified code through the library logger
     */
    static void reportWarning(String code, String message) {
        logger.warning(code, message);
    }

    /**
     * Report a recoverable error with the specified code through the library logger
     */
    static void handleError(String code, String message, Throwable e) {
        logger.warning(code, message + (message.endsWith(" ") ? "" : ": ") + e, e);
    }

    /**
     * Return true if debug output is enabled for the specified subsystem
     */
    static boolean isDebugEnabled(String subsystem) {
        return logger.isDebug(subsystem);
    }

    /**
     * Return the PropertyManager used to look up the properties of the library
     */
    public static PropertyManager getPropertyManager() {
        return propertyManager;
    }

    /**
     * Set the PropertyManager used to look up the properties of the library.
     * A value of <code>null</code> restores {@link PropertyManager#SYSTEM}.
     */
    public static void setPropertyManager(PropertyManager manager) {
        propertyManager = manager == null ? PropertyManager.SYSTEM : manager;
        isSystemPropertySet = propertyManager == PropertyManager.SYSTEM;
        errorLevel = parseInt(propertyManager.getProperty("ErrorLevel"), 0);
    }

    static boolean hasProperty(String key) {
        return propertyManager.getProperty(key) != null;
    }

    /**
     * Return true if the property is set to anything other than "false"
     */
    static boolean getBooleanProperty(String key) {
        String v = propertyManager.getProperty(key);
        return v != null && !v.equalsIgnoreCase("false");
    }

    /**
     * Return the number of threads to use for the named task, from the property
     * "Threads.<i>type</i>" or "Threads", or the number of processors.
     */
    static int getThreadCount(String type) {
        String v = type == null ? null : propertyManager.getProperty("Threads." + type);
        if (v == null)
            v = propertyManager.getProperty("Threads");
        int n = parseInt(v, Runtime.getRuntime().availableProcessors());
        return Math.max(1, n);
    }

    /**
     * Return the shared ExecutorService for background tasks, whose threads are daemons
     */
    static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PDF-worker");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    /**
     * Parse a language tag such as "en", "en-GB" or "en_GB" into a Locale.
     * @param strict if true only "-" separates the language and the country
     * @param warn if true an unparseable value is reported as a warning
     * @return the Locale, or null if the value isn't a language tag
     */
    static Locale parseLocale(String s, boolean strict, boolean warn) {
        if (s != null) {
            String[] parts = s.trim().split(strict ? "-" : "[-_]");
            if (parts.length <= 2 && parts[0].matches("[A-Za-z]{2,8}") && (parts.length == 1 || parts[1].matches("[A-Za-z0-9]{1,8}"))) {
                return parts.length == 1 ? new Locale(parts[0].toLowerCase()) : new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
            }
        }
        if (warn)
            reportWarning("LC1", "Invalid locale \"" + s + "\"");
        return null;
    }

    //------------------------------------------------------------------
    // Licence
    //------------------------------------------------------------------

    /**
     * Set the licence key. This build holds no key scheme for the library, so whatever
     * string is given, the library stays unlicensed.
     */
    public static void setLicenseKey(String key) {
        licenseExpiry = 0;
    }

    /**
     * Return true if a valid licence key that has not expired has been set
     */
    static boolean isLicensed() {
        return licenseExpiry > System.currentTimeMillis();
    }

    /**
     * Return true if there is no valid licence in force, either because none was set or
     * because it has expired
     */
    static boolean isLicenseExpired() {
        return !isLicensed();
    }

    /**
     * Return true if the specified class of the library may run without restriction
     */
    static boolean checkSecurity(Class c) {
        return isLicensed();
    }

    static boolean isTrusted(Class c) {
        return checkSecurity(c);
    }

    /**
     * Register a class of the library that is subject to the licence
     */
    static void registerClass(Class c) {
        synchronized (registeredClasses) {
            if (!registeredClasses.contains(c))
                registeredClasses.add(c);
        }
    }

    static void init(Class c) {
        registerClass(c);
    }

    //------------------------------------------------------------------
    // Objects
    //------------------------------------------------------------------

    /**
     * Return the cross-reference table of this document
     */
    XRefTable getXref() {
        return writer;
    }

    /**
     * Return the OutputProfile describing the features of this document
     */
    public OutputProfile getBasicOutputProfile() {
        return outputProfile;
    }

    /**
     * Require the document to meet the specified OutputProfile when it's written. The
     * output intents of the profile are copied to the document, and features it denies
     * are removed from the document and those it requires added, where that can be done;
     * if the document still doesn't meet the profile, render throws a ProfileComplianceException.
     */
    public void setOutputProfile(OutputProfile profile) {
        requiredProfile = profile;
    }

    // Make the document meet the required profile, or throw an exception if it can't
    private void applyOutputProfile(OutputProfile required) {
        new XMLProfileSupport(this).apply(outputProfile);
        if (required.getOutputIntents() != null) {
            getDictionary("Root").put("OutputIntents", required.getOutputIntents());
            OutputIntent.applyOutputIntentFeatures(outputProfile, required.getOutputIntents());
        }
        OutputProfile.Feature[] broken = outputProfile.isCompatibleWith(required);
        Map failed = new HashMap();
        for (int i = 0; broken != null && i < broken.length; i++) {
            Exception e = required.isDenied(broken[i]) ? broken[i].removeFeature(this, outputProfile) : broken[i].addFeature(this, outputProfile);
            if (e != null)
                failed.put(broken[i], e);
        }
        // The fixes may have created or changed the XMP metadata, so it is looked at again
        new XMLProfileSupport(this).apply(outputProfile);
        broken = outputProfile.isCompatibleWith(required);
        // Another feature's fix may have mended one that could not be fixed itself, so only
        // those still broken are reported
        for (int i = 0; broken != null && i < broken.length; i++) {
            if (failed.containsKey(broken[i]))
                reportWarning("OP1", broken[i] + ": " + failed.get(broken[i]));
        }
        if (broken != null)
            throw new ProfileComplianceException(required, broken);
        // The document now keeps to the denials of the required profile, so content added for
        // the output (the demo stamp) is checked against them
        for (int i = 0; i < OutputProfile.Feature.ALL.length; i++) {
            OutputProfile.Feature f = OutputProfile.Feature.ALL[i];
            if (required.isDenied(f) && !outputProfile.isSet(f) && !outputProfile.isRequired(f))
                outputProfile.setDenied(f);
        }
    }

    /**
     * Return the minor number of the PDF version this document will be written as
     */
    int getPDFVersion() {
        // The version the file was read as is among the set features. PDF 1.3 is written only
        // where a profile denies 1.4, as PDF/X-1a:2001 does
        return Math.max(outputProfile.isDenied(OutputProfile.Feature.PDFVersion14) ? 3 : 4, outputProfile.getMinimumPDFVersion());
    }

    //------------------------------------------------------------------
    // Pages
    //------------------------------------------------------------------

    /**
     * Return the pages of this document as a modifiable List of {@link PDFPage} objects
     */
    public synchronized List getPages() {
        if (pages == null)
            pages = new PageTreeList(getDictionary("Root").getDictionary("Pages"));
        return pages;
    }

    public int getNumberOfPages() {
        return getPages().size();
    }

    /**
     * Return the page at the specified index, counting from zero
     */
    public PDFPage getPage(int i) {
        return (PDFPage)getPages().get(i);
    }

    /**
     * Create a new page of the specified size (eg "A4" or "595x842") and add it to the end of
     * the document
     */
    public PDFPage newPage(String size) {
        PDFPage page = new PDFPage(size);
        getPages().add(page);
        return page;
    }

    /**
     * Create a new page of the specified size in points and add it to the end of the document
     */
    public PDFPage newPage(int width, int height) {
        PDFPage page = new PDFPage(width, height);
        getPages().add(page);
        return page;
    }

    //------------------------------------------------------------------
    // Info and metadata
    //------------------------------------------------------------------

    /**
     * Return the entries of the document information dictionary, as a Map of
     * String keys to String values, or Date values for the dates.
     */
    public Map getInfo() {
        Map map = new LinkedHashMap();
        PDFDictionary info = getDictionary("Info");
        if (info != null) {
            for (Iterator i = info.keys().iterator(); i.hasNext();) {
                String key = (String)i.next();
                PDFObject o = info.get(key);
                Object value;
                if (o instanceof PDFString) {
                    String s = ((PDFString)o).decode(TextEncoding.UCS);
                    value = key.endsWith("Date") && PDFString.parseDate(s) != null ? (Object)PDFString.parseDate(s).getTime() : s;
                } else if (o instanceof PDFName) {
                    value = ((PDFName)o).getName();
                } else {
                    continue;
                }
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Set an entry in the document information dictionary. The value may be a String,
     * a Calendar or Date, or null to remove the entry. A key beginning with "xmp:" sets
     * the XMP property that follows it instead, eg "xmp:pdfaid:part".
     */
    public void setInfo(String key, Object value) {
        if (key.startsWith("xmp:")) {
            getXMP().setPrefixedProperty(key.substring(4), value == null ? null : value.toString());
            return;
        }
        // Keep the XMP metadata, if any, in step with the information dictionary
        if (xmp != null)
            setXmpFromInfo(key, value);
        PDFDictionary info = getDictionary("Info");
        if (value == null) {
            if (info != null)
                info.remove(key);
            applyInfoFeatures();
            return;
        }
        if (info == null) {
            info = new PDFDictionary();
            info.makeReferenceable();
            put("Info", info);
        }
        PDFObject o;
        if (value instanceof Calendar) {
            o = new PDFString((Calendar)value);
        } else if (value instanceof Date) {
            o = new PDFString((Date)value);
        } else if (key.equals("Trapped")) {
            o = new PDFName(value.toString());
        } else {
            o = new PDFString(value.toString(), TextEncoding.UCS);
        }
        info.put(key, o);
        applyInfoFeatures();
    }

    // Set the XMP property that mirrors the information dictionary entry, if there is one
    private void setXmpFromInfo(String key, Object value) {
        for (int i = 0; i < XMPKEYS.length; i++) {
            if (XMPKEYS[i][0].equals(key)) {
                Calendar c = value instanceof Date ? Calendar.getInstance() : value instanceof Calendar ? (Calendar)value : null;
                if (value instanceof Date)
                    c.setTime((Date)value);
                String v = c != null ? PDFString.formatDate(c) : value == null ? null : value.toString();
                xmp.setPrefixedProperty(XMPKEYS[i][1], v);
            }
        }
    }

    // Information dictionary entries and the features that record them in the output profile
    private static final Object[][] INFOFEATURES = {
        { "Title", OutputProfile.Feature.HasTitle }, { "Author", OutputProfile.Feature.HasAuthor },
        { "Subject", OutputProfile.Feature.HasSubject }, { "Creator", OutputProfile.Feature.HasCreator },
        { "Producer", OutputProfile.Feature.HasProducer }, { "CreationDate", OutputProfile.Feature.HasCreationDate },
        { "ModDate", OutputProfile.Feature.HasModDate }, { "Trapped", OutputProfile.Feature.HasTrapped }
    };

    // Set in the output profile the features of the entries the information dictionary holds, clearing the others
    private void applyInfoFeatures() {
        PDFDictionary info = getDictionary("Info");
        for (int i = 0; i < INFOFEATURES.length; i++) {
            if (info != null && info.containsKey((String)INFOFEATURES[i][0]))
                outputProfile.set((OutputProfile.Feature)INFOFEATURES[i][1]);
            else
                outputProfile.clear((OutputProfile.Feature)INFOFEATURES[i][1]);
        }
        // The PDF/X version entry, and for PDF/X-1a:2001 the conformance entry, say which PDF/X the Info meets
        Map map = getInfo();
        for (int i = 0; i < PDFXINFO.length; i++) {
            if (PDFXINFO[i][0].equals(map.get("GTS_PDFXVersion")) && (PDFXINFO[i][1] == null || PDFXINFO[i][1].equals(map.get("GTS_PDFXConformance"))))
                outputProfile.set((OutputProfile.Feature)PDFXINFO[i][2]);
            else
                outputProfile.clear((OutputProfile.Feature)PDFXINFO[i][2]);
        }
    }

    // The GTS_PDFXVersion and GTS_PDFXConformance entries and the features that record them
    private static final Object[][] PDFXINFO = {
        { "PDF/X-1:2001", "PDF/X-1a:2001", OutputProfile.Feature.InfoMeetsPDFX1a_2001 },
        { "PDF/X-1a:2003", null, OutputProfile.Feature.InfoMeetsPDFX1a_2003 },
        { "PDF/X-3:2002", null, OutputProfile.Feature.InfoMeetsPDFX3_2002 },
        { "PDF/X-3:2003", null, OutputProfile.Feature.InfoMeetsPDFX3_2003 }
    };

    // Information dictionary entries and the XMP properties that must match them
    private static final String[][] XMPKEYS = {
        { "Title", "dc:title" }, { "Author", "dc:creator" }, { "Subject", "dc:description" },
        { "Keywords", "pdf:Keywords" }, { "Creator", "xmp:CreatorTool" }, { "Producer", "pdf:Producer" },
        { "CreationDate", "xmp:CreateDate" }, { "ModDate", "xmp:ModifyDate" }
    };

    /**
     * Return a value stored with the document under the specified name. These values
     * are not written to the file.
     */
    PDFObject getInfoValue(String key) {
        return getExtra("Info." + key);
    }

    void setInfoValue(String key, PDFObject value) {
        if (value == null)
            removeExtra("Info." + key);
        else
            putExtra("Info." + key, value);
    }

    /**
     * Return the XMP metadata of the document, or null if there is none
     */
    public Reader getMetaData() throws IOException {
        return getDictionary("Root").getMetaData();
    }

    /**
     * Set the XMP metadata of the document, or remove it if <code>xml</code> is null
     */
    public void setMetaData(String xml) {
        getDictionary("Root").setMetaData(xml);
        loadXMP();
    }

    // Parse the XMP metadata of the catalog into xmp, which is null if there is none
    private void loadXMP() {
        xmp = null;
        try {
            Reader r = getMetaData();
            if (r != null)
                xmp = new XMPMetadata(r);
        } catch (IOException e) {
            reportWarning("MP1", "Can't parse XMP metadata: " + e);
        }
        new XMLProfileSupport(this).apply(outputProfile);
    }

    // The XMP metadata, created if there is none
    private synchronized XMPMetadata getXMP() {
        if (xmp == null) {
            xmp = new XMPMetadata();
            // A new XMP starts in step with the information dictionary
            for (Iterator i = getInfo().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                setXmpFromInfo((String)e.getKey(), e.getValue());
            }
        }
        return xmp;
    }

    /**
     * Where the XMP property has a value that differs from the information dictionary entry,
     * set the entry to it; where the XMP lacks the property, set it from the entry.
     * @return true if the entry or the property was updated
     */
    boolean matchesXmp(String infokey, String xmpkey) {
        if (xmp == null)
            return false;
        Object v = getInfo().get(infokey);
        String value = v == null ? null : v.toString();
        String x = xmp.getPrefixedProperty(xmpkey);
        if (x == null && v != null) {
            setXmpFromInfo(infokey, v);
            return true;
        }
        if (x == null || x.equals(value))
            return false;
        setInfo(infokey, x);
        return true;
    }

    /**
     * As {@link #matchesXmp}, for an entry holding a date; the dates are compared as instants
     */
    boolean matchesXmpDate(String infokey, String xmpkey) {
        if (xmp == null)
            return false;
        Object v = getInfo().get(infokey);
        String x = xmp.getPrefixedProperty(xmpkey);
        if (x == null && v != null) {
            setXmpFromInfo(infokey, v);
            return true;
        }
        Calendar xc = x == null ? null : parseXmpDate(x);
        if (xc == null || (v instanceof Date && ((Date)v).getTime() == xc.getTimeInMillis()))
            return false;
        setInfo(infokey, xc);
        return true;
    }

    // Parse an ISO 8601 date as written in XMP, eg "2010-05-01T10:20:30+01:00", or return null
    static Calendar parseXmpDate(String s) {
        try {
            return java.util.GregorianCalendar.from(java.time.OffsetDateTime.parse(s).toZonedDateTime());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Return the first or, if <code>original</code> is false, the second part of the file
     * identifier as a hex string. One is created if the document has none.
     */
    String getDocumentID(boolean original) {
        PDFArray id = getArray("ID");
        if (id == null || id.size() < 2) {
            byte[] b;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(PDFObject.toBytes(System.currentTimeMillis() + " " + System.identityHashCode(this) + " " + getInfo()));
                b = md.digest();
            } catch (Exception e) {
                b = PDFObject.toBytes(Long.toHexString(System.currentTimeMillis()));
            }
            id = new PDFArray(2);
            id.add(new PDFString(b));
            id.add(new PDFString(b));
            put("ID", id);
            outputProfile.set(OutputProfile.Feature.HasDocID);
        }
        byte[] b = id.getString(original ? 0 : 1).copyBytes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append((char)PDFObject.hexDigitChar((b[i] >> 4) & 0xF));
            sb.append((char)PDFObject.hexDigitChar(b[i] & 0xF));
        }
        return sb.toString();
    }

    //------------------------------------------------------------------
    // Options and locale
    //------------------------------------------------------------------

    // Options stored in the catalog, and those stored in the ViewerPreferences
    private static final String[][] OPTIONS = {
        { "pagemode", null, "PageMode" }, { "pagelayout", null, "PageLayout" },
        { "view.area", "ViewerPreferences", "ViewArea" }, { "view.clip", "ViewerPreferences", "ViewClip" },
        { "print.area", "ViewerPreferences", "PrintArea" }, { "print.clip", "ViewerPreferences", "PrintClip" },
        { "print.scaling", "ViewerPreferences", "PrintScaling" }
    };

    private static String[] findOption(String name) {
        for (int i = 0; i < OPTIONS.length; i++) {
            if (OPTIONS[i][0].equalsIgnoreCase(name))
                return OPTIONS[i];
        }
        throw new IllegalArgumentException("Unknown option \"" + name + "\"");
    }

    /**
     * Return the value of a viewer option of the document, eg "pagemode" or "print.scaling",
     * or null if it isn't set
     */
    public Object getOption(String name) {
        String[] opt = findOption(name);
        PDFDictionary dict = getDictionary("Root");
        if (opt[1] != null)
            dict = dict.getDictionary(opt[1]);
        PDFName value = dict == null ? null : dict.getName(opt[2]);
        return value == null ? null : value.getName();
    }

    /**
     * Set a viewer option of the document, or remove it if <code>value</code> is null
     */
    public void setOption(String name, Object value) {
        String[] opt = findOption(name);
        PDFDictionary dict = getDictionary("Root");
        if (opt[1] != null)
            dict = value == null ? dict.getDictionary(opt[1]) : dict.getOrCreateDictionary(opt[1]);
        if (dict == null)
            return;
        if (value == null || value.toString().length() == 0)
            dict.remove(opt[2]);
        else
            dict.put(opt[2], new PDFName(value.toString()));
    }

    /**
     * Return the language of the document, or null if it isn't set
     */
    public Locale getLocale() {
        PDFString lang = getDictionary("Root").getString("Lang");
        return lang == null ? null : parseLocale(lang.decode(TextEncoding.UCS), false, false);
    }

    public void setLocale(Locale locale) {
        if (locale == null)
            getDictionary("Root").remove("Lang");
        else
            getDictionary("Root").put("Lang", new PDFString(locale));
    }

    //------------------------------------------------------------------
    // Form, bookmarks, names, actions, JavaScript
    //------------------------------------------------------------------

    /**
     * Return the interactive Form of the document, creating an empty one if there is none
     */
    public synchronized Form getForm() {
        PDFDictionary root = getDictionary("Root");
        PDFObject o = root.get("AcroForm");
        if (!(o instanceof Form)) {
            Form form = o instanceof PDFDictionary ? new Form((PDFDictionary)o) : new Form();
            writer.replaceObject(root.put("AcroForm", form), form);
            o = form;
        }
        return (Form)o;
    }

    /**
     * Return the top-level bookmarks of the document as a modifiable List of {@link PDFBookmark}
     */
    public synchronized List getBookmarks() {
        PDFDictionary root = getDictionary("Root");
        PDFObject o = root.get("Outlines");
        if (!(o instanceof PDFBookmark)) {
            PDFBookmark outlines = o instanceof PDFDictionary ? new PDFBookmark((PDFDictionary)o) : new PDFBookmark();
            outlines.makeReferenceable();
            writer.replaceObject(root.put("Outlines", outlines), outlines);
            o = outlines;
        }
        return ((PDFBookmark)o).getBookmarks();
    }

    /**
     * Return the name tree of the specified name under the "Names" dictionary of the catalog,
     * eg "Dests", "EmbeddedFiles" or "JavaScript". If there is none and <code>create</code>
     * is false, return null.
     */
    NameTree getNameTree(String name, boolean create) {
        PDFDictionary dict = getNameTreeDictionary(name, create);
        return dict == null ? null : NameTree.forRawValues(dict);
    }

    private PDFDictionary getNameTreeDictionary(String name, boolean create) {
        PDFDictionary root = getDictionary("Root");
        PDFDictionary names = create ? root.getOrCreateDictionary("Names") : root.getDictionary("Names");
        if (names == null)
            return null;
        PDFDictionary tree = names.getDictionary(name);
        if (tree == null && create) {
            tree = new PDFDictionary();
            tree.makeReferenceable();
            names.put(name, tree);
        }
        return tree;
    }

    /**
     * Return the named destinations of the document as a modifiable Map of String names to
     * {@link PDFAction} objects
     */
    public Map getNamedActions() {
        PDFDictionary tree = getNameTreeDictionary("Dests", true);
        return new NamedActionMap(this, getDictionary("Root").getDictionary("Names"), tree);
    }

    /**
     * Return the files embedded in the document as a modifiable Map of String names to
     * {@link EmbeddedFile} objects. If there are none and <code>create</code> is false,
     * return null.
     */
    public Map getEmbeddedFiles(boolean create) {
        PDFDictionary tree = getNameTreeDictionary("EmbeddedFiles", false);
        if (tree == null && create) {
            getDictionary("Root").getOrCreateDictionary("Names");
            tree = new PDFDictionary();
            tree.makeReferenceable();
            new EmbeddedFilesInitializer(this, tree).run();
        }
        return tree == null ? null : new EmbeddedFileMap(this, getDictionary("Root").getDictionary("Names"), tree);
    }

    /**
     * Return the action run on the specified document event, or null
     */
    public PDFAction getAction(Event event) {
        String key = Event.getAdditionalActionKey(event);
        if (key == null)
            return null;
        PDFDictionary root = getDictionary("Root");
        if (event == Event.OPEN)
            return root.getAction(key);
        return root.getDictionary("AA") == null ? null : root.getDictionary("AA").getAction(key);
    }

    /**
     * Set the action run on the specified document event, or remove it if <code>action</code> is null
     * @throws IllegalArgumentException if the event isn't a document event
     */
    public void setAction(Event event, PDFAction action) {
        String key = Event.getAdditionalActionKey(event);
        if (key == null)
            throw new IllegalArgumentException("Unknown Document Action " + event);
        PDFDictionary dict = getDictionary("Root");
        if (event != Event.OPEN)
            dict = action == null ? dict.getDictionary("AA") : dict.getOrCreateDictionary("AA");
        if (dict == null)
            return;
        if (action == null)
            dict.remove(key);
        else
            dict.put(key, action);
    }

    /**
     * Return the document-level JavaScript, the scripts of the "JavaScript" name tree
     * joined in name order, or null if there is none
     */
    public String getJavaScript() {
        NameTree tree = getNameTree("JavaScript", false);
        if (tree == null || tree.isEmpty())
            return null;
        StringBuffer sb = new StringBuffer();
        for (Iterator i = tree.values().iterator(); i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            PDFObject js = o instanceof PDFDictionary ? ((PDFDictionary)o).get("JS") : null;
            if (js instanceof PDFString) {
                sb.append(((PDFString)js).decode(TextEncoding.UCS));
            } else if (js instanceof PDFStream) {
                try {
                    java.io.InputStream in = ((PDFStream)js).getDecodedStream();
                    java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
                    try {
                        PDFObject.copyStream(in, bout);
                    } finally {
                        in.close();
                    }
                    sb.append(TextEncoding.UCS.read(bout.toByteArray(), 0, bout.size()));
                } catch (IOException e) {
                    reportWarning("JS1", "Can't read document JavaScript: " + e);
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Set the document-level JavaScript, or remove it if <code>script</code> is null
     */
    public void setJavaScript(String script) {
        PDFDictionary names = getDictionary("Root").getDictionary("Names");
        if (names != null)
            names.remove("JavaScript");
        if (script != null) {
            PDFDictionary action = new PDFDictionary("Action");
            action.put("S", new PDFName("JavaScript"));
            action.put("JS", new PDFString(script, TextEncoding.UCS));
            getNameTree("JavaScript", true).put("Document", action);
            outputProfile.set(OutputProfile.Feature.JavaScript);
        } else {
            outputProfile.clear(OutputProfile.Feature.JavaScript);
        }
    }

    void setJSEngine(JSEngine engine) {
        jsEngine = engine;
    }

    JSEngine getJSEngine() {
        // Made when first asked for, so saving a field with a Format action needs no event run first
        if (jsEngine == null)
            jsEngine = new JSEngine(new JSCoreMethods());
        return jsEngine;
    }

    //------------------------------------------------------------------
    // Fonts
    //------------------------------------------------------------------

    /**
     * Return the font already used in this document that equals <code>font</code>,
     * or register <code>font</code> and return it if there is none
     */
    PDFFont cacheFont(PDFFont font) {
        if (font == null)
            return null;
        synchronized (fonts) {
            PDFFont f = getEquivalentFont(font);
            if (f == null) {
                fonts.add(font);
                f = font;
            }
            return f;
        }
    }

    /**
     * Return the font already used in this document that equals <code>font</code>, or null
     */
    PDFFont getEquivalentFont(PDFFont font) {
        synchronized (fonts) {
            for (int i = 0; i < fonts.size(); i++) {
                if (fonts.get(i).equals(font))
                    return (PDFFont)fonts.get(i);
            }
        }
        return null;
    }

    //------------------------------------------------------------------
    // Forms data and usage rights
    //------------------------------------------------------------------

    /**
     * Set the values of the form fields from the FDF
     */
    public void importFDF(FDF fdf) {
        Form form = getForm();
        for (Iterator i = fdf.getFields().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            FormElement field = form.getElement((String)e.getKey());
            if (field != null && e.getValue() != null)
                field.setValueInternal(e.getValue().toString());
        }
    }

    /**
     * Usage rights ("Reader Extensions") are invalidated by changes to the feature
     * named, so remove them from the document.
     */
    void checkReaderExtension(String feature) {
        PDFDictionary perms = getDictionary("Root").getDictionary("Perms");
        if (perms != null && (perms.containsKey("UR") || perms.containsKey("UR3"))) {
            reportWarning("RE1", "Using \"" + feature + "\" invalidates the usage rights of this document, removing them");
            perms.remove("UR");
            perms.remove("UR3");
        }
    }

    //------------------------------------------------------------------
    // Encryption and writing
    //------------------------------------------------------------------

    public EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Set the handler used to encrypt the document when it's written, or null to write
     * it unencrypted
     */
    public void setEncryptionHandler(EncryptionHandler handler) {
        encryptionHandler = handler;
        if (handler == null)
            remove("Encrypt");
    }

    /**
     * Return true if the content of the page already holds the demo stamp, drawn by an earlier
     * render or read from the file: the outline of the mark, or the stamp drawn afresh on a blank
     * page of the same size, its operators from the font size on (the font's name may differ)
     */
    private boolean hasDemoWatermark(PDFPage page) throws IOException {
        float[] b = page.getBox("ViewBox");
        PDFPage blank = new PDFPage(1, 1);
        blank.setBox("Media", b[0], b[1], b[2], b[3]);
        blank.setDocument(this);
        blank.drawDemoWatermark(new PDFStyle(), cacheFont(new StandardFont(StandardFont.HELVETICA)));
        String mark = contentOf(blank);
        int tf = mark.indexOf(" Tf ");
        mark = mark.substring(tf < 0 ? 0 : mark.lastIndexOf(' ', tf - 1) + 1);
        page.flush();   // as writing does; a canvas still open has no data to read
        String content = contentOf(page);
        return content.contains(" cm -513 -135 m -513 137 l -426 137 l ") || content.contains(mark);
    }

    private static String contentOf(PDFPage page) throws IOException {
        java.io.InputStream in = page.getContentStream();
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
        try {
            PDFObject.copyStream(in, bout);
        } finally {
            in.close();
        }
        return bout.toString("ISO-8859-1");
    }

    /**
     * Write the document to the specified OutputStream. The stream is not closed.
     */
    public void render(OutputStream out) throws IOException {
        // A file identifier is recommended practice for every PDF
        getDocumentID(true);
        // The handler's features set the PDF version, and a required profile may deny them
        if (encryptionHandler != null)
            encryptionHandler.addEncryptionFeatures(outputProfile);
        if (requiredProfile != null)
            applyOutputProfile(requiredProfile);
        // Without a licence every page written carries the demo stamp, once
        if (!isLicensed()) {
            for (int i = 0; i < getNumberOfPages(); i++) {
                if (!hasDemoWatermark(getPage(i)))
                    getPage(i).drawDemoWatermark(new PDFStyle(), cacheFont(new StandardFont(StandardFont.HELVETICA)));
            }
        }
        if (outputProfile.isRequired(OutputProfile.Feature.MergeResources)) {
            ResourceConsolidator rc = new ResourceConsolidator(this);
            rc.consolidateFonts();
            rc.consolidateImages();
            new ResourcePurger(this).purge();
        }
        // Written after the profile is applied, whose fixes may change the XMP metadata
        if (xmp != null) {
            StringWriter w = new StringWriter();
            xmp.write(w);
            getDictionary("Root").setMetaData(w.toString());
        }
        // A copy encrypts the output, so strings and streams read with the handler still decrypt
        EncryptionHandler eh = encryptionHandler == null ? null : (EncryptionHandler)encryptionHandler.clone();
        if (eh != null) {
            eh.setFileId(getArray("ID").getString(0).copyBytes());
            eh.prepareToEncrypt();
            eh.getDictionary().makeReferenceable();
            put("Encrypt", eh.getDictionary());
        }
        synchronized (this) {
            // Let each reachable object prepare itself, then number every indirect object reached
            writer.collectReachable(this, new IdentitySet(), 0);
            ObjectMarkingWorker worker = new ObjectMarkingWorker(this, getThreadCount("Write"));
            for (Iterator i = childIterator(); i.hasNext();) {
                PDFObject o = (PDFObject)i.next();
                if (o.isReferenceable())
                    worker.enqueue(o);
            }
            try {
                worker.start();
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException)e;
                throw PDFObject.wrapException(e);
            }
            // Everything reached is written; anything else is left out of the file
            for (XRefTable xref = writer; xref != null; xref = xref.getPrev()) {
                for (Iterator i = xref.entryIterator(); i.hasNext();) {
                    XRefTable.XRefEntry e = (XRefTable.XRefEntry)i.next();
                    e.setModified(e.isParsed());
                    e.setParsed(false);
                }
            }
            writer.setHasOriginal(outputProfile.isRequired(OutputProfile.Feature.MultipleRevisions));
            CountingOutputStream cout = new CountingOutputStream(out);
            // A signature waiting to be applied digests the file as it's written
            PDFObject form = getDictionary("Root").get("AcroForm");
            FormSignature sig = form instanceof Form ? ((Form)form).getPendingSignature() : null;
            MessageDigest md = sig == null ? null : sig.getSignatureHandler().getMessageDigest();
            if (md != null)
                cout.setMessageDigest(md);
            boolean xrefstream = outputProfile.isRequired(OutputProfile.Feature.CompressedXRef);
            boolean linear = outputProfile.isRequired(OutputProfile.Feature.Linearized);
            writer.write(this, cout, eh, true, xrefstream, linear, new int[2]);
            cout.flush();
            if (md != null) {
                XRefTable.XRefEntry v = writer.findEntry(sig.getDictionary("V"));
                sig.writeSignedContent((int)cout.tell(), out, md, eh, v.getObjNum(), v.getGen());
            }
        }
        if (eh != null)
            eh.finishedEncrypt();
    }
}
