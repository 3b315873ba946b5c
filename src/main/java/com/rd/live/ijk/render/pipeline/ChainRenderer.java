package com.rd.live.ijk.render.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its passes in the order they were added; each pass reads the texture the one before it
 * returned.
 */
public class ChainRenderer {
    private final List<RenderPass> passes = new ArrayList<>();

    public void addPass(RenderPass pass) {
        passes.add(pass);
    }

    public void create() {
        for (RenderPass pass : passes) {
            pass.create();
        }
    }

    public void resize(int width, int height) {
        for (RenderPass pass : passes) {
            pass.resize(width, height);
        }
    }

    public void draw(int textureId) {
        for (RenderPass pass : passes) {
            textureId = pass.draw(textureId);
        }
    }
}
