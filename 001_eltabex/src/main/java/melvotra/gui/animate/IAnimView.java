package melvotra.gui.animate;

/** A view of an animation session, following it while connected. */
public interface IAnimView {
	/** Start following the session. */
	void connect();

	/** Stop following the session. */
	void disconnect();
}
