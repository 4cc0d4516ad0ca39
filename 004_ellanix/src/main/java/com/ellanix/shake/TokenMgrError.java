package com.ellanix.shake;

// Thrown by ShakeScriptParserTokenManager. reason: 0 no token matches the input,
// 1 the static lexer was made a second time, 2 no such lexical state.
public class TokenMgrError extends Error {

	int errorCode;

	public TokenMgrError(String message, int reason) {
		super(message);
		errorCode = reason;
	}

	public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn,
			String errorAfter, char curChar, int reason) {
		this("Lexical error at line " + errorLine + ", column " + errorColumn + ": "
				+ (eofSeen ? "end of input" : "\"" + show(String.valueOf(curChar)) + "\" (" + (int)curChar + ")")
				+ " after \"" + show(errorAfter) + "\"", reason);
	}

	// the chars of s, with the ones that do not print as \\uXXXX
	private static String show(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c > 0x7e)
				b.append("\\u" + Integer.toHexString(0x10000 | c).substring(1));
			else
				b.append(c);
		}
		return b.toString();
	}

}
