package lang;

import format.Format;

/**
 * A symbol pool record keeps track of a pushed Symbol, the remote peer it
 * came from, its Format, its sequence numbers and the time it arrived.
 */
public class SymbolPoolEntry {
  /**
   * the actual pointer to the pushed Symbol.
   */
  public Symbol  symbol                             = null;
  /**
   * the remote peer (host:port) the symbol came from
   */
  public String  remotePeerHostPort                = null;
  /**
   * the Format associated with the symbol
   */
  public Format   associatedFormat                 = null;
  /**
   * format sequence index
   */
  public long     formatRelativeSequenceNumber     = -1L;
  /**
   * format stream sequence number
   */
  public long     formatInstanceRelativeSequenceNumber   = -1L;
  /**
   * time (in milliseconds) since the epoch
   */
  public long     timestamp                        = 0L;

  /**
   * pool-wide counter, set when the entry is added to a SymbolPool
   */
   public long counter = 0;

  /**
   * not to be used
   */
  private SymbolPoolEntry(){}

  /**
   * constructor with all values
   */
  public SymbolPoolEntry(Symbol   symbol,
		        Format      format,         
		        String      remotePeerHostPort,
		        long        formatRelativeSequenceNumber,
		        long        formatInstanceRelativeSequenceNumber,
		        long        timeSinceTheEpoch) {
	// counter is left at 0 here; only SymbolPool.add(SymbolPoolEntry) assigns it.
	this.symbol                      = symbol;                  
	this.associatedFormat            = format;
        this.remotePeerHostPort         = remotePeerHostPort;  
        this.formatRelativeSequenceNumber  = formatRelativeSequenceNumber;
        this.formatInstanceRelativeSequenceNumber = formatInstanceRelativeSequenceNumber;
        // The timestamp is in milliseconds since the epoch, as System.currentTimeMillis() returns;
        // getCloseTo compares these values directly.
        this.timestamp                     = timeSinceTheEpoch;
  }

  /**
   * Timestamp used at construction time
   */
  public SymbolPoolEntry(Symbol       symbol,
		        Format      format,         
		        String      remotePeerHostPort,
		        long        formatRelativeSequenceNumber,
		        long        formatInstanceRelativeSequenceNumber) {
	// This matches the full constructor with System.currentTimeMillis() as the timestamp, so two
	// entries built in the same millisecond share it.
	this (symbol,
              format,         
	      remotePeerHostPort,
	      formatRelativeSequenceNumber,
	      formatInstanceRelativeSequenceNumber,
	      System.currentTimeMillis()
	      );
  }
} // SymbolPoolEntry
