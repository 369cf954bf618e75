/*
 * Declares a unit of data with a header and payload that can be serialized, sent, opened, closed,
 * reset, finished and flushed.
 */
package format;

interface Deliverable
{
	byte[] toBytes();

	void send();
	
	void open();

	void close();
	
	Object getPayload();
	Object getHeader();

	void reset();
	
	void finish();
	
	void flush();
}
