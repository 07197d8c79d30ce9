/*
 * Compiles a regular expression into a minimized automaton and re-encodes it as a dense transition
 * table. States are numbered from zero, letters are numbered by their sorted position in the
 * alphabet, and one extra error state absorbs every missing transition. FSAInstance walks this
 * table with getNext, isAccepting and getError, while isPatternDelimiting marks the steps that
 * complete a match. The wrapped automaton is kept for subset and equivalence checks, which
 * sortBySubsumption uses to order patterns and keep one per equivalent group.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.deps.automaton.Automaton;
import edu.bramebex.deps.automaton.RegExp;
import edu.bramebex.deps.automaton.State;
import edu.bramebex.deps.automaton.Transition;
import edu.bramebex.deps.jpaul.DataStructs.MapSetRelation;
import edu.bramebex.deps.jpaul.DataStructs.Relation;
import edu.bramebex.deps.jpaul.Graphs.DiGraph;
import edu.bramebex.deps.jpaul.Graphs.ForwardNavigator;
import edu.bramebex.deps.jpaul.Graphs.SCComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FSA {

    /**
     * Retained after encoding for subsetOf and equivalent; stepping uses only the table below.
     */
    private final Automaton automaton;

    private final int states;
    private final int alphabet;
    /**
     * Sorted, so an encoded letter is the index of its character in this array.
     */
    private final char[] alphabetMap;

    private final int start;
    private final int[] accepting;
    /**
     * Equal to the automaton's state count, which is one past the last real state number; real
     * states 0..2 give error 3 and states 4.
     */
    private final int error;
    private final int[][] transitions;

    private final String pattern;


    public FSA(String regex) {
        pattern = regex;

        final RegExp regExp = new RegExp(regex);
        automaton = regExp.toAutomaton();
        // Reduced and minimized before numbering, so equivalent states share one number and the
        // table stays small.
        automaton.reduce();
        automaton.minimize();

        Map<State, Integer> stateEncoding = new HashMap<State, Integer>();
        Set<Character> alphSet = new HashSet<Character>();

        int nextState = 0;
        // States are numbered in the order getStates yields them, and the same pass gathers every
        // character inside each transition's min..max range into the alphabet.
        for (State state : automaton.getStates()) {
            stateEncoding.put(state, nextState++);
            for (Transition trans : state.getTransitions())
                for (char c = trans.getMin(); c <= trans.getMax(); c++) {
                    alphSet.add(c);
                }
        }

        alphabet = alphSet.size();
        alphabetMap = new char[alphabet];
        Iterator<Character> iter = alphSet.iterator();
        for (int i = 0; i < alphabetMap.length; i++) {
            alphabetMap[i] = iter.next();
        }
        // Sorting fixes the letter encoding: for (ab)+, the alphabet {a,b} encodes a as 0 and b as
        // 1.
        Arrays.sort(alphabetMap);

        error = automaton.getNumberOfStates();
        states = error + 1;

        start = stateEncoding.get(automaton.getInitialState());

        Set<State> acceptingStates = automaton.getAcceptStates();
        accepting = new int[acceptingStates.size()];
        int i=0;
        for (State acceptingState : acceptingStates) {
            accepting[i] = stateEncoding.get(acceptingState);
            i++;
        }
        Arrays.sort(accepting);

        // initialize the fsa with all transitions destination to error state
        transitions = new int[states][alphabet];
        for (int encodedState = 0; encodedState < states; encodedState++)
            for (int encodedLetter = 0; encodedLetter < alphabet; encodedLetter++)
                transitions[encodedState][encodedLetter] = error;

        // add the transitions
        for (State state : automaton.getStates()) {
            int encodedCurrentState = stateEncoding.get(state);
            for (Transition trans : state.getTransitions()) {
                int encodedNextState = stateEncoding.get(trans.getDest());
                for (char c = trans.getMin(); c <= trans.getMax(); c++) {
                    // Relies on alphabetMap already being sorted, since encodeChar returns the
                    // index in that array.
                    int encodedAlph = encodeChar(c);
                    transitions[encodedCurrentState][encodedAlph] = encodedNextState;
                }
            }
        }
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * Unlike getNext, this checks its bounds, so a bad state or letter fails with a message
     * instead of an array index error.
     */
    protected void addTransition(int initialState, int letter, int nextState) {
        if (initialState <0 || initialState >= states)
            throw new RuntimeException("Invalid initial state.");
        if (nextState <0 || nextState >= states)
            throw new RuntimeException("Invalid next state.");
        if (letter <0 || letter >= alphabet)
            throw new RuntimeException("Invalid alphabet letter");
        transitions[initialState][letter] = nextState;
    }

    /**
     * There is no bounds check here: a letter of -1, as encodeChar returns for an unknown
     * character, throws ArrayIndexOutOfBoundsException.
     */
    public int getNext(int currentState, int letter) {
        return transitions[currentState][letter];
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        Formatter format = new Formatter(buf);

        format.format("States: q0 .. q%-2d  Alphabet: 0 .. %-2d\n", states - 1, alphabet - 1);
        format.format(" start: q%-2d  final: q%s  error: q%-2d\n", start, Arrays.toString(accepting), error);
        buf.append("Transition function:\n");

        buf.append("      ");
        for (int i = 0; i < alphabet; i++)
            format.format("%3d  ", i);
        buf.append('\n');
        buf.append("     ");
        for (int i = 0; i < alphabet; i++)
            buf.append("-----");
        buf.append('\n');
        for (int i = 0; i < states; i++) {
            format.format(" q%-2d| ", i);
            for (int j = 0; j < alphabet; j++)
                format.format("%sq%-2d ", isPatternDelimiting(i, getNext(i, j)) ? "*" : " ", transitions[i][j]);
            buf.append('\n');
        }

        format.close();
        return buf.toString();
    }

    public int[] getAccepting() {
        return accepting;
    }

    public int getStates() {
        return states;
    }

    public int getAlphabet() {
        return alphabet;
    }

    public int getStart() {
        return start;
    }

    public int getError() {
        return error;
    }

    /**
     * Scans the accepting states linearly; the error state is never among them, because it lies
     * outside the encoded range.
     */
    public boolean isAccepting(int state) {
        for (int acceptingState : accepting)
            if (state == acceptingState)
                return true;
        return false;
    }

    public char decodeChar(int encodedAlph) {
        return alphabetMap[encodedAlph];
    }

    /**
     * Returns -1 for a character outside the alphabet.
     */
    public int encodeChar(char symbolicLetter) {
        for (int i = 0; i < alphabetMap.length; i++) {
            if (alphabetMap[i] == symbolicLetter)
                return i;
        }
        return -1;
    }

    /**
     * A step delimits a pattern when it moves to a different, accepting state, coming from either
     * a non-accepting state or the start state; a self-loop never delimits. In (ab)+, reading b
     * after a is marked, while reading a from the accepting state is not.
     */
    public boolean isPatternDelimiting(int currentState, int nextState) {
        if (nextState == currentState)
            return false;
        boolean nextIsAccepting = isAccepting(nextState);
        return ! isAccepting(currentState) && nextIsAccepting ||
                ( currentState == start && nextIsAccepting );
    }

    public char[] getSymbolicAlphabet() {
        return alphabetMap;
    }

    public Set<Character> getSymbolicBoxedAlphabet() {
        // A TreeSet gives a sorted set whose equals compares contents, which alphabetsConsistent
        // depends on.
        Set<Character> alph = new TreeSet<Character>();
        for (char letter : alphabetMap) {
            alph.add(letter);
        }
        return alph;
    }

    /**
     * The subsetOf and equivalent operations should only be called on automata built for
     * the same alphabet
     */

    public boolean subsetOf(FSA other) {
        return automaton.subsetOf(other.automaton);
    }

    public boolean equivalent(FSA other) {
        return automaton.equals(other.automaton);
    }

    /**
     * Compares every alphabet with the first one; lists of zero or one automaton are consistent.
     */
    public static boolean alphabetsConsistent(List<FSA> fsas) {
        if (fsas.size() < 2)
            return true;
        Set<Character> firstAlphabet = fsas.get(0).getSymbolicBoxedAlphabet();
        for (int i = 1; i < fsas.size(); i++)
            if (!firstAlphabet.equals(fsas.get(i).getSymbolicBoxedAlphabet()))
                return false;
        return true;
    }

    /**
     * Reorders the list in place. Each automaton whose language is contained in another's gets an
     * edge to it, and strongly connected components group mutually contained patterns. Components
     * are emitted in the component graph's decreasing order, keeping one automaton per component.
     */
    public static void sortBySubsumption(final List<FSA> fsas) {
        final Relation<FSA, FSA> subsumption = new MapSetRelation<FSA, FSA>();
        for (int i = 0; i < fsas.size(); i++) {
            // Each unordered pair is tested once in both directions, so n automata cost n(n-1)
            // subsetOf calls.
            for (int j = i+1; j < fsas.size(); j++) {
                FSA o1 = fsas.get(i);
                FSA o2 = fsas.get(j);
                boolean o1SubsetOfo2 = o1.subsetOf(o2);
                boolean o2SubsetOfO1 = o2.subsetOf(o1);

                if (! (o1SubsetOfo2 || o2SubsetOfO1))
                    continue;

                // We have at least one subset relation, so we should include an
                // edge in the directed subsumption graph.
                // The components are visited in descending order, and the
                // shortest pattern is picked out of each equivalent set.
                if (o1SubsetOfo2)
                    subsumption.add(o1, o2);
                if (o2SubsetOfO1)
                    subsumption.add(o2, o1);
            }
        }

        DiGraph<FSA> graph = DiGraph.diGraph(new ArrayList<FSA>(fsas), new ForwardNavigator<FSA>() {
            @Override
            public List<FSA> next(FSA fsa) {
                // The successors of an automaton are those whose language contains it.
                return new ArrayList<FSA>(subsumption.getValues(fsa));
            }
        });

        // The graph was built from a copy, so clearing the caller's list here does not disturb its
        // vertices.
        fsas.clear();
        for (SCComponent<FSA> fsaComp : graph.getComponentDiGraph().decrOrder())  {
            Set<FSA> equivalentSet = fsaComp.vertices();
            if (equivalentSet.size() > 1) {
                Iterator<FSA> eqSetIter = equivalentSet.iterator();
                FSA best = eqSetIter.next();
                while (eqSetIter.hasNext()) {
                    FSA fsa = eqSetIter.next();
                    // The comparison is strict, so a tie on pattern length keeps the earlier
                    // automaton in the component's iteration order.
                    best = fsa.getPattern().length() < best.getPattern().length() ? fsa : best;
                }
                fsas.add(best);
            } else if (equivalentSet.size() == 1)
                fsas.add(equivalentSet.iterator().next());
        }
    }

    /**
     * Runs the sort on the eight basic patterns and prints the survivors in output order.
     */
    public static void main(String[] args) {
        List<FSA> fsas = new ArrayList<FSA>();
        fsas.add(new FSA("(ab|ba)+"));
        fsas.add(new FSA("(ab)+"));
        fsas.add(new FSA("(ab?)+"));
        fsas.add(new FSA("(a?b)+"));
        fsas.add(new FSA("(a+b+|b+a+)+"));
        fsas.add(new FSA("(a+b+)+"));
        fsas.add(new FSA("(a+b*)+"));
        fsas.add(new FSA("(a*b+)+"));
        sortBySubsumption(fsas);
        for (FSA fsa : fsas)
            System.out.println(fsa.getPattern());
    }
}
