/*
 * Pairs two event type names with the encoded letters 0 and 1 of a pattern and with their symbolic
 * characters.
 */
package edu.bramebex.ocd.defect;

class Assignment {
    final char letter_0;
    final String asgn_0;
    final char letter_1;
    final String asgn_1;

    Assignment(char letter_0, String asgn_0, char letter_1, String asgn_1) {
        this.letter_0 = letter_0;
        this.asgn_0 = asgn_0;
        this.letter_1 = letter_1;
        this.asgn_1 = asgn_1;
    }

    int getEncodedLetter(String type) {
        if (type.equals(asgn_0))
            return 0;

        // The assert only runs when assertions are enabled; otherwise any type not equal to asgn_0
        // is encoded as 1.
        assert  (type.equals(asgn_1));
        return 1;
    }

    char getSymbolicLetter(String type) {
        return getEncodedLetter(type) == 0 ? letter_0 : letter_1;
    }

    @Override
    public String toString() {
        return "" + letter_0 + '=' + asgn_0 + ',' + letter_1 + '=' + asgn_1;
    }
}
