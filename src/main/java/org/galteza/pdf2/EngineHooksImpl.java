/*
 * Forwards applyFeature and getResources straight to the RenderEngine given at construction,
 * adding no behaviour of its own.
 */
package org.galteza.pdf2;

class EngineHooksImpl extends RenderEngine.EngineHooks
{
    final RenderEngine engine;

    EngineHooksImpl(RenderEngine engine) {
        this.engine = engine;
    }

    @Override
    void applyFeature(OutputProfile.Feature feature) {
        engine.applyFeature(feature);
    }

    @Override
    PDFObject getResources() {
        return engine.getResources();
    }
}
