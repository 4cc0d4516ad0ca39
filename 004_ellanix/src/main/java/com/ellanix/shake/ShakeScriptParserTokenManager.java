/*
 * Splits script text into tokens, one per getNextToken call. The first character picks a path:
 * seven punctuation characters finish at once, and 'H' or 'Q' start a chain of per-character
 * methods that spell out the fixed words of kinds 4 and 5. Any other character, or a chain that
 * stops early, hands over to the state-set automaton in jjMoveNfa_0, which finds the longest match
 * for the remaining kinds. All scanning state is static and shared, and characters come from
 * static ASCII_CharStream methods. Only one instance can be built; ReInit restarts the lexer on a
 * new stream.
 */
package com.ellanix.shake;

import java.io.IOException;

public class ShakeScriptParserTokenManager implements ShakeScriptParserConstants {
    /**
     * Four 64-bit words indexed by a character's low byte, read only by state 1 for characters
     * from 128 up. Words 2 and 3 are all ones, so a low byte of 128–255 is accepted and one below
     * 128 is not.
     */
    static final long[] jjbitVec0 = new long[] { 0L, 0L, -1L, -1L };
    /**
     * Flat list of successor states read by index ranges. jjCheckNAddStates(0, 8) adds entries 0
     * to 8, which are states 20, 21, 22, 24, 25, 28, 29, 30 and 31, and (9, 15) adds 20, 21, 24,
     * 26, 27, 28 and 30.
     */
    static final int[] jjnextStates = new int[] { 20, 21, 22, 24, 25, 28, 29, 30, 31, 20, 21, 24, 26, 27, 28, 30, 8, 9, 1, 2, 16, 17 };
    /**
     * Indexed by token kind. A non-null entry is that kind's fixed image and becomes the token
     * text; null makes jjFillToken take the text actually read. Kinds 4 and 5 match bits 16L and
     * 32L in the active0 masks below.
     */
    public static final String[] jjstrLiteralImages = new String[] { "", null, null, null, "QuickShape", "Hermite", null, null, null, null, null, null, null, null, null, "=", "[", "]", "(", ")", "@", ",", null };
    /**
     * There is a single lexical state, so SwitchTo accepts only 0.
     */
    public static final String[] lexStateNames = new String[] { "DEFAULT" };
    /**
     * Static and shared by every instance; the constructor refuses to run once this is set.
     */
    private static ASCII_CharStream input_stream;
    /**
     * One round stamp per automaton state (34 states). A state whose stamp equals jjround is
     * already queued for the next character.
     */
    private static final int[] jjrounds = new int[34];
    /**
     * Two halves of 34 slots used in turn: one holds the states live on the current character, the
     * other collects states for the next one.
     */
    private static final int[] jjstateSet = new int[68];
    /**
     * The character under test, shared by every matching method; each readChar call overwrites it.
     */
    protected static char curChar;
    static int curLexState = 0;
    static int defaultLexState = 0;
    /**
     * Next free slot in jjstateSet for states queued for the next character.
     */
    static int jjnewStateCnt;
    /**
     * Increases by one per character in jjMoveNfa_0 and is compared with jjrounds to drop
     * duplicate states.
     */
    static int jjround;
    /**
     * Index of the last character of the best match so far; getNextToken uses it to push back
     * surplus characters.
     */
    static int jjmatchedPos;
    /**
     * Kind of the best match so far; Integer.MAX_VALUE means none.
     */
    static int jjmatchedKind;

    /**
     * Called when the fixed-word chain stops after index pos while the word bits in active0 are
     * still live. If a word was still possible, the prefix read so far counts as a kind 6 match,
     * and state 6 is returned so the automaton can extend it; otherwise -1 means no state. For
     * example, "Qui" followed by a mismatch gives pos 2 with bit 16 live, so kind 6 ending at
     * index 2 is recorded.
     */
    private static final int jjStopStringLiteralDfa_0(int pos, long active0) {
        switch(pos) {
        case 0:
            // 48L is bits 4 and 5 together, so either word counts. Case 0 leaves jjmatchedPos at
            // the 0 set by getNextToken.
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                return 6;
            }

            return -1;
        case 1:
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 1;
                return 6;
            }

            return -1;
        case 2:
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 2;
                return 6;
            }

            return -1;
        case 3:
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 3;
                return 6;
            }

            return -1;
        case 4:
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 4;
                return 6;
            }

            return -1;
        case 5:
            if ((active0 & 48L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 5;
                return 6;
            }

            return -1;
        case 6:
            // At index 6 only QuickShape still needs more characters, because Hermite's seventh
            // character completes it in jjMoveStringLiteralDfa6_0. For a live Hermite bit, just
            // the continuation state is returned and jjmatchedKind is not touched.
            if ((active0 & 16L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 6;
                return 6;
            } else {
                if ((active0 & 32L) != 0L) {
                    return 6;
                }

                return -1;
            }
        case 7:
            if ((active0 & 16L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 7;
                return 6;
            }

            return -1;
        case 8:
            if ((active0 & 16L) != 0L) {
                jjmatchedKind = 6;
                jjmatchedPos = 8;
                return 6;
            }

            return -1;
        // Past index 8 no word prefix is live, so there is no fallback state.
        default:
            return -1;
        }
    }

    /**
     * Turns a failed fixed-word chain into an automaton run. curChar still holds the mismatched
     * character, so the automaton starts at pos + 1 and examines that character instead of losing
     * it. A -1 start state matches no switch case, so the run ends after one round and returns pos
     * + 2.
     */
    private static final int jjStartNfa_0(int pos, long active0) {
        return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0), pos + 1);
    }

    /**
     * Records a complete match ending at pos without reading further. The return value is the
     * count of characters consumed, which is 1 for the single-character tokens.
     */
    private static final int jjStopAtPos(int pos, int kind) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;
        return pos + 1;
    }

    /**
     * Records a completed fixed word, then reads one more character and lets the automaton
     * continue from state. A longer match found in a later round overwrites jjmatchedKind, so text
     * that extends the word becomes kind 6. If input ends right after the word, pos + 1 is
     * returned and the word stands.
     */
    private static final int jjStartNfaWithStates_0(int pos, int kind, int state) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;

        try {
            curChar = ASCII_CharStream.readChar();
        } catch (IOException e) {
            return pos + 1;
        }

        return jjMoveNfa_0(state, pos + 1);
    }

    /**
     * 'H' opens the Hermite chain (bit 32) and 'Q' the QuickShape chain (bit 16). Every other
     * non-punctuation character enters the automaton at its start state 3, position 0.
     */
    private static final int jjMoveStringLiteralDfa0_0() {
        switch(curChar) {
        case '(':
            return jjStopAtPos(0, 18);
        case ')':
            return jjStopAtPos(0, 19);
        case ',':
            return jjStopAtPos(0, 21);
        case '=':
            return jjStopAtPos(0, 15);
        case '@':
            return jjStopAtPos(0, 20);
        case 'H':
            return jjMoveStringLiteralDfa1_0(32L);
        case 'Q':
            return jjMoveStringLiteralDfa1_0(16L);
        case '[':
            return jjStopAtPos(0, 16);
        case ']':
            return jjStopAtPos(0, 17);
        default:
            return jjMoveNfa_0(3, 0);
        }
    }

    /**
     * Each step reads the next character and keeps only the word bits whose spelling allows it. At
     * end of input, jjStopStringLiteralDfa_0 is called only to record a possible kind 6 prefix
     * match, and the number of characters read is returned without running the automaton.
     */
    private static final int jjMoveStringLiteralDfa1_0(long active0) {
        try {
            curChar = ASCII_CharStream.readChar();
        } catch (IOException e) {
            jjStopStringLiteralDfa_0(0, active0);
            return 1;
        }

        switch(curChar) {
        case 'e':
            return jjMoveStringLiteralDfa2_0(active0, 32L);
        case 'u':
            return jjMoveStringLiteralDfa2_0(active0, 16L);
        default:
            return jjStartNfa_0(0, active0);
        }
    }

    /**
     * old0 holds the words live before this step, and active0 those the previous character
     * allowed. If they do not overlap, the automaton takes over from the index before. For
     * example, 'H' then 'u' gives 32 & 16 = 0, which leads to jjStartNfa_0(0, 32), which goes on
     * with 'u' at position 1.
     */
    private static final int jjMoveStringLiteralDfa2_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(0, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(1, active0);
                return 2;
            }

            switch(curChar) {
            case 'i':
                return jjMoveStringLiteralDfa3_0(active0, 16L);
            case 'r':
                return jjMoveStringLiteralDfa3_0(active0, 32L);
            default:
                return jjStartNfa_0(1, active0);
            }
        }
    }

    private static final int jjMoveStringLiteralDfa3_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(1, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(2, active0);
                return 3;
            }

            switch(curChar) {
            case 'c':
                return jjMoveStringLiteralDfa4_0(active0, 16L);
            case 'm':
                return jjMoveStringLiteralDfa4_0(active0, 32L);
            default:
                return jjStartNfa_0(2, active0);
            }
        }
    }

    private static final int jjMoveStringLiteralDfa4_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(2, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(3, active0);
                return 4;
            }

            switch(curChar) {
            case 'i':
                return jjMoveStringLiteralDfa5_0(active0, 32L);
            case 'k':
                return jjMoveStringLiteralDfa5_0(active0, 16L);
            default:
                return jjStartNfa_0(3, active0);
            }
        }
    }

    private static final int jjMoveStringLiteralDfa5_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(3, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(4, active0);
                return 5;
            }

            switch(curChar) {
            case 'S':
                return jjMoveStringLiteralDfa6_0(active0, 16L);
            case 't':
                return jjMoveStringLiteralDfa6_0(active0, 32L);
            default:
                return jjStartNfa_0(4, active0);
            }
        }
    }

    /**
     * The 'e' branch completes Hermite as kind 5 at index 6 only if bit 32 is still live.
     * Otherwise the break falls through to the automaton fallback below, as does any character
     * other than 'e' or 'h'.
     */
    private static final int jjMoveStringLiteralDfa6_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(4, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(5, active0);
                return 6;
            }

            switch(curChar) {
            case 'e':
                if ((active0 & 32L) != 0L) {
                    return jjStartNfaWithStates_0(6, 5, 6);
                }
                break;
            case 'h':
                return jjMoveStringLiteralDfa7_0(active0, 16L);
            }

            return jjStartNfa_0(5, active0);
        }
    }

    private static final int jjMoveStringLiteralDfa7_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(5, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(6, active0);
                return 7;
            }

            switch(curChar) {
            case 'a':
                return jjMoveStringLiteralDfa8_0(active0, 16L);
            default:
                return jjStartNfa_0(6, active0);
            }
        }
    }

    private static final int jjMoveStringLiteralDfa8_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(6, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(7, active0);
                return 8;
            }

            switch(curChar) {
            case 'p':
                return jjMoveStringLiteralDfa9_0(active0, 16L);
            default:
                return jjStartNfa_0(7, active0);
            }
        }
    }

    /**
     * The tenth character completes QuickShape as kind 4 at index 9 if bit 16 survived, and then
     * continues into state 6 as Hermite does.
     */
    private static final int jjMoveStringLiteralDfa9_0(long old0, long active0) {
        if ((active0 &= old0) == 0L) {
            return jjStartNfa_0(7, old0);
        } else {
            try {
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                jjStopStringLiteralDfa_0(8, active0);
                return 9;
            }

            switch(curChar) {
            case 'e':
                if ((active0 & 16L) != 0L) {
                    return jjStartNfaWithStates_0(9, 4, 6);
                }
                break;
            }

            return jjStartNfa_0(8, active0);
        }
    }

    /**
     * Queues state for the next character at most once per round, by comparing its stamp with
     * jjround.
     */
    private static final void jjCheckNAdd(int state) {
        if (jjrounds[state] != jjround) {
            jjstateSet[jjnewStateCnt++] = state;
            jjrounds[state] = jjround;
        }

    }

    /**
     * Appends jjnextStates[start..end] inclusive, with no duplicate check. Because of the
     * do-while, start == end still adds one entry.
     */
    private static final void jjAddStates(int start, int end) {
        do {
            jjstateSet[jjnewStateCnt++] = jjnextStates[start];
        } while(start++ != end);

    }

    private static final void jjCheckNAddTwoStates(int state1, int state2) {
        jjCheckNAdd(state1);
        jjCheckNAdd(state2);
    }

    /**
     * Same inclusive range as jjAddStates, but each state goes through the once-per-round check.
     */
    private static final void jjCheckNAddStates(int start, int end) {
        do {
            jjCheckNAdd(jjnextStates[start]);
        } while(start++ != end);

    }

    /**
     * Adds the two entries at start and start + 1.
     */
    private static final void jjCheckNAddStates(int start) {
        jjCheckNAdd(jjnextStates[start]);
        jjCheckNAdd(jjnextStates[start + 1]);
    }

    // Runs the NFA from startState and returns the position after the longest match
    private static final int jjMoveNfa_0(int startState, int curPos) {
        // startsAt is the first slot of the half being read, and i counts down from the end of
        // that half's entries to it.
        int startsAt = 0;
        // New states are written from slot 34, the half opposite the single start state in slot 0.
        jjnewStateCnt = 34;
        int i = 1;
        jjstateSet[0] = startState;
        // Holds the smallest kind accepted by any state on the current character;
        // Integer.MAX_VALUE means none.
        int kind = Integer.MAX_VALUE;

        while(true) {
            // Bumping jjround makes every stamp from the last character stale. When it would reach
            // Integer.MAX_VALUE, the stamps are reset to Integer.MIN_VALUE and jjround restarts
            // one above that, so no old stamp can equal it.
            if (++jjround == Integer.MAX_VALUE) {
                ReInitRounds();
            }

            long l;
            // Characters 0–63 test their own bit in a 64-bit mask. Characters 64–127 test bit
            // curChar & 63 in a second set of masks, and higher characters go through jjbitVec0.
            if (curChar < 64) {
                l = 1L << curChar;

                do {
                    switch(jjstateSet[--i]) {
                    case 0:
                        // State 3 reaches here on a '/'; a second '/' then enters states 1 and 2.
                        if (curChar == '/') {
                            jjCheckNAddTwoStates(1, 2);
                        }
                        break;
                    case 1:
                        // State 1 loops on the characters its mask allows and keeps state 2 alive,
                        // so a following '\n' can close kind 1.
                        if ((-1025L & l) != 0L) {
                            jjCheckNAddTwoStates(1, 2);
                        }
                        break;
                    case 2:
                        // Kind 1 ends on the newline itself, so the newline is part of that token.
                        if (curChar == '\n' && kind > 1) {
                            kind = 1;
                        }
                        break;
                    case 3:
                        // This test stands apart from the else-if chain below, so the same
                        // character can also start another path. Kind 22 is kept only when no
                        // smaller kind is accepted on this character.
                        if ((-4294967296L & l) != 0L && kind > 22) {
                            kind = 22;
                        }

                        if ((287948901175001088L & l) != 0L) {
                            if (kind > 7) {
                                kind = 7;
                            }

                            // Fans out to the nine states listed at jjnextStates[0..8].
                            jjCheckNAddStates(0, 8);
                        } else if ((4294968832L & l) != 0L) {
                            if (kind > 3) {
                                kind = 3;
                            }

                            jjCheckNAdd(4);
                        } else if ((43980465111040L & l) != 0L) {
                            jjCheckNAddStates(9, 15);
                        } else if (curChar == '.') {
                            jjCheckNAddTwoStates(14, 18);
                        } else if (curChar == ';') {
                            // A ';' goes straight to state 11, whose only action is to accept kind
                            // 13 when the next character is '\n'.
                            jjstateSet[jjnewStateCnt++] = 11;
                        } else if (curChar == '/') {
                            // Queues state 0, which needs a second '/'.
                            jjstateSet[jjnewStateCnt++] = 0;
                        }
                        break;
                    case 4:
                        if ((4294968832L & l) == 0L) {
                            break;
                        }

                        if (kind > 3) {
                            kind = 3;
                        }

                        jjCheckNAdd(4);
                        break;
                    case 6:
                        // State 6 loops on itself while its mask matches, extending kind 6 by one
                        // character per round. The fixed-word chain hands over to this state.
                        if ((288160007407534080L & l) == 0L) {
                            break;
                        }

                        if (kind > 6) {
                            kind = 6;
                        }

                        jjstateSet[jjnewStateCnt++] = 6;
                        break;
                    case 8:
                        if ((43980465111040L & l) != 0L) {
                            jjCheckNAdd(9);
                        }
                        break;
                    case 9:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 8) {
                            kind = 8;
                        }

                        jjCheckNAdd(9);
                        break;
                    case 10:
                        if (curChar == ';') {
                            jjstateSet[jjnewStateCnt++] = 11;
                        }
                        break;
                    case 11:
                        if (curChar == '\n' && kind > 13) {
                            kind = 13;
                        }
                        break;
                    case 12:
                        if ((-4294967296L & l) != 0L && kind > 22) {
                            kind = 22;
                        }
                        break;
                    case 13:
                        if (curChar == '.') {
                            jjCheckNAddTwoStates(14, 18);
                        }
                        break;
                    case 14:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(14, 15);
                        }
                        break;
                    case 16:
                        if ((43980465111040L & l) != 0L) {
                            jjCheckNAdd(17);
                        }
                        break;
                    case 17:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 8) {
                            kind = 8;
                        }

                        jjCheckNAdd(17);
                        break;
                    case 18:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 8) {
                            kind = 8;
                        }

                        jjCheckNAdd(18);
                        break;
                    case 19:
                        if ((43980465111040L & l) != 0L) {
                            jjCheckNAddStates(9, 15);
                        }
                        break;
                    case 20:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 7) {
                            kind = 7;
                        }

                        jjCheckNAdd(20);
                        break;
                    case 21:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(21, 22);
                        }
                        break;
                    case 22:
                        if (curChar == '.') {
                            jjCheckNAdd(23);
                        }
                        break;
                    case 23:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(23, 15);
                        }
                        break;
                    case 24:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(24, 25);
                        }
                        break;
                    case 25:
                        if (curChar == '.') {
                            jjCheckNAdd(15);
                        }
                        break;
                    case 26:
                        if (curChar == '.') {
                            jjCheckNAdd(14);
                        }
                        break;
                    case 27:
                        if (curChar == '.') {
                            jjCheckNAdd(18);
                        }
                        break;
                    case 28:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(28, 29);
                        }
                        break;
                    case 29:
                        // Unlike the other kind 8 states, state 29 accepts on the '.' itself and
                        // queues nothing, so this path ends with the dot.
                        if (curChar == '.' && kind > 8) {
                            kind = 8;
                        }
                        break;
                    case 30:
                        if ((287948901175001088L & l) != 0L) {
                            jjCheckNAddTwoStates(30, 31);
                        }
                        break;
                    case 31:
                        if (curChar == '.') {
                            jjCheckNAdd(32);
                        }
                        break;
                    case 32:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 8) {
                            kind = 8;
                        }

                        jjCheckNAdd(32);
                        break;
                    case 33:
                        if ((287948901175001088L & l) == 0L) {
                            break;
                        }

                        if (kind > 7) {
                            kind = 7;
                        }

                        jjCheckNAddStates(0, 8);
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                // Here the mask bit is curChar & 63, so every mask in this branch describes
                // characters 64–127.
                l = 1L << (curChar & 63);

                do {
                    switch(jjstateSet[--i]) {
                    case 1:
                        // In this range, state 1 continues on every character, re-queuing states 1
                        // and 2 from jjnextStates[18..19].
                        jjAddStates(18, 19);
                        break;
                    case 3:
                        if ((9223372036854775807L & l) != 0L && kind > 22) {
                            kind = 22;
                        }

                        if ((576460743847706622L & l) != 0L) {
                            if (kind > 6) {
                                kind = 6;
                            }

                            jjCheckNAdd(6);
                        }

                        if ((137438953504L & l) != 0L) {
                            // Queues states 8 and 9 from jjnextStates[16..17].
                            jjAddStates(16, 17);
                        }
                        break;
                    case 5:
                    case 6:
                        // States 5 and 6 share one test here, and both lead into state 6 with kind
                        // 6.
                        if ((576460743847706622L & l) == 0L) {
                            break;
                        }

                        if (kind > 6) {
                            kind = 6;
                        }

                        jjCheckNAdd(6);
                        break;
                    case 7:
                        if ((137438953504L & l) != 0L) {
                            jjAddStates(16, 17);
                        }
                        break;
                    case 12:
                        if ((9223372036854775807L & l) != 0L && kind > 22) {
                            kind = 22;
                        }
                        break;
                    case 15:
                        if ((137438953504L & l) != 0L) {
                            // Queues states 16 and 17 from jjnextStates[20..21].
                            jjAddStates(20, 21);
                        }
                    }
                } while(i != startsAt);
            } else {
                // i2 picks one of the four jjbitVec0 words from the low byte. For example, low
                // byte 233 gives i2 = 3 and an all-ones word, while low byte 65 gives i2 = 1 and a
                // zero word.
                int i2 = (curChar & 255) >> 6;
                l = 1L << (curChar & 63);

                do {
                    switch(jjstateSet[--i]) {
                    case 1:
                        if ((jjbitVec0[i2] & l) != 0L) {
                            jjAddStates(18, 19);
                        }
                        break;
                    }
                } while(i != startsAt);
            }

            // curPos only grows, so any acceptance on this character is the longest so far and
            // replaces the earlier match.
            if (kind != Integer.MAX_VALUE) {
                jjmatchedKind = kind;
                jjmatchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }

            // Swaps halves: the new entries end at i, the old half becomes the write area, and
            // startsAt moves to the new half. If nothing was queued, i equals the new startsAt and
            // the scan returns the count of characters examined.
            ++curPos;
            i = jjnewStateCnt;
            jjnewStateCnt = startsAt;
            if (i == (startsAt = 34 - startsAt)) {
                return curPos;
            }

            try {
                // End of input stops the scan with whatever match has been recorded.
                curChar = ASCII_CharStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Restarts the shared lexer on a new stream: clears the counters, returns to the default state
     * and resets every round stamp.
     */
    public static void ReInit(ASCII_CharStream stream) {
        jjnewStateCnt = 0;
        jjmatchedPos = 0;
        curLexState = defaultLexState;
        input_stream = stream;
        ReInitRounds();
    }

    private static final void ReInitRounds() {
        // jjround starts one above Integer.MIN_VALUE, the value every stamp gets, so no state
        // counts as queued.
        jjround = -2147483647;
        int i = 34;

        while(i-- > 0) {
            jjrounds[i] = Integer.MIN_VALUE;
        }

    }

    /**
     * The stream is replaced before SwitchTo runs, so an invalid lexState throws after the reset
     * has already happened.
     */
    public static void ReInit(ASCII_CharStream stream, int lexState) {
        ReInit(stream);
        SwitchTo(lexState);
    }

    public static void SwitchTo(int lexState) {
        // Only 0 is valid. Any other value raises TokenMgrError with code 2, and curLexState keeps
        // its value.
        if (lexState < 1 && lexState >= 0) {
            curLexState = lexState;
        } else {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        }
    }

    /**
     * Builds the token for jjmatchedKind, which must index jjstrLiteralImages. Positions come from
     * the stream's current token bounds.
     */
    private static final Token jjFillToken() {
        Token token = Token.newToken(jjmatchedKind);
        token.kind = jjmatchedKind;
        String image = jjstrLiteralImages[jjmatchedKind];
        token.image = image == null ? ASCII_CharStream.GetImage() : image;
        token.beginLine = ASCII_CharStream.getBeginLine();
        token.beginColumn = ASCII_CharStream.getBeginColumn();
        token.endLine = ASCII_CharStream.getEndLine();
        token.endColumn = ASCII_CharStream.getEndColumn();
        return token;
    }

    /**
     * Returns one token per call or throws TokenMgrError. End of input at the start of a token
     * yields a kind 0 token, not an error.
     */
    public static final Token getNextToken() {
        Token matchedToken = null;
        int curPos = 0;

        try {
            curChar = ASCII_CharStream.BeginToken();
        } catch (IOException e) {
            jjmatchedKind = 0;
            matchedToken = jjFillToken();
            return matchedToken;
        }

        // Cleared so the check below can tell whether any path recorded a match.
        jjmatchedKind = Integer.MAX_VALUE;
        jjmatchedPos = 0;
        curPos = jjMoveStringLiteralDfa0_0();
        if (jjmatchedKind != Integer.MAX_VALUE) {
            // Pushes back characters read past the end of the best match. For example, curPos 9
            // with jjmatchedPos 6 unreads 2, so the token spans indices 0 to 6 and the next call
            // starts at index 7.
            if (jjmatchedPos + 1 < curPos) {
                ASCII_CharStream.backup(curPos - jjmatchedPos - 1);
            }

            matchedToken = jjFillToken();
            return matchedToken;
        }

        // No path matched, so the error position starts at the end of what was read.
        int errorLine = ASCII_CharStream.getEndLine();
        int errorColumn = ASCII_CharStream.getEndColumn();
        String errorAfter = null;
        boolean eofSeen = false;

        try {
            // Reading one more character probes for end of input; if the read succeeds, the backup
            // restores the position.
            ASCII_CharStream.readChar();
            ASCII_CharStream.backup(1);
        } catch (IOException e) {
            eofSeen = true;
            errorAfter = curPos <= 1 ? "" : ASCII_CharStream.GetImage();
            // At end of input the error is placed one column past the last character, or at column
            // 0 of the next line when that character was '\n' or '\r'.
            if (curChar != '\n' && curChar != '\r') {
                ++errorColumn;
            } else {
                ++errorLine;
                errorColumn = 0;
            }
        }

        if (!eofSeen) {
            // Steps back over curChar before the image is taken. When curPos is at most 1, no
            // image is taken and errorAfter is left as a literal empty string.
            ASCII_CharStream.backup(1);
            errorAfter = curPos <= 1 ? "" : ASCII_CharStream.GetImage();
        }

        throw new TokenMgrError(eofSeen, curLexState, errorLine, errorColumn, errorAfter, curChar, 0);
    }

    /**
     * The fields are static, so construction succeeds only while input_stream is null. A later
     * construction throws TokenMgrError with code 1, and ReInit with a non-null stream leaves it
     * set as well.
     */
    public ShakeScriptParserTokenManager(ASCII_CharStream stream) {
        if (input_stream != null) {
            throw new TokenMgrError("ERROR: Second call to constructor of static lexer. You must use ReInit() to initialize the static variables.", 1);
        } else {
            input_stream = stream;
        }
    }

    /**
     * SwitchTo runs after the stream is stored, so an invalid lexState throws with the stream
     * already in place.
     */
    public ShakeScriptParserTokenManager(ASCII_CharStream stream, int lexState) {
        this(stream);
        SwitchTo(lexState);
    }
}
