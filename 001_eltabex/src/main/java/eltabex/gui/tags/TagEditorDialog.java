/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package eltabex.gui.tags;

public class TagEditorDialog
{
}
