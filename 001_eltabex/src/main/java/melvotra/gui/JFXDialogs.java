package melvotra.gui;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Runs JavaFX dialogs from Swing code: starts the JavaFX platform once, runs
 * the dialog on its thread and waits for the answer (keeping the Swing event
 * thread responsive while it waits).
 */
final class JFXDialogs {
	private static Boolean s_available;

	private JFXDialogs() {
	}

	/** Start JavaFX if needed; false when it cannot run here (then Swing dialogs are used). */
	static synchronized boolean available() {
		if(s_available == null) {
			try {
				Platform.startup(() -> {});
				s_available = true;
			} catch(IllegalStateException e) {
				s_available = true; // already started
			} catch(Throwable t) {
				s_available = false;
			}
			if(s_available)
				Platform.setImplicitExit(false);
		}
		return s_available;
	}

	/** Run <tt>dialog</tt> on the JavaFX thread and return its result. */
	static <R> R run(Supplier<R> dialog) {
		final CompletableFuture<R> result = new CompletableFuture<>();
		final SecondaryLoop loop = (EventQueue.isDispatchThread()
			? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null);
		Platform.runLater(() -> {
			try {
				result.complete(dialog.get());
			} catch(Throwable t) {
				result.completeExceptionally(t);
			} finally {
				if(loop != null)
					loop.exit();
			}
		});
		if(loop != null && !result.isDone())
			loop.enter();
		try {
			return result.get();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch(ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
	}
}
