/*
 * Opens the zip with the JVM's JarFile when the handler is built, and answers each resource lookup
 * with a jar: URL for an entry the zip holds.
 */
package com.torbedor.iReader.app;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's stand-in for Android's libcore.io.ClassPathURLStreamHandler, through which a dex class
 * loader (the app's plugin class loaders, also the thread's context loader once a plugin is loaded)
 * finds resources in its zip: Android opens the zip with a JarFile constructor the JVM lacks, here
 * the JVM's JarFile opens it.
 */
@Implements(className = "libcore.io.ClassPathURLStreamHandler", isInAndroidSdk = false)
public class ShadowClassPathURLStreamHandler {

    private JarFile jarFile;
    private String fileUri;

    @Implementation
    protected void __constructor__(String path, boolean verify) throws IOException {
        // verify is passed to JarFile unchanged, and the file stays open for the handler's
        // lifetime.
        jarFile = new JarFile(path, verify);
        fileUri = new File(path).toURI().toString();
    }

    @Implementation
    protected URL getEntryUrlOrNull(String entryName) throws MalformedURLException {
        // For a zip at /tmp/p.apk and the entry a/b.xml the result is
        // jar:file:/tmp/p.apk!/a/b.xml; an entry the zip lacks gives null.
        return jarFile.getEntry(entryName) == null ? null : new URL("jar:" + fileUri + "!/" + entryName);
    }
}
