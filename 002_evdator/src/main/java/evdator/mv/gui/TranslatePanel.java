/*
 * Edits a translate transform, which slides the selected objects by a move vector, on top of
 * ATransformPanel. The constructor adds a separator, the move-vector section and then the
 * completion panel. The nested MoveVecPanel copies the manip's move vector into its X, Y and Z
 * fields and writes the edited value back to the manip.
 */
package evdator.mv.gui;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.manip.TranslateManip;

/**
 * Panel associated with translate transforms, which let you slide a component around.
 *
 */
public class TranslatePanel extends ATransformPanel<TranslateManip> {
    private static final long serialVersionUID = 5852514131150857287L;
    private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

    public TranslatePanel(EvdatorData data) {
        super(data, Integer.MAX_VALUE);

        // Sections stack in call order, so the completion panel comes last.
        addSeparator();
        addSection(d_moveVecPanel);
        addCompletionPanel();
    }

    @Override
    protected String getXformName() {
        return Intl.intl("Move");
    }

    private static class MoveVecPanel extends LocationPanel<TranslateManip> {
        private static final long serialVersionUID = -5114545946641091222L;

        public MoveVecPanel() {
            super(Intl.intl("Move X"), Intl.intl("Move Y"), Intl.intl("Move Z"), TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED, TranslateManip.OBJS_TRANSFORMED);
        }

        @Override
        protected void updateFromProps(TranslateManip props) {
            UnitPoint3D moveVec = props.getMoveVec();
            // An unset move vector is shown as (0, 0, 0) metres, so the fields read as no
            // movement.
            if (moveVec != null) {
                setValue(moveVec);
            } else {
                setValue(new UnitPoint3D(0, 0, 0, SI.METER));
            }
        }

        @Override
        protected void updateToProps(TranslateManip props) {
            UnitPoint3D moveVec = getValue();
            props.setMoveVec(moveVec);
        }
    }
}
