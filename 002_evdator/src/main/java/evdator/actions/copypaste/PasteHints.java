/*
 * Per-object paste options: whether to ask for an offset, and the transform to apply.
 */
package evdator.actions.copypaste;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;

public class PasteHints {
    public boolean             geomTransformShouldPrompt = false;
    public TransformInfo       geomTransform             = TransformUtil.IDENTITY_INFO;
}
