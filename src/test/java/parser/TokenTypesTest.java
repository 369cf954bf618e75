package parser;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

/** The generated lexer and parser against the committed generatedObolParserTokenTypes. */
public class TokenTypesTest
{
	static class Lexer extends generatedObolLexer
	{
		Lexer(String text) {super(new StringReader(text));}
		Hashtable literals() {return literals;}
		int next() throws Exception {return nextToken().getType();}
	}

	@Test
	public void numbersAndLiteralsAreTheCommittedOnes() throws Exception
	{
		String[] names = new generatedObolParser(new Lexer("")).getTokenNames();
		assertEquals(48, names.length);
		int literals = 0;
		for (Field field : generatedObolParserTokenTypes.class.getFields()) {
			String name = field.getName();
			int type = field.getInt(null);
			if (name.startsWith("LITERAL_")) {
				literals++;
				String text = name.substring(8);
				assertEquals("\"" + text + "\"", names[type]);
				Lexer lexer = new Lexer("[" + text);
				lexer.next();
				assertEquals(name, type, lexer.next());
			} else if (3 < type) {
				assertEquals(name, names[type]);
			}
		}
		assertEquals(literals, new Lexer("").literals().size());
		assertEquals("<12>", names[12]);
	}

	@Test
	public void keywordsOnlyRightAfterAListStart() throws Exception
	{
		Lexer lexer = new Lexer("(load load) [print \"print\" ; print\n print] (\"load\" load :use x.y-*z 1.2.3.4:5 |aGk=| #\"a\\\"\"");
		int[] expected = {7, 15, 9, 8, 31, 35, 4, 9, 32, 7, 4, 9, 10, 9, 5, 11, 42, 1};
		for (int i = 0; i < expected.length; i++)
			assertEquals("token " + i, expected[i], lexer.next());
		lexer = new Lexer("((load x) :print)");
		lexer.inPropertyList(true);
		assertEquals(7, lexer.next());
		assertEquals(7, lexer.next());
		assertEquals(9, lexer.next());
	}
}
