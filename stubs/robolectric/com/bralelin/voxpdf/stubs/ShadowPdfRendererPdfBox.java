// Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, which has no pdfium: renders the
// pages with Apache PDFBox. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.bralelin.voxpdf.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Robolectric shadow: android.graphics.pdf.PdfRenderer backed by Apache PDFBox (pure Java, any CPU). */
@Implements(PdfRenderer.class)
public class ShadowPdfRendererPdfBox {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  private PDDocument doc;
  private PDFRenderer renderer;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    FileInputStream in = new FileInputStream(input.getFileDescriptor()); // shares the fd; pfd closes it
    in.getChannel().position(0);
    doc = Loader.loadPDF(in.readAllBytes());
    renderer = new PDFRenderer(doc);
  }

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
    // The LoadParams argument is ignored here, so any password it carries is never applied, unlike
    // Android, which uses it to open protected documents.
    __constructor__(input);
  }

  @Implementation protected int getPageCount() { return doc.getNumberOfPages(); }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Unlike Android, which throws IllegalStateException when the renderer is closed or a page is
    // already open, this stub checks only the index.
    if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try { doc.close(); input.close(); } catch (IOException e) { throw new RuntimeException(e); }
  }

  @Implementation protected void finalize() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRendererPdfBox owner;
    private int index, width, height;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
      this.owner = Shadow.extract(outer);
      this.index = index;
      PDRectangle box = owner.doc.getPage(index).getCropBox();
      int rot = owner.doc.getPage(index).getRotation();
      boolean swap = rot == 90 || rot == 270;
      width = Math.round(swap ? box.getHeight() : box.getWidth());   // points, like Android
      height = Math.round(swap ? box.getWidth() : box.getHeight());
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return width; }
    @Implementation protected int getHeight() { return height; }

    /**
     * Here renderMode is ignored and the bitmap config is not checked, whereas Android throws
     * IllegalArgumentException for an unknown mode or a non-ARGB_8888 bitmap.
     */
    @Implementation
    protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) {
      int w = dest.getWidth(), h = dest.getHeight();
      BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = layer.createGraphics();
      g.setBackground(new java.awt.Color(0, 0, 0, 0)); // PDFBox clearRect()s the page with this colour
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
      g.clipRect(clip.left, clip.top, clip.width(), clip.height());
      if (transform != null) {
        float[] m = new float[9];
        transform.getValues(m);
        g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
            m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
      } else { // Android default: page scaled to fill the clip
        g.translate(clip.left, clip.top);
        g.scale(clip.width() / (double) width, clip.height() / (double) height);
      }
      try {
        owner.renderer.renderPageToGraphics(index, g, 1f);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      } finally {
        g.dispose();
      }
      // Like Android, draw on top of what the bitmap already holds (callers eraseColor(WHITE) first).
      int[] px = new int[w * h];
      dest.getPixels(px, 0, w, 0, 0, w, h);
      BufferedImage base = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      base.setRGB(0, 0, w, h, px, 0, w);
      Graphics2D bg = base.createGraphics();
      bg.drawImage(layer, 0, 0, null);
      bg.dispose();
      base.getRGB(0, 0, w, h, px, 0, w);
      dest.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Implementation protected void close() {}
    @Implementation protected void finalize() {}
  }
}
