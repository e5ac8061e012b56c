/*
 * Holds a shortcut's fixed identity key, menu category and default keystroke, plus a mutable
 * current keystroke that starts equal to the default. getKeyStroke returns the current value and
 * falls back to the default only once the current value has been set to null.
 */
package evdator.actions;

/** Stores info associated with a keyboard shortcut. */
public class ShortcutInfo {

    ////////////////////////////////////////////////////////////////////////
    // [ Enum: Category ]
    ////////////////////////////////////////////////////////////////////////

    public static enum Category {
        FILE, EDIT, MODEL, VIEW, SIMULATION, RESULTS, HELP, DELETE, SELECTION, CONTEXT, TOOL;
    }

    ////////////////////////////////////////////////////////////////////////
    // [ Fields: Public ]
    ////////////////////////////////////////////////////////////////////////

    public final String key;
    public final String defaultKeystroke;
    public final Category category;

    ////////////////////////////////////////////////////////////////////////
    // [ Fields: Instance ]
    ////////////////////////////////////////////////////////////////////////

    /** If non-null, this overrides {@link #defaultKeystroke}. */
    private String keyStroke;

    ////////////////////////////////////////////////////////////////////////
    // [ Constructor ]
    ////////////////////////////////////////////////////////////////////////

    public ShortcutInfo( String key, Category category ) { this(key, category, ""); }

    public ShortcutInfo( String key, Category category, String defaultKeystroke ) {
        this.key = key;
        this.defaultKeystroke = defaultKeystroke;
        // The current keystroke starts as the default, so getKeyStroke returns the default until
        // setKeyStroke changes it.
        this.keyStroke = defaultKeystroke;
        this.category = category;
    }


    /**
     * Setting null restores the default, because getKeyStroke then returns defaultKeystroke.
     */
    public void setKeyStroke(String keyStroke) { this.keyStroke = keyStroke; }
    public String getKeyStroke() { return keyStroke != null ? keyStroke : defaultKeystroke; }
}
