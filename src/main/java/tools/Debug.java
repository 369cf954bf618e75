/*
 * Wraps a log4j Logger behind its own integer level constants, which toLog4jLevel maps onto log4j
 * Levels. Loading the class configures log4j's basic console setup once. Each instance binds to a
 * named logger and sets the WARN default only when that logger did not exist yet. Static methods
 * set levels by logger name and list the current logger names. Level names are matched
 * case-insensitively, and unknown levels are reported on System.err and ignored.
 */
package tools;

import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public
class
Debug
{
private static final String className = Debug.class.getName();

  /**
   * TRACE has no log4j counterpart here; toLog4jLevel maps it to Level.ALL, so TRACE and ALL
   * enable the same output.
   */
  public static final int TRACE = 0;
  public static final int DEBUG = 1;
  public static final int INFO = 2;
  public static final int WARN = 3;
  public static final int ERROR  = 4;
  public static final int FATAL  = 5;
  public static final int ALL  = 6;
  public static final int OFF  = 7;

  static {
    // Runs once per class load, attaching a console appender to the root logger before any Debug
    // instance logs.
    BasicConfigurator.configure();
  }

  private Logger logger = null;

  public Debug()
  {
    this( className );
  }


  public Debug( Class forClass )
  {
    this( forClass.getName() );
    return;
  }


  public Debug( String name )
  {
    // Reusing an existing logger keeps its level, so creating a second Debug for the same name
    // does not reset the level to WARN.
    logger = LogManager.exists( name );
    if( null == logger ) {
      logger = Logger.getLogger( name );
      setLevel( WARN ); // default level
    }
    return;
  }


  public Debug( String name, String level )
  {
    this( name );
    // An unrecognised level name leaves the level chosen by this(name) in place.
    setLevel( level );
    return;
  }


  public Debug( String name, int level )
  {
    this( name );
    setLevel( level );
    return;
  }


  /**
   * sets a new logging level for this instance
   *
   * @param level the new level according to the level constants defined in this class
   */
  public
  void
  setLevel( int level )
  {
    Level log4jLevel = toLog4jLevel( level );
    if( null == log4jLevel ) {
      // Values outside 0..7, for example 8 or -1, map to null and leave the logger's level
      // unchanged.
      System.err.println( className + ".setLevel(): Illegal level " + level + ", ignored!" );
      return;
    }
    logger.setLevel( log4jLevel );
    return;
  }


  /**
   * sets a new logging level for this instance
   *
   * @param level the name of the new level, one of the level constants' names defined in this class
   */
  public
  void
  setLevel( String level )
  {
    // Matching ignores case: "warn" yields WARN (3), while an unknown name yields -1.
    int nlevel = parseLevel( level );
    if( -1 == nlevel ) {
      System.err.println( className + ".setLevel(): Illegal level \"" + level + "\", ignored!" );
      return;
    }
    setLevel( nlevel );
    return;
  }


  public
  static
  void
  setLevel( String name, String level )
  {
    int nlevel = parseLevel( level );
    if( -1 == nlevel ) {
      System.err.println( className + ".setLevel(2): Illegal level \"" + level + "\", ignored!" );
      return;
    }
    setLevel( name, nlevel );
    return;
  }


  public
  static
  void
  setLevel( String name, int level )
  {
    Logger logger;
    // A null name and an empty name both address the root logger, so setLevel("", OFF) silences
    // the root.
    if( null == name ) {
      logger = Logger.getRootLogger();
    } else {
      if( 0 == name.length() ) {
        logger = Logger.getRootLogger();
      } else {
        // Creates the named logger if it does not exist yet, so a level can be set before any
        // Debug uses that name.
        logger = Logger.getLogger( name );
      }
    }
    Level log4jLevel = toLog4jLevel( level );
    if( null == log4jLevel ) {
      System.err.println( className + ".setLevel(): Illegal level " + level + ", ignored!" );
      return;
    }
    logger.setLevel( log4jLevel );
    return;
  }


  public
  static
  boolean
  exists( String name )
  {
    if( null != LogManager.exists( name ) ) {
      return true;
    }
    return false;
  }


  public
  static
  Enumeration
  getNamedFacilities()
  {
    // Adapts log4j's logger enumeration so that it yields logger names instead of Logger objects.
    Enumeration index = new Enumeration() {
      Enumeration loggers = LogManager.getCurrentLoggers();

      public
      final
      boolean
      hasMoreElements()
      {
        return loggers.hasMoreElements();
      }


      public
      final
      Object
      nextElement()
      {
        Logger logger = (Logger)loggers.nextElement();
        return logger.getName();
      }

    }; // class index
    return index;
  }


  public
  static
  String
  getNames()
  {
    // Joins the names with ", ", for example "a, b"; the result is "" when no loggers exist.
    StringBuffer result = new StringBuffer();
    boolean first = true;
    Enumeration index = getNamedFacilities();
    while( index.hasMoreElements() ) {
      if( ! first ) {
        result.append( ", " );
      }
      result.append( index.nextElement().toString() );
      first = false;
    }
    return result.toString();
  }


  private
  static
  Level
  toLog4jLevel( int level )
  {
    Level result = null;
    // Unlisted values leave result null, which callers treat as an illegal level.
    switch( level ) {
      case DEBUG : result = Level.DEBUG; break;
      case INFO : result = Level.INFO; break;
      case WARN : result = Level.WARN; break;
      case ERROR : result = Level.ERROR; break;
      case FATAL : result = Level.FATAL; break;
      case TRACE :
      case ALL : result = Level.ALL; break;
      case OFF : result = Level.OFF; break;
    }
    return result;
  }


  private
  static
  int
  parseLevel( String level )
  {
    int n = -1;
    // Uppercasing makes the comparisons below case-insensitive.
    String ulevel = level.toUpperCase();
    if( ulevel.equals( "DEBUG" ) ) { n = DEBUG; }
    else if( ulevel.equals( "INFO"  ) ) { n = INFO; }
    else if( ulevel.equals( "WARN"  ) ) { n = WARN; }
    else if( ulevel.equals( "ERROR" ) ) { n = ERROR; }
    else if( ulevel.equals( "FATAL" ) ) { n = FATAL; }
    else if( ulevel.equals( "TRACE" ) ) { n = TRACE; }
    else if( ulevel.equals( "ALL"   ) ) { n = ALL; }
    else if( ulevel.equals( "OFF"   ) ) { n = OFF; }
    return n;
  }


  private
  static
  String
  levelName( int level )
  {
    // Reverse of parseLevel; unknown values give null.
    String name = null;
    switch( level ) {
      case DEBUG : name = "DEBUG"; break;
      case INFO : name = "INFO"; break;
      case WARN : name = "WARN"; break;
      case ERROR : name = "ERROR"; break;
      case FATAL : name = "FATAL"; break;
      case TRACE : name = "TRACE"; break;
      case ALL : name = "ALL"; break;
      case OFF : name = "OFF"; break;
    }
    return name;
  }


  /**
   * query if the current facility's logging level will output debug messages
   */
  public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
  public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

  public
  boolean
  isEnabledFor( String level )
  {
    // An unknown name parses to -1, which the int overload answers with false.
    return isEnabledFor( parseLevel( level ) );
  }


  public
  boolean
  isEnabledFor( int level )
  {
    boolean result = false;
    // -1 is parseLevel's "unknown" marker and is rejected before any mapping.
    if( -1 != level ) {
      Level log4jLevel = toLog4jLevel( level );
      if( null != log4jLevel ) {
        result = logger.isEnabledFor( log4jLevel );
      }
    }
    return result;
  }


  /**
   * Each logging method passes the message straight to the bound logger, whose level decides
   * whether it is emitted.
   */
  public void debug( Object message ) { logger.debug( message ); return; }
  public void debug( Object message, Throwable t ) { logger.debug( message, t ); return; }

  public void info( Object message ) { logger.info( message ); return; }
  public void info( Object message, Throwable t ) { logger.info( message, t ); return; }

  public void warn( Object message ) { logger.warn( message ); return; }
  public void warn( Object message, Throwable t ) { logger.warn( message, t ); return; }

  public void error( Object message ) { logger.error( message ); return; }
  public void error( Object message, Throwable t ) { logger.error( message, t ); return; }

  public void fatal( Object message ) { logger.fatal( message ); return; }
  public void fatal( Object message, Throwable t ) { logger.fatal( message, t ); return; }

} // class Debug
