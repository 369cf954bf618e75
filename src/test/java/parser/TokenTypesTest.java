/*
 * Runs text through the generated Obol lexer and checks each token's type number, to pin down
 * where a word is read as a keyword.
 */
package parser;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

/** The generated lexer: where keywords are recognised. */
public class TokenTypesTest
{
	static class Lexer extends generatedObolLexer
	{
		Lexer(String text) {super(new StringReader(text));}
		int next() throws Exception {return nextToken().getType();}
	}

	@Test
	public void keywordsOnlyRightAfterAListStart() throws Exception
	{
		Lexer lexer = new Lexer("(load load) [print \"print\" ; print\n print] (\"load\" load :use x.y-*z 1.2.3.4:5 |aGk=| #\"a\\\"\"");
		int[] expected = {7, 15, 9, 8, 31, 35, 4, 9, 32, 7, 4, 9, 10, 9, 5, 11, 42, 1};
		for (int i = 0; i < expected.length; i++)
			assertEquals("token " + i, expected[i], lexer.next());
		lexer = new Lexer("((load x) :print)");
		// In property-list mode the load after ((, the third token, comes out as 9 like the second
		// load above, not 15.
		lexer.inPropertyList(true);
		assertEquals(7, lexer.next());
		assertEquals(7, lexer.next());
		assertEquals(9, lexer.next());
	}
}
