/*
 * Names the built-in two-letter regular expressions over a and b, plus comma-joined groups of them
 * built from earlier constants.
 */
package edu.bramebex.ocd.defect;

public enum BuiltInPattern {
    ALTERNATION("(ab)+"),
    ASSOCIATION("(ab|ba)+"),
    PRECONDITION("(ab?)+"),
    POSTCONDITION("(a?b)+"),
    GENERALIZED_ALTERNATION("(a+b+)+"),
    GENERALIZED_ASSOCIATION("(a+b+|b+a+)+"),
    GENERALIZED_PRECONDITION("(a+b*)+"),
    GENERALIZED_POSTCONDITION("(a*b+)+"),
    /**
     * Enum constants are initialized in declaration order, so combine may only reference constants
     * declared above; ALL_ALTERNATIONS becomes "(ab)+,(a+b+)+".
     */
    ALL_ALTERNATIONS(combine(ALTERNATION, GENERALIZED_ALTERNATION)),
    ALL_ASSOCIATIONS(combine(ASSOCIATION, GENERALIZED_ASSOCIATION)),
    ALL_PRECONDITIONS(combine(PRECONDITION, GENERALIZED_PRECONDITION)),
    ALL_POSTCONDITIONS(combine(POSTCONDITION, GENERALIZED_POSTCONDITION)),
    ASSOCIATION_ALTERNATION(combine(ALTERNATION, ASSOCIATION)),
    ALL_ASSOCATION_ALTERNATION(combine(ALL_ALTERNATIONS, ALL_ASSOCIATIONS)),
    PRECOND_POSTCOND(combine(PRECONDITION, POSTCONDITION)),
    ALL_PRECOND_POSTCOND(combine(ALL_PRECONDITIONS, ALL_POSTCONDITIONS)),
    /**
     * Nested combining flattens fully, so ALL lists each of the eight basic patterns exactly once.
     */
    ALL(combine(ALL_ASSOCATION_ALTERNATION, ALL_PRECOND_POSTCOND)),
            ;

    public final String patterns;

    private BuiltInPattern(String patterns) {
        this.patterns = patterns;
    }

    private static String combine(BuiltInPattern... builtInPatterns) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < builtInPatterns.length; i++) {
            if (i != 0)
                buf.append(',');
            buf.append(builtInPatterns[i].patterns);
        }
        return buf.toString();
    }

    /**
     * A tool to print out the enum fields
     */
    public static void main(String[] args) {
        for (BuiltInPattern p : values()) {
            // Right-aligns each name in 32 characters before printing its pattern string.
            System.out.printf("%32s: %s%n", p.toString(), p.patterns);
        }
    }
}
