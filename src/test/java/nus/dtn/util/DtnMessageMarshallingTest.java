/*
 * Round-trips one sample message, two layers with chunks of several types plus an attached file,
 * through a TCP channel, a datagram, a byte stream and an Android Parcel that Robolectric
 * provides. It also checks the failure paths: bad leading bytes on TCP, streams cut short and a
 * Parcel holding something else. assertSample reads the top layer, then calls removeLayer to reach
 * the bottom one, so it needs a fresh or rewound message.
 */
package nus.dtn.util;

import static org.junit.Assert.*;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtnMessageMarshallingTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text to a new file in the per-test temporary folder, which JUnit deletes
	 * afterwards, and attaches that file to the message.
	 */
	private File attach( DtnMessage m, String contents ) throws Exception {
		File file = folder.newFile();
		Files.write( file.toPath(), contents.getBytes( "UTF-8" ) );
		m.addFile( file );
		return file;
	}

	// Two layers, chunks of several types and one attached file
	private DtnMessage sample() throws Exception {
		DtnMessage m = new DtnMessage();
		m.addHeader().writeString( "alice" ).writeInt( 42 );
		m.addData().writeDouble( 2.5 ).writeBytes( new byte[] { 7, 8 } );
		m.addLayer().addHeader().writeBoolean( true );
		m.addTrailer().writeLong( -9L ).writeChar( 'z' );
		attach( m, "file contents" );
		return m;
	}

	private static void assertSample( DtnMessage m ) throws Exception {
		assertEquals( 2, m.getNumLayers() );
		assertTrue( m.switchToHeader().readBoolean() );
		assertEquals( -9L, m.switchToTrailer().readLong() );
		assertEquals( 'z', m.readChar() );
		m.removeLayer();
		assertEquals( "alice", m.switchToHeader().readString() );
		assertEquals( 42, m.readInt() );
		assertEquals( 2.5, m.switchToData().readDouble(), 0 );
		assertArrayEquals( new byte[] { 7, 8 }, m.readBytes() );
		assertEquals( "file contents", new String( Files.readAllBytes( m.getFile( 0 ).toPath() ), "UTF-8" ) );
	}

	@Test
	public void tcpRoundTripAndBadMagic() throws Exception {
		try ( ServerSocketChannel server = ServerSocketChannel.open() ) {
			server.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ) );
			try ( SocketChannel out = SocketChannel.open( server.getLocalAddress() );
				  SocketChannel in = server.accept() ) {
				sample().writeToChannel( out );
				assertSample( new DtnMessage().readFromChannel( in ) );

				// The test treats these 64 zero bytes as a bad magic: reading them must throw
				// IOException, and the message that already held a 4-byte header must come out
				// with no chunks and length 0.
				out.write( ByteBuffer.wrap( new byte[64] ) );
				DtnMessage m = new DtnMessage();
				m.addHeader().writeInt( 1 );
				try {
					m.readFromChannel( in );
					fail();
				} catch ( IOException expected ) {
				}
				assertEquals( 0, m.totalLength() );
				assertEquals( 0, m.getNumHeaders() );
			}
		}
	}

	@Test
	public void udpRoundTrip() throws Exception {
		try ( DatagramChannel in = DatagramChannel.open();
			  DatagramChannel out = DatagramChannel.open() ) {
			in.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ) );
			out.connect( in.getLocalAddress() );
			sample().writeToChannel( out );
			// 65536 is the largest datagram the read is allowed; the sample, a few dozen bytes
			// plus a 13-byte file, fits in one.
			assertSample( new DtnMessage().readFromChannel( in, 65536 ) );
		}
	}

	@Test(timeout = 10000)
	public void streamRoundTripAndStreamsCutShort() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sample().writeToStream( out );
		byte[] bytes = out.toByteArray();
		assertSample( new DtnMessage().readFromStream( new ByteArrayInputStream( bytes ) ) );

		// Cut inside the chunk bytes, then inside the file bytes
		int fileStart = bytes.length - "file contents".length();
		// The 13 file bytes are taken to be the last ones in the stream, so fileStart marks where
		// they begin. Each truncated copy must fail with the end-of-stream message rather than
		// wait, and the 10 s timeout enforces that.
		for ( int length : new int[] { fileStart - 2, fileStart + 2 } ) {
			try {
				new DtnMessage().readFromStream( new ByteArrayInputStream( Arrays.copyOf( bytes, length ) ) );
				fail();
			} catch ( IOException expected ) {
				assertTrue( expected.toString(), expected.toString().contains( "Unexpected end of stream" ) );
			}
		}
	}

	@Test
	public void parcelKeepsTheReadPositionAndRejectsOtherParcels() throws Exception {
		DtnMessage m = sample().rewindAll();
		// Reading the long leaves the trailer position at the char, and the copy made from the
		// Parcel must resume there, returning 'z' before it is rewound.
		m.switchToTrailer().readLong();
		Parcel parcel = Parcel.obtain();
		m.writeToParcel( parcel, 0 );
		parcel.setDataPosition( 0 );
		DtnMessage copy = DtnMessage.CREATOR.createFromParcel( parcel );
		assertEquals( 'z', copy.readChar() );
		assertSample( copy.rewindAll() );

		parcel.setDataPosition( 0 );
		// Overwrites the start of the parcel so it no longer begins as writeToParcel left it, and
		// createFromParcel must then throw IllegalStateException.
		parcel.writeString( "something else" );
		parcel.setDataPosition( 0 );
		try {
			DtnMessage.CREATOR.createFromParcel( parcel );
			fail();
		} catch ( IllegalStateException expected ) {
		}
		parcel.recycle();
	}

	@Test
	public void totalLengthsCountWhatWasJustWrittenAndEveryFile() throws Exception {
		DtnMessage m = new DtnMessage();
		m.addHeader().writeInt( 5 );
		// totalLength counts the bytes written so far across the chunks: an int gives 4, and
		// adding a long makes 12; totalFileLength sums the file sizes, 3 + 5 = 8.
		assertEquals( 4, m.totalLength() );
		m.addData().writeLong( 6 );
		assertEquals( 12, m.totalLength() );
		attach( m, "abc" );
		attach( m, "defgh" );
		assertEquals( 8, m.totalFileLength() );
	}
}
