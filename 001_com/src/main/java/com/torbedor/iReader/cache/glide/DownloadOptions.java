/*
 * Declares two downloads: into a caller's File target, or as a sized future.
 */
package com.torbedor.iReader.cache.glide;

import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;

interface DownloadOptions {
    <Y extends Target<File>> Y downloadOnly(Y target);

    FutureTarget<File> downloadOnly(int width, int height);
}
