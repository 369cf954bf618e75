/*
 * Checks that Invocation.invoke of a method the target lacks throws NoSuchMethodException.
 */
package tools;

import org.junit.Test;

public class InvocationTest
{
	@Test(expected = NoSuchMethodException.class)
	public void invokeOfAnAbsentMethodThrowsNoSuchMethodException() throws Exception
	{
		Invocation.invoke("text", "noSuchMethod", "x");
	}
}
