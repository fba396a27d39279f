/*
 * Given a service intent, returns it untouched when it is null or already names a component or
 * package. Otherwise it returns a copy bound to the app's package. When the package manager finds
 * a matching service, the copy is also bound to that service's class.
 */
package com.torbedor.iReader.plugin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Makes a service intent explicit before it reaches the platform, which refuses implicit service
 * intents: an intent naming only an action (as plugins send them) is pointed at the app's own
 * service that declares the action, or at least limited to the app's package.
 */
public class PluginIntentResolver {

    public static Intent resolve(Context context, Intent intent) {
        if (intent == null || intent.getComponent() != null || intent.getPackage() != null) {
            return intent;
        }
        // The caller's intent is copied, so it is never changed here.
        Intent resolved = new Intent(intent);
        resolved.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(resolved, 0);
        // With several matches, the first one reported is used; with none, the copy still carries
        // the package.
        if (services != null && !services.isEmpty() && services.get(0).serviceInfo != null) {
            resolved.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        }
        return resolved;
    }
}
