/*
 * Asks the fragment to add one view for each loaded diff plugin manifest reported by
 * PluginManager.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

import java.util.HashMap;
import java.util.Iterator;

public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    public DgViewPresenter(DgViewFragment view) {
        super(view);
    }


    public void loadPluginViews() {
        // HashMap iteration order is unspecified, so views are added in no fixed order; an empty
        // map adds none.
        HashMap<String, Plug_Manifest> maps = PluginManager.getLoadedDiffPlugin();
        Iterator<String> it = maps.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Plug_Manifest manifest = maps.get(key);
            getView().addPluginView(manifest);
        }
    }

}
