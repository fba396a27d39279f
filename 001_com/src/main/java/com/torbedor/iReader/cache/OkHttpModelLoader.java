/*
 * Plugs OkHttp into Glide as the loader for GlideUrl models. The factory supplies a client, which
 * by default is created lazily and shared across the process. Each loader it builds keeps that
 * client, and each resource request gets a new OkHttpFetcher over the same client.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.HttpUtils;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@VersionCode(710000)
public class OkHttpModelLoader implements ModelLoader {

    @Override
    public DataFetcher getResourceFetcher(Object model, int width, int height) {
        // The model is cast to GlideUrl, so any other model type fails with ClassCastException.
        return this.buildFetcher((GlideUrl) model, width, height);
    }

    /**
     * The default factory for {@link OkHttpModelLoader}s.
     */
    public static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile lets the double-checked creation below publish a fully built client to other
         * threads.
         */
        private static volatile OkHttpClient sharedClient;

        private static OkHttpClient getSharedClient() {
            // The outer check avoids locking once the client exists; the inner one, under the
            // class lock, stops two racing threads from each creating a client.
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = HttpUtils.createDefaultClient();
                    }
                }
            }
            return sharedClient;
        }

        private OkHttpClient client;

        public OkHttpLoaderFactory() {
            // Every factory made with this constructor shares the one static client.
            this(getSharedClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         *
         * @param client this is typically instance of {@code OkHttpClient}.
         */
        public OkHttpLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new OkHttpModelLoader(client);
        }

        @Override
        public void teardown() {
        }
    }

    private final OkHttpClient client;

    public OkHttpModelLoader(OkHttpClient client) {
        this.client = client;
    }


    public DataFetcher<InputStream> buildFetcher(GlideUrl model, int width, int height) {
        // Width and height are not passed on, so the fetcher downloads the full resource.
        return new OkHttpFetcher(client, model);
    }

}
