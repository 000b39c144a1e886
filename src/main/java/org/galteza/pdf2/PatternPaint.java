/*
 * Provides an AWT Paint that fills shapes with a PDF tiling pattern. The constructor reads Matrix,
 * BBox, XStep, YStep and PaintType from the pattern's stream dictionary. createContext builds one
 * transform from three parts: the one passed in the hints under TRANSFORM_KEY, the base transform
 * and the pattern matrix. It then gets a tile image rendered at the matching resolution from the
 * RenderCache. When the steps equal the image bounds, it hands the image to TexturePaint;
 * otherwise it returns its own PaintContext that repeats the tile at the step spacing into a
 * reused buffer.
 */
package org.galteza.pdf2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class PatternPaint implements Paint {

	private final RenderCache imageRenderer;
	private final PDFStream dictionary;
	private final AffineTransform matrix, baseTransform;
	private final Rectangle2D bbox;
	private final float xStep, yStep;
	private final Color color;

	/**
	 * Callers pass the device transform under this key; createContext reads it first, so the hints
	 * must carry an AffineTransform for it.
	 */
	final static RenderingHints.Key TRANSFORM_KEY = new RenderingHints.Key(-12346) {
		public boolean isCompatibleValue(Object value) {
			return (value instanceof AffineTransform);
		}
		public String toString() {
			return "TilingPaintTransform";
		}
	};

	PatternPaint(PDFStream dictionary, RenderCache imageRenderer, AffineTransform baseTransform, Paint color) {
		this.dictionary = dictionary;
		this.imageRenderer = imageRenderer;
		this.baseTransform = baseTransform;
		this.matrix = dictionary.getDict().has("Matrix") ? dictionary.getDict().getArray("Matrix").toTransform() : new AffineTransform();
		this.bbox = dictionary.getDict().getArray("BBox").toRectangle();
		this.xStep = dictionary.getDict().getNumber("XStep").floatValue();
		this.yStep = dictionary.getDict().getNumber("YStep").floatValue();
		// PaintType 1 means the pattern paints its own colours, so color stays null; otherwise the
		// given paint is used if it is a Color, else black.
		this.color = dictionary.getDict().getNumber("PaintType").intValue()==1 ? null : color instanceof Color ? (Color)color : Color.black;
	}

	public PaintContext createContext(ColorModel cm, final Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		AffineTransform tran = new AffineTransform();

		// This is the way to pass a transform to the renderer
		tran.concatenate((AffineTransform)hints.get(TRANSFORM_KEY));

		tran.concatenate(baseTransform);

		tran.concatenate(matrix);
		// Linear scale of the combined transform, used as image pixels per pattern unit; a uniform
		// scale of 2 has determinant 4, giving res 2.
		float res = (float)Math.sqrt(Math.abs(tran.getDeterminant()));
		Rectangle2D renderBounds = tran.createTransformedShape(bbox).getBounds();
		Rectangle2D imgBounds;
		// The bounds are widened by one unit so the containment test tolerates getBounds rounding.
		// When the device area lies within the pattern box, only the overlap is rendered, mapped
		// back into pattern space.
		Rectangle2D rb = new Rectangle2D.Double(renderBounds.getMinX(), renderBounds.getMinY(), renderBounds.getWidth()+1.0, renderBounds.getHeight()+1.0);
		if (rb.contains(deviceBounds) && !renderBounds.equals(deviceBounds)) {
			Rectangle2D.intersect(renderBounds, deviceBounds, renderBounds);
			try {
				imgBounds = tran.createInverse().createTransformedShape(renderBounds).getBounds2D();
			} catch (NoninvertibleTransformException e) {
				throw new RenderException(e);
			}
		} else {
			imgBounds = bbox;
		}

		// Find an image that matches the device resolution
		BufferedImage img = imageRenderer.getPatternImage(dictionary, cm, hints, imgBounds, res, color);

		// Maps image pixels to device space. It moves to the image origin, divides out res, then
		// flips vertically because image rows run downward.
		tran.translate(imgBounds.getMinX(), imgBounds.getMinY());
		tran.scale(1/res, 1/res);
		tran.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0, img.getHeight()));
		// With a near-identity linear part, the offset is rounded to whole pixels so tiles can be
		// copied straight from the image raster.
		final boolean translateOnly = Math.abs(tran.getScaleX()-1)<0.001 && Math.abs(tran.getScaleY()-1)<0.001 && Math.abs(tran.getShearX())<0.001 && Math.abs(tran.getShearY())<0.001;
		if (translateOnly) {
			tran.setTransform(1.0, 0.0, 0.0, 1.0, Math.round(tran.getTranslateX()), Math.round(tran.getTranslateY()));
		}
		boolean tiling = !(xStep == imgBounds.getWidth() && yStep == imgBounds.getHeight());

		// If it's not actually tiling just
		// pass it on to TexturePaint to do the heavy lifting
		if (tiling) {
			// Tile spacing in image pixels, at least 1 so the loops and divisions below stay
			// finite; xStep 10 at res 2.5 gives 25.
			final int zxstep = Math.max(1, Math.abs(Math.round(xStep * res)));
			final int zystep = Math.max(1, Math.abs(Math.round(yStep * res)));
			final AffineTransform invtran;
			try {
				invtran = tran.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e);
			}
			return new PaintContext() {

				// Reused across getRaster calls and reallocated only when a request is larger than
				// the current raster.
				private WritableRaster raster;
				private BufferedImage buffer;
				private Graphics2D graphics;

				public void dispose() {
					if (graphics != null) {
						graphics.dispose();
					}
				}

				public ColorModel getColorModel() {
					return img.getColorModel();
				}

				private void allocateBuffer(int width, int height) {
					raster = img.getRaster().createCompatibleWritableRaster(width, height);
					buffer = new BufferedImage(getColorModel(), raster, getColorModel().isAlphaPremultiplied(), null);
					graphics = buffer.createGraphics();
				}

				// Src with a transparent colour wipes earlier tiles; SrcOver is then restored so
				// overlapping tiles blend.
				private void clearBuffer() {
					graphics.setTransform(new AffineTransform());
					graphics.setComposite(AlphaComposite.Src);
					graphics.setColor(new Color(0,true));
					graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
					graphics.setComposite(AlphaComposite.SrcOver);
				}

				public Raster getRaster(int x, int y, int width, int height) {
					if (raster == null || raster.getWidth()<width || raster.getHeight()<height) {
						allocateBuffer(width, height);
					}
					// Corners of the requested device rectangle, mapped into tile space so the
					// range of tiles covering it can be found.
					double[] pt = new double[] { x, y, x + width, y, x, y + height, x + width, y + height };
					invtran.transform(pt, 0, pt, 0, 4);
					// Snaps down to a step multiple and extends one extra step past the maximum.
					// With zxstep 25, min 60 and max 110: tx is 50, and tw is ceil(4.4+1)*25-50,
					// which is 100.
					int tx = (int)Math.floor(Math.rint(Math.min(pt[0], Math.min(pt[2], Math.min(pt[4], pt[6]))))/zxstep)*zxstep;
					int ty = (int)Math.floor(Math.rint(Math.min(pt[1], Math.min(pt[3], Math.min(pt[5], pt[7]))))/zystep)*zystep;
					int tw = (int)Math.ceil(Math.rint(Math.max(pt[0], Math.max(pt[2], Math.max(pt[4], pt[6]))))/zxstep + 1)*zxstep - tx;
					int th = (int)Math.ceil(Math.rint(Math.max(pt[1], Math.max(pt[3], Math.max(pt[5], pt[7]))))/zystep + 1)*zystep - ty;

					// Maps tile space onto the returned raster: shift by the request origin, apply
					// tran, then start at the first tile.
					AffineTransform ctran = new AffineTransform();
					ctran.translate(-x, -y);
					ctran.concatenate(tran);
					ctran.translate(tx, ty);
					int sx = (int)Math.round(ctran.getTranslateX());
					int sy = (int)Math.round(ctran.getTranslateY());
					// If one untransformed image covers the whole request, a child view of its
					// raster is returned without drawing.
					if (translateOnly && sx<=0 && sy<=0 && sx+img.getWidth()>=width && sy+img.getHeight()>=height) {
						return img.getRaster().createChild(-sx, -sy, width, height, 0, 0, null);
					}
					clearBuffer();
					graphics.setTransform(ctran);
					// Drawing the tile can fail with an ArrayIndexOutOfBoundsException on large widths
					for (int j=0;j<th;j+=zystep) {
						for (int i=0;i<tw;i+=zxstep) {
							try {
								graphics.drawImage(img, i, j, null, null);
							} catch (ArrayIndexOutOfBoundsException e) {
								// Surprisingly, this _might_ work ...
								graphics.transform(AffineTransform.getRotateInstance(0.001));
								// The small rotation stays on the graphics for the remaining tiles
								// of this call; the next call resets it with setTransform.
								graphics.drawImage(img, i, j, null, null);
							}
						}
					}
					// An earlier, larger buffer is cut down to the requested size.
					if (raster.getWidth()==width && raster.getHeight()==height) {
						return raster;
					} else {
						return raster.createChild(0, 0, width, height, 0, 0, null);
					}
				}
			};
		} else {
			// TexturePaint repeats the image at its own size, placed by tran.
			PaintContext pc = new TexturePaint(img, new Rectangle(0,0,img.getWidth(),img.getHeight())).createContext(cm, deviceBounds, userBounds, tran, hints);
			return pc;
		}
	}

	/**
	 * Tile images and the cleared buffer can hold transparent pixels.
	 */
	public int getTransparency() {
		return Transparency.TRANSLUCENT;
	}

	public String toString() {
		return "{PatternPaint:"+dictionary+"}";
	}
}
