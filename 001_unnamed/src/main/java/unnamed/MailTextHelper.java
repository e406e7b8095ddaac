/*
 * Static helpers for MIDP text and icon handling: marking links in message text and laying the
 * marked text out, hex-encoded string encryption, charset encoding and decoding, icon loading,
 * caching and drawing, string utilities and file saving. markNewLinks wraps each email address,
 * URL, phone number and newline in a private-use marker char plus an 0xE008 end marker. layoutText
 * reads that format back through readToken and builds FormItem2 items. Icons are addressed by
 * packed int references, which loadIcon decodes into resource paths and frame positions; the
 * images go into a static cache guarded by lock, which setSkinName resets and trimCache prunes
 * once markCacheDirty has flagged it. The charset is detected on first use and kept in a static
 * field.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MailTextHelper
{
	public static final Boolean TRUE = new Boolean( true );
	public static final Boolean FALSE = new Boolean( false );

	/**
	 * Raw image data read by createImageFromBytes; when it is null or cannot be decoded, that path
	 * yields a blank 10×10 image.
	 */
	public static byte[] cachedImageBytes = null;

	private static final String[] trailingDelimiters = new String[]
	{
		"}", "]", ">", "\"", " ", ". ", "'", ",", ";", "(", ")"
	};

	/**
	 * Unlike trailingDelimiters, this list holds "mailto:" and opening brackets. findEmailSpan
	 * searches it backwards from the '@' and keeps the delimiter's length, so the address starts
	 * just after the prefix or bracket.
	 */
	private static final String[] leadingDelimiters = new String[]
	{
		"{", "[", "<", "\"", " ", "mailto:", "'", ",", ";", "(", ")"
	};

	/**
	 * URL ends use ", " and "; " instead of a bare ',' and ';', so a comma or semicolon inside a
	 * URL does not cut it unless a space follows.
	 */
	private static final String[] linkEndDelimiters = new String[]
	{
		"}", "]", ">", "\"", " ", ". ", "'", ", ", "; ", "(", ")"
	};

	/**
	 * Monitor for the skin, icon-source and cache fields below. loadIcon re-enters it through the
	 * fallback-skin retry, which Java's reentrant monitors allow.
	 */
	private static Object lock = new Object();

	/**
	 * Icon names whose loaded images are recorded in loadedIconKeys, so that they survive
	 * trimCache.
	 */
	private static Vector retainedIcons = new Vector();

	/**
	 * Set by markCacheDirty and cleared by trimCache; trimming does nothing while it is false.
	 */
	private static boolean cacheDirty;

	/**
	 * Chosen lazily by detectEncoding on the first encode or decode call, then kept for the life
	 * of the class.
	 */
	private static String encoding;

	private static String skinName;
	private static String fallbackSkin;
	/**
	 * Skin icon names, picked in loadIcon by the index byte of an icon reference.
	 */
	private static String[] iconFolders;
	/**
	 * Non-skin icon names, indexed the same way when the reference carries the non-skin flag.
	 */
	private static String[] iconFileNames;
	/**
	 * Skin names selected by bits 24–27 of a reference built by encodeIconKey.
	 */
	private static String[] themeNames;

	/**
	 * Keys are either a resource path, for a whole sprite strip, or the decimal string of an icon
	 * reference, for one cut-out frame.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Cache keys that trimCache copies into the new table.
	 */
	private static Vector loadedIconKeys = new Vector();
	private static Vector pendingIconKeys = new Vector();

	private static final Vector supportedExtensions = new Vector();

	public static final String picturesPath;

	static
	{
		// picturesPath is read once from the application property and used by saveFile for type 1.
		// supportedExtensions ends up holding only ".png".
		picturesPath = MidletBase.midlet.getAppProperty( "pictures" );
		MidletBase.midlet.getAppProperty( "videos" );
		String imgExt = ".png";
		if( ".png".indexOf( ".png" ) == -1 )
		{
			imgExt = ".png";
		}
		final String[] suppExts = new String[]{ imgExt };

		for( int i = 0; i < suppExts.length; ++i )
		{
			supportedExtensions.addElement( suppExts[ i ] );
		}
	}
	
	// ========================== ENCODING ========================== //
	/**
	 * Given a String, returns a byte array encoded as per the rules of the midlet's encoding.
	 * @param text the text to be converted to bytes.
	 * @return a byte array containing raw binary text formatted with the current encoding
	 */
	private static byte[] encodeText( final String text )
	{
		// The charset is detected once; an unsupported charset yields an empty array rather than
		// an exception.
		if( encoding == null )
		{
			detectEncoding();
		}
		try
		{
			return text.getBytes( encoding );
		}
		catch( UnsupportedEncodingException ex )
		{
			return new byte[]{};// "" as bytes.
		}
	}
	
	/**
	 * Decodes UTF-8 bytes into a String.
	 * @param textBytes the bytes to be converted to a string
	 * @return the String equivalent of the bytes passed in, or "" if decoding throws.
	 */
	public static String decodeString( final byte[] textBytes )
	{
		// Malformed input can yield null rather than "", because decodeUtf8 reports bad bytes by
		// returning null instead of throwing.
		if( encoding == null )
		{
			detectEncoding();
		}
		try
		{
			return decodeUtf8( textBytes, 0, textBytes.length );
		}
		catch( Exception e )
		{
			try
			{
  				return decodeUtf8( textBytes, 0, textBytes.length );
			}
			catch( Exception ex )
			{
				return "";
			}
		}
	}

	/**
	 * Uses UTF-8 if it is supported, otherwise the platform's default encoding.
	 */
	private static void detectEncoding()
	{
		String detectedEncoding = null;
		try
		{
			"".getBytes( "UTF-8" );
			detectedEncoding = "UTF-8";
		}
		catch( java.io.UnsupportedEncodingException uee )
		{
			// This property may be absent, in which case encoding stays null and detection runs
			// again on the next call.
			detectedEncoding = System.getProperty( "microedition.encoding" );
		}
		encoding = detectedEncoding;
	}
	
	// ====================== PARSING AND SEGMENTING ==================== //

	/**
	 * Reads the next token from contents at i and returns the index of the next character after this token.
	 */
	private static int readToken( final char[] contents, final int i, final int end, final StringBuffer buf, final char[] out_c, final short[] out_code )
	{
		// Outputs: buf receives the token text, out_c the marker type (0 for plain text) and
		// out_code the encoded index (or -1). The caller passes the returned index back in as i
		// for the next token.
		int currentIndex = i;
		buf.setLength( 0 );
		out_c[ 0 ] = (char)0;
		out_code[ 0 ] = -1;
		
		char c = contents[ currentIndex++ ];
		boolean tokenContainsNonTypeChars = false;
		if( isMarkerChar( c ) )
		{
			// Bit 0x100 marks a pair written by appendEncodedChar. For example, 0xE103 followed by
			// 0xE105 yields type 0xE003 and code 5; both chars are consumed and no text is read.
			if( ( c & 0x100 ) == 0x100 )
			{
				out_c[ 0 ] = (char)( c ^ 0x100 );
				out_code[ 0 ] = (short)(contents[ currentIndex++ ] - 0xE100);
				return currentIndex;
			}
			else
			{
				out_c[ 0 ] = c;
				// A typed token runs up to its 0xE008 end marker, which is consumed but not added
				// to buf.
				tokenContainsNonTypeChars = true;
			}
		}
		else
		{
			// Not a marker: step back so this character becomes part of the text.
			--currentIndex;
		}
		
		while( currentIndex < end )
		{
			c = contents[ currentIndex++ ];
			final boolean isMarker = isMarkerChar( c );
			// 0xE008 is let through here. It ends a typed token, but inside plain text it is
			// appended like an ordinary character.
			if( !isMarker || c == 0xE008 )
			{
				if( tokenContainsNonTypeChars && c == 0xe008 )
				{
					return currentIndex;
				}
			}
			else if( currentIndex - 1 > i )
			{
				// Any other marker starts the next token, so its index is returned without
				// consuming it.
				return currentIndex - 1;
			}
			buf.append( c );
		}
		
		return currentIndex;
	}
	
	/**
	 * Mark all URLs, e-mail addresses and phone numbers in contents with the corresponding marker type, followed by EOM markers.
	 */
	public static StringBuffer markNewLinks( final char[] contents, final boolean hasType )
	{
		// Each '\n' starts a new line buffer, so every line after the first begins with the
		// newline that appendMarkedLine turns into an 0xE009 segment. Output segments are marker,
		// text, 0xE008, with unmarked plain text between them.
		final int length = contents.length;
		final StringBuffer out = new StringBuffer( length );
		final StringBuffer currentLine = new StringBuffer();
		for( int i = 0; i < length; ++i )
		{
			char c = contents[ i ];
			// Tab and carriage return are also below 0x20, so they become spaces too; only line
			// feed survives.
			final boolean isControl = c < 0x20 && c != 0xA;
			if( isControl )
			{
				// Control characters other than newline are replaced with a space so they don't break links.
				c = ' '; 
			}
			
			boolean newLine = false;
			if( c != 0x20 && isNewlineMarker( c, i, true ) )
			{
				newLine = true;
			}
			
			if( newLine )
			{
				appendMarkedLine( out, currentLine, hasType );
				currentLine.setLength( 0 );
			}
			currentLine.append( c );
		}
		appendMarkedLine( out, currentLine, hasType );
		
		return out;		
	}
	
	private static void appendMarkedLine( final StringBuffer buf, final StringBuffer currentLine, final boolean hasType )
	{
		while( currentLine.length() > 0 )
		{
			int[] range = null;
			final String line = currentLine.toString();
			char segmentType;
			int nextNewline = currentLine.toString().indexOf( '\n' );
			
			final int[] emailRange = findEmailSpan( line, nextNewline );
			int minIndex = nextNewline;
			// Default type for an email span; it is replaced below when a URL or phone span starts
			// earlier.
			segmentType = (char)0xE001;
			
			// Email candidates count only when hasType is set; URL and phone detection below runs
			// either way.
			if( hasType && emailRange[ 0 ] > -1 )
			{
				if( nextNewline > -1 && nextNewline > emailRange[ 0 ] )
				{
					// The newline comes after the link, so the link is emitted first.
					nextNewline = -1;
				}
				range = emailRange;
			}
			
			if( range != null && range[ 0 ] > -1 )
			{
				// minIndex becomes the earliest start found so far and is passed to later finders,
				// so they can skip candidates beyond it.
				minIndex = Math.min( range[ 0 ], minIndex );
			}

			// The link that starts first in the line wins.
			final int[] urlRange = findUrlSpan( line, minIndex );
			if( urlRange[ 0 ] > -1 )
			{
				// A URL takes over when nothing was found yet or it starts before the email; on a
				// tie the email is kept.
				if( range != null && range[ 0 ] > -1 && range [ 0 ] > urlRange[ 0 ] || range == null )
				{
					range = urlRange;
					segmentType = (char)0xE002;
				}
				
				if( nextNewline > -1 && nextNewline > urlRange[ 0 ] )
				{
					nextNewline = -1;
				}
				if( range[ 0 ] < minIndex || minIndex == -1 )
				{
					minIndex = range[ 0 ];
				}						
			}

			// The phone search receives the earliest start among newline, email and URL, and gives
			// up if its first digit lies after it.
			final int[] phoneRange = findPhoneSpan( line, minIndex );
			if( phoneRange[ 0 ] > -1 )
			{
				if( range != null && range[ 0 ] > -1 && range [ 0 ] > phoneRange[ 0 ] || range == null )
				{
					range = phoneRange;
					segmentType = (char)0xE005;
				}

				if( nextNewline > -1 && nextNewline > phoneRange[ 0 ] )
				{
					nextNewline = -1;
				}
			}
			
			// A link is emitted only when no newline precedes it. Otherwise the newline is emitted
			// first, and the link is found again on the next pass.
			if( range != null && range[ 0 ] > -1 && nextNewline == -1 )
			{
				appendMarked( buf, segmentType, currentLine, range );
			}
			else
			{
				// Plainish text
				if( nextNewline == -1 )
				{
					buf.append( currentLine );
					return;
				}
				// A lone newline becomes its own one-character segment.
				range = new int[]{ nextNewline, nextNewline + 1 };
				appendMarked( buf, (char)0xE009, currentLine, range );
			}
			// range[1] is relative to the current buffer, so deleting through it leaves the
			// unconsumed rest at index 0 for the next pass.
			currentLine.delete( 0, range[ 1 ] );
		}
	}

	/**
	 * Whether c lies in the Unicode private use area used for markers.
	 */
	private static boolean isMarkerChar( final char c )
	{
		// char is always positive in j2me.
		if( c >= 0xE000 && c < 0xF8FF )
		{
			return true;
		}
		return false;
	}

	public static String stringToHex( String in )
	{
		// Bytes use the platform default charset and are converted as signed ints without padding,
		// so 0x0A gives "a" and 0xC3 gives "ffffffc3". Unlike bytesToHex, the output is not two
		// digits per byte.
		byte[] raw = in.getBytes( );
		StringBuffer stringBuffer = new StringBuffer( );
		for ( int i = 0; i < raw.length; i++ )
			stringBuffer.append( Integer.toHexString( raw[ i ] ) );
		return stringBuffer.toString( );
	}
	
	/**
	 * Returns an array of length 2 { startIndex, endIndex }. If the index == -1, there was no email in that line.
	 */
	private static int[] findEmailSpan( final String line, final int nextNewline )
	{
		int[] range = new int[]
		{
				-1, line.length( )
		};
		final int atIndex = line.indexOf( '@' );
		// Requires an '@' before any newline and a line longer than 3 chars.
		if( ( nextNewline == -1 || atIndex < nextNewline ) && line.length( ) > 3 && atIndex != -1 )
		{
			int start = findDelimiterEnd( atIndex, line, true, false, leadingDelimiters );
			if( start > 0 )
			{
				range[ 0 ] = start;
			}
			else
			{
				range[ 0 ] = 0;
			}
			
			final int ATstart = range[ 0 ];
			
			// The end search starts after the address start, not after the '@', and drops the
			// delimiter. With no delimiter, range[1] stays at the line length.
			int end = findDelimiterEnd( ATstart, line, false, true, trailingDelimiters );

			if( end > 0 )
			{
				range[ 1 ] = end;
			}

			// An address needs a '.' after the '@' within the span; otherwise range[0] is reset to
			// -1 and the line counts as having no email.
			final int dotIndex = line.indexOf( '.', atIndex );
			if( dotIndex == -1 || dotIndex > range[ 1 ] )
			{
				range[ 0 ] = -1;
			}
		}
		
		return range;
	}
	
	/**
	 * Returns an array of length 2 { startIndex, endIndex }. If the index == -1, there was no url in that line.
	 */
	private static int[] findUrlSpan( final String line, final int last )
	{
		int[] range = new int[]{ -1, line.length() };
		if( line.length() > 4 )
		{
			range[ 0 ] = line.toLowerCase().indexOf( "http" );
			
			int nextUrlIndex = 0;
			if( range[0] != -1 )
			{
				nextUrlIndex = line.toLowerCase().indexOf( "www.", range[ 0 ] );
			}
			else
			{
				nextUrlIndex = line.toLowerCase().indexOf( "www." );
			}
			
			if( nextUrlIndex > -1 && ( range[ 0 ] == -1 || nextUrlIndex < range[ 0 ] ) )
			{
				range[ 0 ] = nextUrlIndex;
			}
		}
		if( range[ 0 ] > -1 )
		{
			// When the start lies at or after last, an earlier match exists, so the end is not
			// computed and range[1] stays the line length.
			if( range[ 0 ] < last || last == -1 )
			{
				int end = findDelimiterEnd( range[0], line, false, true, linkEndDelimiters );
				if( end > -1 )
				{
					range[ 1 ] = end;
				}
			}
		}
		return range;
	}
	
	private static int findDelimiterEnd( final int start, final String line, final boolean keepDelimiter, final boolean dir, final String[] delimiters )
	{
		int end = 0;
		int delimiterLength = 0;
		int lastMatch = -1;
		if( dir )
		{
			for( int i = 0; i < delimiters.length; ++i )
			{
				// lastMatch starts at -1, so the first hit takes the else branch; later hits
				// replace it only when nearer.
				if( ( end = line.indexOf( delimiters[ i ], start + 1 ) ) != -1 && end < lastMatch )
				{
					lastMatch = end;
					
					// Include the delimiter's length in the result:
					if( keepDelimiter )
					{
						delimiterLength = delimiters[ i ].length();
					}
				}
				else if( end != -1 && lastMatch == -1 )
				{
					// set first match..
					lastMatch = end;
					
					// Include the delimiter's length in the result:
					if( keepDelimiter )
					{
						delimiterLength = delimiters[ i ].length();
					}
				}
			}
		}
		else
		{
			for( int i = 0; i < delimiters.length; ++i )
			{
				// end is 0 for each delimiter so the loop can start. Each search resumes past
				// lastMatch, so lastMatch only grows and ends as the latest occurrence before
				// start across all delimiters. With start 0 nothing is searched.
				while( ( ( end != -1 && end < start ) && ( end = line.indexOf( delimiters[ i ], lastMatch + 1 ) ) > lastMatch && end < start ) )
				{
					lastMatch = end;
	
					// Include the delimiter's length in the result:
					if( keepDelimiter )
					{
						delimiterLength = delimiters[ i ].length();
					}
				}
				end = 0;
			}
		}
		
		// With no match, lastMatch is -1 and delimiterLength is 0, so -1 is returned.
		end = lastMatch + delimiterLength;
		return end;
	}

	/**
	 * Returns an array of length 2 { startIndex, endIndex }. If the index == -1, there was no phone in that line.
	 * @param line
	 * @param minIndex position of an earlier match, or -1
	 */
	private static int[] findPhoneSpan( final String line, final int minIndex )
	{
		final String CHAR_SEPARATORS = ".-()+";
		final String UPPERCASE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		final int length = line.length(); 
		int[] range = new int[]{ -1, line.length() };	
		int digitIndex = indexOfNextDigit( line, 0 );
		// No phone number is reported when the first digit lies after an earlier match.
		if( digitIndex > minIndex && minIndex != -1 )
		{
			return range;
		}
		
		while( digitIndex != -1 && digitIndex < line.length() )
		{
			int beginDigitIndex = digitIndex;
			
			// Include a separator on the left
			if( digitIndex > 0 )
			{
				digitIndex--;
				// Space is not in CHAR_SEPARATORS, so a space before the digits is never taken
				// into the span.
				if( ( CHAR_SEPARATORS.indexOf( line.charAt( digitIndex ) ) == -1 ) )
				{
					digitIndex++;
				}
			}
			
			// Skip runs of digits too long to be a phone number.
			final int digitEnd = skipDigits( line, beginDigitIndex );
			// digitEnd - digitIndex counts the digit run plus an optional leading separator.
			if( digitEnd - digitIndex > 16 )
			{
				digitIndex = digitEnd == length ? -1 : digitEnd + 1;
				continue;
			}
			
			int lastDigitIndex = digitIndex;

			// Determine where the phone number starts and ends
			int digits = 0;
			int nChars = 0;
			int separatorRun = 0;
			int brackets = 0;
			boolean openParen = false;

			int endIndex;
			// Scanning stops after 11 digits, or once 4 separators other than '+' (spaces
			// included) have been seen.
			for( endIndex = digitIndex; ( digits < 11 && endIndex < length ) && ( brackets < 4 ); ++endIndex )
			{
				char ch = line.charAt( endIndex );
				if( Character.isDigit( ch ) )
				{
					digits++;
					separatorRun = 0;
					lastDigitIndex = endIndex;
				}
				else if( UPPERCASE_CHARS.indexOf( ch ) != -1 && CHAR_SEPARATORS.indexOf( ch ) == -1 && ch != ' ' )
				{
					// Up to five uppercase letters are allowed; a sixth ends the scan at the last
					// digit.
					if( nChars > 4 )
					{
						endIndex = lastDigitIndex;
						break;
					}
					nChars++;
					separatorRun = 0;
				}
				else if( CHAR_SEPARATORS.indexOf( ch ) != -1 || ch == ' ' )
				{
					separatorRun++;
					
					// '+' does not count toward the separator limit.
					if( ch != '+' )
					{
						brackets++;
					}
					
					// A '(' right after a separator is stepped over and opens a bracket.
					if( ( endIndex + 1 ) < line.length() )
					{
						char nextCh = line.charAt( endIndex + 1 );
						if( nextCh == '(' )
						{
							endIndex++;
							openParen = true;
						}
					}
					
					if( ch == '(' )
					{
						openParen = true;
					}
					
					// A ')' closing an open bracket also swallows one following separator or
					// space.
					if( ch == ')' && openParen && ( endIndex + 1 ) < line.length() )
					{
						char nextCh = line.charAt( endIndex + 1 );
						if( CHAR_SEPARATORS.indexOf( nextCh ) != -1 || nextCh == ' ' )
						{
							endIndex++;
							openParen = false;
						}
					}
					
					// Two separators in a row end the number.
					if( separatorRun > 1 )
					{
						// Stepping back keeps the loop's ++endIndex from landing past the first
						// separator of the pair.
						endIndex--;
						break;
					}
				}
				else
				{
					break;
				}
			}
			
			// When the scan ran off the end, step back onto the last character.
			if( endIndex == line.length() )
			{
				endIndex--;
			}
			
			// Unless exactly 4 or 7 letters were seen, the span is trimmed back to the last digit,
			// dropping trailing letters and separators.
			if( nChars != 4 && nChars != 7 )
			{
				endIndex = lastDigitIndex;
			}
			
			// Example: "call 555-123-4567 now" starts at 5 and reads 10 digits, two '-' and a
			// space, then stops at 'n'. It is trimmed to the last digit at 16, giving 12 chars
			// with 10 digits, so range {5, 17}.
			if( endIndex - digitIndex + 1 >= 7 && digits >= 7 )
			{
				range[ 0 ] = digitIndex;
				range[ 1 ] = endIndex + 1;
				return range;
			}
			
			// Too few digits: resume at the next digit after this candidate.
			digitIndex = indexOfNextDigit( line, endIndex + 1 );
		}
		
		return range;
	}
	
	private static int skipDigits( final String line, int digitIndex )
	{
		// Returns the first index at or after digitIndex that is not an ASCII digit, or the line
		// length.
		char ch;
		final int length = line.length();
		while( digitIndex < length && ( ch = line.charAt( digitIndex ) ) >= '0' && ch <= '9' )
		{
			++digitIndex;
		}
		return digitIndex;
	}

	private static int indexOfNextDigit( final String line, final int digitIndex )
	{
		// One indexOf per digit '0'–'9'; the smallest hit at or after digitIndex wins, or -1 when
		// no digit remains.
		int minIndex = -1;
		for( char ch = '0'; ch <= '9'; ch++ )
		{
			int n;
			if( ( n = line.indexOf( ch, digitIndex ) ) != -1 )
			{
				if( minIndex == -1 )
				{
					minIndex = n;
				}
				else
				{
					minIndex = Math.min( minIndex, n );
				}
			}
		}
		
		return minIndex;
	}

	private static void appendMarked( final StringBuffer buf, final char marker, final StringBuffer currentLine, final int[] range )
	{
		// range is relative to currentLine. Text before range[0] goes out unmarked, followed by
		// the marker, the span text and the end marker that readToken looks for.
		if( range[ 0 ] > 0 )
		{
			buf.append( currentLine.toString().substring( 0, range[ 0 ] ) );
		}
		buf.append( marker );
		buf.append( currentLine.toString().substring( range[ 0 ], range[ 1 ] ) );

		// End-of-marker
		buf.append( (char)0xE008  );
	}
	
	public static String removeChar( final char delim, final String str )
	{
		// Every occurrence of delim is dropped; an empty or delim-free string comes back with the
		// same content.
		final StringBuffer buf = new StringBuffer( "" );
		for( int i = 0; i < str.length(); ++i )
		{
			if( str.charAt( i ) != delim )
			{
				buf.append( str.charAt( i ) );
			}
		}
		return buf.toString();
	}
	
	public static void appendEncodedChar( final StringBuffer buf, final char baseCode, final short index )
	{
		// baseCode | 0x100 must fall in 0xE000–0xF8FE so that readToken sees a marker. For
		// example, base 0xE003 with index 5 writes 0xE103 then 0xE105.
		buf.append( (char)( baseCode | (char)0x100 ) );
		buf.append( (char)( 0xE100 + index ) );
	}

	/**
	 * Replaces the list of icon names whose images are kept when the cache is trimmed.
	 * @param images
	 */
	public static void setRetainedIcons( final Vector images )
	{
		// The previous vector is emptied before it is dropped, so anyone still holding it sees it
		// empty. The new vector is kept by reference.
		if( retainedIcons != null )
		{
			retainedIcons.removeAllElements();
			retainedIcons = null;
			System.gc();
		}
		retainedIcons = images;
	}

	private static boolean isNewlineMarker( final char c, final int index, final boolean hasCharacterTypes )
	{
		if( hasCharacterTypes && c == 0xA )
		{
			return true;
		}
		return false;
	}

	public static final boolean isBlank( final String str )
	{
		return str == null || str.length() == 0;
	}

	private static String bytesToHex( final byte[] toEncrypt )
	{
		// Two lowercase hex digits per byte, zero-padded: 0x0A gives "0a" and -1 gives "ff".
		final StringBuffer sbuffer = new StringBuffer();
		for( int i = 0; i < toEncrypt.length; ++i )
		{
			int var = 0xFF & toEncrypt[ i ];
			if( var < 16 )
			{
				sbuffer.append( '0' );
			}
			sbuffer.append( Integer.toString( var, 16 ) );
		}
		return sbuffer.toString();
	}
	
	private static byte[] hexToBytes( final String hexString )
	{
		// Each byte is read from two hex digits. An odd trailing digit is ignored because of len /
		// 2, and a non-hex pair throws NumberFormatException. "ff" parses to 255, which the cast
		// turns into -1.
		final int len = hexString.length();
		final byte[] toDecrypt = new byte[ len / 2 ];
		for( int i = 0; i < toDecrypt.length; ++i )
		{
			final int startIndex = i * 2;
			toDecrypt[ i ] = (byte)Integer.parseInt( hexString.substring( startIndex, startIndex + 2 ), 16 );
		}
		return toDecrypt;
	}

	public static String encryptText( final String key, final String text )
	{
		// The result has 16 hex digits per 8-byte block, so even an empty text gives 16 digits.
		final byte[] toEncrypt = encodeText( text );
		final byte[] keyData = encodeText( key );
		final byte[] encrypted = cipherBlocks( toEncrypt, keyData, true );
		return bytesToHex( encrypted );
	}


	public static String decryptText( final String key, final String hex )
	{
		// Reverses encryptText. Trailing zero bytes are trimmed before UTF-8 decoding, so
		// plaintext that ended in zero bytes comes back without them.
		final byte[] toDecrypt = hexToBytes( hex );
		
		final byte[] keyData = encodeText( key );
		final byte[] decryptedBytes = cipherBlocks( toDecrypt, keyData ,false );
		return decodeString( decryptedBytes );
	}

	private static byte[] cipherBlocks( final byte[] data, final byte[] key, final boolean isEncrypt )
	{
		// The block count rounds up: 13 bytes gives 2 blocks, zero-padded to 16. Empty data still
		// gets one block.
		int nBlocks = ( data.length + 7 ) / 8;
		if( nBlocks == 0 )
		{
			++nBlocks;
		}
		
		final byte[] paddedData = copyPadded( data, ( nBlocks * 8 ) );
		// The key is cut or zero-padded to 24 bytes, which key offsets 0, 8 and 16 below read
		// from.
		final byte[] keyDataPadded = copyPadded( key, 24 );
		final XteaCipher cipher = new XteaCipher();
		
		for( int i = 0; i < nBlocks; ++i )
		{
			final int dataOffset = i * 8;
			boolean isEncrypting = isEncrypt;
			// Encryption runs encrypt, decrypt, encrypt with offsets 0, 8, 16. Decryption runs
			// decrypt, encrypt, decrypt with offsets 16, 8, 0, so it undoes the passes in reverse
			// order.
			int val = isEncrypting ? 0 : 16;
			int dv = isEncrypting ? 1 : -1;
			
			// Three passes with alternating direction, each with the next 8 bytes of the key.
			for( int j = 0; j < 3; j++, val += ( dv * 8 ), isEncrypting = isEncrypting ? false : true )
			{
				cipher.setKey( keyDataPadded, val );
				if( isEncrypting )
				{
					// Each pass works in place on the current 8-byte block.
					cipher.encryptBlock( paddedData, dataOffset, paddedData, dataOffset  );
				}
				else
				{
					cipher.decryptBlock( paddedData, dataOffset, paddedData, dataOffset  );
				}
			}
		}
		
		if( !isEncrypt )
		{
			// Padding zeros are stripped from the end; an all-zero result gives an empty array.
			int beginTrimIndex = paddedData.length - 1;
			while( beginTrimIndex >= 0 && paddedData[ beginTrimIndex ] == 0 )
			{
				--beginTrimIndex;
			}
			return copyPadded( paddedData, beginTrimIndex + 1 );
		}
		else
		{
			return paddedData;
		}
	}

	private static byte[] copyPadded( final byte[] source, final int length )
	{
		// Truncates when length is shorter than source and zero-fills the rest when it is longer.
		final byte[] padded = new byte[ length ];
		System.arraycopy( source, 0, padded, 0, Math.min( length, source.length ) );
		return padded;
	}

	public static void setIconSources( final String[] paths, final String[] paths2, final String[] labels, final String defaultSkin )
	{
		synchronized (lock)
		{
			// The first array serves non-skin icons and the second serves skin folders; labels
			// become the theme names that encodeIconKey references select.
			iconFolders = paths2;
			iconFileNames = paths;
			themeNames = labels;
			fallbackSkin = defaultSkin;
		}
	}

	public static Image getIcon( final int encodedRef )
	{
		synchronized (lock)
		{
			// Bit 28 marks a reference from encodeIconKey. Its bits 24–27 pick the skin from
			// themeNames instead of the current skinName.
			final boolean isNonThemeIcon = ( encodedRef & 0x10000000 ) != 0;
			if( isNonThemeIcon )
			{
				return loadIcon( encodedRef, themeNames[ ( encodedRef >> 24 ) & 0xF ] );
			}
			else
			{
				return loadIcon( encodedRef, skinName );
			}
		}

	}
	
	/**
	 * Encodes an icon id and a theme id into one icon reference.
	 * @param iconId
	 * @param themeId index into the theme names.
	 * @return the encoded reference.
	 */
	public static int encodeIconKey( final int iconId, final int themeId )
	{
		// Example: iconId 0x0305 with themeId 2 gives 0x12000305. themeId must stay below 16 and
		// iconId below 1 << 24, or the fields overlap through the addition.
		final int nonThemeIconFlag = 1 << 28;

		return ( themeId << 24 ) + iconId + nonThemeIconFlag;
	}

	/**
	 * Marks the icon cache for trimming and requests garbage collection.
	 */
	public static synchronized void invalidateCache()
	{
		// Only the flag is set; entries are dropped on the next trimCache call.
		markCacheDirty( false );
		System.gc();
	}
	
	public static synchronized Image peekCachedImage()
	{
		return null;
	}

	private static Image placeholderImage()
	{
		return null;
	}
	
	private static Image createImageFromBytes()
	{
		// A null array, or bytes Image.createImage cannot decode, yields a blank mutable 10×10
		// image instead of null.
		if (cachedImageBytes != null) {
			try{
				Image image = Image.createImage(cachedImageBytes, 0, cachedImageBytes.length);
				return image;
			}
			catch(Exception e){
				// ignore errors, return blank 10x10 image
				return Image.createImage(10, 10);
			}
		}
		else{
			return Image.createImage(10, 10);
		}
	}

	private static Image loadIcon( final int id, final String skin )
	{
		// Layout of the reference: bits 0–3 hold the frame index, bits 4–7 the frame count and
		// bits 8–15 the name index. Bit 14 adds 16 to the frame count, and bit 16 selects
		// iconFileNames. Example: 0x10231 loads "/email/icons/" + iconFileNames[2] + ".png" and
		// returns frame 1 of 3.
		final int NON_SKIN_FLAG = 1 << 16;
		final int PORTRAIT_FLAG = 1 << 14;

		// This reference stands for the image built from cachedImageBytes.
		if (id == 0x111900){
			
			return createImageFromBytes();
		}
		
		synchronized (lock)
		{
			Image image = null;
			final StringBuffer pathBuffer = new StringBuffer( "/email/icons/" );
			final boolean nonSkinIcon = ( id & NON_SKIN_FLAG ) != 0;
			final int portraitDim = ( id & PORTRAIT_FLAG ) >> 10;
			final int cacheIndex = ( id >> 8 & 0xFF );
			final int frameDim = ( id >> 4 ) & 0xF;
			final int dim = frameDim + portraitDim;
			final int imageIndex = id & 0xF;
			final String iconName;
			if( !nonSkinIcon )
			{
				// Skin icons live under the skin's folder; non-skin icons sit directly under
				// /email/icons/.
				pathBuffer.append( skin );
				pathBuffer.append( "/" );
				iconName = iconFolders[ cacheIndex ];
				pathBuffer.append( iconName );
			}
			else
			{
				iconName = iconFileNames[ cacheIndex ];
				pathBuffer.append( iconName );
			}
			pathBuffer.append( ".png" );
	
			final String path = pathBuffer.toString();
	
			boolean skipExtraction = true;
			try
			{
				// A frame cached under the reference string is returned as it is. Otherwise the
				// whole strip is looked up by path, and a frame must still be cut.
				if( ( image = (Image)imageCache.get( String.valueOf( id ) ) ) == null )
				{
					image = (Image)imageCache.get( path );
					skipExtraction = false;
				}
	
				if( image == null )
				{
					// Image.createImage throws IOException when the resource is missing, which
					// leads to the fallback below.
					image = Image.createImage( path );
	
					// Only images of retained icon names are recorded, so only those survive
					// trimCache.
					if( retainedIcons.indexOf( iconName ) > -1 )
					{
						loadedIconKeys.addElement( path );
					}
					imageCache.put( path, image );
				}
			}
			catch( IOException iox )
			{
				// Try to fall back on fallbackSkin instead if we can.
				if( !nonSkinIcon && skin != null && !isBlank( fallbackSkin ) && !skin.equals( fallbackSkin ) )
				{
					// Only skin icons retry, and only with a different, non-blank fallback skin;
					// the second call's skin equals fallbackSkin, so it cannot retry again.
					return loadIcon( id, fallbackSkin );
				}
	
				return null;
			}
	
			// dim is 0 for single images, which are returned whole.
			if( dim != 0 )
			{
				if( skipExtraction == false )
				{
					// Cut the frame out of the sprite strip.
					final int size = image.getWidth() / dim;
					// Example: a 48-pixel strip with dim 3 gives 16-pixel frames, and frame 1
					// starts at x = 16.
					image = Image.createImage( image, imageIndex * size, 0, size, image.getHeight(), 0 );
	
					if( retainedIcons.indexOf( iconName ) > -1 )
					{
						loadedIconKeys.addElement( String.valueOf( id ) );
					}
					imageCache.put( String.valueOf( id ), image );
				}
			}
	
			return image;
		}
	}
	
	public static void setSkinName( final String skinName )
	{
		synchronized( lock )
		{
			// Only a real change of skin clears the caches, since the cached paths and frames
			// belong to the old skin.
			if( MailTextHelper.skinName == null || !MailTextHelper.skinName.equals( skinName ) )
			{
				MailTextHelper.skinName = skinName;
				resetCache();
			}
		}
	}

	public static void resetCache()
	{
		synchronized( lock )
		{
			clearCaches( true );
		}
	}

	public static void trimCache()
	{
		synchronized( lock )
		{
			if( cacheDirty )
			{
				// Only entries whose keys are listed in loadedIconKeys or pendingIconKeys are
				// kept; the key lists themselves are left as they are.
				cacheDirty = false;
				final Hashtable kept = new Hashtable();
				if( !imageCache.isEmpty() )
				{
					for( int i = 0; i < loadedIconKeys.size(); ++i )
					{
						final String key = (String)loadedIconKeys.elementAt( i );
						final Image icon;
						if( ( icon = (Image)imageCache.get( key ) ) != null )
						{
							kept.put( key, icon );
						}
					}

					for( int i = 0; i < pendingIconKeys.size(); ++i )
					{
						final String key = (String)pendingIconKeys.elementAt( i );
						final Image icon;
						if( ( icon = (Image)imageCache.get( key ) ) != null )
						{
							kept.put( key, icon );
						}
					}

					// The old table is dropped before the gc call, so its unretained images can be
					// collected.
					imageCache = new Hashtable();
					System.gc();

					if( !kept.isEmpty() )
					{
						imageCache = kept;
					}
				}
			}
		}
	}
	
	private static void clearCaches( final boolean rebuild )
	{
		synchronized( lock )
		{
			// Fresh objects replace the old ones instead of being cleared, so a Hashtable or
			// Vector reference taken earlier keeps its contents.
			imageCache = new Hashtable();
			loadedIconKeys = new Vector();
			pendingIconKeys = new Vector();
		}
		if( rebuild )
		{
			System.gc();
		}
	}

	public static void markCacheDirty( final boolean synchronous )
	{
		// With synchronous false only the flag is set, and trimming waits for the next trimCache
		// call.
		cacheDirty = true;
		if( synchronous )
		{
			trimCache();
		}
	}

	public static void drawIcon( final int iconOrImageId, final Graphics g, final int frames, final int frame, final int alignment )
	{
		Image image = null;

		// A missing icon gives null, which paintFrame skips, so nothing is drawn.
		image = getIcon( iconOrImageId );
		
		paintIcon( image, g, frames, frame, alignment );
	}

	public static void drawBackground( final String path, final Graphics g, final int frames, final int frame, final int alignment )
	{
		System.gc();
		Image image = null;
		// Falls back in order: the cached image, the cached image again after invalidateCache,
		// then placeholderImage. A null result draws nothing.
		if( ( image = peekCachedImage() ) == null )
		{
			invalidateCache();
			if( ( image = peekCachedImage() ) == null )
			{
				image = placeholderImage();
			}
		}
		
		if( image != null )
		{
			paintIcon( image, g, frames, frame, alignment );
		}
		System.gc();
	}

	private static void paintIcon( final Image image, final Graphics g, final int frames, final int frame, final int alignment )
	{
		paintFrame( image, g, frames, frame, alignment );
	}

	private static void paintFrame( final Image image, final Graphics g, final int frames, final int frame, final int alignment )
	{
		if( image != null )
		{
			// frames must be at least 1, or this divides by zero. Only x follows alignment,
			// measured against the clip width; y is always 0.
			final int frameWidth = image.getWidth() / frames;
			int xPos = 0;
			
			if( alignment == Graphics.HCENTER )
			{
				xPos = ( g.getClipWidth() - frameWidth ) / 2;
			}
			else if( alignment == Graphics.RIGHT )
			{
				xPos = g.getClipWidth() - frameWidth;
			}
			
			// sprite sheet.
			if( frames > 1 )
			{
				// cropping
				final int clipX = g.getClipX();
				final int clipY = g.getClipY();
				final int clipW = g.getClipWidth();
				final int clipH = g.getClipHeight();
				// Example: a 90-pixel strip with 3 frames and frame 2 gives frameWidth 30, so the
				// image is drawn at x - 60 and the 30-pixel clip shows pixels 60–89.
				final int spritePos = frame * frameWidth;
				g.clipRect( xPos, 0, frameWidth, image.getHeight() );
				g.drawImage( image, xPos - spritePos, 0, Graphics.TOP | Graphics.LEFT );
				// Restoring the saved clip undoes clipRect, which can only narrow the clip.
				g.setClip( clipX, clipY, clipW, clipH );
			}
			else
			{
				g.drawImage( image, xPos, 0, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public final static String getAppPropertyOrDefault( final String property, final String value )
	{
		// A missing or empty property both yield the default.
		String mValue = MidletBase.midlet.getAppProperty( property );
		if( !isBlank( mValue ) )
		{
			return mValue;
		}
		return value;
	}

	public final static String joinStrings( final String[] strArr, final char delimeter, final boolean addDelimeterToEnd )
	{
		// Example: {"a", "b"} with ',' gives "a,b", or "a,b," when addDelimeterToEnd is set. An
		// empty array gives "".
		if( strArr == null )
		{
			return "";
		}
		StringBuffer sb = new StringBuffer( );
		for ( int i = 0; i < strArr.length; i++ )
		{
			sb.append( strArr[ i ] );
			if( i == strArr.length - 1 )
			{
				if( addDelimeterToEnd )
				{
					sb.append( delimeter );
				}
			}
			else
			{
				sb.append( delimeter );
			}
		}
		return sb.toString();
	}
	
	public final static String[] splitString( final String str, final char delimeter, final boolean keepDelimeter )
	{
		String[] temp = null;
		
		// Blank input returns null, not an empty array, so callers such as layoutText must check
		// for null.
		if( isBlank( str ) )
		{
			return temp;
		}
		
		// The piece count is the number of delimiters, plus one when the string does not end with
		// a delimiter. "a;;b" gives "a", "", "b"; "a;b;" gives "a", "b".
		int nStrings = 0;
		for( int pos = 0; ( pos = str.indexOf( delimeter, pos ) ) != -1; pos++ )
		{
			nStrings++;
		}
		
		if( str.charAt( str.length() - 1 ) !=  delimeter )
		{
			nStrings++;
		}
		
		temp = new String[ nStrings ];
	    
	    int pos =  0;
	    int oldpos = pos;
	    int i = 0;
	    
	    while( ( pos =  str.indexOf( delimeter, oldpos ) ) != -1 )
	    {
	    	if( !keepDelimeter )
	    	{
	    		temp[ i++ ] = str.substring( oldpos, pos );
	    		oldpos = pos + 1;
	    	}
	    	else
	    	{
	    		// With keepDelimeter, each piece keeps its trailing delimiter: "to be" split on '
	    		// ' gives "to " and "be".
	    		temp[ i++ ] = str.substring( oldpos, pos + 1 );
	    		oldpos = pos + 1;
	    	}
	    }
	    
	    // A tail after the last delimiter fills the last slot.
	    if( i < nStrings )
	    {
	    	temp[ temp.length - 1 ] = str.substring( oldpos );
	    }
		
		return temp;
	}
	
	public final static String[] splitSemicolons( final String cString )
	{
		return splitString( cString, ';', false );
	}

	public final static String decodeUtf8( final byte[] bArray, final int offset, final int length )
	{
		// Each byte yields at most one char, except 4-byte sequences, which yield two, so
		// bArray.length chars are enough.
		char [] chars = new char[ bArray.length ];
		int b;
		int charIndex = 0;
		int byteCursor = offset;

		// length is compared with the absolute cursor, so it acts as an end position in bArray
		// rather than a count from offset.
		while( byteCursor < length )
		{
			try
			{
				// The lead byte's high nibble picks the sequence length: 0–7 one byte, C–D two, E
				// three, F four. 8–B, a continuation byte in lead position, returns null.
				b = ( bArray[ byteCursor ] & 0xFF ) >> 4 & 0xF;
				
				if( !( b >= 0x0 && b <= 0x7  ) )
				{
					if( b == 0xC || b == 0xD )
					{
						// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
						chars[ charIndex++ ] = (char)( ( ( bArray[ byteCursor++ ] & 0x1F ) << 6 ) |
								( ( bArray[ byteCursor++ ] & 0x3F ) ) );
					}
					else if( b == 0xE )
					{
						chars[ charIndex++ ] = (char)( ( ( bArray[ byteCursor++ ] & 0x0F ) << 12 ) |
								( ( bArray[ byteCursor++ ] & 0x3F ) << 6 ) |
								( ( bArray[ byteCursor++ ] & 0x3F ) ) );
					}
					else if( b == 0xF )
					{
						// Example: F0 9F 98 80 gives 0x1F600; subtracting 0x10000 leaves 0xF600,
						// which splits into 0xD83D and 0xDE00.
						int utfChar = ( ( ( bArray[ byteCursor++ ] & 0x7 ) << 18  ) |
								( ( bArray[ byteCursor++ ] & 0x3F ) << 12 ) |
								( ( bArray[ byteCursor++ ] & 0x3F ) << 6  ) |
								( ( bArray[ byteCursor++ ] & 0x3F )       ) ) - 0x10000;
						final char utf16lead = (char)( 0xd800 | ( ( utfChar & 0xFFC00 ) >> 10 ) );
						final char utf16tail = (char)( 0xdc00 | ( ( utfChar & 0x003FF ) ) );				// the low 10 bits.
						chars[ charIndex++ ] = utf16lead;
						chars[ charIndex++ ] = utf16tail;
					}
					else
					{
						return null;
					}
				}
				else // if( b >= 0x0 && b <= 0x7  )
				{
					chars[ charIndex++ ] = (char)( bArray[ byteCursor++ ] );
				}
			}
			catch( Exception ex )
			{
				// A sequence cut off at the array end throws ArrayIndexOutOfBoundsException here,
				// which also returns null.
				return null;
			}
		}

		return new String( chars, 0, charIndex );
	}

	/** 
	 * Decode a byte array to a String using a named character encoding.
	 * @param bArray
	 * @return
	 */
	public static String decodeWithCharset( final byte[] bArray, final String cset )
	{
		String out = null;
		try
		{
			// UTF-8 uses decodeUtf8, which returns null on malformed bytes instead of throwing.
			// Other names go to the platform, falling back to the default charset when
			// unsupported.
			if( "UTF-8".equals( cset ) )
			{
				out = decodeUtf8( bArray, 0, bArray.length );
			}
			else
			{
				out = new String( bArray, cset );
			}
		}
		catch( UnsupportedEncodingException e )
		{
			// Default encoding.
			out = new String( bArray );
		}
		return out;
	}
	
	/**
	 * Encode a String to byte array using a named encoding identifier.
	 * @param str
	 * @param cset
	 * @return
	 */
	public static byte[] encodeWithCharset( final String str, final String cset )
	{
		byte[] out = null;
		
		try
		{
			// An unsupported name falls back to the platform default charset rather than failing.
			out = str.getBytes( cset );
		}
		catch( UnsupportedEncodingException e )
		{
			out = str.getBytes();
		}
		
		return out;
	}

	public final static Vector uniqueList( final String[] array )
	{
		Vector uniqueItems = new Vector();
		
		// Keeps the first occurrence of each string in input order and skips nulls. contains uses
		// equals, so equal strings held by different objects count as duplicates.
		for( int i = 0; i < array.length; i++ )
		{
			if( array[ i ] != null )
			{
				if( !uniqueItems.contains( array[ i ] ) )
				{
					uniqueItems.addElement( array[ i ] );		
				}
			}
		}
		
		return uniqueItems;
	}

	public static void parseUrlParts( final String url, final String[] out_urlparts )
	{
		int index = url.indexOf( "://" );
		String domain = null;
		
		String path = "/";

		if( index != -1 )  // "://" was found
		{
			// check for end of domain.
			index = url.indexOf( '/', index + 3 );
			if( index != -1 )
			{
				// We have a path!
				path = url.substring( index );
				domain = url.substring( url.indexOf( "://" ) + 3, index );
			}
			else
			{
				domain = url.substring( url.indexOf( "://" ) + 3 );
			}
			out_urlparts[ 0 ] = url.substring( 0, url.indexOf( "://" ) + 3 );
			out_urlparts[ 1 ] = domain;
			out_urlparts[ 2 ] = path;
		}
	}

	public static String replaceAll( final String text, final String findMe, final String replaceWith )
	{
		// Example: replacing "ab" with "x" in "abcab" gives "xcx". findMe must be non-empty,
		// because an empty pattern matches at the same index again and the loop never advances.
		int i = 0;
		int i0 = 0;
		String out = "";
		while( ( i0 = text.indexOf( findMe, i ) ) >= 0 )
		{
			out += text.substring( i, i0 ) + replaceWith;
			i = i0 + findMe.length();
		}
		if( i < text.length() )
		{
			out += text.substring( i );
		}
		return out;
	}

	/**
	 * Splits marked text into laid-out items.
	 */
	public static FormItem2[] layoutText( final Menu menu, final char[] contents, final boolean stringValue, final boolean isSelected, final Font regular )
	{
		// Walks contents token by token with readToken and turns each token into items through
		// FormItem. contents is expected in the format markNewLinks produces.
		int index = 0;
		final Vector items = new Vector();
		
		final int end = contents.length;
		
		final StringBuffer editableBuffer = new StringBuffer();
		final char c[] = new char[ 1 ];
		final short[] code = new short[ 1 ];
		FormItem2 item = null;

		boolean isEOM = false;
		
		while( index < end )
		{
			index = readToken( contents, index, end, editableBuffer, c, code );
			
			final char newType = c[ 0 ];
			
			// Email, URL and phone tokens are laid out whole, so a link is never split at spaces.
			if( newType == 0xE001 || newType == 0xE005 || newType == 0xE002 )
			{
				isEOM = true;
			}
			
			// A newline token flags a line break on the previous item; at the very start, a blank
			// segment is added to carry it.
			if( newType == 0xE009 )
			{
				if( items.size() > 0 )
				{
					item = (FormItem2)items.elementAt( items.size() - 1 );
					item.lineBreak = true;
				}
				else
				{
					items.addElement( FormItem.newStyledSegment( menu, " ", false, true, -1, false, false ) );
				}
			}
			else
			{
				if( !isEOM )
				{
					// Plain text is split at spaces, each space kept on its word, and blank pieces
					// are skipped.
					final String[] segmentStrings = splitString( editableBuffer.toString(), ' ', true );
					if( segmentStrings != null )
					{
						for( int i = 0; i < segmentStrings.length; ++i )
						{
							if( !isBlank( segmentStrings[ i ] ) )
							{
								FormItem.layoutWord( menu, items, regular, segmentStrings[ i ], stringValue, -1, false, false, false, 0, isEOM, menu.getViewWidth(), newType, false );
							}
						}
					}
				}
				else
				{
					FormItem.layoutWord( menu, items, regular, editableBuffer.toString(), stringValue, -1, false, false, false, 0, isEOM, menu.getViewWidth(), newType, false );
				}
			}
			// Reset so the flag applies only to the token just read.
			isEOM = false;
		}
		
		FormItem2[] itemArray = new FormItem2[ items.size() ];
		
		for( int i = 0; i < items.size(); ++i )
		{
			itemArray[ i ] = (FormItem2)items.elementAt( i );
		}
		
		if( itemArray.length >= 1 )
		{
			// The last item's lineBreak is overwritten with isSelected.
			itemArray[ itemArray.length - 1 ].lineBreak = isSelected;
		}
		
		return itemArray;
	}

	public static Font createDefaultFont()
	{
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static boolean matchesAt( byte[] bytes, int index, byte[] toBeMatched )
	{
		// There is no bounds check: index + toBeMatched.length must not exceed bytes.length, or an
		// ArrayIndexOutOfBoundsException is thrown. An empty pattern matches anywhere.
		for( int i = 0; i < toBeMatched.length; ++i )
		{
			if( bytes[ index + i ] != toBeMatched[ i ] )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the last occurrence of str beginning from fromIndex. If fromIndex bigger than s length,
	 * results are undefined.
	 */
	public static int lastIndexOfFrom( final String str, int fromIndex, final String s )
	{
		boolean found = false;
		// Scans backwards from fromIndex and returns the first start where str matches, or -1.
		// Example: "." in "a.b.c" from 4 gives 3. A first-char hit too close to the end of s makes
		// charAt throw.
		while( fromIndex > -1 && !found )
		{
			if( s.charAt( fromIndex ) == str.charAt( 0 ) )
			{
				found = true;
				for( int i = 1; i < str.length(); ++i )
				{
					if( s.charAt( fromIndex + i ) != str.charAt( i ) )
					{
						found = false;
						break;
					}
				}
			}
			if( !found )
			{
				--fromIndex;
			}
		}
		return fromIndex;
	}
	
	public static int lastIndexOfBytes( final byte[] bytes, int fromIndex, final byte[] b )
	{
		// Here bytes is the pattern and b is the data searched. The scan runs backwards like
		// lastIndexOfFrom and returns -1 when nothing matches.
		boolean found = false;
		while( fromIndex > -1 && !found )
		{
			if( b[ fromIndex ] == bytes[ 0 ] )
			{
				found = true;
				for( int i = 1; i < bytes.length; ++i )
				{
					if( b[ fromIndex + i ] != bytes[ i ] )
					{
						found = false;
						break;
					}
				}
			}
			if( !found )
			{
				--fromIndex;
			}
		}
		return fromIndex;
	}
	
	
	/**
	 * Writes bytes to a file. With type 1 the file name is taken relative to the pictures folder.
	 * @param type 1 for the pictures folder, anything else for the name as given
	 * @param fileName the name of the file
	 * @param bytes the data to write
	 * @param overwriteIfExists whether an existing file may be overwritten
	 * @throws IOException if anything fails to write correctly
	 * @throws Exception if the file exists and overwriteIfExists is false
	 */
	public static void saveFile( short type, final String fileName, byte[] bytes, final boolean overwriteIfExists ) throws IOException, Exception
	{
		String absoluteFileName = null;

		switch( type )
		{
			case 1: // Pictures
				// A '/' is added only when picturesPath lacks one: "dir" and "a.png" give
				// "dir/a.png".
				absoluteFileName = picturesPath + (picturesPath.endsWith( "/" ) ? "" : "/") + fileName;
				break;
			default:
				// Other types pass fileName unchanged to Connector.open, so it must already be a
				// full file URL.
				absoluteFileName = fileName;
		}

		writeFile( absoluteFileName, bytes, overwriteIfExists );
	}
	
	private static void writeFile( final String filePath, final byte[] bytes, final boolean overwriteIfExists ) throws IOException, Exception
	{
		FileConnection fc = null;
		OutputStream out = null;
		
		try
		{
			// The first connection only checks for the file and creates it, and is closed before
			// the write connection opens.
			fc = (FileConnection)Connector.open( filePath );
			if( !fc.exists() )
			{
				fc.create();
				fc.close();
			}
			else if ( !overwriteIfExists )
			{
				fc.close();
				// Refusing to overwrite throws before anything is written.
				throw new Exception( "file exists" );
			}
			else
			{
				fc.close();
			}

			fc = (FileConnection)Connector.open( filePath, Connector.WRITE );
			// Truncating first keeps old bytes from remaining past the end of shorter new data.
			fc.truncate( 0 );
			out = fc.openOutputStream();
			
			out.write(bytes);
			out.flush();
			out.close();
		}
		catch( IOException ex )
		{
			// Both handlers rethrow unchanged; cleanup happens in finally.
			throw ex;
		}
		catch( Exception ex ) 
		{
			throw ex;
		}
		finally
		{
			// The stream and connection are closed again here; any failure of this second close is
			// ignored.
			if ( out != null )
			{
				try { out.close(); } catch (Exception ex) { }
			}
			if ( fc != null )
			{
				try { fc.close(); } catch (Exception ex) { }
			}
		}
	}	
}
