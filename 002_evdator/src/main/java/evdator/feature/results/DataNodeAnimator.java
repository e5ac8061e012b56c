/*
 * Drives the animation of results leaves: it builds time-indexed frames of each leaf's
 * differential pressure and primary flow, and on each tick writes values blended between two
 * frames back into the leaves. The update(Events) method keeps the tracked leaf set and the frame
 * source in step with VisLeaf additions and removals, then queues an ANIMATION_CHANGED notice on
 * the event thread. The update(IAnimSession) method reads the session time, asks the frame source
 * for the bracketing frames, and pushes values to every tracked leaf with app data updates paused.
 * The getTimeRange method reports the frame source's span.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import melvotra.animate.DefaultFrameSrc;
import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.animate.IFrameSrc;
import melvotra.animate.InterpInfo;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.feature.results.DataNode.VisLeaf;

public class DataNodeAnimator implements IFeatureAnimator, IEventObserver, IAnimator {

    /**
     * One time step's data: a (differential pressure, primary flow) pair per leaf, keyed by object
     * identity rather than equals.
     */
    private static class DataNodeFrame {
        private final Map<VisLeaf, Pair<Double, Double>> d_vals = new IdentityHashMap<>();

        public Pair<Double,Double> getData(VisLeaf leaf) {
            return d_vals.get(leaf);
        }

        public void add(VisLeaf leaf, Pair<Double,Double> val) {
            d_vals.put(leaf, val);
        }
    }

    private IFrameSrc<DataNodeFrame> d_frameSrc;
    /**
     * Leaves that update(IAnimSession) writes to; frame data is only ever read for members of this
     * set.
     */
    private final Set<VisLeaf> d_dataLeaves;

    public DataNodeAnimator() {
        d_frameSrc = new DefaultFrameSrc<>();
        d_dataLeaves = new LinkedIdentityHashSet<>();
    }

    @Override
    public void update(Events events) {

        IEventRecord<VisLeaf> leafRecords =
            events.getEvents(VisLeaf.class);

        if (leafRecords.hasAddedObjs()) {
            // The frame source is rebuilt from every VisLeaf under the results root, not only the
            // newly added ones.
            Collection<VisLeaf> visLeaves =
                    ((ResultsRoot) EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID)).flatten(VisLeaf.class);
            d_dataLeaves.addAll(visLeaves);
            d_frameSrc = createFrameSrc(visLeaves);

            // notify merlin that animation data has changed
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }

        if (events.getEvents(VisLeaf.class).hasRemovedObjs()) {
            // Only the set shrinks here; the frame source keeps the removed leaves' entries, but
            // they are never read because the tick loop walks this set.
            d_dataLeaves.removeAll(leafRecords.getRemovedObjs());

            // notify merlin that animation data has changed
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }
    }

    private IFrameSrc<DataNodeFrame> createFrameSrc(Collection<VisLeaf> leaves) {
        DefaultFrameSrc<DataNodeFrame> frameSrc = new DefaultFrameSrc<>();
        for (VisLeaf leaf : leaves) {
            for (int i = 0; i < leaf.getTimes().length; ++i) {
                final int currFrame = i;
                frameSrc.computeFrame(leaf.getTimes()[currFrame],
                        (time, oldFrame) -> {
                            // A frame passed in for this time is reused, so leaves whose time
                            // arrays share a value write into one frame.
                            DataNodeFrame frame = oldFrame == null ? new DataNodeFrame() : oldFrame;
                            frame.add(leaf, new Pair<>(leaf.getDifferentialPressures()[currFrame], leaf.getPrimaryFlows()[currFrame]));
                            return frame;
                        });
            }
        }
        return frameSrc;
    }

    public boolean update(IAnimSession session) {
        EvdatorApp.getAppData().pauseUpdates();
        try {
        double time = (double) session.get(IAnimSession.TIME);
        InterpInfo<DataNodeFrame> ii = d_frameSrc.getFrames(time);
        for (VisLeaf leaf : d_dataLeaves) {
            Pair<Double, Double> frame1Data = ii.frame1().getData(leaf);
            Pair<Double, Double> frame2Data = ii.frame2().getData(leaf);
            // If one frame lacks the leaf, the other frame's pair is used for both ends, so the
            // value is held flat; for example, a missing frame1 and a frame2 of (10, 2) give 10
            // and 2 at any interpT. If both lack it, the leaf is skipped.
            if (frame1Data == null) {
                frame1Data = frame2Data;
            }
            if (frame1Data == null) {
                continue;
            }
            if (frame2Data == null) {
                frame2Data = frame1Data;
            }
            // Passes the start frame's value and the value blended by interpT, first for pressure
            // (v1), then for flow (v2).
            leaf.setAnimationData(frame1Data.v1, theUtil.lerp(frame1Data.v1, frame2Data.v1, ii.interpT()),
                    frame1Data.v2, theUtil.lerp(frame1Data.v2, frame2Data.v2, ii.interpT()));
        }
        } finally {
            // In finally so updates resume even if reading or writing frame data throws.
            EvdatorApp.getAppData().resumeUpdates();
        }
        return true;
    }

    @Override
    public Pair<Double, Double> getTimeRange() {
        if (d_dataLeaves.isEmpty()) {
            // An inverted range, with start above end, covering no time when no leaves are
            // tracked.
            return new Pair<>( Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY );
        } else {
            return d_frameSrc.getTimeRange();
        }
    }
}
