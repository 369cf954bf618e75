package lang;

import format.Format;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A SymbolPool keeps track of Symbols pushed by remote peers, together with
 * their Format, per-format sequence numbers and timestamps, and records them
 * in an Axion database table.
 */
public class SymbolPool
{
    /**
     * name of this class
     */
    private static final String CLASS_NAME = "lang.SymbolPool";

    /**
     * whether the Axion JDBC driver could be loaded
     */
    private static boolean driverAvailable;

    static {
        try {
            // Loading the driver class registers it with DriverManager. A failure is only recorded
            // here and surfaces when a pool is constructed.
            Class.forName("org.axiondb.jdbc.AxionDriver");
            driverAvailable = true;
        } catch (Exception e) {
            driverAvailable = false;
        }
    }

    /**
     * JDBC URL of the symbol pool database
     */
    private static String url = "jdbc:axiondb:symbolpool";
    /**
     * reserved, never initialized
     */
    Hashtable reserved;
    /**
     * collection of all symbolPoolEntries, by peerHost:peerPort
     */
    Hashtable entriesByPeer;
    /**
     * collection of all formats
     */
    Hashtable formats;
    /**
     * collection of this symbol pool's entry's sequence numbers,
     * differentiated by the used Format's format name.
     */
    Hashtable sequenceCounters;
    /**
     * collection of all symbolPoolEntries
     */
    List entries;
    /**
     * collection of all symbolPoolEntries, by Symbol
     */
    Hashtable entriesBySymbol;
    /**
     * entry counter
     */
    private long nextId;
    /**
     * Symbols by their pool id
     */
    private Hashtable symbolsById;
    /**
     * the connection to the Axion database
     */
    private Connection connection;
    /**
     * the JDBC PreparedStatement that gets reused every time we insert a component
     */
    private PreparedStatement insertStatement;

    /**
     * The lock is static, so opening the connection and creating the table is serialized across
     * all SymbolPool instances.
     */
    private static byte [] lock = new byte[] {0};

    /**
     * Opens the Axion database and creates the COMPONENTS table;
     * throws a RuntimeException if the driver is unavailable.
     */
    public SymbolPool()
    {
        entriesByPeer = new Hashtable();
        // pool content: format, seqnum by format
        formats = new Hashtable();
        sequenceCounters = new Hashtable();
        entries = new Vector();
        entriesBySymbol = new Hashtable();

        nextId = 0;

        symbolsById = new Hashtable();
        connection = null;
        insertStatement = null;

        // The driver is checked before any database work, so no connection is attempted without
        // it.
        if (false == driverAvailable) {
            throw new RuntimeException(CLASS_NAME
                           +
                           "(): required database driver \"axion\" seems to be unavailable!"
                           +
                           "(see http://axion.tigris.org/)");
        }

        synchronized(lock) {
            if (null == connection) {
                System.out.println("Creating tables");
                Statement stmt = null;
                try {
                    connection = DriverManager.getConnection(url);
                    stmt = connection.createStatement();
                    // The database is named, so every pool in this JVM shares it: only the first
                    // pool creates the table. The insert prepared below leaves the TIMESTAMP column
                    // unset.
                    if (false == connection.getMetaData().getTables(null, null, "COMPONENTS", null).next()) {
                        stmt.execute("create table COMPONENTS (SYMBOLID integer,"
                               +
                             " FORMATNAME varchar, "
                             +
                             " PEERHOST varchar, TIMESTAMP Timestamp)");
                    }
                    // prepare the repeated insert's PreparedStatement
                    insertStatement = connection.prepareStatement(
                        "insert into COMPONENTS (SYMBOLID, FORMATNAME, PEERHOST) values ( ?, ?, ?)");
                } catch (SQLException se) {
                    try {
                        connection.close();
                    } catch (Exception ignore) {
                        //do nothing
                    }
                    throw new RuntimeException(CLASS_NAME+".caught "+se);
                } finally {
                    try {
                        // The catch-all also covers stmt still being null when getConnection
                        // failed.
                        stmt.close();
                    } catch (Exception ignore) {
                        //do nothing
                    }
                }
           }
        }
    }

    /**
     * register a Format and a new sequence counter under its format name
     */
    synchronized private void  registerFormat(Format format)
    {
        String nameAsKey = format.getFormatName();
        // The check is repeated under the lock, so a format name registered twice keeps its first
        // Format and counter.
        if (!formats.containsKey(nameAsKey)) {
            this.formats.put(nameAsKey, format);
            // A one-element long[] serves as a mutable counter, so it can be incremented in place
            // without putting a new Long back into the table.
            sequenceCounters.put(nameAsKey, new long[1]);
        }
    }

    /**
     * put symbol into pool, associating it to current Format
     */
    synchronized public void add(Symbol       symbol,
                                 Format       format,
                                 String         remotePeerHostPort)
    {

        try {
            Long id;
            long idPrimitive;

            // reuse the pool id stored in the symbol,
            // else assign a new one
            if (symbol.existProperty(" pool sym id ")) {
                // The pool id lives in the symbol's own property list, so a symbol added again
                // keeps its id. The key must be spelled exactly, spaces included.
                id = (Long) symbol.getProperty(" pool sym id ");
                idPrimitive = id.longValue();
                System.err.println(CLASS_NAME
                                       + ".add(): "
                                       +  "symbol "
                                       + symbol
                                       + " already exists in pool with id "
                                       + idPrimitive);
            } else { 
                // Pool ids come from the same nextId that add(SymbolPoolEntry) uses for entry
                // counters, so neither sequence is gap-free.
                idPrimitive = this.nextId++;
                id = new Long (idPrimitive);
                // ...and save into symbol.
                symbol.setProperty(" pool sym id ", id);
            }

            symbolsById.put(id, symbol);

            insertStatement.setLong(1, idPrimitive);

            insertStatement.setString(2, format.getFormatName());

            insertStatement.setString(3, remotePeerHostPort);

            // Each call inserts another COMPONENTS row, even for a symbol already in the pool.
            insertStatement.executeUpdate();

        } catch (SQLException se) {
            throw new RuntimeException(CLASS_NAME+".caught "+se);
        }
    }

    /**
     * put symbol into pool as a new entry, numbered per format
     */
    synchronized public void add(Symbol symbol, Format format, String remotePeerHostPort, long formatInstanceRelativeSequenceNumber)
    {
        String formatName = format.getFormatName();
        if (!formats.containsKey(formatName)) {
            // registerFormat repeats this check under the same lock.
            registerFormat(format);
        }

        // The positional arguments are, in order: the per-format counter (post-increment, so a
        // format's first entry gets 0); formatInstanceRelativeSequenceNumber; and the current time
        // as the entry's timestamp.
        add (
            new  SymbolPoolEntry (
                    symbol,
                    format,
                    remotePeerHostPort,
                    ((long[]) sequenceCounters.
                             get(formatName))
                             [0]++, // (formatRelativeSequenceNumber)
                    formatInstanceRelativeSequenceNumber,
                    System.currentTimeMillis())
        );
    }

    /**
     * put already used entry into pool at current last position
     */
    synchronized protected void add (SymbolPoolEntry entry)
    {
        // A symbol can hold only one entry; adding it again throws.
        if (entriesBySymbol.containsKey(entry.symbol)) {
            throw new RuntimeException
                      (CLASS_NAME
                            + "add(): symbol already exists in reverse pool!");
        }

        synchronized(this) {
            entriesBySymbol.put(entry.symbol, entry);
            // This table is keyed by peer, so it keeps only the latest entry per peer.
            entriesByPeer.put(entry.remotePeerHostPort, entry);
            entry.counter=this.nextId++;
            entries.add(entry);
        }
    }

    /**
     * remove symbol (by object) from list
     */
    public boolean remove(Symbol symbol)
    {
        boolean  removed = false;

        Object poolEntry;

        synchronized(this) {
            if (null != (poolEntry = entriesBySymbol.get(symbol))) {
                // The entry is removed from entries and entriesBySymbol only; entriesByPeer is
                // left as it is.
                if (removed = entries.remove(poolEntry)) {
                    entriesBySymbol.remove(symbol);
                }
            }
        }

        return removed;
    }

    /**
     * retrieve symbol entry
     */
    public SymbolPoolEntry get(Symbol symbol)
    {
        return (SymbolPoolEntry) entriesBySymbol.get(symbol);
    }

    /**
     * retrieve symbol entries
     */
    public SymbolList get(SymbolList target)
    {
        return null;
    }

    /**
     * retrieve positive results from pool
     */
    public Object[] inPool(Symbol symbol)
    {
        return null;
    }

    /**
     * get all that have been pushed from similar peers recently
     * @return SymbolList with one or more entries (Symbol types), or null
     */
    public SymbolList getCloseTo(SymbolPoolEntry reference,
                                 Format format,
                                 String remotePeerHostPort,
                                 Pattern remotePeerHostPortPattern,
                                 long                     maxFormatRelativeSequenceNumberDifference,
                                 long                     maxFormatInstanceRelativeSequenceNumberDifference,
                                 long                     maxTimestampDifference)
    {
        SymbolList closeOnes = null;

        if (null != format) {
            System.err.println("*** lang.SymbolPool.getCloseTo(): Format search N.Y.I., format parameter ignored!");
        }

        // This locks the entries Vector, not the pool itself.
        synchronized(entries) {
            for (ListIterator iter = entries.listIterator(); iter.hasNext(); ) {

               SymbolPoolEntry current = (SymbolPoolEntry) iter.next();

               boolean
                       remoteHostPortMatch     = false,
                       sequenceNrMatch         = false,
                       instanceSequenceNrMatch = false,
                       timeStampMatch          = false;

               // specific parameters for search domain(s) given:
               if (0 != maxFormatRelativeSequenceNumberDifference) {
                   // range test on formatRelativeSequenceNumber
                   if ((Math.abs(current.formatRelativeSequenceNumber
                                     -
                                 reference.formatRelativeSequenceNumber))
                       <=
                       maxFormatRelativeSequenceNumberDifference
                       ) {
                       // With a reference number of 10 and a limit of 3, numbers 7 through 13 are
                       // accepted.
                       sequenceNrMatch = true;
                   }
               }

               if (0 != maxFormatInstanceRelativeSequenceNumberDifference) {
                   // range test on formatInstanceRelativeSequenceNumber
                   if ((Math.abs(current.formatInstanceRelativeSequenceNumber
                                     -
                                 reference.formatInstanceRelativeSequenceNumber))
                       <=
                       maxFormatInstanceRelativeSequenceNumberDifference
                       ) {
                       instanceSequenceNrMatch = true;
                   }
               }

               if (0 != maxTimestampDifference) {
                   // range test on stamp
                   if ((Math.abs(current.timestamp
                                    -
                                 reference.timestamp))
                       <=
                       maxTimestampDifference
                       ) {
                       timeStampMatch = true;
                   }
               }

               // An exact peer string takes precedence. The pattern is used only when
               // remotePeerHostPort is null, and it must match the whole string.
               if (null != remotePeerHostPort) {
                   // fully specific pattern
                   if (remotePeerHostPort.equals(current.remotePeerHostPort)
                       ) {
                       remoteHostPortMatch = true;
                   }
               } else if ((null != remotePeerHostPortPattern)
                          &&
                          (remotePeerHostPortPattern
                                .matcher(current.remotePeerHostPort)
                                .matches())
                          ) {
                        remoteHostPortMatch = true;
               }

               // A zero limit leaves its flag false, and all four flags must hold. So passing 0
               // for any limit, or null for both peer arguments, returns null.
               if ((    sequenceNrMatch
                         &&
                        instanceSequenceNrMatch
                         &&
                        timeStampMatch
                        &&
                        remoteHostPortMatch)
                   ) {
                       if (null == closeOnes) {
                           closeOnes = new SymbolList();
                       }
                       closeOnes.add(current.symbol);
               }
           }
        }

        return closeOnes;
    } // getCloseTo(...)
} // class SymbolPool
