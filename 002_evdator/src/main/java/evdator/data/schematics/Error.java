/*
 * Declares an empty public class with no fields or methods.
 */
package evdator.data.schematics;

public class Error {}
