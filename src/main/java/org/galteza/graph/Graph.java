package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignedObject;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.galteza.graph.output.Output;
import org.galteza.util.Base64;

/**
 * The central class for the <i>Graph</i> library. Graph is an abstract class; to
 * create a graph, use one of the concrete subclasses.
 */
public abstract class Graph {
	protected BarShape canvas;
	protected SeriesKey key;
	protected Style keyboxstyle;		// style object for the box surrounding the key
	protected Style keystyle;			// style object used for key items
	protected Style titlestyle;
	protected Style subtitlestyle;

	protected String title;
	protected String subtitle;
	protected int keytype;
	private double fontScale = Style.defaultFontScale;
	private double defaultLineThickness = Style.defaultLineThickness;
	private double pieEdgeDegrees = Style.defaultPieEdgeDegrees;
	private int lightLevel = Style.defaultLightLevel;
	private LightVector lightVector = Style.defaultLightVector;
	private Color defaultBorderColor = Style.defaultBorderColor;
	private static transient Map licenseData;

	protected double xrotation, yrotation, zrotation;
	protected double titlepadding, keypadding;

	private static long licenseExpiry;				// ms since Jan 1, 1970  demo=0
	private static boolean demoMode=false;

	private static Lock lock = new Lock();
	private static final int[] revokedCodes = { 48980 };

	/** Key positions, as passed to {@link #optionDisplayKey(int)} */
	public static final int KEY_NONE = 0;
	public static final int KEY_BOXED_BOTTOM = 128;
	public static final int KEY_BOXED_RIGHT = 256;
	public static final int KEY_BOXED_LEFT = 512;
	public static final int KEY_BOXED_TOP = 1024;

	private static final transient String[] publicKeys = { 
		"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCf9ijAvKbbl2ORbKkQa/5MVh9AtumiDSR4sm5C+qQ/5HDGWcGsEainDbOwF8fSHpeZF4VWtgDIvWiWxkEF6N4+jNMaZ3eftONth/okqD7bJ4bZHPUo+gCOfZF+jiwwLh5SzX2t7d7aRp+VUFzVfkj2oeC9mGLBwzzYfdCtrerjkwIDAQAB"
	};
	
	protected Graph() {
		if(licenseExpiry<System.currentTimeMillis() && getLicenseValue("report")!=null) {
			licenseExpiry=((Date)getLicenseValue("expiry")).getTime();
		}
		if(licenseExpiry<System.currentTimeMillis() && !demoMode) {
			throw new Error("Your license expired on "+(new Date(licenseExpiry))+". Please purchase the product.");
		}
		if((licenseExpiry - System.currentTimeMillis()) < (1000l*60*60*24*14) && !demoMode) {
			System.err.println("WARNING: trial license is due to expire on "+new Date(licenseExpiry));
		}
		this.canvas=new BarShape();
		this.key=new SeriesKey();
		this.attributes=new HashMap();

		this.titlepadding=0.05;
		this.keypadding=0.05;

		optionXRotation(0);
		optionYRotation(0);
		optionZRotation(0);
		optionTitle("");
		optionSubTitle("");
		optionTitleStyle(new Style(Color.black, "Helvetica", 0, 16f));
		optionSubTitleStyle(new Style(Color.black, "Helvetica", 0, 12f));
		optionKeyStyle(new Style(Color.black, "Helvetica", 0, 10f));
		optionDisplayKey(KEY_BOXED_BOTTOM);
		optionKeyBoxStyle(new Style(new Color(255,255,224)));
	}
	
	/* =====================================================================
	 * Things the code below needs but subclasses don't:
	 */
	
	/**
	* Add the supplied shape to the list of shapes to be graphed.
	*/
	protected final void addElement(GraphShape s) { this.canvas.add(s); }

	/* =====================================================================
	 * Public methods that ALL graph subclasses should have
	 */

	/**
	 * Set the default series colors for this Graph.
	 * @param c the list of colors to use for series with none specified
	 */
	public void setDefaultColors(Paint[] c) {
		key.setDefaultColors(c);
	}

	public void optionTitle(String t) { this.title=t; }
	public void optionSubTitle(String t) { this.subtitle=t; }
	public void optionTitleStyle(Style s) { this.titlestyle=(s==null) ? null : s.bind(this); }
	public void optionSubTitleStyle(Style s) { this.subtitlestyle=(s==null) ? null : s.bind(this); }
	public void optionXRotation(double d) {this.xrotation=d; }
	public void optionYRotation(double d) {this.yrotation=d; }
	public void optionZRotation(double d) {this.zrotation=d; }
	public void optionDisplayKey(int d) { this.keytype=d; }
	public void optionKeyStyle(Style sc) { this.keystyle=(sc==null) ? null : sc.bind(this); }
	public void optionKeyBoxStyle(Style sc) { this.keyboxstyle=(sc==null) ? null : sc.bind(this); if(this.keyboxstyle!=null) this.keyboxstyle.setAlign(256); }
	public void optionFixedAspectRatio(boolean b) { canvas.setFixedAspect(b); }
	protected void optionRemoveBackFace(boolean b) { canvas.setRemoveBackface(b); }

	/* =====================================================================
	 * All of the above stuff maps it's options into a BarShape and a SeriesKey, then
	 * basically let's the code below work it's magic. Then this method
	 * gets called to draw the packaged-up graph
	 */

	/**
	 * Hooks called while drawing a graph. <code>toCanvas</code> calls
	 * <code>complete()</code> and <code>postcomplete()</code> to get the subclass ready,
	 * then converts the result into a standard shape that it can draw.
	 */
	protected void complete() {}			// These are the methods that the different 
	protected void postcomplete() {}		// Graph implementations should override if required	
	protected void postpostcomplete() {}	// -        // -     -   should override if required

	public final void toCanvas(Output pdf) {
		if(xrotation >= 90 || yrotation >=90)
			this.canvas.setRemoveBackface(false);			// no back-face removal at steep angles

		ValueLabel.setOutput(pdf);
		complete();
		postcomplete();

		/*
		 * get the specified bounding box, and adjust it inward as we go... 
		 */
		BoundingBox bb = pdf.getCanvas();
		double minx=bb.getMinX();
		double maxx=bb.getMaxX();
		double miny=bb.getMinY();
		double maxy=bb.getMaxY();

		BarShape titlebox=new BarShape();
		if(title.length()>0 && titlestyle!=null) {
			titlestyle.setAlign(36);
			ValueLabel v1=new ValueLabel("x", new Point(0,0),titlestyle);
			double h1=v1.getBoundingBox().getHeight();

			ValueLabel tl=new ValueLabel(title, new Point(0,h1), titlestyle);
			titlebox.add(tl);
		}
		if(subtitlestyle!=null && subtitle.length()>0) {
			subtitlestyle.setAlign(33);
			ValueLabel tl=new ValueLabel(subtitle, new Point(0,0), subtitlestyle);
			titlebox.add(tl);
		}
		if(titlebox.getBoundingBox()!=null) {
			titlebox.slideTo(bb, 4);
			titlebox.paint(pdf);
			maxy-=titlebox.getBoundingBox().getHeight()+(bb.getHeight()*titlepadding);
		}
		
		BoundingBox bb2=new BoundingBox(new Point(minx,miny), new Point(maxx,maxy));
		BarShape xbox=new BarShape();
		if(keystyle!=null)
			keystyle.setAlign(24);

		if((keytype & 0x0780)==KEY_BOXED_BOTTOM || ((keytype & 0x0780)==KEY_BOXED_TOP && keystyle!=null)) {
			BarShape keybox=key.toCanvasHoriz(keystyle, keytype, keyboxstyle,bb2.getWidth()*0.6,bb2.getHeight()*0.05, this);
			if(keybox!=null && keybox.getBoundingBox()!=null) {
				if((keytype & 0x0780)==KEY_BOXED_BOTTOM) {
					keybox.slideTo(bb2, 1);
					miny+=keybox.getBoundingBox().getHeight()+(bb2.getHeight()*keypadding);
				} else {
					keybox.slideTo(bb2, 4);
					maxy-=keybox.getBoundingBox().getHeight()+(bb2.getHeight()*keypadding);
				}
				keybox.paint(pdf);
			}
		} else if((keytype & 0x0780)==KEY_BOXED_RIGHT || ((keytype & 0x0780)==KEY_BOXED_LEFT && keystyle!=null)) {
			BarShape keybox=key.toCanvasVert(keystyle, keytype, keyboxstyle, bb2.getWidth()*0.6, bb2.getHeight()*0.05, this);
			if(keybox!=null && keybox.getBoundingBox()!=null) {
				if((keytype & 0x0780)==KEY_BOXED_RIGHT) {
					keybox.slideTo(new BoundingBox(new Point(minx,miny), new Point(maxx,maxy)), 2);
					maxx-=keybox.getBoundingBox().getWidth()+(bb2.getWidth()*keypadding);
				} else {
					keybox.slideTo(new BoundingBox(new Point(minx,miny), new Point(maxx,maxy)), 8);
					minx+=keybox.getBoundingBox().getWidth()+(bb2.getWidth()*keypadding);
				}
				keybox.paint(pdf);
			}
		}

		// Finally, the remaining space goes to the canvas
		bb2=new BoundingBox(new Point(minx,miny), new Point(maxx,maxy));


		Transform t=new Transform(xrotation, yrotation, zrotation, 1.0, 1.0, 1.0, 0, 0, 0);
		this.canvas.transform(t);
		// then scale it to fit it into the whole canvas space...
		this.canvas.scaleTo(bb2);

		postpostcomplete();
		this.canvas.scaleTo(bb2);

		if(licenseExpiry==0 && demoMode) {
			Style s=new Style(Color.red, "Helvetica", 0, 20f, 48);
			s.bind(this);
			this.canvas.add(new ValueLabel("DEMO", new Point(pdf.getCanvas().getMinX()+((pdf.getCanvas().getMaxX()-pdf.getCanvas().getMinX())/2.0), 
			         pdf.getCanvas().getMinY()+((pdf.getCanvas().getMaxY()-pdf.getCanvas().getMinY())/2.0), 1e6), s));
		}

		this.canvas.paint(pdf);
	}

	/**
	 * Defines whether or not this graph is viewed from "top on", rather than from an angle.
	 */
	boolean isUnrotated()	{ return (this.xrotation==0 && this.yrotation==0); }

	/**
	 * Allow subclasses to store arbitrary data in themself.
	 * @param k the key to store the value under
	 * @param o the value to store
	 */	
	private Map attributes;

	void setAttribute(Object k, Object o) { this.attributes.put(k,o); }

	/**
	 * Returns the value to which the specified key is mapped in this graph attribute storage, or null if the map contains no mapping for this key.
	 * Graph subclasses can use this to store additional information in the graph, without requiring changes to the main Graph class.
	 * @param k a key whose associated value is to be returned.
	 */
	Object getAttribute(Object k) { return this.attributes.get(k); }

	/**
	 * Set the graph license key. The value "demostamp" switches to demo mode,
	 * any other value is decoded to find the license expiry date.
	 * @param name the license key
	 */
	public static void setLicenseKey(String name) {
		licenseExpiry=0;	// "default" is demo
		if(name.equals("demostamp")) {
			demoMode=true;
			return;
		}
		
		/*
		 * The key is read as a base-18 number and XORed with the CRC of the classname.
		 * The lower 32 bits of the result must equal the upper 32 bits. Of those 32 bits,
		 * the low 16 are checked against the revoked codes and the rest give the expiry
		 * date as (value+10000) days after Jan 1 1970.
		 */
		try {
			String cn = "org.galteza.graph.Graph";
			long lkey = Long.parseLong(name,18);
			CRC32 crc32 = new CRC32();
			try {	
				crc32.update(cn.getBytes("ISO-8859-1"));
			} catch (IOException ie) { }
			
			lkey = lkey ^ crc32.getValue();
					
			long die = lkey & 0xffffffffL;
			long crc = lkey >> 32;
			if(die!=crc) { return; }	// XOR broken, so one of the two sides was broken
			
			int version = (int)(die & 0xffff);
			licenseExpiry = (long)(((die >> 16)+10000l)*(1000l*60*60*24));
			for(int i=0;i<revokedCodes.length;i++) {
				if(version == revokedCodes[i]) { 
					licenseExpiry = 0l; 
				}
			}
		} catch(Exception e) { }
	}

	public void setFontScale(double d)	{ this.fontScale=d; }
	public double getFontScale() { return this.fontScale; }

	public void setLightLevel(int l)		{ this.lightLevel=Math.min(Math.max(0,l),100); }
	int getLightLevel() { return this.lightLevel; }
	
	public void setLightVector(int x, int y, int z)		{ this.lightVector = new LightVector(x,y,z); }
	LightVector getLightVector() { return this.lightVector; }

	public void setDefaultBorderColor(Color color) { this.defaultBorderColor = color; }
	public Color getDefaultBorderColor() { return this.defaultBorderColor; }
	
	public void setDefaultLineThickness(double t) { this.defaultLineThickness = t; }
	double getDefaultLineThickness()  { return this.defaultLineThickness; }
	
	public void setPieEdgeDegrees(double d)	{ this.pieEdgeDegrees=d; }
	double getPieEdgeDegrees() { return this.pieEdgeDegrees; }

	// Reads a value from the signed license file, loading and verifying it on first use
	static Object getLicenseValue(String item) {
		synchronized(Graph.class) {
			if(licenseData==null) {
				try {
					ObjectInputStream objIn = new ObjectInputStream(Class.forName("org.galteza.license.LicensePDF").getResourceAsStream("PDF.license"));
					SignedObject sobj = (SignedObject)objIn.readObject();
					objIn.close();
					Signature sig = null;
					try {
						sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
					} catch(Exception e) {}
					try {
						if(sig==null) {
							sig = Signature.getInstance("SHA1withRSA", "IBMJCE");
						}
					} catch(Exception e) { }
					if(sig==null) {
						sig = Signature.getInstance("SHA1withRSA");
					}
					KeyFactory kf = KeyFactory.getInstance("RSA");
					for(int i=0;licenseData==null && i<publicKeys.length;i++){
						byte[] keydata = Base64.decode(publicKeys[i]);
						PublicKey pubkey = kf.generatePublic(new X509EncodedKeySpec(keydata));
						try {
							if(sobj.verify(pubkey,sig)) {
								licenseData = (Map)sobj.getObject();
								long expiry = ((Date)licenseData.get("expiry")).getTime();
								if(expiry < System.currentTimeMillis()) {
									System.err.println("Warning GR0: Example PDF Library License has expired");
								}
							}
						} catch(Exception e) {}
					}
				} catch(ClassNotFoundException e) {
				} catch(Throwable e) {
				} finally {
					if(licenseData==null) {	// no valid license found
						licenseData=Collections.EMPTY_MAP;	
					}
				}
			}
		}		
		Object data = licenseData.get(item);
		if(data==null && "expiry".equals(item)) {
			data = new Date(0);
		} else if(data==null && "licensenumber".equals(item)) { 
			data = new Integer(0); 
		}
		return data;
	}
}
