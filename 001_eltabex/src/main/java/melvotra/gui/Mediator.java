package melvotra.gui;

import melvotra.util.Events;

/** Data model that tells its observers of its changes through its {@link Events}. */
public abstract class Mediator {
	private Events d_events;

	protected Mediator() {
	}

	public Events getEvents() {
		return d_events;
	}

	protected void setEvents(Events events) {
		d_events = events;
	}
}
