package com.rd.live.ijk.render.pipeline;

/**
 * One step of a ChainRenderer. All calls run on the GL thread.
 */
public interface RenderPass {
    void create();

    void resize(int width, int height);

    /**
     * Draws from the given texture and returns the texture that the next pass reads.
     */
    int draw(int textureId);
}
