/*
 * Holds per-job print settings: DPI and scale values, a table of factors, and a Properties map of
 * bitmap jobs keyed by Integer. computeUnits uses the factors to turn unit-coded values into
 * lengths. The constructor installs a default factor table and setProfile replaces it, chosen by
 * threshold. The DPI getters return 0 until resetDpi has run. Resolution conversion indexes a
 * small table of resolutions in which code 1 stands for the instance's own horizontal or vertical
 * resolution.
 */
package com.norvazo.command;

import java.util.Properties;

public final class PrintConfig
{

  private int horizontalDpi        = 0;
  private int verticalDpi          = 0;
  private int horizontalScale      = 1;
  private int verticalScale        = 1;

  private int shortFactor          = 0;
  private int lengthFactor         = 0;
  private int mediumFactor         = 0;
  private int longFactor           = 0;
  private int narrowFactor         = 0;
  private int ratioFactor          = 0;
  private int wideFactor           = 0;
  private int extraWideFactor      = 0;

  private int horizontalResolution = 0;
  private int verticalResolution   = 0;
  public EscPosCommands commands        = null;
  public int highestKey                 = 0;
  public int keyLimit                   = 900;
  public Properties elements            = new Properties( );
  public StringBuffer headerBuffer      = new StringBuffer( );
  public StringBuffer bodyBuffer        = new StringBuffer( );

  public PrintConfig( EscPosCommands commands )
  {
    this.commands = commands;
    this.highestKey = 0;
    this.keyLimit = 900;

    // These defaults resemble the over-200 profile in setProfile, but shortFactor (10) and
    // mediumFactor (500) differ.
    shortFactor = 10;
    lengthFactor = 15;
    mediumFactor = 500;
    longFactor = 600;
    narrowFactor = 100;
    ratioFactor = 2;
    wideFactor = 300;
    extraWideFactor = 700;

    horizontalResolution = 2032;
    verticalResolution = 2032;
  }

  public final void resetDpi( )
  {
    this.horizontalDpi = 203;
    this.verticalDpi = 203;
    this.horizontalScale = 1;
    this.verticalScale = 1;
  }

  public final void setProfile( int normal )
  {
    // The thresholds are inclusive: 100 or less picks the first table, 101–200 the second, and
    // anything higher the third.
    if ( normal <= 100 )
    {
      shortFactor = 5;
      lengthFactor = 60;
      mediumFactor = 1200;
      longFactor = 1350;
      narrowFactor = 200;
      ratioFactor = 6;
      wideFactor = 600;
      extraWideFactor = 1350;
    }
    else if ( normal <= 200 )
    {
      shortFactor = 2;
      lengthFactor = 25;
      mediumFactor = 700;
      longFactor = 750;
      narrowFactor = 150;
      ratioFactor = 3;
      wideFactor = 400;
      extraWideFactor = 800;
    }
    else
    {
      shortFactor = 1;
      lengthFactor = 15;
      mediumFactor = 550;
      longFactor = 600;
      narrowFactor = 100;
      ratioFactor = 2;
      wideFactor = 300;
      extraWideFactor = 700;
    }
  }

  public final int getHorizontalDpi( )
  {
    return horizontalDpi;
  }

  public final int getVerticalDpi( )
  {
    return verticalDpi;
  }

  public final int getHorizontalScale( )
  {
    return horizontalScale;
  }

  public final int getVerticalScale( )
  {
    return verticalScale;
  }

  public final void putElement( int key, BitmapJob bitmapJob )
  {
    // An existing entry under the same key is replaced by the new job.
    if ( elements.containsKey( new Integer( key ) ) )
    {
      elements.remove( new Integer( key ) );
    }
    elements.put( new Integer( key ), bitmapJob );

    //verifica se a chave é maior que a maior chave atual e menor que 900...
    if ( highestKey < key && key < 900 )
    {
      // Keys of 900 and above are stored but never raise highestKey, so it tracks the largest key
      // below 900.
      highestKey = key;
    }
  }

  public final void removeElement( int key )
  {
    if ( elements.containsKey( new Integer( key ) ) )
    {
      elements.remove( new Integer( key ) );
    }
  }

  private static int convertResolution( int source, int target, int val, int defaultRes )
  {
    int[] res = new int[]{ defaultRes, 14400, 10000, 25400 };
    // Unit codes are 1-based and code 1 maps to defaultRes. Equal codes, or codes past the end of
    // the table, return val unchanged.
    source = source - 1;
    target = target - 1;
    if ( source == target || source >= res.length || target >= res.length )
    {
      return val;
    }
    // The value is computed at twice scale and then halved with the low bit added back, which
    // rounds half up. Converting 100 from code 1 (2032) to code 4 (25400) gives 5080000/2032 =
    // 2500, and then 1250.
    val = val * ( res[target] << 1 ) / res[source];
    return ( ( val & 1 ) + ( val >> 1 ) );
  }

  protected final int scaleHorizontal( int source, int target, int val )
  {
    return PrintConfig.convertResolution( source, target, val, horizontalResolution );
  }

  protected final int scaleVertical( int source, int target, int val )
  {
    return PrintConfig.convertResolution( source, target, val, verticalResolution );
  }

  public final long computeUnits( int units, int val )
  {
    switch ( units )
    {
      case 1:
        // Code 1 divides by 10 before multiplying, so the remainder is lost: 25 with shortFactor
        // 10 gives 20.
        return ( val / 10 ) * shortFactor;
      case 2:
        return val * lengthFactor;
      case 3:
        return val * mediumFactor;
      case 4:
        return val * longFactor;
      case 5:
        return val * narrowFactor;
      case 6:
        return ( val * ratioFactor ) / 512;
      case 7:
        return val * wideFactor;
      case 8:
        return val * 180;
      case 9:
        return val << 1;
      case 10:
        return val * extraWideFactor;
      case 11:
        return val * 250;
      // Unknown unit codes yield 0.
      default:
        return 0;
    }
  }
}
