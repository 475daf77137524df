/*
 * Keeps images on local disk under the directory cust.img.dir. Full images go in an image
 * subfolder and thumbnails in a thumb subfolder, both named id.type and in practice .jpg.
 * Thumbnails are made lazily: getImageThumb builds one from the full image on first request and
 * later reads the stored file. Failures are logged and turn into null or no-op rather than
 * exceptions, except in saveImageFile.
 */
package com.valtaren.customer.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Local image store under cust.img.dir: full images in image/, thumbnails (at most 200x200) in
 * thumb/, each named id.jpg.
 */
public class ImageUtils {

    private static final Logger log = Logger.getLogger(ImageUtils.class);

    public static final String imageType = "jpg";

    private static final int THUMB_SIZE = 200;

    /**
     * mkdirs runs on every call, so the folder exists before any read or write. When cust.img.dir
     * is unset the parent is null, and the folder becomes relative to the working directory.
     */
    private static File file(String folder, String id, String type) {
        File dir = new File(ConfigProperties.getProperty("cust.img.dir"), folder);
        dir.mkdirs();
        return new File(dir, id + "." + type);
    }

    /**
     * The path of the full image.
     */
    public static String getImageFile(String fid, String type) {
        return file("image", fid, type).getPath();
    }

    /**
     * A stream of the stored image or thumbnail, null when absent.
     */
    public static InputStream getFileStream(String id, boolean thumb) {
        try {
            // A missing file gives null instead of an exception.
            return new FileInputStream(file(thumb ? "thumb" : "image", id, imageType));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Stores the stream as the full image, then resets it so that the caller can serve it.
     */
    public static void saveImageFile(String id, InputStream in) throws IOException {
        // Overwrites an existing image of the same id; the stream must support reset(), such as a
        // ByteArrayInputStream, or reset() throws after the file is written.
        Files.copy(in, file("image", id, imageType).toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.reset();
    }

    /**
     * Writes a copy of the image scaled to fit 200x200; nothing when the image is missing.
     */
    public static void buildThumbnail(String id, String type) {
        File image = file("image", id, type);
        if (!image.exists()) {
            return;
        }
        try {
            // ImageIO.read gives null when no reader recognises the file, hence the check below.
            BufferedImage src = ImageIO.read(image);
            if (src == null) {
                log.warn("not an image: " + image);
                return;
            }
            // The scale fits the longer side to 200 and never enlarges. For 800x400 it is
            // min(0.25, 0.5) = 0.25, giving 200x100; for 100x50 it is 1, so the size is kept.
            double scale = Math.min(1.0, Math.min((double) THUMB_SIZE / src.getWidth(), (double) THUMB_SIZE / src.getHeight()));
            // Keeps each side at least 1 pixel: 1000x2 scales by 0.2 to 200x0.4, which would
            // truncate to 0.
            int width = Math.max(1, (int) (src.getWidth() * scale));
            int height = Math.max(1, (int) (src.getHeight() * scale));
            // JPEG has no alpha, so the thumbnail is drawn into an RGB image
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Transparent source pixels are painted over white, since the RGB target has no alpha.
            g.drawImage(src, 0, 0, width, height, Color.WHITE, null);
            g.dispose();
            ImageIO.write(thumb, imageType, file("thumb", id, type));
        } catch (IOException e) {
            log.error("build thumbnail failed, id " + id, e);
        }
    }

    /**
     * The thumbnail's bytes, built when missing; null when there is no image.
     */
    public static byte[] getImageThumb(String fid) {
        File thumb = file("thumb", fid, imageType);
        if (!thumb.exists()) {
            // Builds from the full image of the same id; when that is missing nothing is written,
            // and the exists check below returns null.
            buildThumbnail(fid, imageType);
        }
        try {
            return thumb.exists() ? Files.readAllBytes(thumb.toPath()) : null;
        } catch (IOException e) {
            log.error("read thumbnail failed, id " + fid, e);
            return null;
        }
    }
}
