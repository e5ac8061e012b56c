/*
 * Pairs shared shortcut settings with an operator of any type and an optional display-name
 * override. Keystroke reads and writes go straight through to the ShortcutInfo, so shortcuts
 * sharing one info object see each other's changes. mapShortcutOperator hands this shortcut and
 * its operator to a caller-supplied callback, skipping it while no operator is set.
 */
package evdator.actions;

import java.util.function.BiConsumer;

public class Shortcut<T> {
    
    private final ShortcutInfo shortcutInfo;
    private T operator;
    private String overrideName;

    public Shortcut(ShortcutInfo shortcutInfo) {
        // The operator starts null, so mapping does nothing until setOperator or the two-argument
        // mapShortcutOperator supplies one.
        this(shortcutInfo, null);
    }

    public Shortcut(ShortcutInfo shortcutInfo, T operator) {
        this.shortcutInfo = shortcutInfo;
        this.operator = operator;
    }

    public Shortcut(ShortcutInfo shortcutInfo, T operator, String overrideName) {
        this.shortcutInfo = shortcutInfo;
        this.operator = operator;
        this.overrideName = overrideName;
    }

    public String getKey() {
        return this.shortcutInfo.key;
    }

    public ShortcutInfo.Category getCategory() {
        return this.shortcutInfo.category;
    }

    public String getDefaultKeystroke() {
        return this.shortcutInfo.defaultKeystroke;
    }

    public String getKeystroke() {
        return this.shortcutInfo.getKeyStroke();
    }

    public T getOperator() {
        return this.operator;
    }

    public void setOperator(T operator) {
        this.operator = operator;
    }

    public boolean hasOverrideName() {
        // A null name means no override, and getOverrideName then returns null.
        return overrideName != null;
    }

    public String getOverrideName() {
        return this.overrideName;
    }

    public void setKeystroke(String keystroke) {
        this.shortcutInfo.setKeyStroke(keystroke);
    }

    public void mapShortcutOperator(BiConsumer<Shortcut, T> addToMap, T operator) {
        // The stored operator is replaced before mapping. Passing null clears it, and the callback
        // is then skipped.
        this.operator = operator;
        mapShortcutOperator(addToMap);
    }

    public void mapShortcutOperator(BiConsumer<Shortcut, T> addToMap) {
        // A null operator leaves the callback uncalled, so nothing is added to the caller's map.
        if (operator != null) {
            addToMap.accept(this, operator);
        }
    }

}
