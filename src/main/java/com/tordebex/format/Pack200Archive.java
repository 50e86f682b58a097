package com.tordebex.format;

import com.tordebex.ZipWindow;
import com.tordebex.archive2.AbstractArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * A Pack200 file (.pack, or .pack.gz with gzip around it). Its Jar is unpacked into a temp file
 * and handled as a ZIP archive; each save writes the Jar and packs it back.
 */
public class Pack200Archive extends ZipArchive {
    private File packFile;

    public static AbstractArchive open(File pack, ZipWindow window) throws IOException {
        return new Pack200Archive(pack, window);
    }

    /**
     * A new pack holding an empty Jar.
     */
    public static AbstractArchive create(File pack, ZipWindow window) throws IOException {
        File jar = File.createTempFile("archivetmp", ".jar");
        try {
            OutputStream os = new FileOutputStream(jar);
            new EndRecord().writeEndRecord(os, 0);
            os.close();
            return createFrom(pack, jar, window);
        } finally {
            jar.delete();
        }
    }

    /**
     * A new pack made from an existing Jar.
     */
    public static AbstractArchive createFrom(File pack, File jar, ZipWindow window) throws IOException {
        if (pack.exists()) {
            throw new IOException("File already exists: " + pack);
        }
        pack(jar, pack);
        return open(pack, window);
    }

    private Pack200Archive(File pack, ZipWindow window) throws IOException {
        packFile = pack;
        if (window != null) {
            window.progress(-1, "Unpacking(Pack200)...");
        }
        file = createTempFile(pack);
        InputStream in = new FileInputStream(pack);
        if (isGzip(pack)) {
            in = new GZIPInputStream(in);
        }
        // The unpacker takes a BoundedInputStream as it is; other stream wrappers it opens by
        // reflection, which Java 17 refuses.
        in = new Pack200CompressorInputStream(BoundedInputStream.builder().setInputStream(in).get());
        try {
            StreamUtil.copy(in, file);
        } finally {
            in.close();
        }
        reopen();
        createTempDir();
    }

    private static boolean isGzip(File pack) {
        return pack.getName().toLowerCase(Locale.ENGLISH).endsWith(".gz");
    }

    private static void pack(File jar, File pack) throws IOException {
        OutputStream out = new FileOutputStream(pack);
        if (isGzip(pack)) {
            out = new GZIPOutputStream(out);
        }
        // Packed from a JarFile, whose sizes come from the central directory: a stream of the Jar
        // gives the packer no sizes for entries written with data descriptors.
        JarFile jarFile = new JarFile(jar);
        try {
            Pack200.newPacker().pack(jarFile, out);
        } finally {
            jarFile.close();
            out.close();
        }
    }

    @Override
    protected void afterRewrite() throws IOException {
        pack(file, packFile);
    }

    /**
     * The Jar is rewritten and packed into the new file.
     */
    @Override
    public void saveAs(File newFile) throws IOException {
        packFile = newFile;
        modified = true;
        save();
    }

    @Override
    public File getFile() {
        return packFile;
    }

    @Override
    public String getDisplayName() {
        return packFile.getName();
    }

    @Override
    public String toString() {
        return packFile.getAbsolutePath();
    }
}
