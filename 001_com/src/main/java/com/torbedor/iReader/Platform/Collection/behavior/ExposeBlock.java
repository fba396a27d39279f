/*
 * One exposed block: id, type, name, position, and an optional list of its resources.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

@VersionCode(780)
public class ExposeBlock {
    public String id;
    public String type;
    public String name;
    public String pos;
    public List<ExposeResource> res;
}
