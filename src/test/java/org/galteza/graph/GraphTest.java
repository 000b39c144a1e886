package org.galteza.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.Polynomial;
import org.galteza.graph.math.Spline;
import org.galteza.graph.output.ImageOutput;
import org.galteza.graph.output.JimiOutput;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GraphTest {

    @Test
    @Order(1)
    void noLicenseNoGraph() throws Exception {
        // Only while no key has been set in this JVM: then the licence check refuses the graph
        java.lang.reflect.Field demo = Graph.class.getDeclaredField("demoMode");
        demo.setAccessible(true);
        org.junit.jupiter.api.Assumptions.assumeFalse(demo.getBoolean(null), "demo mode set by an earlier test");
        Error e = assertThrows(Error.class, BarGraph::new);
        assertTrue(e.getMessage().contains("license"), e.getMessage());
    }

    @Test
    @Order(2)
    void barChartIsDrawnIntoImage() throws Exception {
        BufferedImage img = drawBars(null);
        assertEquals(400, img.getWidth());
        // low in the left half stands the blue bar, low in the right half the green one
        Color left = new Color(img.getRGB(120, 230)), right = new Color(img.getRGB(300, 230));
        assertTrue(left.getBlue() > 150 && left.getRed() < 60 && left.getGreen() < 60, left.toString());
        assertTrue(right.getGreen() > 150 && right.getRed() < 60 && right.getBlue() < 60, right.toString());
        // the green bar is half as high: above it, the back wall shows
        Color above = new Color(img.getRGB(300, 60));
        assertTrue(above.getRed() > 150 && above.getGreen() > 150 && above.getBlue() > 150, above.toString());
    }

    @Test
    @Order(3)
    void curvesFitTheirPoints() {
        DataCurve d = new DataCurve();
        for (int x = 0; x < 6; x++)
            d.set(x, 2 * x * x + 1);
        assertEquals(19, Polynomial.fit(d).get(3), 1e-6);
        Spline s = new Spline(Spline.CATMULLROM, d);
        assertEquals(9, s.get(2), 1e-9);
        assertTrue(s.point(2));
        assertEquals(14, d.get(2.5), 1e-9);
    }

    @Test
    @Order(4)
    void curveThroughZeroIsFitted() {
        // y = (x-1)^2 meets zero at x = 1
        DataCurve d = new DataCurve();
        for (int x = 0; x < 6; x++)
            d.set(x, (x - 1) * (x - 1));
        assertEquals(2.25, Polynomial.fit(d).get(2.5), 1e-6);
    }

    @Test
    @Order(5)
    void xRotationTiltsTopFacesIntoView() throws Exception {
        BufferedImage img = drawBars(30.0);
        // above the green bar's front lies its top face, not the back wall
        Color top = new Color(img.getRGB(300, 120));
        assertTrue(top.getGreen() > 150 && top.getRed() < 60 && top.getBlue() < 60, top.toString());
        // no side face: the front runs in one colour to the right edge
        assertEquals(img.getRGB(250, 250), img.getRGB(390, 250));
    }

    /** Two quarters as bars, Q1 blue and twice as high as Q2 green, drawn at 400x300 */
    private static BufferedImage drawBars(Double xRotation) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Graph.setLicenseKey("demostamp");
        BarGraph bg = new BarGraph();
        bg.setColor("Q1", Color.blue);
        bg.setColor("Q2", Color.green);
        bg.set("Q1", 10);
        bg.set("Q2", 5);
        if (xRotation != null)
            bg.optionXRotation(xRotation);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        new JimiOutput(400, 300, "png", png).render(bg);
        return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
    }
}
