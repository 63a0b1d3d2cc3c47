/*
 * Speaks HTTP over caller-supplied buffered streams with Digest authentication, and builds a
 * hex-encoded scrambled credential token. processHeaders writes a request and reads the response
 * header block into fRespHeaders. On a first 401 it answers the Digest challenge with a second
 * request, and hdrContentLen and serverSaysKeepAlive inspect the stored headers afterwards. Lines
 * queued with addHeaders go out on the next processHeaders call and are cleared when it ends.
 * encryptBlock mixes random bytes with the userid and hash bytes, scrambles them pairwise under a
 * rolling four-byte key advanced by rollKeyLeft, and hex-encodes the result.
 */
package com.elteria.util;

import com.elteria.StateDeltaLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncryptUtil 
{
	/**
	 * Prefix and closing suffix of each Digest field. The row index matches the k*Key constants
	 * and the hdrVals slots, and the same order is used both to parse the challenge and to write
	 * the Authorization header. Row 4 (opaque) has no named constant but is parsed and echoed like
	 * the rest.
	 */
	private static final String [][] kTagKeys = {
		{"realm=\"", "\""},
		{"nonce=\"", "\""},
		{"cnonce=\"", "\""},
		{"nc=", ""},
			{"opaque=\"", "\""},
		{"response=\"", "\""},
		{"uri=\"", "\""},
		{"qop=\"", "\""},
			{"algorithm=", ""},
		{"username=\"", "\""}};
	/**
	 * Result of the latest processHeaders call: an HTTP status code, or -1, -2 or -3 for the
	 * failure cases set there.
	 */
	private int				fLastRespCode = 0;
	//-------------------
	//  HTTP Header stuff
	private static final int kRealmKey = 0;
	private static final int kNonceKey = 1;
	private static final int kCNonceKey = 2;
	private static final int kNCKey = 3;
	private static final int kResponseKey = 5;
	private static final int kURIKey = 6;
	private static final int kQOPKey = 7;
	private static final int kAlgoKey = 8;
	private static final int kUserName = 9;


	private static final String kDigestAuthTag  = "WWW-Authenticate: Digest ";
	private static final String kContentLenTag  = "Content-Length: ";
	
	public static final String					kNrcCharacterEncoding = "ISO8859_1";
	
	private StateDeltaLogger		fLogger = null;
	private Random generator = new Random( System.currentTimeMillis() );
	/**
	 * The trailing \r is required, which works because fRespHeaders keeps the CR-LF line ends as
	 * they were read.
	 */
	private Pattern fContentLenPat = Pattern.compile( "Content-Length: [0-9]*\r" );
	private Pattern fKeepalivePat = Pattern.compile( "Connection: Keep-Alive\r" );
	private String fRespHeaders = "";
	private String fAddlHeaders = "";

	public EncryptUtil( StateDeltaLogger logger )
	{	fLogger = logger;
	}
	
	//-----------------------------------------------------------------------------
	//  md5Hex
	
	public String md5Hex( String instr )
	{	try
		{	MessageDigest md = MessageDigest.getInstance("MD5");
			try
			{	md.reset();
				// Encodes as ISO-8859-1, so each char below 256 becomes one byte; any failure
				// yields an empty string instead of an exception.
				md.update( instr.getBytes( "8859_1" ) );
				byte[] dig = md.digest();
				StringBuffer hex = new StringBuffer();
				// Each digest byte becomes exactly two lowercase hex digits, with a leading zero
				// below 0x10, so 0x0a gives "0a" and the result has 32 chars.
				for (int i = 0; i < dig.length; ++i)
				{	if ( ( dig[ i ] & 0xFF ) < 0x10 )
						hex.append( "0" );
					hex.append( Integer.toHexString( dig[ i ] & 0xFF ) );
				}
				return hex.toString();
			}
			catch ( UnsupportedEncodingException e )
			{
			}
		}
		catch ( NoSuchAlgorithmException e )
		{}
		return "";
	}
	
	/**
	 * match.start()+16 skips "Content-Length: " and match.end()-1 drops the \r, so
	 * "Content-Length: 42\r" gives 42; -1 when no such header was read.
	 */
	public int hdrContentLen()
	{	Matcher match = fContentLenPat.matcher( fRespHeaders );
		if ( match.find() )
			return Integer.parseInt( fRespHeaders.substring( match.start() + 16, match.end() - 1 ) );
		return -1;
	}
	
	/**
	 * The match is exact and case-sensitive, so "Connection: keep-alive" does not count.
	 */
	public boolean serverSaysKeepAlive()
	{	Matcher match = fKeepalivePat.matcher( fRespHeaders );
		return match.find();
	}

	/**
	 * Lines stay queued until the next processHeaders call ends, whose finally block empties them.
	 */
	public void addHeaders( String hdr )
	{	fAddlHeaders += hdr + "\r\n";
	}

	/**
	 * With an empty method nothing is written; this only reads a response header block and returns
	 * its status as processHeaders does.
	 */
	public int ReadHeaders( BufferedInputStream reader,
							BufferedOutputStream writer )
	{
		return processHeaders(	reader, writer, "", "", "", "", "", "", false );
	}
	
	/**
	 * Returns the last HTTP status read, -1 or -2 for a missing or short status line, or -3 after
	 * any exception.
	 */
	public int processHeaders( BufferedInputStream reader,
							   BufferedOutputStream writer,
							   String uid,				// user
							   String password,			// password in clear text
							   String uri,				// "/vis/LIS3/settings.htm"
							   String method,			// "GET", or "POST", or ""
							   String host,			// "203.0.113.7:443" or "device.example"
							   String postData,		// the data on a POST
							   boolean keepalive		// use HTTP keepalive socket?
							 )
	{	
		int				ch       = 0;
		int				i, content_len = 0;
		StringBuffer	outhdr;
		StringBuffer	inhdr;

		try 
		{	String[ ] respline;
			String[ ] authTagParts;
			String	  hdrVals[] = new String[10];

			// Nonce count, qop and algorithm are fixed for every request.
			hdrVals[ kURIKey    ] = uri;  // the same for both outgoing and incoming headers.
			hdrVals[ kNCKey     ] = "00000001";
			hdrVals[ kQOPKey    ] = "auth";
			hdrVals[ kAlgoKey   ] = "MD5";
			hdrVals[ kUserName  ] = uid;
				
			// Pass 0 sends the plain request. Only a 401 on pass 0 fills the challenge values and
			// leads to pass 1, which resends with an Authorization header; any other status, or
			// any status on pass 1, returns at once.
			for ( int pass = 0; pass < 2; pass++ )
			{	outhdr = new StringBuffer();  // build outgoing HTTP headers
				if ( method.length() > 0 )
				{
					outhdr.append( method + " " + uri + " HTTP/1.1\r\n" );
					outhdr.append( "User-Agent: Java(tm) 2 SDK, Standard Edition v1.5.0_10 Java/1.5.0_10\r\n" );
					outhdr.append( "Host: " + host + "\r\n" );
					outhdr.append( "Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n" );
					if ( keepalive )
						outhdr.append( "Connection: keep-alive\r\n" );
					outhdr.append( "Content-type: application/x-www-form-urlencoded\r\n" );
					
					if ( postData.length() > 0 )
						outhdr.append( kContentLenTag + postData.length() + "\r\n" );

					outhdr.append( fAddlHeaders );
					if ( pass == 1 )
					{	// we already read the first incoming set of headers, are doing the 2nd pass
						// Drains the 401 body (content_len bytes) so the next header read starts
						// at the second response rather than inside the first body.
						for ( i = 0; i < content_len; )		// simply read rest of incoming stream
						{	if ( reader.read() != -1 )
								i++;
							else
								break;
						}

						// Writes all ten fields in kTagKeys order, e.g. nonce="abc" or
						// nc=00000001, joined by ", ".
						outhdr.append( "Authorization: Digest " );
						for ( int k = 0; k < kTagKeys.length; k++ )
							outhdr.append( kTagKeys[k][0] + hdrVals[k] + kTagKeys[k][1] + ( k < kTagKeys.length - 1 ? ", " : "" ) );
						outhdr.append( "\r\n" );
					}

					//  write the outgoing headers
					outhdr.append( "\r\n" );  // CR-LF Seperate the headers from their content
					if ( postData != null )
					{
				       	outhdr.append( postData );
					}
					
					// BufferedOutputStream.write(int) keeps only the low byte of each char.
					for ( i = 0; i < outhdr.length(); i++ )
						writer.write( outhdr.charAt( i ) );
					writer.flush();
				}
			
				//  now get the incoming headers
				inhdr = new StringBuffer();
				// Reads byte by byte up to and including the blank line, leaving any body in the
				// stream; end of stream also stops the loop.
				while ( ( ch = reader.read() ) != -1 ) 
				{	inhdr.append( (char) ch );
					if ( inhdr.toString().endsWith( "\r\n\r\n" ) )
						break;
				}
				
				fRespHeaders = inhdr.toString();
				String respHdrs[ ] = fRespHeaders.split( "\r\n" );
				if ( respHdrs.length < 1 )
				{	fLastRespCode = -1;
					return fLastRespCode;
				}
				// "HTTP/1.1 401 Unauthorized" splits into three parts, and the second is parsed as
				// the code.
				respline = respHdrs[ 0 ].split( " " );
				if ( respline.length < 3 )
				{	fLastRespCode = -2;
					return fLastRespCode;
				}
				fLastRespCode = Integer.parseInt( respline[ 1 ] );
				if ( ( pass != 0 ) || ( fLastRespCode != 401 ) )
					return fLastRespCode;
				
				for ( i = 1; i < respHdrs.length; i++ )
				{	// iterate over rest of lines of incoming headers
					// Remembered so pass 1 can drain the 401 body.
					if ( respHdrs[ i ].startsWith( kContentLenTag ) )
						content_len = Integer.parseInt( respHdrs[ i ].substring( kContentLenTag.length() ) );
					else 
					if ( respHdrs[ i ].startsWith( kDigestAuthTag ) )
					{	hdrVals[ kCNonceKey ] = java.lang.Long.toHexString( generator.nextLong() );
						// A fresh random client nonce is drawn for each challenge.
						authTagParts = respHdrs[ i ].substring(  kDigestAuthTag.length() ).split( ", " );
						// Each field is cut between prefix and suffix, so nonce="abc" yields abc,
						// while algorithm=MD5 with its empty suffix keeps everything after the
						// prefix. Unknown fields are ignored.
						for ( int j = 0; j < authTagParts.length; j++ )		// the server lists its fields in any order
						for ( int k = 0; k < kTagKeys.length; k++ )			// the challenge's qop lists the server's choices; "auth" stays
						{	if ( k != kQOPKey && authTagParts[ j ].startsWith( kTagKeys[ k ][ 0 ] ) )
							{	hdrVals[ k ] = authTagParts[ j ].substring( kTagKeys[ k ][ 0 ].length(), 
																			authTagParts[ j ].length() - kTagKeys[ k ][ 1 ].length() );
							}
						}
						// HA1 hashes user, realm and password, HA2 hashes method and URI, and the
						// response hashes HA1, nonce, nonce count, client nonce, qop and HA2, all
						// joined by colons.
						String HA1 = md5Hex( uid + ":" +  hdrVals[ kRealmKey   ] + ":" + 
											 password );
						String HA2 = md5Hex( method + ":" +  
											 hdrVals[ kURIKey ] );
						String resp = md5Hex( HA1 + ":" + 
											  hdrVals[ kNonceKey  ] + ":" + 
											  hdrVals[ kNCKey     ] + ":" + // nonce count
											  hdrVals[ kCNonceKey ] + ":" +
											  hdrVals[ kQOPKey    ] + ":" + 
											  HA2
											);
						hdrVals[ kResponseKey ] = resp;
					}
				}
			}
		} catch ( ConnectException ce )
		{
			fLogger.logSevere( "EncryptUtil.processHeaders(): Connection Timed out." );
			fLastRespCode = -3;
		} catch ( SocketTimeoutException ste )
		{
			fLogger.logSevere( "EncryptUtil.processHeaders(): Socket Timed out." );
			fLastRespCode = -3;
		} catch ( SocketException se )
		{	if ( se.toString().indexOf( "socket closed" ) != -1 )
			{
				fLogger.logInfo( "EncryptUtil.processHeaders(): Socket closed." );
				fLastRespCode = -3;
			}
			else
			{	fLastRespCode = -3;
				fLogger.logSevere( "EncryptUtil.processHeaders(): SocketException caught: " + se.toString() );
			}
		} catch ( Exception e )
		{	fLastRespCode = -3;
			fLogger.logSevere( "EncryptUtil.processHeaders(): Exception caught: " + e.toString() );
		} finally {
			fLogger.logInfo( "EncryptUtil.processHeaders(): return code=" + fLastRespCode );
			// Clearing here limits addHeaders lines to one call, even when it fails.
			fAddlHeaders = "";
		}
		
		return fLastRespCode;
	}

	/**
	 * Expects "userid:hexhash" and returns the scrambled bytes as hex, two digits per byte.
	 */
	public String encryptBlock( String credentials, int localPort )
	{
		//---------------------------------------------------------------------
		// assume username and password has already been hashed
		//---------------------------------------------------------------------

	 	int		  key[] = new int[4];
		char      cipherText1, cipherText2;
		int       clearText1;
		StringBuffer userid   = new StringBuffer();
		StringBuffer md5hash  = new StringBuffer();
		boolean foundColon    = false;
		boolean firstNibble   = true;
		int    i, data        = 0;
		
		// Chars before the first colon form userid, and after it each pair of hex digits becomes
		// one char, so "ab:0f41" gives userid "ab" and hash chars 0x0f and 0x41.
		for( i = 0; i < credentials.length(); i++ )
		{
			if( credentials.charAt(i) == ':')
			{
				foundColon  = true;
				firstNibble = true;
			}
			else if (foundColon)
			{
				if (firstNibble)
				{
					data = Integer.parseInt( credentials.substring(i, i + 1), 16 );
					firstNibble = false;
				}
				else
				{
					data = (data * 16) + Integer.parseInt( credentials.substring(i, i + 1), 16 );
					md5hash.append( (char) data );
					firstNibble = true;
				}
			}
			else
			{
				userid.append( credentials.charAt(i) );
			}
		}
		
		// Pads the userid to sixteen slots. After a leading random byte comes skipchars, then
		// 2*skipchars random bytes, then each userid and hash char preceded by a random byte. For
		// a userid of at most 16 chars and a 16-byte hash that is 2+32+32 = 66 chars, or 132 hex
		// digits.
		int skipchars = 16 - userid.length();
		Random generator  = new Random(System.currentTimeMillis());
		StringBuffer clearBuffer = new StringBuffer();
		clearBuffer.append( (char) (generator.nextDouble() * 256));
		clearBuffer.append( (char) (skipchars));
		for( i = 0; i < skipchars * 2; i++ )
		{
			clearBuffer.append( (char) (generator.nextDouble() * 256) );
		}
		for( i = 0; i < userid.length(); i++)
		{
			clearBuffer.append( (char) (generator.nextDouble() * 256) );
			clearBuffer.append( userid.charAt(i) );
		}
		for( i = 0; i < md5hash.length(); i++ )
		{
			clearBuffer.append( (char) (generator.nextDouble() * 256) );
			clearBuffer.append( md5hash.charAt(i) );
		}
		
		// With a zero key the first pair is written unchanged, and afterwards key[3] holds that
		// pair's first (random) byte.
		key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
		
		StringBuffer cryptBuffer = new StringBuffer(); 
		for ( i = 0; i < clearBuffer.length() / 2; i++ )
		{	cipherText1 = clearBuffer.charAt(i * 2);
			cipherText2 = clearBuffer.charAt(i * 2 + 1);
			
			clearText1  = cipherText1;
			 
			// The top bit of key[0] chooses between complemented XOR with key[1]/key[0] and plain
			// XOR with key[2]/key[3].
			if( key[0] >= 0x80 )
			{
				cipherText1 = (char) (0xff - (clearText1 ^ key[1]));
				cipherText2 = (char) (0xff - (cipherText2 ^ key[0]));
			}
			else
			{
				cipherText1 = (char) (cipherText1 ^ key[2]);
				cipherText2 = (char) (cipherText2 ^ key[3]);
			}
			
			key = rollKeyLeft( key );

			// Feeding each pair's clear first byte into key[3] makes every later pair depend on
			// the earlier random bytes.
			key[3] = (key[3] + clearText1) & 0xff;

			cryptBuffer.append( cipherText1 );
			cryptBuffer.append( cipherText2 );
		}
		
		String returnStr = stringToHexadecimal( cryptBuffer.toString() );
		
		fLogger.logInfo( "cypttext out: " + returnStr.length() + " hex chars" );	// the token itself stays out of the log

		return returnStr;
	}
	
	/**
	 * Bit rotates the key bytes to the left.
	 */
	private int[] rollKeyLeft(int[] key)
	{
		boolean carry = false;
		// Treats key[0..3] as one big-endian 32-bit value: each byte doubles, takes the carry from
		// its right-hand neighbour and passes its ninth bit left.
		for(int i = key.length - 1; i >= 0; i--)
		{
			key[i] = key[i] * 2;
			if (carry)
			{
				key[i]++;
			}
			carry = key[i] > 255;
			key[i] = key[i] & 0xff;
		}
		// The bit leaving key[0] re-enters at the bottom of key[3], making this a rotation, so
		// {0x80,0,0,0x01} becomes {0,0,0,0x03}. The array is changed in place and also returned.
		key[3] = key[3] + (carry ? 1 : 0);
	
		return key;
	}

	/**
	 * Null is returned unchanged. Each char becomes at least two hex digits, e.g. 0x0a gives "0a",
	 * and a char above 0xff gives more.
	 */
	public String stringToHexadecimal( String candidate )
	{
	   String returnValue = null;
	
	   if ( candidate == null )
	   {
		  returnValue = candidate;
	   }
	   else
	   {
		  StringBuffer	   hexStringBuffer = new StringBuffer();
		  int			   i;
		  String		   hexString;
	
		  for ( i = 0; i < candidate.length(); i++ )
		  {
			 hexString = Integer.toHexString( candidate.charAt( i ));
			 if ( hexString.length() < 2 )
			 {
				hexStringBuffer.append( "0" );
			 }
			 hexStringBuffer.append( hexString );
		  }
		  returnValue = hexStringBuffer.toString();
	   }
	
	   return returnValue;
	}
}
