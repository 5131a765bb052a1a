/*
 * Builds a share URL by replacing every "###" in WebUrls' share URL template with the stored
 * identifier; the name is stored but never read.
 */
package com.briralin.camera.common.community.data;

import com.briralin.camera.common.system.module.constants.WebUrls;

public class ServerUrlTemplate {

    private String name;
    private String identifier;

    public ServerUrlTemplate(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getUrl() {
        return WebUrls.getVrShareUrl().replace("###", identifier);
    }
}
