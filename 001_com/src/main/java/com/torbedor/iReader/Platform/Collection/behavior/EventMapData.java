/*
 * Mutable bean describing one analytics event: page, clicked-resource and block fields, an
 * optional list of exposed blocks, and an untyped ext payload.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

@VersionCode(730)
public class EventMapData {
    public String biz_type; //业务类型
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_id;
    public String cli_res_name;
    public String cli_res_pos;
    @Deprecated
    public String source;

    /**
     * Untyped, so any payload fits; toString prints it through the payload's own toString.
     */
    public Object ext;//扩展

    public String block_id;
    public String block_type;
    public String block_name;
    public String block_pos;
    public List<ExposeBlock> blocks;

    @Override
    public String toString() {
        return "EventMapData{"
                + "biz_type='" + biz_type + '\''
                + ", page_type='" + page_type + '\''
                + ", page_name='" + page_name + '\''
                + ", page_key='" + page_key + '\''
                + ", cli_res_type='" + cli_res_type + '\''
                + ", cli_res_id='" + cli_res_id + '\''
                + ", cli_res_name='" + cli_res_name + '\''
                + ", cli_res_pos='" + cli_res_pos + '\''
                + ", block_type='" + block_type + '\''
                + ", block_id='" + block_id + '\''
                + ", block_name='" + block_name + '\''
                + ", block_pos='" + block_pos + '\''
                + ", ext=" + ext
                + '}';
    }
}
