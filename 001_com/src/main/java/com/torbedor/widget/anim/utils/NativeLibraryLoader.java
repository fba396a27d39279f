/*
 * Loads native libraries by name through a LibraryLoader, which defaults to System.loadLibrary.
 */
package com.torbedor.widget.anim.utils;

public class NativeLibraryLoader {
    private static volatile LibraryLoader loader = new SystemLibraryLoader();

    public static void loadLibrary(String libraryName) {
        try {
            loader.loadLibrary(libraryName);
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static class SystemLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(String libraryName) {
            System.loadLibrary(libraryName);
        }
    }

    public interface LibraryLoader {
        void loadLibrary(String libraryName);
    }
}
