/*
 * Static factories and layout helpers for selection-ribbon editors. Each Conn method creates a
 * fresh editing widget and pairs it with a CompElementActions.DefProp wrapper of the property key
 * inside the matching PropConnections type. alterHeight and alterWidth override one dimension of a
 * component's preferred size while keeping the other. getPropConnListener adapts a single Consumer
 * to the four IPropConnection callbacks by passing an enum value naming which callback fired.
 */
package evdator.feature.comps;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.function.Consumer;

import melvotra.gui.guiComboBox;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.util.Events;

import evdator.actions.CompElementActions;
import evdator.data.ICompElement;
import evdator.gui.MerlinUDF;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;

public class SelectionRibbonHelper
{
    /**
     * One constant per IPropConnection callback, handed to the consumer given to
     * getPropConnListener.
     */
    public enum PropConnectionEventListenerEvent
    {
        UPDATE,
        BIND,
        RELEASE,
        COMMIT
    }

    private static class PropConnectionEventListener implements PropConnections.IPropConnection
    {
        private final Consumer<PropConnectionEventListenerEvent> handler;

        public PropConnectionEventListener(Consumer<PropConnectionEventListenerEvent> handler)
        {
            this.handler = handler;
        }

        @Override
        public void update(Events events)
        {
            // Callback arguments such as these events or the bound objects are dropped; the
            // handler receives only the event kind.
            this.handler.accept(PropConnectionEventListenerEvent.UPDATE);
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            this.handler.accept(PropConnectionEventListenerEvent.BIND);
        }

        @Override
        public void release()
        {
            this.handler.accept(PropConnectionEventListenerEvent.RELEASE);
        }

        @Override
        public void commit()
        {
            this.handler.accept(PropConnectionEventListenerEvent.COMMIT);
        }
    }

    public static <T> PropConnections.ComboPropConn<T> comboConn(Object prop)
    {
        // The combo box is created empty.
        final var field = new guiComboBox<T>();
        return new PropConnections.ComboPropConn<>(new CompElementActions.DefProp(prop), field);
    }

    public static PropConnections.UDPropConnection udConn(Object prop, int unit)
    {
        final var field = new MerlinUDF(unit);
        return new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(prop), field);
    }

    public static PropConnections.BoolPropConnection boolConn(Object prop)
    {
        // Uses an empty label, so the check box shows no text.
        return SelectionRibbonHelper.boolConn(prop, "");
    }

    public static PropConnections.BoolPropConnection boolConn(
        Object prop,
        String label)
    {
        final var field = new guiMultiStateCheckBox(label);
        return new PropConnections.BoolPropConnection(new CompElementActions.DefProp<>(prop), field);
    }

    public static PropConnections.ScheduleProp scheduleConn(
        Object prop,
        String name,
        int unit)
    {

        final var field = new ScheduleField(name, unit);
        return new PropConnections.ScheduleProp(new CompElementActions.DefProp<>(prop), field);
    }

    //
    // --- Helper methods
    //

    public static void alterHeight(
        Component comp,
        int height)
    {
        final var d = comp.getPreferredSize();
        // A new Dimension replaces the old one and keeps its width, so a 120x22 component given
        // height 30 becomes 120x30.
        comp.setPreferredSize(new Dimension(d.width, height));
    }

    public static void alterWidth(
        Component comp,
        int width)
    {
        final var d = comp.getPreferredSize();
        // Mirrors alterHeight, keeping the current preferred height and replacing only the width.
        comp.setPreferredSize(new Dimension(width, d.height));
    }

    /**
     * needed to create property connections without having to implement a
     * separate class.
     *
     * @param handler
     * @return IPropConnection instance which invokes the handler method with
     * each of the types as an argument.
     */
    public static PropConnections.IPropConnection getPropConnListener(Consumer<PropConnectionEventListenerEvent> handler)
    {
        // Each call returns a new adapter around the given handler.
        return new PropConnectionEventListener(handler);
    }
}
