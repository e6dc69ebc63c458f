package com.solsarex.port.s4l.gl;

/** Something the Stage draws. Every call comes on the GL thread. */
public interface Renderable {
    /** After add and after every new GL context: create GL objects, forgetting old ids. */
    void onGlCreated(Stage stage);

    /** After remove: delete the GL objects. */
    void onGlReleased();

    /** Centre xyz and radius into out; false when there is nothing to frame. */
    boolean bounds(float[] out);

    /** Once a frame, before the passes: animation and uploads. */
    void update(FrameContext f);

    void drawShadow(FrameContext f);

    void drawReflection(FrameContext f);

    void drawOpaque(FrameContext f);

    void drawOutline(FrameContext f);

    void drawTransparent(FrameContext f);

    /** True while something moves, which keeps the stage at full frame rate. */
    boolean busy();
}
