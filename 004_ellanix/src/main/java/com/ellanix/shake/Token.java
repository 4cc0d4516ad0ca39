package com.ellanix.shake;

// One token of a Shake script, as ShakeScriptParserTokenManager hands it out.
public class Token {

	public int kind;			// one of the kinds in ShakeScriptParserConstants
	public int beginLine, beginColumn;	// where its first char stands
	public int endLine, endColumn;		// where its last char stands
	public String image;			// the chars it matched

	public static final Token newToken(int kind) {
		Token t = new Token();
		t.kind = kind;
		return t;
	}

}
