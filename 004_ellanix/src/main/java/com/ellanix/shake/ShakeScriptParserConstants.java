package com.ellanix.shake;

// Token kinds of the Shake script grammar, as ShakeScriptParserTokenManager's tables number them.
// Kinds 2, 9 to 12 and 14 match nothing there (parts of other expressions of the grammar).
public interface ShakeScriptParserConstants {

	int EOF = 0;
	int COMMENT = 1;		// "//" to the end of the line, the "\n" included
	int WHITESPACE = 3;		// spaces, tabs and "\n"
	int QUICKSHAPE = 4;		// "QuickShape"
	int HERMITE = 5;		// "Hermite"
	int IDENTIFIER = 6;		// a letter, then letters, digits, "." and "/"
	int INTEGER = 7;		// digits, with a sign or not
	int FLOAT = 8;			// digits with a ".", an exponent or not; signed or not
	int SEMICOLON_NEWLINE = 13;	// ";" right before "\n"
	int EQUALS = 15;
	int LBRACKET = 16;
	int RBRACKET = 17;
	int LPAREN = 18;
	int RPAREN = 19;
	int AT = 20;
	int COMMA = 21;
	int OTHER = 22;			// any other printing char, one at a time

	int DEFAULT = 0;		// the only lexical state

	String[] tokenImage = {
		"<EOF>",
		"<COMMENT>",
		"<token of kind 2>",
		"<WHITESPACE>",
		"\"QuickShape\"",
		"\"Hermite\"",
		"<IDENTIFIER>",
		"<INTEGER>",
		"<FLOAT>",
		"<token of kind 9>",
		"<token of kind 10>",
		"<token of kind 11>",
		"<token of kind 12>",
		"<SEMICOLON_NEWLINE>",
		"<token of kind 14>",
		"\"=\"",
		"\"[\"",
		"\"]\"",
		"\"(\"",
		"\")\"",
		"\"@\"",
		"\",\"",
		"<OTHER>",
	};

}
