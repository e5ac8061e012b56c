/*
 * Holds one static Option of type String, shared through a public constant.
 */
package evdator;

import melvotra.Option;

public class Flags {
    
    public static final Option<String> EXAMPLE_FLAG = new Option<String>( "evdator.example.flag", "EXAMPLE_FLAG", "example_flag", "", String::valueOf );
}
