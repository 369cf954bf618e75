package format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lang.ObolException;
import lang.Symbol;
import lang.SymbolList;

/** SKELETON: filled by the network work */
public class PeerHandle
{
	protected OutputStream output = null;
	protected boolean inPoolMode = false;

	public PeerHandle(Symbol symbol, Format format, InputStream in, OutputStream out) throws IOException {}
	public static PeerHandle getInstance(Symbol symbol, Format format, Socket socket) throws IOException {return null;}
	public static PeerHandle getInstance(Format format, InputStream in, OutputStream out) throws IOException {return null;}
	public static PeerHandle getInstance(String formatName, Object inbound) throws IOException, FormatException {return null;}
	public static PeerHandle getInstancePoolMode(Symbol self, Format format) throws IOException {return null;}
	public void send(SymbolList message) throws ObolException, IOException {}
	public SymbolList receive() throws ObolException, IOException {return null;}
	public SymbolList receive(Object inbound) throws ObolException, IOException {return null;}
	public Object accept(String bindAddress) throws IOException {return null;}
	public void setReceiveTimeout(int ms) {}
	public String getRemoteID() {return null;}
	public Symbol getSymbol() {return null;}
	public Format getFormat() {return null;}
	public InputStream getInputStream() {return null;}
	public OutputStream getOutputStream() {return output;}
	public void setInputStream(InputStream in) {}
	public void setOutputStream(OutputStream out) {output = out;}
	public boolean isStream() {return false;}
	public void closeAll() {}
}
