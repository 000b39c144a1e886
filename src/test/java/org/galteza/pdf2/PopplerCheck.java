package org.galteza.pdf2;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves a PDF and runs poppler-utils over it. Tests that need poppler are skipped where it
 * is not installed.
 */
final class PopplerCheck {

    static File save(PDF pdf, String name) throws IOException {
        File f = Files.createTempFile(name, ".pdf").toFile();
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        return f;
    }

    /** Run a poppler tool and return its standard output; skip the test if it is missing. */
    static String run(String... cmd) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            assumeTrue(false, cmd[0] + " is not installed");
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + out.toString(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String text(File pdf) throws IOException, InterruptedException {
        return run("pdftotext", "-layout", pdf.getPath(), "-");
    }

    /** The text of the stamp an unlicensed save puts on a blank page, as pdftotext reads it. */
    static String stamp() throws IOException, InterruptedException {
        PDF blank = new PDF();
        blank.newPage("A4");
        return text(save(blank, "stamp")).trim();
    }

    /** Render page 1 at 72 dpi and return the RGB of the pixel at (x, y) from the top left. */
    static int pixel(File pdf, int x, int y) throws IOException, InterruptedException {
        File png = Files.createTempFile("page", "").toFile();
        png.deleteOnExit();
        run("pdftoppm", "-r", "72", "-f", "1", "-l", "1", "-singlefile", "-png", pdf.getPath(), png.getPath());
        File out = new File(png.getPath() + ".png");
        out.deleteOnExit();
        return javax.imageio.ImageIO.read(out).getRGB(x, y) & 0xFFFFFF;
    }
}
