/*
 * Reads a script through the token manager's static methods: ReInit sets the shared input stream,
 * then each getNextToken call returns the next token.
 */
package com.ellanix.shake;

import static org.junit.Assert.*;

import java.io.StringReader;
import org.junit.Test;

public class ShakeScriptParserTokenManagerTest implements ShakeScriptParserConstants {

	@Test
	public void readsTheTokensOfAScript() {
		ShakeScriptParserTokenManager.ReInit(new ASCII_CharStream(
				new StringReader("a = Hermite(0,[1@1,2@5]); b = 2.5;"), 1, 1));
		int kinds[] = { IDENTIFIER, WHITESPACE, EQUALS, WHITESPACE, HERMITE, LPAREN, INTEGER, COMMA,
				LBRACKET, INTEGER, AT, INTEGER, COMMA, INTEGER, AT, INTEGER, RBRACKET, RPAREN, OTHER,
				WHITESPACE, IDENTIFIER, WHITESPACE, EQUALS, WHITESPACE, FLOAT, OTHER, EOF };
		String images[] = { "a", " ", "=", " ", "Hermite", "(", "0", ",", "[", "1", "@", "1", ",", "2",
				"@", "5", "]", ")", ";", " ", "b", " ", "=", " ", "2.5", ";", "" };
		for (int i = 0; i < kinds.length; i++) {
			Token t = ShakeScriptParserTokenManager.getNextToken();
			// Comparing tokenImage entries instead of raw kinds makes failures show readable token
			// names.
			assertEquals("token " + i, tokenImage[kinds[i]], tokenImage[t.kind]);
			assertEquals("token " + i, images[i], t.image);
		}
	}

	@Test
	public void namesWhereItCannotMatch() {
		ShakeScriptParserTokenManager.ReInit(new ASCII_CharStream(new StringReader("a = 1;\nb = \u00e9 c"), 1, 1));
		try {
			while (ShakeScriptParserTokenManager.getNextToken().kind != EOF)
				;
			fail("no TokenMgrError");
		} catch (TokenMgrError e) {
			// The unmatched é stands after "b = " on the second line, in column 5.
			assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 5"));
		}
	}

}
