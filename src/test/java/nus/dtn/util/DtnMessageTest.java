/*
 * Exercises DtnMessage's in-memory model. Each layer owns its own headers, data and trailers,
 * every write goes to the current chunk of the current layer, and reads, seeks and erase act on
 * that chunk's position. Indexes count from 0, and getCurrentData returns -1 when the layer has no
 * data chunk. Misuse must surface as DtnMessageException, which the call helper checks for.
 */
package nus.dtn.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtnMessageTest
{
	@Test
	public void layersKeepTheirOwnChunks() throws Exception {
		DtnMessage m = new DtnMessage();
		m.addHeader().writeInt( 1 );
		m.addData().writeInt( 2 );
		m.addLayer().addHeader().writeInt( 3 );
		// The second header of layer 1 becomes current, hence layer 1 and header 1; layer 1 has no
		// data chunk, so switchToData fails further on.
		m.addHeader().writeInt( 4 ).rewindAll();
		assertEquals( 2, m.getNumLayers() );
		assertEquals( 1, m.getCurrentLayer() );
		assertEquals( 1, m.getCurrentHeader() );
		assertEquals( -1, m.getCurrentData() );
		assertEquals( 1, m.getNumHeaders( 0 ) );
		assertEquals( 2, m.getNumHeaders() );
		assertEquals( 0, m.getNumData() );
		assertEquals( 3, m.switchToHeader( 0 ).readInt() );
		assertEquals( 0, m.getCurrentHeader() );
		try {
			m.switchToData();
			fail();
		} catch ( DtnMessageException expected ) {
		}
		m.removeLayer();
		assertEquals( 1, m.getNumLayers() );
		assertEquals( 0, m.getCurrentLayer() );
		assertEquals( 1, m.switchToHeader().readInt() );
		assertEquals( 2, m.switchToData().readInt() );
		m.removeData().addTrailer().writeInt( 5 );
		assertEquals( 0, m.getNumData() );
		assertEquals( 5, m.switchToTrailer( 0 ).rewind().readInt() );
	}

	@Test
	public void everyTypeReadsBackAsWritten() throws Exception {
		DtnMessage m = new DtnMessage().addData();
		// writeBytes with offset 1 and length 2 stores {2, 3}, and readBytes takes no length yet
		// returns exactly that, so the array's length travels with it.
		m.writeByte( (byte)-3 ).writeBytes( new byte[] { 1, 2, 3 }, 1, 2 ).writeShort( (short)-300 )
		 .writeInt( -70000 ).writeLong( Long.MIN_VALUE + 1 ).writeFloat( 1.5f ).writeDouble( -2.25 )
		 .writeChar( '\u00e9' ).writeString( "h\u00e9llo" ).writeBoolean( true ).writeBoolean( false );
		m.rewind();
		assertEquals( -3, m.readByte() );
		assertArrayEquals( new byte[] { 2, 3 }, m.readBytes() );
		assertEquals( -300, m.readShort() );
		assertEquals( -70000, m.readInt() );
		assertEquals( Long.MIN_VALUE + 1, m.readLong() );
		assertEquals( 1.5f, m.readFloat(), 0 );
		assertEquals( -2.25, m.readDouble(), 0 );
		assertEquals( '\u00e9', m.readChar() );
		assertEquals( "h\u00e9llo", m.readString() );
		assertTrue( m.readBoolean() );
		assertFalse( m.readBoolean() );
		assertEquals( m.dataLength(), m.position() );
	}

	@Test
	public void positionsSeekRewindAndErase() throws Exception {
		DtnMessage m = new DtnMessage();
		m.addHeader().writeInt( 1 ).writeInt( 2 );
		m.addData().writeInt( 3 ).writeInt( 4 );
		// Two ints make the data chunk 8 bytes, so END minus 4 is position 4; after reading that
		// int, CURRENT minus 8 goes from 8 back to 0.
		assertEquals( 4, m.seek( -4, DtnMessage.RelativePosition.END ).position() );
		assertEquals( 4, m.readInt() );
		assertEquals( 3, m.seek( -8, DtnMessage.RelativePosition.CURRENT ).readInt() );
		m.switchToHeader().seek( 4, DtnMessage.RelativePosition.BEGINNING );
		assertEquals( 2, m.readInt() );
		m.rewindAll();
		assertEquals( 0, m.position() );
		assertEquals( 3, m.switchToData().readInt() );
		try {
			// Seeking to 9 in an 8-byte chunk throws; after erase the data chunk holds only the
			// new 2-byte short, while the header keeps its 8 bytes.
			m.seek( 9, DtnMessage.RelativePosition.BEGINNING );
			fail();
		} catch ( DtnMessageException expected ) {
		}
		m.erase().writeShort( (short)7 );
		assertEquals( 2, m.dataLength() );
		assertEquals( 8, m.headerLength() );
	}

	@Test
	public void wrappedArrayIsReadFromItsLength() throws Exception {
		byte[] bytes = { 0, 0, 0, 9, 0, 0 };
		// Only the first 4 of the 6 bytes form the header, and the very array passed in is
		// returned by getHeaderBytes. The test also expects IllegalArgumentException when the
		// length equals the array's full size.
		DtnMessage m = new DtnMessage().addHeader( bytes, 4 );
		assertEquals( 4, m.headerLength() );
		assertSame( bytes, m.getHeaderBytes() );
		assertEquals( 9, m.readInt() );
		try {
			new DtnMessage().addTrailer( bytes, bytes.length );
			fail();
		} catch ( IllegalArgumentException expected ) {
		}
	}

	@Test
	public void errorPathsThrow() throws Exception {
		DtnMessage m = new DtnMessage();
		call( () -> m.readInt() );
		call( () -> m.writeInt( 1 ) );
		call( () -> m.switchToHeader() );
		call( () -> m.addData().writeShort( (short)1 ).rewind().readInt() );
		call( () -> m.erase().writeByte( (byte)2 ).rewind().readBoolean() );
		call( () -> m.getTrailerBytes( 0 ) );
		call( () -> m.addFile( new File( "/no/such/file" ) ) );
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws DtnMessageException; finishing normally fails, and any
	 * other exception is rethrown as an AssertionError.
	 */
	private static void call( Call call ) {
		try {
			call.run();
			fail( "no DtnMessageException" );
		} catch ( DtnMessageException expected ) {
		} catch ( Exception e ) {
			throw new AssertionError( e );
		}
	}
}
