/*
 * One resource inside an exposed block, described only by id, type, name and position.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.reject.VersionCode;

/**
 * @Description: 资源
 */
@VersionCode(780)
public class ExposeResource {
    public String id;
    public String type;
    public String name;
    public String pos;
}
