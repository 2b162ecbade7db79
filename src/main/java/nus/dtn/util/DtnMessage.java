/*
 * Holds a message of one or more layers in memory and marshals it to and from socket channels,
 * datagram channels, streams and Android parcels. Each layer owns a contiguous range of absolute
 * chunk indices in each of three parts (header, data, trailer), recorded in startChunk and
 * endChunk. The chunk bytes of all layers are stored per part in byteArrays, in the order they
 * were added. One chunk at a time is selected by add*() or switchTo*(), and its cursor and valid
 * length are cached in bi, bj, bk and bnum. saveState() copies that cache back into bytePos and
 * numBytes before any code reads those arrays or changes the selection. Every wire form is a
 * pre-header (magic, length, layout, chunk lengths, file sizes), then the chunk bytes, then the
 * file contents, which the receiver saves as temporary files.
 */
package nus.dtn.util;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * Message container consisting of one or more layers. Each layer holds any
 * number of header, data and trailer chunks, and the message also carries a
 * list of attached files.
 * <p>
 * A chunk is selected with add*() or switchTo*() and then read or written
 * with the read*()/write*() methods. The whole message can be marshalled to
 * and from socket channels, datagram channels, streams and parcels.
 */
public class DtnMessage implements Parcelable {
	
	//
	// Message Parts
	//
	
	/** Index of the header part of each layer */
	private static final int HEADER_PART  = 0;
	
	/** Index of the data / payload part of each layer */
	private static final int DATA_PART    = 1;
	
	/** Index of the trailer part of each layer */
	private static final int TRAILER_PART = 2;
	
	// Number of parts in each layer
	private static final int MAX_PARTS = 3;
	
	// Number of layers in this message, see #addLayer(), #removeLayer(), #getNumLayers()
	private int numLayers;
	/**
	 * Index of the layer that add*(), remove*(), switchTo*() and the index-less getters act on.
	 * addLayer, removeLayer and the channel and stream readers keep it equal to numLayers - 1, so
	 * new chunks only ever go into the last layer.
	 */
	private int currentLayer;
	
	/**
	 * startChunk[part][layer] is the first absolute chunk index of that layer within the part's
	 * arrays. A layer with no chunks in a part has endChunk = startChunk - 1, so the count end -
	 * start + 1 comes out as 0.
	 */
	private int[][]    startChunk;
	/**
	 * endChunk[part][layer] is the last absolute chunk index of the layer, inclusive. addPart
	 * increments it and removePart decrements it, always for the current layer. Example: layer 0
	 * holds headers 0..2, so layer 1 starts at 3 and, while still empty, has end 2.
	 */
	private int[][]    endChunk;
	/**
	 * Counts the chunks of a part across all layers, and so also gives the absolute index that the
	 * next appended chunk will take.
	 */
	private int[]      numChunks;       // Array of numChunks[part]
	private int[]      currentChunk;    // Array of currentChunk[part]
	/**
	 * For the selected chunk this entry can be stale until saveState() copies bnum into it.
	 */
	private int[][]    numBytes;        // Array of numBytes[part][chunk]
	/**
	 * Holds the saved read/write cursor of each chunk, which is restored when switchToPart selects
	 * that chunk again.
	 */
	private int[][]    bytePos;         // Array of bytePos[part][chunk]
	/**
	 * Array capacity can exceed numBytes; only the first numBytes bytes of each chunk are valid.
	 * Arrays passed to addHeader/addData/addTrailer(bytes, length) are stored by reference, and a
	 * write that needs more room replaces the array.
	 */
	private byte[][][] byteArrays;      // Array of byteArrays[part][chunk]
	
	// List of files in this message
	private List<File> files;
	
	//
	// Other constants
	//
	
	// Start with max 5 layers
	private static final int MAX_LAYERS = 5;
	
	// Start with max 5 chunks per part
	private static final int MAX_CHUNKS = 5;
	
	// Initial size of each new byte array created by add*()
	private static final int MAX_BYTE_ARRAY_SIZE = 1024;
	
	// Whether a chunk is currently selected for reading / writing
	private boolean isInitialised;
	
	// Internal state variables used for reading / writing
	
	/** Selected part, byteArrays[bi][*][*]              */ private int bi;
	/** Selected chunk, byteArrays[bi][bj][*]            */ private int bj;
	/** Position in the selected chunk                   */ private int bk;
	/** Number of valid bytes in the selected chunk      */ private int bnum;
	
	// Public methods
	
	/**
	 * Constructs an empty DtnMessage of one layer.<br/>
	 * isInitialised = FALSE.
	 */
	public DtnMessage() {
		// Leaves one empty layer, no chunks, no files and no selected chunk.
		initialiseEmpty();
	}
	
	/**
	 * Add another layer to the message; chunks added afterwards go into
	 * the new layer.<br/>
	 * Note: isInitialised = FALSE after method call
	 * @return DtnMessage
	 */
	public DtnMessage addLayer() {
		// Stores the cursor of the selected chunk before the selection is dropped, so a later
		// switchTo*() resumes from the same position.
		saveState();
		isInitialised = false;
		// Grows startChunk/endChunk first, because the index currentLayer + 1 used below may not
		// fit yet.
		reallocateLayers();
		numLayers++;
		currentLayer++;
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			// The new layer begins right after the previous layer's last chunk and is empty (end =
			// start - 1). Example: previous header range 0..2 gives the new layer start 3 and end
			// 2, so getNumHeaders() returns 0.
			startChunk[i][currentLayer] = endChunk[i][currentLayer-1]+1;
			endChunk[i][currentLayer] = startChunk[i][currentLayer]-1;
		}
		return this;
	}
	
	/**
	 * Removes all chunks of the current layer and, if there is more than one
	 * layer, the layer itself; the previous layer then becomes current.<br/>
	 * Note: isInitialised = FALSE after method call
	 * @return DtnMessage
	 */
	public DtnMessage removeLayer() {
		// 1. Remove parts from this layer only
		saveState();
		isInitialised = false;
		// The three counts are taken before any removal, because each removePart call lowers
		// endChunk of this layer.
		int numH = endChunk    [HEADER_PART] [currentLayer] - 
				   startChunk[HEADER_PART] [currentLayer] + 1;
		int numD = endChunk    [DATA_PART]   [currentLayer] - 
				   startChunk[DATA_PART]   [currentLayer] + 1;
		int numT = endChunk    [TRAILER_PART][currentLayer] - 
				   startChunk[TRAILER_PART][currentLayer] + 1;
		
		// removePart drops the last chunk of the part. Because the current layer is always the
		// last layer, those are exactly this layer's chunks.
		for ( int i = 0; i < numH; i++ ) {
			removePart(HEADER_PART);
		}
		for ( int i = 0; i < numD; i++ ) {
			removePart(DATA_PART);
		}
		for ( int i = 0; i < numT; i++ ) {
			removePart(TRAILER_PART);
		}
		
		// 2. Now remove the layer from the entire DtnMessage, keeping at least 1 layer
		if ( numLayers > 1 ) {
			// With a single layer the layer itself stays and is merely emptied, so numLayers never
			// drops below 1.
			numLayers--;
			currentLayer--;
		}
		isInitialised = false;
		return this;
	}
	
	/**
	 * Returns the number of layers in this message
	 * @return Number of layers in this message
	 */
	public int getNumLayers() {
		return numLayers;
	}
	
	/**
	 * Get index of the current layer
	 * @return Layer number (0...getNumLayers()-1)
	 */
	public int getCurrentLayer() {
		return currentLayer;
	}
	
	/**
	 * Adds an empty header chunk to the current layer and selects it, 
	 * so that write*() operations append to it.<br/>
	 * Note: isInitialised = TRUE after method call
	 * @return DtnMessage
	 */
	public DtnMessage addHeader() {
		// Starts with a zero-length chunk of capacity MAX_BYTE_ARRAY_SIZE. reallocateByteArray
		// doubles the capacity when writes need more room.
		addPart(HEADER_PART, new byte[MAX_BYTE_ARRAY_SIZE], 0);
		return this;
	}
	
	/**
	 * Adds a header chunk backed by the given byte array to the current layer 
	 * and selects it.<br/>
	 * Note: isInitialised = TRUE after method call
	 * @param bytes Byte array to add
	 * @param length Number of valid bytes in this byte[] (offset is assumed 0), must be less than bytes.length
	 * @return DtnMessage
	 * @throws IllegalArgumentException If length is invalid
	 */
	public DtnMessage addHeader( byte[] bytes, int length ) {
		// addPart requires length to be strictly less than bytes.length. A 10-byte array with
		// length 10 is rejected, while length 9 is accepted. The array is kept and written to in
		// place.
		addPart( HEADER_PART, bytes, length );
		return this;
	}
	
	/**
	 * @see #addHeader()
	 */
	public DtnMessage addData() {
		addPart( DATA_PART, new byte[MAX_BYTE_ARRAY_SIZE], 0 );
		return this;
	}
	
	/**
	 * @see #addHeader(byte[], int)
	 */
	public DtnMessage addData( byte[] bytes, int length ) {
		addPart( DATA_PART, bytes, length );
		return this;
	}
	
	/**
	 * @see #addHeader()
	 */
	public DtnMessage addTrailer() {
		addPart( TRAILER_PART, new byte[MAX_BYTE_ARRAY_SIZE], 0 );
		return this;
	}
	
	/**
	 * @see #addHeader(byte[], int)
	 */
	public DtnMessage addTrailer( byte[] bytes, int length ) {
		addPart( TRAILER_PART, bytes, length );
		return this;
	}
	
	/**
	 * Removes the last header of the current layer
	 * @return DtnMessage
	 */
	public DtnMessage removeHeader() {
		removePart( HEADER_PART );
		return this;
	}
	
	/**
	 * @see #removeHeader()
	 */
	public DtnMessage removeData() {
		removePart( DATA_PART );
		return this;
	}
	
	/**
	 * @see #removeHeader()
	 */
	public DtnMessage removeTrailer() {
		removePart( TRAILER_PART );
		return this;
	}
	
	/**
	 * Get number of headers for currently selected layer
	 * @return Number of headers for currently selected layer
	 */
	public int getNumHeaders() {
		// end - start + 1 gives 0 for an empty range, since an empty layer has end = start - 1.
		return endChunk[HEADER_PART][currentLayer] - 
			   startChunk[HEADER_PART][currentLayer] + 
			   1;
	}
	
	/**
	 * Get number of headers for specified layer
	 * @param layerIndex Layer index (use getNumLayers() to get total)
	 * @return Number of headers for specified layer
	 */
	public int getNumHeaders( int layerIndex ) {
		// The overload checks the layer index against numLayers and throws instead of reading
		// unused array capacity.
		if ( layerIndex < 0 || layerIndex >= numLayers ) {
			throw new IndexOutOfBoundsException( "Layer index out of bounds" );
		}
		return endChunk[HEADER_PART][layerIndex] - 
			   startChunk[HEADER_PART][layerIndex] + 
			   1;
	}
	
	/**
	 * Get number of current header, -1 if none
	 * @return Number of current header (0..numHeaders-1); -1 if none
	 */
	public int getCurrentHeader() {
		// Converts the absolute selected index bj into an index within the current layer. Example:
		// layer start 3 and bj 4 give 1. Yields -1 when nothing is selected or another part is
		// selected.
		return ( isInitialised && bi == HEADER_PART )
			   ? bj - startChunk[HEADER_PART][currentLayer]
			   : -1;
	}
	
	/**
	 * Get number of data chunks in currently selected layer
	 * @return Number of data chunks for currently selected layer
	 */
	public int getNumData() {
		return endChunk[DATA_PART][currentLayer] - 
			   startChunk[DATA_PART][currentLayer] + 
			   1;
	}
	
	/**
	 * Get number of data chunks for specified layer
	 * @param layerIndex Layer index (use getNumLayers() to get total)
	 * @return Number of data chunks for specified layer
	 */
	public int getNumData( int layerIndex ) {
		if ( layerIndex < 0 || layerIndex >= numLayers ) {
			throw new IndexOutOfBoundsException( "Layer index out of bounds" );
		}
		return endChunk[DATA_PART][layerIndex] - 
			   startChunk[DATA_PART][layerIndex] + 
			   1;
	}
	
	/**
	 * Get number of current data chunk, -1 if none
	 * @return Number of current data chunk (0...numData-1); -1 if none
	 */
	public int getCurrentData() {
		// Same conversion as getCurrentHeader, applied to the data part.
		return ( isInitialised && bi == DATA_PART )
			   ? bj - startChunk[DATA_PART][currentLayer]
			   : -1;
	}
	
	/**
	 * Get number of trailers for currently selected layer
	 * @return Number of trailers
	 */
	public int getNumTrailers() {
		return endChunk[TRAILER_PART][currentLayer] - 
			   startChunk[TRAILER_PART][currentLayer] + 
			   1;
	}
	
	/**
	 * Get number of trailers for specified layer
	 * @param layerIndex Layer index (use getNumLayers() to get total)
	 * @return Number of trailers
	 */
	public int getNumTrailers( int layerIndex ) {
		if ( layerIndex < 0 || layerIndex >= numLayers ) {
			throw new IndexOutOfBoundsException( "Layer index out of bounds" );
		}
		return endChunk[TRAILER_PART][layerIndex] - 
			   startChunk[TRAILER_PART][layerIndex] + 
			   1;
	}
	
	/**
	 * Get number of current trailer, -1 if none
	 * @return Number of current trailer (0...numTrailers-1); -1 if none
	 */
	public int getCurrentTrailer() {
		return ( isInitialised && bi == TRAILER_PART )
			   ? bj - startChunk[TRAILER_PART][currentLayer]
			   : -1;
	}
	
	/**
	 * Gets the backing byte array of the last header in the current layer.
	 * @return byte[]
	 * @throws DtnMessageException If there is no such header
	 */
	public byte[] getHeaderBytes() throws DtnMessageException {
		// Passes the layer-relative index of the last header. For an empty layer that index is -1,
		// which getPartBytes rejects with an exception.
		return getPartBytes( HEADER_PART, currentLayer, endChunk[HEADER_PART][currentLayer] - 
														startChunk[HEADER_PART][currentLayer] );
	}	
	
	/**
	 * Get bytes of Header found at current layer, and at specified Header index.
	 * @param headerIndex Header index
	 * @return byte[]
	 * @throws DtnMessageException If header at specified index not found 
	 */
	public byte[] getHeaderBytes( int headerIndex ) throws DtnMessageException {
		// headerIndex is relative to the current layer, not an absolute chunk index.
		return getPartBytes( HEADER_PART, currentLayer, headerIndex );
	}
	
	/**
	 * Get Header #(headerIndex) at Layer #(layerIndex).
	 * @param layerIndex Layer index, usually 0 upwards, see getNumLayers()
	 * @param headerIndex Header index, usually 0 upwards, see getNumHeaders(layerIndex)
	 * @return byte[]
	 * @throws DtnMessageException If no header at specified index and layer 
	 */
	public byte[] getHeaderBytes( int layerIndex, int headerIndex ) throws DtnMessageException {
		// The returned array is the live backing array and may be longer than
		// headerLength(layerIndex, headerIndex).
		return getPartBytes( HEADER_PART, layerIndex, headerIndex );
	}
	
	/**
	 * @see #getHeaderBytes()
	 */
	public byte[] getDataBytes() throws DtnMessageException {
		return getPartBytes( DATA_PART, currentLayer, endChunk[DATA_PART][currentLayer] - 
													  startChunk[DATA_PART][currentLayer] );
	}
	
	/**
	 * @see #getHeaderBytes(int)
	 */
	public byte[] getDataBytes( int dataIndex ) throws DtnMessageException {
		return getPartBytes( DATA_PART, currentLayer, dataIndex );
	}
	
	/**
	 * @see #getHeaderBytes(int, int)
	 */
	public byte[] getDataBytes( int layerIndex, int dataIndex ) throws DtnMessageException {
		return getPartBytes( DATA_PART, layerIndex, dataIndex );
	}
	
	/**
	 * @see #getHeaderBytes()
	 */
	public byte[] getTrailerBytes() throws DtnMessageException {
		return getPartBytes( TRAILER_PART, currentLayer, endChunk[TRAILER_PART][currentLayer] - 
													     startChunk[TRAILER_PART][currentLayer] );
	}
	
	/**
	 * @see #getHeaderBytes(int)
	 */
	public byte[] getTrailerBytes( int trailerIndex ) throws DtnMessageException {
		return getPartBytes( TRAILER_PART, currentLayer, trailerIndex );
	}
	
	/**
	 * @see #getHeaderBytes(int, int)
	 */
	public byte[] getTrailerBytes( int layerIndex, int trailerIndex ) throws DtnMessageException {
		return getPartBytes( TRAILER_PART, layerIndex, trailerIndex );
	}
	
	// Methods to add + get file
	/**
	 * Adds an existing normal file, by its absolute canonical path, to the list of
	 * files associated with this message.
	 * @param file Existing file to be added
	 * @return DtnMessage
	 * @throws DtnMessageException If the file is not a normal file, or its canonical path cannot be resolved
	 */
	public DtnMessage addFile( File file ) throws DtnMessageException {
		// Null gets a NullPointerException, while a missing file or a directory gets the checked
		// exception below.
		if ( file == null ) {
			throw new NullPointerException( "File object cannot be null" );
		}
		if ( !file.isFile() ) {
			throw new DtnMessageException( "File does not exist, or is not a normal file" );
		}
		File canonicalFile = null;
		try {
			// The canonical form is what gets stored and later sent, so relative paths do not
			// depend on the working directory at send time.
			canonicalFile = file.getCanonicalFile();
		} catch ( Exception e ) {
			throw new DtnMessageException( "Unable to convert to absolute canonical path", e );
		}
		// Duplicate adds are kept, so the same file would be sent twice. Existence is checked
		// again when the pre-header is built.
		files.add( canonicalFile );
		return this;
	}
	
	/**
	 * Remove last file added
	 * @return DtnMessage
	 */
	public DtnMessage removeFile() {
		// On an empty list the index is -1 and nothing is removed.
		int index = files.size() - 1;
		if ( index >= 0 ) {
			files.remove(index);
		}
		return this;
	}
	
	/**
	 * Remove file at fileIndex
	 * @param fileIndex Valid file index
	 * @return DtnMessage
	 * @throws IndexOutOfBoundsException If index invalid
	 */
	public DtnMessage removeFile(int fileIndex) {
		// Valid indices are 0..getNumFiles()-1. Files keep the order in which they were added.
		if ( fileIndex < 0 || fileIndex >= files.size() ) {
			throw new IndexOutOfBoundsException( "File index invalid" );
		}
		files.remove(fileIndex);
		return this;
	}
	
	/**
	 * Get the number of files this DtnMessage contains
	 * @return Number of files
	 */
	public int getNumFiles() {
		return files.size();
	}
	
	/**
	 * Gets a file at specified fileIndex
	 * @param fileIndex Index of the file you want, between 0...numFiles-1
	 * @return File at index
	 * @throws IndexOutOfBoundsException If index invalid
	 */
	public File getFile(int fileIndex) {
		// Returns the stored canonical file. After a read from a channel or stream this is a
		// temporary file in the cache directory.
		if ( fileIndex < 0 || fileIndex >= files.size() ) {
			throw new IndexOutOfBoundsException( "File index invalid" );
		}
		return files.get(fileIndex);
	}

	/**
	 * Select the last header of the current layer and switch to it. 
	 * Do this if you want to use a header which was added earlier for reading/writing.<br/>
	 * Note: isInitialised = TRUE after successful method call
	 * @return DtnMessage
	 * @throws DtnMessageException No such header
	 */
	public DtnMessage switchToHeader() throws DtnMessageException {
		// Selects the layer's last header by its relative index end - start. On an empty layer
		// this is -1, so the call throws.
		switchToPart( HEADER_PART, endChunk[HEADER_PART][currentLayer] - startChunk[HEADER_PART][currentLayer] );
		return this;
	}
	
	/**
	 * Select Header #(headerIndex) where (0..numHeaders-1 inclusive), and switch to it.
	 * See {@link #switchToHeader()} for more info on what this does <br/>
	 * @param headerIndex Header index from 0..numHeaders-1
	 * @return DtnMessage
	 * @throws DtnMessageException No such header
	 */
	public DtnMessage switchToHeader( int headerIndex ) throws DtnMessageException {
		// On failure switchToPart has already cleared the selection, so the previously selected
		// chunk is no longer selected either.
		switchToPart( HEADER_PART, headerIndex );
		return this;
	}
	
	/**
	 * Select the last data chunk and switch to it.
	 * Do this if you want to use a data chunk which was added earlier for reading/writing. 
	 * See {@link #switchToHeader()} for more info <br/>
	 * Note: isInitialised = TRUE after successful method call
	 * @return DtnMessage
	 * @throws DtnMessageException No such data chunk
	 */
	public DtnMessage switchToData() throws DtnMessageException {
		switchToPart( DATA_PART, endChunk[DATA_PART][currentLayer] - startChunk[DATA_PART][currentLayer] );
		return this;
	}
	
	/**
	 * Select Data #(dataIndex) where (0..numData-1 inclusive), and switch to it.
	 * See {@link #switchToHeader()} for more info on what this does <br/>
	 * @param dataIndex Data index from 0..numData-1
	 * @return DtnMessage
	 * @throws DtnMessageException No such data chunk
	 */
	public DtnMessage switchToData( int dataIndex ) throws DtnMessageException {
		switchToPart( DATA_PART, dataIndex );
		return this;
	}
	
	/**
	 * Select the last trailer and switch to it.
	 * Do this if you want to use a trailer which was added earlier for reading/writing. 
	 * See {@link #switchToHeader()} for more info <br/>
	 * Note: isInitialised = TRUE after successful method call
	 * @return DtnMessage
	 * @throws DtnMessageException No such trailer
	 */
	public DtnMessage switchToTrailer() throws DtnMessageException {
		switchToPart( TRAILER_PART, endChunk[TRAILER_PART][currentLayer] - 
									startChunk[TRAILER_PART][currentLayer] );
		return this;
	}
	
	/**
	 * @see #switchToHeader(int)
	 */
	public DtnMessage switchToTrailer( int trailerIndex ) throws DtnMessageException {
		switchToPart( TRAILER_PART, trailerIndex );
		return this;
	}
	
	//
	// Data
	//
	
	/**
	 * Erase the contents of the selected header, data or trailer chunk.
	 * @return DtnMessage
	 * @throws DtnMessageException If add*()/switch*() not called
	 */
	public DtnMessage erase() throws DtnMessageException {
		// Only the valid length and cursor are reset. The old bytes stay in the array but lie
		// beyond bnum, so reads cannot reach them.
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		bnum = 0;
		bk   = 0;
		return this;
	}
	
	/**
	 * Rewind the current position to the start of the selected chunk (without deleting anything). 
	 * @return DtnMessage
	 * @throws DtnMessageException If add*()/switch*() not called
	 */
	public DtnMessage rewind() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// bnum is kept, so the existing bytes can be read again from the start.
		bk = 0;
		return this;
	}
	
	/**
	 * Rewind the positions of all chunks, including the selected one, to their start.
	 * @return DtnMessage
	 */
	public DtnMessage rewindAll() {
		// saveState runs first so that the selected chunk's bnum is recorded. bk is reset as well,
		// because the next saveState would otherwise copy the old cursor back over bytePos.
		saveState();
		for (int i = 0; i < MAX_PARTS; i++) {
			// Only the numChunks live entries of each part are touched, not the spare array
			// capacity.
			for (int j = 0; j < numChunks[i]; j++) {
				bytePos[i][j] = 0;
			}
		}
		bk = 0;
		return this;
	}
	
	/**
	 * For seek()ing
	 */
	public enum RelativePosition {
		CURRENT,
		BEGINNING,
		END,
	};
	
	/**
	 * Returns the current position as an integer index into the selected chunk.
	 * Increases on read*()/write*() calls by number of bytes.
	 * @return Current position
	 * @throws DtnMessageException If add*()/switch*() not called
	 */
	public int position() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// bk lies in 0..bnum, and a value equal to bnum means the next write appends.
		return bk;
	}
	
	/**
	 * Alias for {@link #setPosition(int, RelativePosition)}
	 */
	public DtnMessage seek( int offset, RelativePosition relativePosition ) throws DtnMessageException {
		// Delegates to setPosition, with the same validation and exceptions.
		return setPosition( offset, relativePosition );
	}
	
	/**
	 * Sets the current position to the specified index
	 * relative to the position specified; the result must lie within 0...bnum.
	 * <ul>
	 * <li>if relativePosition is CURRENT, it adds offset to the current position bk,</li>
	 * <li>if relativePosition is BEGINNING, it sets bk to offset,</li>
	 * <li>if relativePosition is END, it adds offset to the size bnum of the selected chunk,</li>
	 * </ul>
	 * @param offset Offset to add
	 * @param relativePosition Relative position to seek from
	 * @return DtnMessage
	 * @throws DtnMessageException If add*()/switch*() not called, or position invalid
	 */
	public DtnMessage setPosition( int offset, RelativePosition relativePosition ) throws DtnMessageException {
		if ( relativePosition == null ) {
			throw new NullPointerException( "Position cannot be null" );
		}
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// Every enum constant assigns newbk. The -1 start would also fail the range check below.
		int newbk = -1;
		switch ( relativePosition ) {
		case CURRENT:
			newbk = bk + offset;
			break;
		case BEGINNING: 
			newbk = offset;
			break;
		case END:
			newbk = bnum + offset;
			break;
		}
		// The target must lie in 0..bnum inclusive, so seeking beyond the written data is refused.
		// Example: with bnum 10, END with -4 gives 6, while END with +1 gives 11 and throws.
		if ( !(newbk >= 0 && newbk <= bnum) ) {
			throw new DtnMessageException( "Invalid position specified" );
		}
		bk = newbk;
		return this;
	}
	
	/**
	 * Gets the number of valid bytes in the last header of the current layer.
	 * @return Number of bytes; 0 if no such header
	 */
	public int headerLength() {
		// Uses partLength, which returns 0 for a missing header instead of throwing, so an empty
		// layer reports 0.
		return partLength( HEADER_PART, currentLayer, 
				endChunk[HEADER_PART][currentLayer] - startChunk[HEADER_PART][currentLayer] );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int headerLength( int headerIndex ) {
		// headerIndex is relative to the current layer. An out-of-range index gives 0 rather than
		// an exception.
		return partLength( HEADER_PART, currentLayer, headerIndex );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int headerLength( int layerIndex, int headerIndex ) {
		return partLength( HEADER_PART, layerIndex, headerIndex );
	}

	/**
	 * @see #headerLength()
	 */
	public int dataLength() {
		return partLength( DATA_PART, currentLayer, 
				endChunk[DATA_PART][currentLayer] - startChunk[DATA_PART][currentLayer] );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int dataLength( int dataIndex ) {
		return partLength( DATA_PART, currentLayer, dataIndex );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int dataLength( int layerIndex, int dataIndex ) {
		return partLength( DATA_PART, layerIndex, dataIndex );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int trailerLength() {
		return partLength( TRAILER_PART, currentLayer, 
				endChunk[TRAILER_PART][currentLayer] - startChunk[TRAILER_PART][currentLayer] );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int trailerLength( int trailerIndex ) {
		return partLength( TRAILER_PART, currentLayer, trailerIndex );
	}
	
	/**
	 * @see #headerLength()
	 */
	public int trailerLength( int layerIndex, int trailerIndex ) {
		return partLength( TRAILER_PART, layerIndex, trailerIndex );
	}
	
	/**
	 * Return the total length of all headers, data and trailers of all layers in this message
	 * @return Total length of all headers, data and trailers, excluding files
	 */
	public int totalLength() {
		// saveState makes the selected chunk's current bnum count. The sum covers every part of
		// every layer, but not the pre-header or any file bytes.
		saveState();
		int totalSize = 0;
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			for ( int j = 0; j < numChunks[i]; j++ ) {
				totalSize += numBytes[i][j];
			}
		}
		return totalSize;
	}
	
	/**
	 * Gets the total length of all files in this message
	 * @return Total length of all files
	 */
	public int totalFileLength() {
		// Each file length is cast to int and the sum is an int. A file that no longer exists
		// contributes File.length()'s 0.
		int totalSize = 0;
		for ( File file : files ) {
			totalSize += (int)file.length();
		}
		return totalSize;
	}

	// byteArray Writing Operations
	
	/**
	 * Write a byte to the selected chunk.<br/>
	 * Increases bnum if data is ahead of it.<br/>
	 * Note: bk += 1
	 * @param value A byte
	 * @return DtnMessage
	 * @throws DtnMessageException If add*()/switch*() not called 
	 */
	public DtnMessage writeByte( byte value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 1;
		// Ensures the array has room at bk before the direct index below. This call may replace
		// byteArrays[bi][bj], so the array is fetched only afterwards.
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		// Writing at bk after a seek overwrites existing bytes instead of inserting.
		b[bk] = value;
		bk++;
		// bnum only grows, so overwriting in the middle never truncates the chunk.
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a byte[] to the selected chunk, prefixed by its 4-byte length.<br/>
	 * @param values An array of values
	 * @return DtnMessage
	 */
	public DtnMessage writeBytes( byte[] values ) throws DtnMessageException {
		return writeBytes( values, 0, values.length );
	}
	
	/**
	 * Write part of a byte[] to the selected chunk, prefixed by its 4-byte length.
	 * @param values An array of values
	 * @param offset Offset into the array
	 * @param count Number of bytes to write 
	 * @return DtnMessage
	 */
	public DtnMessage writeBytes( byte[] values, int offset, int count ) throws DtnMessageException {
		if ( values == null ) {
			throw new NullPointerException( "Byte array cannot be null" );
		}
		if ( !(offset >= 0 && count >= 0 && offset + count <= values.length) ) {
			throw new IndexOutOfBoundsException( "Offset/count invalid" );
		}
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// Encode length of array
		int numBytesAdded = 4 + 1 * count;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		b[bk]   = (byte)((count >> 24) & 0xFF);
		b[bk+1] = (byte)((count >> 16) & 0xFF);
		b[bk+2] = (byte)((count >> 8 ) & 0xFF);
		b[bk+3] = (byte)((count ) & 0xFF);
		// i walks the destination after the length prefix while j walks values from offset, so
		// exactly count bytes are copied.
		for ( int i = bk + 4, j = offset, endIndex = bk + numBytesAdded; i < endIndex; i++, j++ ) {
			byte value = values[j];
			b[i] = value;
		}
		bk += numBytesAdded;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (signed) short to the selected chunk.<br/>
	 * Note: bk += 2
	 * @see #writeByte(byte value)
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called
	 */
	public DtnMessage writeShort( short value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 2;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		// The high byte is written first (big-endian), which readShort reverses.
		b[bk]   = (byte)((value >> 8 ) & 0xFF);
		b[bk+1] = (byte)(value & 0xFF);
		bk += 2;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (signed) int to the selected chunk.<br/>
	 * Note: bk += 4
	 * @see #writeByte(byte value)
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called
	 */
	public DtnMessage writeInt(int value) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 4;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		// Big-endian order, with the most significant byte at bk.
		b[bk]   = (byte)((value >> 24) & 0xFF);
		b[bk+1] = (byte)((value >> 16) & 0xFF);
		b[bk+2] = (byte)((value >> 8 ) & 0xFF);
		b[bk+3] = (byte)(value & 0xFF);
		bk += 4;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (signed) long (64-bits, 8 bytes) to the selected chunk.<br/>
	 * Note: bk += 8
	 * @see #writeByte(byte value)
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called
	 */
	public DtnMessage writeLong( long value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 8;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		// The eight bytes go most significant first, which readLong reassembles in the same order.
		b[bk]   = (byte)((value >> 56) & 0xFF);
		b[bk+1] = (byte)((value >> 48) & 0xFF);
		b[bk+2] = (byte)((value >> 40) & 0xFF);
		b[bk+3] = (byte)((value >> 32) & 0xFF);
		b[bk+4] = (byte)((value >> 24) & 0xFF);
		b[bk+5] = (byte)((value >> 16) & 0xFF);
		b[bk+6] = (byte)((value >> 8 ) & 0xFF);
		b[bk+7] = (byte)(value & 0xFF);
		bk += 8;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (4-byte, i.e. 32-bit) float to the selected chunk.<br/>
	 * Note: bk += 4
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called 
	 */
	public DtnMessage writeFloat( float value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 4;
		reallocateByteArray(numBytesAdded);
		// Float.floatToIntBits turns every NaN into one canonical bit pattern, so NaN payloads are
		// not kept across a round trip.
		int intValue = Float.floatToIntBits( value );
		byte[] b = byteArrays[bi][bj];
		b[bk]   = (byte)((intValue >> 24) & 0xFF);
		b[bk+1] = (byte)((intValue >> 16) & 0xFF);
		b[bk+2] = (byte)((intValue >> 8 ) & 0xFF);
		b[bk+3] = (byte)(intValue & 0xFF);
		bk += 4;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write an (8-byte, i.e. 64-bit) double to the selected chunk.<br/>
	 * Note: bk += 8
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called 
	 */
	public DtnMessage writeDouble( double value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 8;
		reallocateByteArray(numBytesAdded);
		// Double.doubleToLongBits likewise maps every NaN to a single canonical pattern before the
		// bytes are written.
		long longValue = Double.doubleToLongBits( value );
		byte[] b = byteArrays[bi][bj];
		b[bk]   = (byte)((longValue >> 56) & 0xFF);
		b[bk+1] = (byte)((longValue >> 48) & 0xFF);
		b[bk+2] = (byte)((longValue >> 40) & 0xFF);
		b[bk+3] = (byte)((longValue >> 32) & 0xFF);
		b[bk+4] = (byte)((longValue >> 24) & 0xFF);
		b[bk+5] = (byte)((longValue >> 16) & 0xFF);
		b[bk+6] = (byte)((longValue >> 8 ) & 0xFF);
		b[bk+7] = (byte)(longValue & 0xFF);
		bk += 8;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (2-byte) char to the selected chunk.<br/>
	 * Note: bk += 2
	 * @see #writeByte(byte value)
	 * @param value A value
	 * @throws DtnMessageException If add*()/switch*() is not called 
	 */
	public DtnMessage writeChar( char value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 2;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		// The 16-bit UTF-16 code unit is written high byte first.
		b[bk]   = (byte)((value >> 8) & 0xFF);
		b[bk+1] = (byte)(value & 0xFF);
		bk += 2;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a string (4-byte char count, then 2 bytes per char) to the selected chunk.<br/>
	 * Note: bk += 4 + 2*stringLength
	 * @param value A value
	 * @throws NullPointerException If value is null
 	 * @throws DtnMessageException If add*()/switch*() is not called 
	 */
	public DtnMessage writeString( String value ) throws DtnMessageException {
		if ( value == null ) {
			throw new NullPointerException( "String value cannot be null" );
		}
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// numChars counts UTF-16 code units, so a character outside the Basic Multilingual Plane
		// takes 2 units (4 bytes).
		int numChars = value.length();
		// Example: "Hi" becomes 00 00 00 02 followed by 2 bytes per char, 8 bytes in total.
		// readString decodes these bytes as UTF-16BE.
		int numBytesAdded = 4 + 2 * numChars;
		reallocateByteArray(numBytesAdded);
		byte[] b = byteArrays[bi][bj];
		b[bk]   = (byte)((numChars >> 24) & 0xFF);
		b[bk+1] = (byte)((numChars >> 16) & 0xFF);
		b[bk+2] = (byte)((numChars >> 8 ) & 0xFF);
		b[bk+3] = (byte)((numChars ) & 0xFF);
		// i advances 2 bytes per char while j advances 1 char, each char written high byte first.
		for ( int i = bk + 4, j = 0, endIndex = bk + numBytesAdded; i < endIndex; i += 2, j++ ) {
			char c = value.charAt(j);
			b[i]   = (byte)((c >> 8) & 0xFF);
			b[i+1] = (byte)(c & 0xFF);
		}
		bk += numBytesAdded;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	/**
	 * Write a (1-byte) value, false=0x00, true=0x01, to the selected chunk.<br/>
	 * Note: bk += 1
 	 * @throws DtnMessageException If add*()/switch*() not called
	 */
	public DtnMessage writeBoolean( boolean value ) throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesAdded = 1;
		reallocateByteArray(numBytesAdded);
		// Only 0x00 and 0x01 are produced, and readBoolean rejects any other byte.
		byte byteValue = 0x00;
		if ( value == true ) {
			byteValue = 0x01;
		}
		byte[] b = byteArrays[bi][bj];
		b[bk] = byteValue;
		bk++;
		if ( bk > bnum ) {
			bnum = bk;
		}
		return this;
	}
	
	// byteArray Reading Operations
	
	/**
	 * See writeByte().
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public byte readByte() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 1;
		// Reads are bounded by bnum, not by the array capacity, so bytes left beyond bnum by
		// erase() cannot be read.
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		// On any failure bk stays where it was, so the caller can retry with another read type.
		byte value = byteArrays[bi][bj][bk];
		bk++;
		return value;
	}
	
	/**
	 * Read in a length-prefixed byte[] from the selected chunk, see writeBytes()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 * @return Byte array of values
	 */
	public byte[] readBytes() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		// The 4 length bytes must be present before the count is decoded.
		if ( !(bk + 4 <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		// Decode length of array
		byte[] b = byteArrays[bi][bj];
		// Each byte is masked with 0xFF so sign extension cannot corrupt the upper bits of the
		// count.
		int numElements =  ((b[bk  ] & 0xFF) << 24) |
					       ((b[bk+1] & 0xFF) << 16) |
	                       ((b[bk+2] & 0xFF) << 8 ) |
	                       (b[bk+3] & 0xFF);
		int numBytesRead = 4 + 1 * numElements;
		// A count with the top bit set decodes as negative and is rejected. Comparing against bnum
		// - bk - 4 avoids overflowing bk + 4 + count. Example: bnum 10, bk 0 and count 7 give 7 >
		// 6, so it throws.
		if ( !(numElements >= 0 && numElements <= bnum - bk - 4) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		// A fresh copy is returned, so changes to it do not affect the chunk.
		byte[] values = new byte[numElements];
		for ( int i = 0, j = bk + 4, endIndex = bk + numBytesRead; j < endIndex; i++, j++ ) {
			values[i] = b[j];
		}
		bk += numBytesRead;
		return values;
	}
	
	/**
	 * See writeShort()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public short readShort() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 2;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		// The masks stop sign extension of the low byte from setting the high bits before the cast
		// back to short.
		short value = (short)((((short)b[bk  ]) & 0xFF) << 8 | 
					          (((short)b[bk+1]) & 0xFF));
		bk += numBytesRead;
		return value;
	}
	
	/**
	 * See writeInt()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public int readInt() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 4;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		// Same big-endian decoding as in readBytes. A high first byte yields a negative int, which
		// matches what writeInt stored.
		int value = ((b[bk  ] & 0xFF) << 24) | 
	                ((b[bk+1] & 0xFF) << 16) |
	                ((b[bk+2] & 0xFF) << 8 ) |
	                (b[bk+3] & 0xFF);
		bk += numBytesRead;
		return value;
	}
	
	/**
	 * See writeLong()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public long readLong() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 8;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		// Each byte is widened to long before the shift, because an int shift by 32 or more would
		// wrap the shift distance.
		long value = (((long)b[bk  ] & 0xFF)  << 56) | 
		             (((long)b[bk+1] & 0xFF)  << 48) | 
		             (((long)b[bk+2] & 0xFF)  << 40) | 
				     (((long)b[bk+3] & 0xFF)  << 32) |
				     (((long)b[bk+4] & 0xFF)  << 24) |
				     (((long)b[bk+5] & 0xFF)  << 16) |
	                 (((long)b[bk+6] & 0xFF)  << 8 ) |
	                 (((long)b[bk+7] & 0xFF));
		bk += numBytesRead;
		return value;
	}
	
	/**
	 * See writeFloat()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public float readFloat() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 4;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		int value = ((b[bk  ] & 0xFF) << 24) | 
	                ((b[bk+1] & 0xFF) << 16) |
	                ((b[bk+2] & 0xFF) << 8 ) |
	                (b[bk+3] & 0xFF);
		// Float.intBitsToFloat reverses writeFloat's floatToIntBits exactly for every non-NaN
		// value.
		float floatValue = Float.intBitsToFloat(value);
		bk += numBytesRead;
		return floatValue;
	}
	
	/**
	 * See writeDouble()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public double readDouble() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 8;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		long value = (((long)b[bk  ] & 0xFF)  << 56) | 
		             (((long)b[bk+1] & 0xFF)  << 48) | 
		             (((long)b[bk+2] & 0xFF)  << 40) | 
				     (((long)b[bk+3] & 0xFF)  << 32) |
				     (((long)b[bk+4] & 0xFF)  << 24) |
				     (((long)b[bk+5] & 0xFF)  << 16) |
	                 (((long)b[bk+6] & 0xFF)  << 8 ) |
	                 (((long)b[bk+7] & 0xFF));
		// Double.longBitsToDouble restores the value that writeDouble stored.
		double doubleValue = Double.longBitsToDouble(value);
		bk += numBytesRead;
		return doubleValue;
	}
	
	/**
	 * See writeChar()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public char readChar() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 2;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte[] b = byteArrays[bi][bj];
		// Rebuilds the UTF-16 code unit that writeChar stored, high byte first.
		char value = (char)((((char)b[bk  ]) & 0xFF) << 8 | 
	                 (((char)b[bk+1]) & 0xFF));
		bk += numBytesRead;
		return value;
	}
	
	/**
	 * See writeString()
	 * @throws DtnMessageException If add*() / switch*() not called, or bytes out of valid range
	 */
	public String readString() throws DtnMessageException {
		try {
			if ( !isInitialised ) {
				throw new DtnMessageException( "add*()/switch*() not called" );
			}
			if ( !(bk + 4 <= bnum) ) {
				throw new DtnMessageException( "Bytes out of valid range" );
			}
			// Decode length of string
			byte[] b = byteArrays[bi][bj];
			int numChars =  ((b[bk  ] & 0xFF) << 24) | 
		                    ((b[bk+1] & 0xFF) << 16) |
		                    ((b[bk+2] & 0xFF) << 8 ) |
		                    (b[bk+3] & 0xFF);
			int numBytesRead = 4 + 2 * numChars;
			// Dividing the remaining bytes by 2 avoids overflowing 2 * numChars. Example: 7 bytes
			// remain after the prefix, so at most 3 chars are allowed.
			if ( !(numChars >= 0 && numChars <= (bnum - bk - 4) / 2) ) {
				throw new DtnMessageException( "Bytes out of valid range" );
			}
			// UTF-16BE matches writeString's high-byte-first layout. Every Java platform must
			// support this charset, so the catch below should never run.
			String value = new String( b, bk + 4, 2*numChars, "UTF-16BE" );
			bk += numBytesRead;
			return value;
		} catch ( UnsupportedEncodingException e ) {
			// The encoding failure is turned into the method's declared exception type, with the
			// original kept as its cause.
			DtnMessageException de = new DtnMessageException( e.toString() );
			de.initCause( e );
			throw de;
		}
	}
	
	/**
	 * Read a (1-byte) value, false=0x00, true=0x01, from the selected chunk. 
	 * See writeBoolean()
	 * @throws DtnMessageException If add*() / switch*() not called, bytes out of valid range, or value corrupted
	 */
	public boolean readBoolean() throws DtnMessageException {
		if ( !isInitialised ) {
			throw new DtnMessageException( "add*()/switch*() not called" );
		}
		int numBytesRead = 1;
		if ( !(bk + numBytesRead <= bnum) ) {
			throw new DtnMessageException( "Bytes out of valid range" );
		}
		byte value = byteArrays[bi][bj][bk];
		boolean booleanValue = false;
		// Any byte other than 0x00 or 0x01 throws, and bk is not advanced in that case.
		if ( value == (byte)0x01 ) {
			booleanValue = true;
		} else if ( value != (byte)0x00 ) {
			throw new DtnMessageException( "Corrupted boolean value found" );
		}
		bk++;
		return booleanValue;
	}
	
	// Channel and stream marshalling

	/**
	 * Write this DtnMessage to a channel
	 * @param sc SocketChannel
	 * @return DtnMessage
	 * @throws NullPointerException If socket channel is null
	 * @throws IOException
	 */
	public DtnMessage writeToChannel( SocketChannel sc ) throws IOException {
		if ( sc == null ) {
			throw new NullPointerException( "Socket Channel cannot be null" );
		}
		// saveState comes first so that numBytes of the selected chunk is current when its length
		// goes into the pre-header and its buffer is wrapped.
		saveState();
		byte[] preHeader = constructPreHeader(); 
		// The pre-header and every chunk go out in one gathering write. The file buffers argument
		// is empty here because the file contents are streamed afterwards.
		ByteBuffer[] bb = constructByteBuffers( preHeader, new ByteBuffer[]{} );
		sc.write( bb );
		// The files must not change between building the pre-header and this call, or the sizes
		// sent would no longer match the bytes that follow.
		sendFilesToChannel( sc );
		return this;
	}
	
	/**
	 * Read this DtnMessage from a channel
	 * @param sc SocketChannel
 	 * @return DtnMessage
	 * @throws NullPointerException If socket channel is null
	 * @throws IOException
	 */
	public DtnMessage readFromChannel( SocketChannel sc ) throws IOException {
		if ( sc == null ) {
			throw new NullPointerException( "Socket Channel cannot be null" );
		}
		try {
			saveState();
			// The selection is dropped because every chunk array is about to be replaced.
			isInitialised = false;
			
			// 1. Read the magic and the 4-byte length field
			final int initialBytesLength = magic.length() + 4;
			// The first read takes only the magic plus the 4-byte pre-header length, which tells
			// how many more pre-header bytes to read.
			byte[] initialBytes = new byte[initialBytesLength];
			ByteBuffer initialBuffer = ByteBuffer.wrap(initialBytes);
			// readAllBytes loops until all initialBytesLength bytes have arrived.
			readAllBytes( sc, new ByteBuffer[]{ initialBuffer }, initialBytesLength );
			
			// 2. Check binary compatibility
			String messageMagic = new String( initialBytes, 0, magic.length(), "US-ASCII" );
			// A magic mismatch aborts before any length field is trusted.
			if ( !messageMagic.equals( magic ) ) {
				throw new IOException( "Incompatible DtnMessage Version" );
			}
			
			// 3. Get the length
			int lengthIndex = magic.length();
			// The pre-header length is big-endian and covers everything from the magic through the
			// file sizes.
			int preHeaderLength = ( (initialBytes[lengthIndex  ] & 0xFF) << 24) |
								  ( (initialBytes[lengthIndex+1] & 0xFF) << 16) |
								  ( (initialBytes[lengthIndex+2] & 0xFF) << 8 ) |
								  ( initialBytes[lengthIndex+3] & 0xFF );
			// The smallest valid pre-header holds the magic, the length field, numLayers, one
			// start/end pair per part for one layer and three numChunks, so it is the magic length
			// plus 44 bytes.
			final int overheadLength = initialBytesLength + 
					                   28 +   // Length of 7 integers (numLayers, start/end chunk of one layer per part)
					                   12;    // Length of 3 integers, numChunks of each part
			// A length below that minimum cannot hold the fixed fields and is rejected.
			if ( preHeaderLength < overheadLength ) {
				throw new IOException( "Corrupted length field" );
			}
			
			// 4. Finish reading the rest of the pre-header
			int preHeaderRemainingLength = preHeaderLength - initialBytesLength;
			// The rest of the pre-header is read into memory, so each count check below can
			// compare against dis.available().
			byte[] preHeaderBytes = readBytesFully( sc, preHeaderRemainingLength );
			ByteArrayInputStream bais = new ByteArrayInputStream(preHeaderBytes);
			DataInputStream dis = new DataInputStream(bais);
			
			// 5. Get the numLayers, startChunk, endChunk, numChunks, numBytes
			numLayers = dis.readInt();
			// Each layer needs a start and an end int for each of the 3 parts, which is 24 bytes,
			// so numLayers is bounded by the bytes still unread. Example: 100 bytes left allow at
			// most 4 layers.
			if ( numLayers < 1 || numLayers > dis.available() / (8 * MAX_PARTS) ) {
				throw new IOException( "Corrupted number of layers field" );
			}
			// Selects the last layer, so that add*() appends to the layer whose chunks are at the
			// end of each part.
			currentLayer = numLayers - 1;
			// The arrays are sized exactly numLayers, so the next addLayer() triggers
			// reallocateLayers to double them.
			startChunk = new int[MAX_PARTS][numLayers];
			endChunk   = new int[MAX_PARTS][numLayers];
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numLayers; j++) {
					startChunk[i][j] = dis.readInt();
					endChunk  [i][j] = dis.readInt();
				}
			}
			
			for (int i = 0; i < MAX_PARTS; i++) {
				numChunks[i] = dis.readInt();
				// Each chunk still needs a 4-byte length later in the pre-header, which bounds
				// numChunks by the unread bytes divided by 4.
				if ( numChunks[i] < 0 || numChunks[i] > dis.available() / 4 ) {
					throw new IOException( "Corrupted number of chunks field" );
				}
				numBytes  [i] = new int   [numChunks[i]];
				bytePos   [i] = new int   [numChunks[i]];
				byteArrays[i] = new byte  [numChunks[i]][];
			}
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					// Chunk lengths arrive part by part, in the same order constructPreHeader
					// wrote them.
					numBytes  [i][j] = dis.readInt();
					// Only negative lengths are refused here. readBytesFully grows its buffer only
					// as bytes actually arrive, so a large claimed length does not allocate memory
					// up front.
					if ( numBytes[i][j] < 0 ) {
						throw new IOException( "Corrupted number of bytes field" );
					}
					bytePos   [i][j] = 0;
				}
			}
			
			// 6. Get the files
			files = new LinkedList<File>();
			// The file count is followed by one 4-byte size per file, hence the limit of available
			// / 4.
			int numFiles = dis.readInt();
			if ( numFiles < 0 || numFiles > dis.available() / 4 ) {
				throw new IOException( "Corrupted number of files field" );
			}
			// Note: dump the file sizes from the dis to an int[] array; the
			// file contents are later read from sc directly
			int[] fileSizeArray = new int[numFiles];
			for (int i = 0; i < numFiles; i++) {
				// Only the sizes are in the pre-header. The file contents follow all chunk bytes
				// on the channel.
				fileSizeArray[i] = dis.readInt();
			}
			
			// 7. Start reading the byte arrays into the chunks, until 
			//    byteArrays has no more
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					// Each chunk array is exactly numBytes long with no spare capacity, so the
					// first write into it grows it through reallocateByteArray.
					byteArrays[i][j] = readBytesFully( sc, numBytes[i][j] );
				}
			}
			
			// 8. Start reading in the files
			for (int i = 0; i < numFiles; i++) {
				// Received files go to the external-storage cache directory as temporary files
				// named with the "dtn" prefix and the default ".tmp" suffix.
				File tempFile   = File.createTempFile(
									  "dtn", 
									  null, // Default to .tmp 
									  fileCacheDirectory()
								  );
				// At this point:
				//   tempFile     = Empty destination file
				//   sc           = SocketChannel
				//   fileSizeArray= File sizes
				FileOutputStream fout = new FileOutputStream(tempFile);
				FileChannel fc = fout.getChannel();
				try {
					// Copies exactly this file's size from the socket. On failure the partly
					// written temporary file is deleted before the exception is rethrown.
					readAllBytes( fc, sc, fileSizeArray[i] );
				} catch ( IOException e ) {
					tempFile.delete();
					throw e;
				} finally {
					fc.close();
				}
				// The message now refers to the temporary copy, not to the sender's path.
				files.add(tempFile);
			}
		} catch ( IOException e ) {
			// Any failure resets the object to an empty one-layer message, so no partly read
			// arrays remain in use.
			initialiseEmpty();
			throw e;
		} catch ( Exception e ) {
			initialiseEmpty();
			// Non-I/O exceptions raised while parsing, such as runtime errors from bad sizes, are
			// wrapped so callers only need to handle IOException.
			throw new IOException( e );
		}
		return this;
	}

	/**
	 * Write this DtnMessage, including the contents of its files, as a single datagram.
	 * @param dc DatagramChannel
	 * @return DtnMessage
	 * @throws NullPointerException If datagram channel is null
	 * @throws IOException
	 */
	public DtnMessage writeToChannel( DatagramChannel dc ) throws IOException {
		if ( dc == null ) {
			throw new NullPointerException( "Datagram Channel cannot be null" );
		}
		saveState();
		byte[] preHeader = constructPreHeader();

		// Warn before creating file byte buffers if the message is likely too large
		int totalSize = totalLength() + totalFileLength() + preHeader.length;
		if ( totalSize > (16 * 1024) ) {
			Log.w( "DtnMiddleware", 
				     "Size of message (" + totalSize/1024 + " kB) "          
				   + "maybe too large for UDP datagram, "
				   + "trying to send anyway"
			);
		}
		
		// Every file is read fully into a heap buffer and appended after the chunk buffers, so one
		// write sends the whole message as a single datagram.
		ByteBuffer[] bb = constructByteBuffers( preHeader, createFileByteBuffers() );
		dc.write( bb );
		return this;
	}
	
	/**
	 * Read this DtnMessage, including the contents of its files, from a single datagram.
	 * @param dc DatagramChannel
 	 * @param maxSize Maximum size of datagram packet
	 * @return DtnMessage
	 * @throws NullPointerException If datagram channel is null
	 * @throws IOException
	 */
	public DtnMessage readFromChannel( DatagramChannel dc, int maxSize ) throws IOException {
		if ( dc == null ) {
			throw new NullPointerException( "Datagram Channel cannot be null" );
		}
		try {
			saveState();
			isInitialised = false;
			
			// 1. Receive the datagram
			final int overheadLength = magic.length() + 4 +
			                           28 +   // Length of 7 integers (numLayers, start/end chunk of one layer per part)
					                   12;    // Length of 3 integers, numChunks of each part
			// receive discards any bytes of a datagram longer than maxSize, so a truncated message
			// later fails the bound checks.
			byte[] datagramBytes = new byte[maxSize];
			ByteBuffer datagramBuffer = ByteBuffer.wrap(datagramBytes);
			dc.receive( datagramBuffer );		// Assumes the whole message arrives in one datagram
			// Only the bytes actually received, up to the buffer position, are parsed.
			ByteArrayInputStream bais = new ByteArrayInputStream(datagramBytes, 0, datagramBuffer.position());
			DataInputStream dis = new DataInputStream(bais);
			
			// 2. Check binary compatibility
			byte[] messageMagicBytes = new byte[magic.length()];
			// If the datagram is shorter than the magic, this read returns fewer bytes and the
			// comparison below fails.
			dis.read( messageMagicBytes );
			String messageMagic = new String( messageMagicBytes, 0, magic.length(), "US-ASCII" );
			if ( !messageMagic.equals( magic ) ) {
				throw new IOException( "Incorrect message format" );
			}
			
			// 3. Get the length
			int preHeaderLength = dis.readInt();
			if ( preHeaderLength < overheadLength ) {
				throw new IOException( "Corrupted length field" );
			}
			
			// 4. Get the numLayers, startChunk, endChunk, numChunks, numBytes
			numLayers = dis.readInt();
			// Uses the same 24-bytes-per-layer bound as the socket reader.
			if ( numLayers < 1 || numLayers > dis.available() / (8 * MAX_PARTS) ) {
				throw new IOException( "Corrupted number of layers field" );
			}
			currentLayer = numLayers - 1;
			startChunk = new int[MAX_PARTS][numLayers];
			endChunk   = new int[MAX_PARTS][numLayers];
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numLayers; j++) {
					startChunk[i][j] = dis.readInt();
					endChunk  [i][j] = dis.readInt();
				}
			}
			
			for (int i = 0; i < MAX_PARTS; i++) {
				numChunks[i] = dis.readInt();
				if ( numChunks[i] < 0 || numChunks[i] > dis.available() / 4 ) {
					throw new IOException( "Corrupted number of chunks field" );
				}
				numBytes  [i] = new int   [numChunks[i]];
				bytePos   [i] = new int   [numChunks[i]];
				byteArrays[i] = new byte  [numChunks[i]][];
			}
			int totalNumBytes = 0;
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					numBytes  [i][j] = dis.readInt();
					// Each chunk length must fit in the unread bytes minus the bytes already
					// claimed by earlier chunks, so the declared chunks cannot together exceed the
					// datagram.
					if ( numBytes[i][j] < 0 || numBytes[i][j] > dis.available() - totalNumBytes ) {
						throw new IOException( "Corrupted number of bytes field" );
					}
					bytePos   [i][j] = 0;
					// Arrays are allocated during validation and filled in step 6, after the file
					// sizes have been read.
					byteArrays[i][j] = new byte[numBytes[i][j]];
					totalNumBytes += numBytes[i][j];
				}
			}
			
			// 5. Get the files
			files = new LinkedList<File>();
			int numFiles = dis.readInt();
			if ( numFiles < 0 || numFiles > dis.available() / 4 ) {
				throw new IOException( "Corrupted number of files field" );
			}
			// Note: dump the file sizes from the dis to an int[] array; the
			// file contents follow the chunks
			int[] fileSizeArray = new int[numFiles];
			for (int i = 0; i < numFiles; i++) {
				fileSizeArray[i] = dis.readInt();
			}
			
			// 6. Start reading the byte arrays into the chunks, until 
			//    byteArrays has no more
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					// ByteArrayInputStream.read returns what remains, so a short count means the
					// datagram ended early.
					int numRead = dis.read( byteArrays[i][j] );
					if ( numRead < numBytes[i][j] ) {
						throw new IOException( "Unexpected end of stream" );
					}
				}
			}
			
			// 7. Start reading in the files
			ReadableByteChannel rc = Channels.newChannel(dis);
			for (int i = 0; i < numFiles; i++) {
				// Each file size must fit in the datagram bytes that remain.
				if ( fileSizeArray[i] < 0 || fileSizeArray[i] > dis.available() ) {
					throw new IOException( "Corrupted file size field" );
				}
				File tempFile   = File.createTempFile(
									  "dtn", 
									  null, // Default to .tmp 
									  fileCacheDirectory()
								  );
				// At this point:
				//   tempFile     = Empty destination file
				//   rc           = Channel over the remaining datagram bytes
				//   fileSizeArray= File sizes
				FileOutputStream fout = new FileOutputStream(tempFile);
				FileChannel fc = fout.getChannel();
				// readAllBytes copies exactly the declared size into the temporary file.
				readAllBytes( fc, rc, fileSizeArray[i] );
				fc.close();
				files.add(tempFile);
			}
		} catch ( IOException e ) {
			initialiseEmpty();
			throw e;
		} catch ( Exception e ) {
			initialiseEmpty();
			throw new IOException( e );
		}
		return this;
	}
	
	/**
	 * Writes the same layout as the socket form: the pre-header, each chunk's valid bytes in
	 * part-then-index order, and then the raw file contents.
	 */
	public DtnMessage writeToStream( OutputStream out ) throws IOException {
		if ( out == null ) {
			throw new NullPointerException( "Output stream cannot be null" );
		}
		// saveState comes first so that the selected chunk's bnum is used both in the pre-header
		// and for the bytes written below.
		saveState();
		byte[] preHeader = constructPreHeader();
		
		out.write( preHeader, 0, preHeader.length  );
		for (int i = 0; i < MAX_PARTS; i++) {
			for (int j = 0; j < numChunks[i]; j++) {
				out.write( byteArrays[i][j], 0, numBytes[i][j] );
			}
		}
		// The stream is wrapped as a channel so that sendFilesToChannel can use
		// FileChannel.transferTo.
		WritableByteChannel wc = Channels.newChannel(out);
		sendFilesToChannel(wc);
		return this;
	}
	
	/**
	 * Reads the stream form written by writeToStream. On any failure the object is reset to an
	 * empty message before the exception propagates.
	 */
	public DtnMessage readFromStream( InputStream in ) throws IOException {
		if ( in == null ) {
			throw new NullPointerException( "Input stream cannot be null" );
		}
		try {
			saveState();
			isInitialised = false;
			
			// 1. Read and check the magic
			final int overheadLength = magic.length() + 4 +
	                   28 +   // Length of 7 integers (numLayers, start/end chunk of one layer per part)
		               12;    // Length of 3 integers, numChunks of each part
			DataInputStream dis = new DataInputStream(in);
			byte[] messageMagicBytes = new byte[magic.length()];
			// Loops until the whole magic is read, because a single read may return fewer bytes.
			readAllBytes( dis, messageMagicBytes, 0, messageMagicBytes.length );
			String messageMagic = new String( messageMagicBytes, 0, magic.length(), "US-ASCII" );
			if ( !messageMagic.equals( magic ) ) {
				throw new IOException( "Incorrect message format" );
			}
			
			// 2. Get the length
			int preHeaderLength = dis.readInt();
			if ( preHeaderLength < overheadLength ) {
				throw new IOException( "Corrupted length field" );
			}
			// rc wraps the original stream. dis is then rebound to an in-memory copy of the
			// pre-header, so the later chunk and file reads must go through rc.
			ReadableByteChannel rc = Channels.newChannel(dis);
			// The magic and the 4-byte length have already been consumed, so they are subtracted
			// from the total.
			int preHeaderRemainingLength = preHeaderLength - magic.length() - 4;
			dis = new DataInputStream( new ByteArrayInputStream( readBytesFully( rc, preHeaderRemainingLength ) ) );
			
			// 3. Get the numLayers, startChunk, endChunk, numChunks, numBytes
			numLayers = dis.readInt();
			// Uses the same 24-bytes-per-layer bound as the channel readers.
			if ( numLayers < 1 || numLayers > dis.available() / (8 * MAX_PARTS) ) {
				throw new IOException( "Corrupted number of layers field" );
			}
			currentLayer = numLayers - 1;
			startChunk = new int[MAX_PARTS][numLayers];
			endChunk   = new int[MAX_PARTS][numLayers];
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numLayers; j++) {
					startChunk[i][j] = dis.readInt();
					endChunk  [i][j] = dis.readInt();
				}
			}
			
			for (int i = 0; i < MAX_PARTS; i++) {
				numChunks[i] = dis.readInt();
				if ( numChunks[i] < 0 || numChunks[i] > dis.available() / 4 ) {
					throw new IOException( "Corrupted number of chunks field" );
				}
				numBytes  [i] = new int   [numChunks[i]];
				bytePos   [i] = new int   [numChunks[i]];
				byteArrays[i] = new byte  [numChunks[i]][];
			}
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					numBytes  [i][j] = dis.readInt();
					// As in the socket reader, only negative lengths are refused here, and
					// readBytesFully allocates memory only as bytes arrive.
					if ( numBytes[i][j] < 0 ) {
						throw new IOException( "Corrupted number of bytes field" );
					}
					bytePos   [i][j] = 0;
				}
			}
			
			// 4. Get the files
			files = new LinkedList<File>();
			int numFiles = dis.readInt();
			if ( numFiles < 0 || numFiles > dis.available() / 4 ) {
				throw new IOException( "Corrupted number of files field" );
			}
			// Note: dump the file sizes from the dis to an int[] array; the
			// file contents follow the chunks
			int[] fileSizeArray = new int[numFiles];
			for (int i = 0; i < numFiles; i++) {
				fileSizeArray[i] = dis.readInt();
			}
			
			// 5. Start reading the byte arrays into the chunks, until 
			//    byteArrays has no more
			for (int i = 0; i < MAX_PARTS; i++) {
				for (int j = 0; j < numChunks[i]; j++) {
					// Chunk bytes are read from the stream in the order writeToStream wrote them.
					byteArrays[i][j] = readBytesFully( rc, numBytes[i][j] );
				}
			}
			
			// 6. Start reading in the files
			for (int i = 0; i < numFiles; i++) {
				File tempFile   = File.createTempFile(
									  "dtn", 
									  null, // Default to .tmp 
									  fileCacheDirectory()
								  );
				// At this point:
				//   tempFile     = Empty destination file
				//   rc           = Channel over the input stream
				//   fileSizeArray= File sizes
				FileOutputStream fout = new FileOutputStream(tempFile);
				FileChannel fc = fout.getChannel();
				try {
					// A failed copy deletes the temporary file before the exception propagates.
					readAllBytes( fc, rc, fileSizeArray[i] );
				} catch ( IOException e ) {
					tempFile.delete();
					throw e;
				} finally {
					fc.close();
				}
				files.add(tempFile);
			}
		} catch ( IOException e ) {
			initialiseEmpty();
			throw e;
		} catch ( Exception e ) {
			initialiseEmpty();
			throw new IOException( e );
		}
		return this;
	}
	
	// Internal methods
	
	/**
	 * Keep trying to read the bytes into a fixed number of ByteBuffer[](s).
	 * @param channel Channel to read from
	 * @param bb An array of ByteBuffer(s)
	 * @param totalNumBytes Total number of bytes that the ByteBuffer(s) can hold
	 */
	private static void readAllBytes( ScatteringByteChannel channel, ByteBuffer[] bb, int totalNumBytes ) throws IOException {
		// Repeats scattering reads until totalNumBytes have arrived. A read returning 0 simply
		// repeats the loop, and only -1 ends it with an error.
		int numLeft = totalNumBytes;
		while ( numLeft > 0 ) {
			int numRead = (int)channel.read( bb );
			if ( numRead == -1 ) {
				throw new IOException( "Unexpected end of stream" );
			}
			numLeft -= numRead;
		}
	}
	
	/**
	 * Keep trying to read the bytes into a fixed-size byte[].
	 * @param in Input stream
	 * @param b Destination byte array
	 * @param offset Offset where to start writing in this byte array
	 * @param num Number of bytes to read into this byte array
	 * @throws IOException
	 */
	private static void readAllBytes( InputStream in, byte[] b, int offset, int num ) throws IOException {
		int numLeft = num;
		int numRead = 0;
		while ( numLeft > 0 ) {
			// The destination offset advances by the bytes already read. Example: num 8 with a
			// first read of 3 means the next read fills offset + 3 for up to 5 bytes.
			numRead = in.read( b, offset + (num - numLeft), numLeft );
			if ( numRead == -1 ) {
				throw new IOException( "Unexpected end of stream" );
			}
			numLeft -= numRead;
		}
	}
	
	/**
	 * Keep trying to transfer the specified number of bytes from a channel into a file
	 * @param fc FileChannel
	 * @param rc ReadableByteChannel
	 * @param fileSize Size of file (size of the bytes to read)
	 */
	private static void readAllBytes( FileChannel fc, ReadableByteChannel rc, int fileSize ) throws IOException {
		int numLeft = fileSize;
		while ( numLeft > 0 ) {
			// The file position equals the bytes already transferred. Example: fileSize 100 with a
			// first transfer of 60 means the next call writes at position 60 for 40 bytes.
			int numRead = (int)fc.transferFrom( rc, fileSize - numLeft, numLeft );
			if ( numRead <= 0 ) {	// transferFrom gives 0, not -1, at the end of the stream
				throw new IOException( "Unexpected end of stream while reading file" );
			}
			numLeft -= numRead; 
		}
	}

	/**
	 * Keep trying to read the specified number of bytes from a channel; the
	 * returned array grows with the bytes actually received.
	 * @param rc ReadableByteChannel
	 * @param length Number of bytes to read
	 * @return Byte array holding exactly length bytes
	 * @throws IOException
	 */
	private static byte[] readBytesFully( ReadableByteChannel rc, int length ) throws IOException {
		// Initial capacity is capped at MAX_BYTE_ARRAY_SIZE, so memory grows with the bytes
		// actually received rather than with the declared length.
		ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( length, MAX_BYTE_ARRAY_SIZE ) );
		ByteBuffer buffer = ByteBuffer.allocate( Math.min( length, MAX_BYTE_ARRAY_SIZE ) );
		int numLeft = length;
		while ( numLeft > 0 ) {
			buffer.clear();
			// The limit stops reading past this field into the data that follows. Example: a
			// length of 1500 reads up to 1024 bytes, then the limit drops to 476.
			buffer.limit( Math.min( numLeft, buffer.capacity() ) );
			int numRead = rc.read( buffer );
			if ( numRead == -1 ) {
				throw new IOException( "Unexpected end of stream" );
			}
			// Copies only the numRead bytes just received. buffer.array() works here because
			// allocate() always creates an array-backed buffer.
			out.write( buffer.array(), 0, numRead );
			numLeft -= numRead;
		}
		return out.toByteArray();
	}

	// Folder that received files are cached in, created if it is not there yet
	private static File fileCacheDirectory() {
		// The cache folder lives under the Android external storage root.
		File directory = new File( Environment.getExternalStorageDirectory().getAbsolutePath()
							       + "/"
							       + "DtnComponents/filecache" );
		// The result of mkdirs is ignored. It returns false when the folder already exists, which
		// is the normal case after the first call.
		directory.mkdirs();
		return directory;
	}

	/**
	 * Sends each file's contents in list order, which matches the order of the sizes in the
	 * pre-header. A transfer that moves no bytes ends the send with an exception.
	 */
	private void sendFilesToChannel( WritableByteChannel wc ) throws IOException {
		for ( File file : files ) {
			FileInputStream fin = new FileInputStream(file);
			FileChannel fc = fin.getChannel();
			// The size is taken now, so it must still equal the length recorded in the pre-header
			// or the receiver's framing will be off.
			long fileSize = fc.size();
			try {
				long numLeft = fileSize;
				while ( numLeft > 0 ) {
					// Each transfer starts at the offset already sent, so a partial transfer
					// resumes where it stopped.
					long numWritten = fc.transferTo( fileSize - numLeft, numLeft, wc );
					if ( numWritten <= 0 ) {
						throw new IOException( "Unable to write " + file + " to channel" );
					}
					numLeft -= numWritten;
				}
			} finally {
				fc.close();
			}
		}
	}
	
	// Builds the pre-header: magic, total pre-header length, layout fields and file sizes
	private byte[] constructPreHeader() throws IOException {
		// The magic is written with writeBytes, which keeps the low byte of each char, so the
		// readers can decode it as US-ASCII.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
		DataOutputStream dos = new DataOutputStream(baos);
	
		// 1. Write compatibility header
		dos.writeBytes( magic ); 

		// 2. Write length field, filled in at the end
		dos.writeInt(0);
		
		// 3. Write numLayers, startChunk, endChunk
		dos.writeInt( numLayers );
		// Ranges are written part by part, with all layers of a part together. Every reader loops
		// over parts and then layers in this same order.
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			for ( int j = 0; j < numLayers; j++ ) {
				dos.writeInt( startChunk[i][j] );
				dos.writeInt( endChunk[i][j]   );
			}
		}
		
		// 4. Write numChunks, numBytes
		for (int i = 0; i < MAX_PARTS; i++) {
			// All three numChunks come before any numBytes, so a reader can size each part's
			// arrays before reading its lengths.
			dos.writeInt( numChunks[i] );
		}
		for (int i = 0; i < MAX_PARTS; i++) {
			for (int j = 0; j < numChunks[i]; j++) {
				dos.writeInt( numBytes[i][j] );
			}
		}
		
		// 5. Write files:
		//    Layout is:
		//     {fileSize1, fileSize2...}  /  fileData1, fileData2...
		//	                             ^
		//		  <done>                 ... followed by the chunk and file bytes
		//
		dos.writeInt( files.size() );
		// Each file must still be a normal file at this point. Its length is sent as an int.
		for ( File file : files ) {
			if ( !file.isFile() ) {
				throw new IOException( "File " + file.toString() + " does not exist, or is not a normal file" );
			}
			dos.writeInt( (int)file.length() );
		}
		
		// Fix length frame
		dos.flush();
		// The length field is patched afterwards because the size is only known once everything is
		// written. Example: one layer, no chunks and no files give the magic length plus 48 bytes.
		byte[] preHeader = baos.toByteArray();
		int preHeaderLength = preHeader.length;
		int lengthIndex = magic.length();
		preHeader[lengthIndex  ] = (byte)((preHeaderLength >> 24) & 0xFF);
		preHeader[lengthIndex+1] = (byte)((preHeaderLength >> 16) & 0xFF);
		preHeader[lengthIndex+2] = (byte)((preHeaderLength >> 8)  & 0xFF);
		preHeader[lengthIndex+3] = (byte)( preHeaderLength & 0xFF);
		
		return preHeader;
	}
	
	// Builds the ByteBuffer[] of the pre-header, all chunks and the given file buffers
	private ByteBuffer[] constructByteBuffers( byte[] preHeader, ByteBuffer[] fileBuffers ) {
		// Starts at 1 for the pre-header buffer, before the chunk counts are added.
		int totalNumArrays = 1;
		for (int i = 0; i < MAX_PARTS; i++) {
			totalNumArrays += numChunks[i];
		}
		ByteBuffer[] bb = new ByteBuffer[totalNumArrays + fileBuffers.length];
		bb[0] = ByteBuffer.wrap(preHeader);
		int k = 1;
		for (int i = 0; i < MAX_PARTS; i++) {
			for (int j = 0; j < numChunks[i]; j++) {
				// Each buffer wraps only the valid prefix of a chunk's array, so spare capacity is
				// never sent and no bytes are copied.
				bb[k] = ByteBuffer.wrap( byteArrays[i][j], 0, numBytes[i][j] );
				k++;
			}
		}
		for ( ByteBuffer buffer : fileBuffers ) {
			bb[k] = buffer;
			k++;
		}
		return bb;
	}

	/**
	 * Loads every file fully into a heap buffer, so a datagram can carry file contents inline.
	 */
	private ByteBuffer[] createFileByteBuffers() throws IOException {
		ByteBuffer[] fbb = new ByteBuffer[files.size()];
		int i = 0;
		for ( File file : files ) {
			if ( !file.isFile() ) {
				throw new IOException( "File " + file + " does not exist, or is not a normal file" );
			}
			FileChannel fc = new FileInputStream(file).getChannel();
			int fileSize = (int)file.length();
			fbb[i] = ByteBuffer.allocate(fileSize);
			try {
				// Expects a single read to fill the buffer. A shorter read is treated as an error
				// instead of being retried.
				if ( fc.read( fbb[i] ) != fileSize ) {
					throw new IOException( "Unable to read file " + file + " into a byte buffer" );
				}
			} finally {
				fc.close();
			}
			// Flips the buffer so that the following channel write sends from position 0 up to
			// fileSize.
			fbb[i].flip();
			i++;
		}
		return fbb;
	}
	
	// Message format magic. The marshalled message looks like:
	//	Magic
	//	Length - 4 bytes, length of the pre-header
	//	Layout fields and file sizes
	//	Bytes of every chunk
	//  Bytes of every file
	private final String magic = "NusDtnMsg,v2.0.0";
	
	/**
	 * Replaces every array, so any earlier selection, chunks and files are dropped. Capacities
	 * start at MAX_LAYERS and MAX_CHUNKS.
	 */
	private final void initialiseEmpty() {
		numLayers = 1;
		currentLayer = numLayers - 1;
		startChunk = new int   [MAX_PARTS][MAX_LAYERS];
		endChunk   = new int   [MAX_PARTS][MAX_LAYERS];
		for (int i = 0; i < MAX_PARTS; i++) { // Empty chunk range
			// Start 0 with end -1 is the empty range that makes every count come out as 0.
			startChunk[i][0] = 0;
			endChunk  [i][0] = -1;
		}
		numChunks = new int   [MAX_PARTS];
		numBytes  = new int   [MAX_PARTS][MAX_CHUNKS];
		bytePos   = new int   [MAX_PARTS][MAX_CHUNKS];
		byteArrays= new byte  [MAX_PARTS][MAX_CHUNKS][];
		for (int i = 0; i < MAX_PARTS; i++) {
			numChunks[i] = 0;
		}
		files = new LinkedList<File>();
		isInitialised = false;
	}
	
	/**
	 * Must run before anything reads bytePos/numBytes or changes bi/bj. Otherwise the selected
	 * chunk's cursor and length written since selection would be lost.
	 */
	private final void saveState() {
		// Rerecord bytePos[bi][bj], numBytes[bi][bj]
		if ( !isInitialised ) {
			// With nothing selected, bi/bj may point at a removed or invalid chunk, so nothing is
			// written back.
			return;
		}
		bytePos  [bi][bj] = bk;
		numBytes [bi][bj] = bnum;
	}
	
	/**
	 * Doubles the layer capacity when the next layer index would not fit. Example: capacity 5 with
	 * 5 layers grows to 10 on the 6th addLayer().
	 */
	private final void reallocateLayers() {
		// Reallocate array sizes of startChunk, endChunk if needed
		if ( numLayers + 1 > startChunk[0].length ) {
			int oldSize = startChunk[0].length;
			int newSize = 2 * oldSize;
			int [][] startChunkOld = new int[MAX_PARTS][];
			int [][] endChunkOld   = new int[MAX_PARTS][];
			for (int i = 0; i < MAX_PARTS; i++) {
				startChunkOld[i] = startChunk[i];
				startChunk[i] = new int   [newSize];
				endChunkOld[i] = endChunk[i];
				endChunk[i] = new int   [newSize];
				// Only the numLayers live entries are copied, and the unused tail of the new
				// arrays stays zero.
				for ( int j = 0; j < numLayers; j++ ) {
					startChunk[i][j] = startChunkOld[i][j];
					endChunk  [i][j] = endChunkOld[i][j];
				}
			}
		}
	}
	
	/**
	 * Doubles the chunk capacity of one part when the next append would not fit. All three
	 * per-chunk arrays grow together, so their indices stay aligned.
	 */
	private final void reallocateChunks( int whichPart ) {
		// Reallocate array sizes of numBytes, bytePos, byteArrays if needed
		if ( numChunks[whichPart] + 1 > byteArrays[whichPart].length ) {
			int oldSize = byteArrays[whichPart].length;
			// Arrays read from a channel may be empty, so grow to at least 1
			int newSize = Math.max( 2 * oldSize, 1 );
			int [] numBytesOld   = numBytes[whichPart];
			numBytes  [whichPart] = new int   [newSize];
			int [] bytePosOld = bytePos[whichPart];
			bytePos   [whichPart] = new int   [newSize];
			byte[][]    byteArraysOld = byteArrays[whichPart];
			byteArrays[whichPart] = new byte[newSize][];
			for ( int i = 0; i < numChunks[whichPart]; i++ ) {
				numBytes  [whichPart][i] = numBytesOld[i];
				bytePos   [whichPart][i] = bytePosOld[i];
				byteArrays[whichPart][i] = byteArraysOld[i];
			}
		}
	}
	
	/**
	 * Grows the selected chunk so that bk + numBytesAdded stays at most length - 1, which always
	 * leaves one spare byte. Example: capacity 1024, bk 1020 and writeLong need 1028 > 1023, so
	 * the size becomes 2048.
	 */
	private final void reallocateByteArray( int numBytesAdded ) {
		// Reallocate bytes if needed
		if ( bk + numBytesAdded > byteArrays[bi][bj].length - 1 ) {
			byte[] byteArraysOld = byteArrays[bi][bj]; 
			// Chunks read from a channel may be empty, so start from at least 1
			int newSize = Math.max( 2 * byteArraysOld.length, 1 );
			// Keeps doubling until a large write such as writeBytes fits.
			while ( bk + numBytesAdded > newSize - 1 ) {
				newSize *= 2;
			}
			byteArrays[bi][bj] = new byte[newSize];
			// Only the bnum valid bytes are copied, since bk never exceeds bnum.
			for ( int i = 0; i < bnum; i++ ) {
				byteArrays[bi][bj][i] = byteArraysOld[i];
			}
			byteArraysOld = null;
		}
	}
	
	/**
	 * Required by Android to rebuild messages from parcels. It delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DtnMessage> CREATOR
		= new Parcelable.Creator<DtnMessage>() {
			public DtnMessage createFromParcel(Parcel in) {
				return new DtnMessage( in );
			}

			public DtnMessage[] newArray(int size) {
				return new DtnMessage[size];
			}
		};

	/**
	 * Constructs an unmarshalled DtnMessage
	 * @param in Existing parcel to unmarshall
	 */
	private DtnMessage( Parcel in ) {
		// readFromParcel either fills every field or resets the object to empty and throws.
		readFromParcel( in );
	}
	
	/**
	 * The write order must match readFromParcel field for field. The array capacities go along so
	 * the receiver rebuilds the same capacities, and the files travel as URL strings, without
	 * their contents.
	 */
	public void writeToParcel( Parcel out, int flags ) {
		// saveState comes first so that numBytes and bytePos of the selected chunk are current for
		// both the log line and the parcel.
		saveState();
		Log.d( "DtnMiddleware", 
			     "Message: " + this.toString()
		);
		// magic
		out.writeString(magic);
		// numLayers
		out.writeInt(numLayers);
		// currentLayer
		out.writeInt(currentLayer);
		// maxLayers, startChunk, endChunk
		out.writeInt( startChunk[0].length ); // Just pass maxLayers (startChunk.length) to all rows
		// Only the numLayers live entries are written, even though the capacity above may be
		// larger.
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			for ( int j = 0; j < numLayers; j++ ) {
				out.writeInt(startChunk[i][j]);
				out.writeInt(endChunk  [i][j]);
			}
		}
		// numChunks, numBytes, bytePos
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			out.writeInt(numChunks[i]);
			out.writeInt(byteArrays[i].length);    // Chunk capacity of this part
			for ( int j = 0; j < numChunks[i]; j++ ) {
				out.writeInt(numBytes[i][j]);
				out.writeInt(bytePos [i][j]);
			}
		}
		// byteArrays
		for ( int i = 0; i < MAX_PARTS; i++ ) {
			for ( int j = 0; j < numChunks[i]; j++ ) {
				// The length is written first so the reader can allocate an array of exactly that
				// size, which readByteArray requires to match the written length.
				out.writeInt(numBytes[i][j]);
				out.writeByteArray( byteArrays[i][j], 0, numBytes[i][j] );
			}
		}
		// isInitialised, bi, bj, bk, bnum
		if ( !isInitialised ) {
			out.writeByte((byte)0x00);
		} else {
			out.writeByte((byte)0x01);
			out.writeInt(bi);
			out.writeInt(bj);
			out.writeInt(bk);
			out.writeInt(bnum);
		}
		// files
		out.writeInt( files.size() );
		for ( File file: files ) {
			try {
				// Only the path is sent as a file URL, so the receiving side must be able to reach
				// the same file.
				out.writeString(file.toURI().toURL().toString());
			} catch ( Exception e ) {
				throw new IllegalStateException( "Unable to write DtnMessage to parcel", e );
			}
		}
	}
	
	/**
	 * Reads fields in writeToParcel's order. Any exception, including a magic mismatch, resets the
	 * object to empty and becomes an IllegalStateException.
	 */
	public void readFromParcel( Parcel in ) {
		// magic
		try {
			String remoteMagic = null;
			try {
				remoteMagic = in.readString();
			} catch ( Exception e ) {
				throw new IllegalStateException( "You are using an old version of the DtnMessage class, please goto the website to update" );
			}
			// A missing string compares as unequal too, so it is rejected.
			if ( !magic.equals(remoteMagic) ) {
				throw new IllegalStateException( 
						  "Version of DtnMessage in Application's jar and Middleware's apk do not match, "
						+ "please goto the website to update" 
				);
			}
			// numLayers
			numLayers = in.readInt();
			// currentLayer
			currentLayer = in.readInt();
			// startChunk, endChunk
			int maxLayers = in.readInt();
			// Sized to the sender's capacity, while only numLayers entries are filled below.
			startChunk = new int[MAX_PARTS][maxLayers];
			endChunk   = new int[MAX_PARTS][maxLayers];
			for ( int i = 0; i < MAX_PARTS; i++ ) {
				for ( int j = 0; j < numLayers; j++ ) {
					startChunk[i][j] = in.readInt();
					endChunk  [i][j] = in.readInt();
				}
			}
			// numChunks, numBytes, bytePos
			numChunks = new int   [MAX_PARTS]    ;
			numBytes  = new int   [MAX_PARTS][]  ;
			bytePos   = new int   [MAX_PARTS][]  ;
			byteArrays= new byte  [MAX_PARTS][][];
			for ( int i = 0; i < MAX_PARTS; i++ ) {
				numChunks[i] = in.readInt();
				// The chunk capacity is restored from the sender, so reallocateChunks behaves as
				// it would have there.
				int maxChunks = in.readInt();
				numBytes[i] = new int[maxChunks];
				bytePos [i] = new int[maxChunks];
				byteArrays[i] = new byte[maxChunks][];
				for ( int j = 0; j < numChunks[i]; j++ ) {
					numBytes[i][j] = in.readInt();
					bytePos [i][j] = in.readInt();
				}
			}
			// byteArrays
			for ( int i = 0; i < MAX_PARTS; i++ ) {
				for ( int j = 0; j < numChunks[i]; j++ ) {
					int maxSize = in.readInt();
					// The array is exactly numBytes long, without the spare byte, so the first
					// write grows it through reallocateByteArray.
					byteArrays[i][j] = new byte[maxSize];
					in.readByteArray( byteArrays[i][j] );
				}
			}
			// isInitialised, bi, bj, bk, bnum
			byte flag = in.readByte();
			// Restoring bi, bj, bk and bnum keeps the sender's selected chunk and cursor, so reads
			// and writes can continue where they stopped.
			if ( flag == (byte)0x00 ) {
				isInitialised = false;
			} else {
				isInitialised = true;
				bi            =  in.readInt();
				bj            =  in.readInt();
				bk            =  in.readInt();
				bnum          =  in.readInt();
			}
			// files
			int numFiles = in.readInt();
			files = new LinkedList<File>();
			for (int i = 0; i < numFiles; i++) {
				String filePath = in.readString();
				// Reverses the file-to-URI-to-URL conversion used in writeToParcel.
				URL  fileURL    = new URL(filePath);
				URI  fileURI    = fileURL.toURI();
				File file       = new File(fileURI);
				files.add(file);
			}
			Log.d( "DtnMiddleware", 
					 "Message: " + this.toString()
			);
		} catch ( Exception e ) {
			initialiseEmpty();  // Reset to a consistent empty state
			throw new IllegalStateException( "DtnMessage Parcel is corrupted or is an incompatible version", e );
		}
	}
	
	/**
	 * The parcel holds no file descriptors, only values and path strings, so 0 is returned.
	 */
	public int describeContents() {
		return 0;
	}

////////////////////////////////////////////////////////////////////////////////
//
// Internal helpers
//
////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the backing byte array of the given chunk; bi, bj, bk, bnum are 
	 * left unaltered.
	 * @throws DtnMessageException If the layer or chunk index is out of bounds
	 */
	private byte[] getPartBytes( int whichPart, int layerIndex, int chunkIndex ) throws DtnMessageException {
		saveState();	// Sync numBytes/bytePos with the selected chunk
		if ( !(layerIndex >= 0 && layerIndex < numLayers) ) {
			throw new DtnMessageException( "Layer index out of bounds" );
		}
		// Try to get chunk at startChunk+chunkIndex in global chunk
		int absoluteIndex = startChunk[whichPart][layerIndex] + chunkIndex;
		if ( !(chunkIndex >= 0 && absoluteIndex <= endChunk[whichPart][layerIndex]) ) {
			throw new DtnMessageException( "Header/Data/Trailer index out of bounds" );
		}
		// The live backing array is returned, and it may be longer than the valid length given by
		// the *Length() methods.
		return byteArrays[whichPart][absoluteIndex];
	}
	
	/**
	 * Adds a new chunk backed by newByteArray to the specified part of the 
	 * current layer and selects it.<br/>
	 * isInitialised = TRUE after operation
	 * @param newByteArray Byte array to add
	 * @param length Number of valid bytes in the byte array
	 */
	private final void addPart( int whichPart, byte[] newByteArray, int length ) {
		// saveState comes first because the selection moves to the new chunk below.
		saveState();
		if ( newByteArray == null ) {
			throw new NullPointerException( "Byte array cannot be null" );
		}
		// The strict comparison requires at least one unused byte in the array, matching the spare
		// byte that reallocateByteArray keeps.
		if ( !(length >= 0 && length < newByteArray.length) ) {
			throw new IllegalArgumentException( "Length is invalid" );
		}
		// Makes room for one more chunk in this part before numChunks is incremented.
		reallocateChunks( whichPart );
		bi = whichPart;
		numChunks[bi]++;
		// The chunk is appended at the end of the part's arrays, which belongs to the current
		// layer because that layer is the last one. Example: headers 0..2 and layer 1 at start 3,
		// end 2 give bj 3 and end 3.
		bj = numChunks[bi] - 1;
		bytePos[bi][bj]=0; bk=0; 
		numBytes[bi][bj]=length; bnum=length;
		byteArrays[bi][bj] = newByteArray;

		// Extends the current layer's range to cover the chunk just appended.
		endChunk[bi][currentLayer]++;
		isInitialised = true;
	}
	
	/**
	 * Used internally to remove the last chunk of a part in the current layer;
	 * it decrements the counters and drops the chunk's byte array.<br/>
	 * isInitialised = FALSE after operation
	 * @param whichPart HEADER_PART, DATA_PART or TRAILER_PART
	 */
	private final void removePart( int whichPart ) {
		// The selection is always dropped, even when there is nothing to remove.
		saveState();
		isInitialised = false;
		bi = whichPart;
		// An empty range in this layer means no chunk of this part belongs to it, so nothing is
		// removed.
		if ( startChunk[bi][currentLayer] > endChunk[bi][currentLayer] ) {
			return;   // Nothing to remove in this layer
		}
		// Removes the part's last chunk overall, which is the current layer's last chunk because
		// it is the last layer.
		bj = --numChunks[bi];
		byteArrays[bi][bj] = null;
		endChunk[bi][currentLayer]--;
	}
	
	/**
	 * Used internally by switchTo*() methods to switch between header/data/trailer chunks.<br/>
	 * bi = whichPart, bj = absolute chunk index, bk = bytePos[bi][bj], bnum = numBytes[bi][bj],<br/>
	 * isInitialised = TRUE
	 * @param whichPart HEADER_PART, DATA_PART, TRAILER_PART
	 * @param chunkIndex Chunk index within the current layer
	 * @throws DtnMessageException If chunk not found
	 */
	private final void switchToPart( int whichPart, int chunkIndex ) throws DtnMessageException {
		saveState();
		isInitialised = false;
		bi = whichPart;
		// Try to get chunk at startChunk+chunkIndex in global chunk
		int absoluteIndex = startChunk[bi][currentLayer] + chunkIndex;
		// On failure isInitialised is already false, so the previous selection is gone after the
		// exception.
		if ( !(chunkIndex >= 0 && absoluteIndex <= endChunk[bi][currentLayer]) ) {
			switch ( whichPart ) {
			case HEADER_PART:
				throw new DtnMessageException( "No such header to switch to" );
			case DATA_PART:
				throw new DtnMessageException( "No such data chunk to switch to" );
			case TRAILER_PART:
				throw new DtnMessageException( "No such trailer to switch to" );
			}
		}
		bj = absoluteIndex;
		// Restores the chunk's saved cursor and length, so reading or writing resumes where it
		// stopped.
		bk = bytePos  [bi][bj];
		bnum= numBytes[bi][bj];
		isInitialised = true;
	}
	
	/**
	 * Returns 0 for a bad layer or chunk index instead of throwing, so 0 also stands for a missing
	 * chunk.
	 */
	private int partLength( int whichPart, int layerIndex, int chunkIndex ) {
		saveState();
		if ( !(layerIndex >= 0 && layerIndex < numLayers) ) {
			return 0;
		}
		int absoluteIndex = startChunk[whichPart][layerIndex] + chunkIndex;
		if ( !(chunkIndex >= 0 && absoluteIndex <= endChunk[whichPart][layerIndex]) ) {
			return 0;
		}
		return numBytes[whichPart][absoluteIndex];
	}
	
	@Override
	public String toString() {
		// saveState comes first so that the printed counts include the selected chunk's latest
		// length and cursor.
		saveState();
		StringBuilder sb = new StringBuilder();
		sb.append("{"); sb.append("[numChunks");
		for (int i = 0; i < MAX_PARTS; i++) {
			sb.append("["+i+"]="+numChunks[i]+",");
		}
		sb.append("]");
		sb.append(",[numBytes");
		for (int i = 0; i < MAX_PARTS; i++) {
			for (int j = 0; j < numChunks[i]; j++) {
				sb.append("["+i+"]["+j+"]="+numBytes[i][j]+",");
			}
		}
		sb.append("]");
		sb.append(",[bytePos");
		for (int i = 0; i < MAX_PARTS; i++) {
			for (int j = 0; j < numChunks[i]; j++) {
				sb.append("["+i+"]["+j+"]="+bytePos[i][j]+",");
			}
		}
		sb.append("]");
		// Shows the cached selection values, which are meaningful only while a chunk is selected.
		sb.append(",[bi="+bi+",bj="+bj+",bk="+bk+",bnum"+bnum+"]");
		sb.append("}");
		return sb.toString();
	}
	
}
