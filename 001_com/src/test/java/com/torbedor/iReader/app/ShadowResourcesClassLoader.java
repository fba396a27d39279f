/*
 * Replaces the class-loader constructor of Resources so that the real constructor runs with the
 * loader that holds the shadowed framework classes.
 */
package com.torbedor.iReader.app;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

/**
 * The host's part for a Resources made by the app (new Resources(assets, metrics, config), as the
 * plugin and skin loaders do): Android gives it the system class loader, which holds the
 * framework's classes, so drawables named in XML load from it. On the JVM the system class loader
 * holds a second, unshadowed copy of them; here it gets the loader of the framework's classes.
 */
@Implements(Resources.class)
public class ShadowResourcesClassLoader extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected void __constructor__(ClassLoader classLoader) {
        // A null loader is replaced by Resources' own loader and a non-null one is passed through;
        // invokeConstructor then runs the real constructor on the same object.
        invokeConstructor(Resources.class, real, ClassParameter.from(ClassLoader.class,
                classLoader != null ? classLoader : Resources.class.getClassLoader()));
    }
}
