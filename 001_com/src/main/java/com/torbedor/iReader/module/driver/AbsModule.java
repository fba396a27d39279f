/*
 * Base for modules that stores the given name in moduleId, sets type to "Module", and leaves
 * attach and dettach as no-ops for subclasses.
 */
package com.torbedor.iReader.module.driver;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;

public abstract class AbsModule<T extends IBinder> implements IModule<T> {
    protected String moduleId; // 模块名
    protected String type;     // 类型

    public AbsModule(String pModuleName) {
        type = "Module";
        moduleId = pModuleName;
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

}
