package com.ixsafen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class P31AudioRecorder
{
	static {
		// Loaded once when the class initializes; if the library is missing the class cannot be
		// used at all.
		System.loadLibrary( "mp3lame" );
	}
	
	
	public String lastError;
    
	/**
	 * INITIALIZING : recorder is initializing;
	 * READY : recorder has been initialized, recorder not yet started
	 * RECORDING : recording
	 * ERROR : reconstruction needed
	 * STOPPED: reset needed
	 * PAUSED : recording paused, incoming data is not written to file
	 */
	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED, PAUSED};
	
	// recorder used for uncompressed recording
	private AudioRecord     audioRecorder = null;
	
	// stores current amplitude (only in uncompressed mode)
	private int             cAmplitude= 0;
	
	// stores output file path
	private String          filePath = null;

    // recorder state; see State
    private State           state;
    
    // file writer (only in uncompressed mode)
    private RandomAccessFile randomAccessWriter;
    
    // number of channels, sample rate, audio source, audio format
    private short					nChannels;
    private int 				sRate;
    private int    				aSource;
    private int     			aFormat;
    
    // number of bytes of audio data written to file
    private int                     payloadSize;

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
	    public void onPeriodicNotification( AudioRecord recorder )
	    {
	    	// Notifications can still arrive after stop(); returning here avoids reading a stopped
	    	// recorder and writing to the closed file.
	    	if( P31AudioRecorder.this.getState() == P31AudioRecorder.State.STOPPED )
	    	{
	    		Log.i( "Prime31-AR", "got a position update but we are already stopped so ignoring" );
	    		return;
	    	}
	    	
			// The read happens even while paused so the hardware buffer keeps draining. Paused
			// audio is read and discarded.
			audioRecorder.read( buffer, 0, buffer.length ); // Fill buffer
			try
			{
				if( P31AudioRecorder.this.getState() != State.PAUSED )
				{
					randomAccessWriter.write( buffer ); // Write buffer to file
					payloadSize += buffer.length;
				}
				
				// 16-bit data is read two bytes per sample; otherwise each byte is one sample.
				if( bSamples == 16 )
				{
					for( int i=0; i<buffer.length / 2; i++ )
					{ // 16bit sample size
						short curSample = getShort( buffer[i*2], buffer[i*2+1] );
						// cAmplitude starts at 0, so negative samples never raise it. The value is
						// the largest positive sample, 0 to 32767 for 16-bit.
						if( curSample > cAmplitude )
							cAmplitude = curSample; // Check amplitude
					}
				}
				else
				{ // 8bit sample size
					for( int i=0; i<buffer.length; i++ )
					{
						if( buffer[i] > cAmplitude )
							cAmplitude = buffer[i]; // Check amplitude
					}
				}
			}
			catch( IOException e )
			{
				Log.e( "Prime31-AR", "Error occured in updateListener, recording is aborted: " + e.getMessage() );
			} 
		}
        public void onMarkerReached( AudioRecord recorder )
        {
        	// NOT USED
        }
    };

    
	// combine two little-endian bytes into a short
	private short getShort( byte argB1, byte argB2 )
	{
		// The low byte is masked to stop sign extension, while the high byte keeps its sign.
		// Example: 0x34, 0x12 gives 0x1234.
		return (short)(( argB2 << 8 ) | ( argB1 & 0xff ));
	}

	FileOutputStream mp3file = null;
	private String filePath_mp3 = null;
	private byte[] mp3buffer;
    private static final int[] sampleRates = {44100, 22050, 11025, 8000};
    
    /**
     *
     * Returns the state of the recorder in a State typed object.
     * Useful, as no exceptions are thrown.
     *
     * @return recorder state
     */
    public State getState()
    {
    	return state;
    }

    // the interval in which the recorded samples are output to the file
    // used only in uncompressed mode
    private static final int TIMER_INTERVAL = 120;

    // number of frames between position notifications
    private int framePeriod;

    // size of the AudioRecord buffer in bytes, sample size (8 or 16)
    private int bufferSize;
    private short bSamples;

    private byte[] buffer;
    private short[] _buffer;

   /**
    *
    * Recorder constructor.
    *
    * @param uncompressed
    *   Unused, recording is always uncompressed PCM written to a wave file
    *   
    * @param audioSource
    *   Identifier for a client-defined audio source (use MediaRecorder.AudioSource)
    *    
    * @param sampleRate
    *   Sample rate in Hz
    *   
    * @param channelConfig
    *   Describes the configuration of the audio channels (use AudioFormat.CHANNEL_IN_MONO and
    *   AudioFormat.CHANNEL_IN_STEREO)
    *   
    * @param format
    *   The format in which the audio data is represented (AudioFormat.ENCODING_PCM_16BIT for 16 bit samples, otherwise 8 bit)
    *
    */
    public P31AudioRecorder( boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int format)
    {
    	// check SD card
    	String status = Environment.getExternalStorageState();
    	// Only logged; the constructor continues and may fail later when the file is opened.
    	if( !status.equals( Environment.MEDIA_MOUNTED ) )
			Log.i( "Prime31-AR", "SD Card is not mounted.  It is " + status );

    	try
    	{
    		if( format == AudioFormat.ENCODING_PCM_16BIT )
    			bSamples = 16;
    		else
    			bSamples = 8;

    		if( channelConfig == AudioFormat.CHANNEL_IN_MONO )
    			nChannels = 1;
    		else
    			nChannels = 2;

    		aSource = audioSource;
    		sRate   = sampleRate;
    		aFormat = format;

    		// At 44100 Hz, 16-bit mono: framePeriod = 44100*120/1000 = 5292 frames, bufferSize =
    		// 5292*2*16*1/8 = 21168 bytes, room for two notification periods.
    		framePeriod = sampleRate * TIMER_INTERVAL / 1000;
    		bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
    		if( bufferSize < AudioRecord.getMinBufferSize( sampleRate, channelConfig, format ) )
    		{
    			// Check to make sure buffer size is not smaller than the smallest allowed one 
    			bufferSize = AudioRecord.getMinBufferSize( sampleRate, channelConfig, format );
    			// Set frame period and timer interval accordingly
    			framePeriod = bufferSize / ( 2 * bSamples * nChannels / 8 );
    			Log.w( "Prime31-AR", "Increasing buffer size to " + bufferSize );
    		}

    		audioRecorder = new AudioRecord( audioSource, sampleRate, channelConfig, format, bufferSize );
    		// A rejected configuration lands in the catch below, leaving state ERROR with
    		// lastError set.
    		if( audioRecorder.getState() != AudioRecord.STATE_INITIALIZED )
    			throw new Exception( "AudioRecord initialization failed" );
    		
    		audioRecorder.setRecordPositionUpdateListener( updateListener );
    		audioRecorder.setPositionNotificationPeriod( framePeriod );

    		cAmplitude = 0;
    		filePath = null;
    		state = State.INITIALIZING;
    	}
    	catch( Exception e )
    	{
    		if( e.getMessage() != null )
    		{
    			Log.e( "Prime31-AR", e.getMessage() );
    			lastError = e.getMessage();
    		}
    		else
    		{
    			Log.e( "Prime31-AR", "Unknown error occured while initializing recording" );
    			lastError = "Unknown error occured while initializing recording";
    		}
    		state = State.ERROR;
    	}
    }


    public static P31AudioRecorder getInstance()
    {
    	int i = 0;
    	P31AudioRecorder result;
    	// try each sample rate until a recorder initializes
    	do
    	{
    		result = new P31AudioRecorder( true, MediaRecorder.AudioSource.MIC, sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
    		i ++;
    	} while( ( i < sampleRates.length ) & ( result.getState() != P31AudioRecorder.State.INITIALIZING ) );
    	return result;
    }
    
    
    /**
     * 
     * Sets output file path, call directly after construction/reset.
     *
     * @param argPath output file path without extension
     *
     */
    public void setOutputFile( String argPath )
    {
    	// The .wav path is only accepted before prepare(), but the .mp3 path is overwritten on
    	// every call.
    	if (state == State.INITIALIZING)
    	{
    		filePath = argPath + ".wav";
    	}
    	filePath_mp3 = argPath + ".mp3";
    }

    /**
     *
     * Returns the largest amplitude sampled since the last call to this method.
     *
     * @return returns the largest amplitude since the last call, or 0 when not in recording state. 
     * 
     */
    public int getMaxAmplitude()
    {
    	// Reading resets the peak, so each call covers only the span since the previous one.
    	// PAUSED also returns 0.
    	if( state == State.RECORDING )
    	{
    		int result = cAmplitude;
    		cAmplitude = 0;
    		return result;
    	}
    	else
    	{
    		return 0;
    	}
    }


    /**
     *
     * Prepares the recorder for recording, in case the recorder is not in the INITIALIZING state and the file path was not set
     * the recorder is set to the ERROR state, which makes a reconstruction necessary.
     * In case uncompressed recording is toggled, the header of the wave file is written.
     * In case of an exception, the state is changed to ERROR
     *
     */
    public void prepare()
    {
    	try
    	{
    		if( state == State.INITIALIZING )
    		{
    			if( ( audioRecorder.getState() == AudioRecord.STATE_INITIALIZED ) & ( filePath != null ) )
    			{
    				// write file header
		    		randomAccessWriter = new RandomAccessFile( filePath, "rw" );
		    		randomAccessWriter.setLength( 0 ); // Set file length to 0, to prevent unexpected behavior in case the file already existed
		    		randomAccessWriter.writeBytes( "RIFF" );
		    		randomAccessWriter.writeInt( 0 ); // Final file size not known yet, write 0 
		    		randomAccessWriter.writeBytes( "WAVE" );
		    		randomAccessWriter.writeBytes( "fmt " );
		    		// RandomAccessFile writes big-endian, so each numeric field is byte-reversed
		    		// into little-endian order. The zero size placeholders read the same either
		    		// way.
		    		randomAccessWriter.writeInt( Integer.reverseBytes( 16 ) ); // Sub-chunk size, 16 for PCM
		    		randomAccessWriter.writeShort( Short.reverseBytes( (short) 1 ) ); // AudioFormat, 1 for PCM
		    		randomAccessWriter.writeShort( Short.reverseBytes( nChannels ) ); // Number of channels, 1 for mono, 2 for stereo
		    		randomAccessWriter.writeInt( Integer.reverseBytes( sRate ) ); // Sample rate
		    		// For 44100 Hz, 16-bit mono: 44100*16*1/8 = 88200 bytes per second.
		    		randomAccessWriter.writeInt( Integer.reverseBytes( sRate * bSamples * nChannels / 8 ) ); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
		    		randomAccessWriter.writeShort( Short.reverseBytes( (short) ( nChannels * bSamples / 8 ) ) ); // Block align, NumberOfChannels*BitsPerSample/8
		    		randomAccessWriter.writeShort( Short.reverseBytes( bSamples ) ); // Bits per sample
		    		randomAccessWriter.writeBytes( "data" );
		    		randomAccessWriter.writeInt( 0 ); // Data chunk size not known yet, write 0
		    		// One notification period of bytes, e.g. 5292 frames * 2 bytes * 1 channel =
		    		// 10584 at 44100 Hz mono, half of bufferSize.
		    		buffer = new byte[ framePeriod * bSamples / 8 * nChannels ];
		    		_buffer = new short[ buffer.length ];
		    		state = State.READY;
    			}
    			else
    			{
    				Log.e( "Prime31-AR", "prepare() method called on uninitialized recorder" );
    				lastError = "prepare() method called on uninitialized recorder";
    				state = State.ERROR;
    			}
    		}
    		else
    		{
    			// A wrong-state call releases the AudioRecord, so this object cannot be reused and
    			// a new one must be constructed.
    			release();
    			Log.e( "Prime31-AR", "prepare() method called on illegal state" );
    			lastError = "prepare() method called on illegal state: " + state;
    			state = State.ERROR;
    		}
    	}
    	catch( Exception e )
    	{
    		if( e.getMessage() != null )
    		{
    			Log.e( "Prime31-AR", e.getMessage() );
    			lastError = e.getMessage();
    		}
    		else
    		{
    			Log.e( "Prime31-AR", "Unknown error occured in prepare()" );
    			lastError = "Unknown error occured in prepare()";
    		}
    		state = State.ERROR;
    	}
    }
    

    /**
    *
    *
    * Releases the resources associated with this class, and removes the unnecessary files, when necessary
    *
    */
   public void release()
   {
	   // A running or paused recording is finalized rather than discarded, and a prepared but
	   // unstarted file is closed and deleted.
	   if (state == State.RECORDING || state == State.PAUSED)
	   {
		   stop();
	   }
	   else
	   {
		   if (state == State.READY)
		   {
			   try
			   {
				   randomAccessWriter.close(); // Remove prepared file
			   }
			   catch (IOException e)
			   {
				   Log.e("Prime31-AR", "I/O exception occured while closing output file");
			   }
			   (new File(filePath)).delete();
		   }
	   }

	   if (audioRecorder != null)
	   {
		   audioRecorder.release();
	   }
   }

   /**
   *
   *
   * Resets the recorder to the INITIALIZING state, as if it was just created.
   * In case the class was in RECORDING state, the recording is stopped.
   * In case of exceptions the class is set to the ERROR state.
   *
   */
   public void reset()
   {
	   try
	   {
		   // From ERROR nothing happens, and a new instance is needed.
		   if (state != State.ERROR)
		   {
			   release();
			   filePath = null; // Reset file path
			   cAmplitude = 0; // Reset amplitude
			   audioRecorder = new AudioRecord( aSource, sRate, nChannels + 1, aFormat, bufferSize );
			   audioRecorder.setRecordPositionUpdateListener( updateListener );
			   audioRecorder.setPositionNotificationPeriod( framePeriod );
			   state = State.INITIALIZING;
		   }
	   }
	   catch( Exception e )
	   {
		   Log.e( "Prime31-AR", e.getMessage() );
		   lastError = e.getMessage();
		   state = State.ERROR;
	   }
   }

   /**
   *
   *
   * Starts the recording, and sets the state to RECORDING.
   * Call after prepare().
   *
   */
   public void start()
   {
	   if( state == State.READY )
	   {
		   // Zeroed here because stop() writes it into both header sizes.
		   payloadSize = 0;
		   audioRecorder.startRecording();
		   Log.v( "lame", "bufferSize:" + bufferSize );
		   // The recorder's own rate as both encoder rates, with one channel.
		   SimpleLame.init( sRate, 1, sRate, 32 );
		   // Discards whatever the hardware already buffered before state becomes RECORDING.
		   audioRecorder.read( buffer, 0, buffer.length ); // read the existing data in audio hardware, but don't do anything
		   
		   state = State.RECORDING;
	   }
	   else
	   {
		   Log.e( "Prime31-AR", "start() called on illegal state" );
		   lastError = "start() called on illegal state";
		   state = State.ERROR;
	   }
   }

   /**
   *
   *
   * Stops the recording, and sets the state to STOPPED.
   * In case of further usage, a reset is needed.
   * Also finalizes the wave file in case of uncompressed recording.
   *
   */
   public void stop()
   {
	   // A PAUSED recorder is stopped the same way.
	   if( state == State.RECORDING || state == State.PAUSED )
	   {
			audioRecorder.stop();

		   try
		   {
			   // Offset 4 holds file length minus 8: a 44-byte header plus payload minus 8 gives
			   // 36 + payload. Offset 40 holds the data size alone.
			   randomAccessWriter.seek( 4 ); // Write size to RIFF header
			   randomAccessWriter.writeInt( Integer.reverseBytes( 36 + payloadSize ) );
			   randomAccessWriter.seek( 40 ); // Write size to Subchunk2Size field
			   randomAccessWriter.writeInt( Integer.reverseBytes( payloadSize ) );
			   randomAccessWriter.close();
			   state = State.STOPPED;
		   }
		   catch( IOException e )
		   {
			   Log.e( "Prime31-AR", "I/O exception occured while closing output file" );
			   lastError = "I/O exception occured while closing output file";
			   state = State.ERROR;
		   }
	   }
	   else
	   {
		   Log.e( "Prime31-AR", "stop() called on illegal state" );
		   lastError = "stop() called on illegal state";
		   state = State.ERROR;
	   }
   }
   
   public void pause( boolean shouldPause )
   {
	   // Any other combination is ignored without touching lastError or moving to ERROR.
	   if( state == State.PAUSED && !shouldPause )
	   {
		   state = State.RECORDING;
	   }
	   else if( state == State.RECORDING && shouldPause )
	   {
		   state =  State.PAUSED;
	   }
   }
   

	/**
	 * encodes the recorded wave file to mp3 using lame
	 */
	public void encode() {
		Log.v("lame", "encode to " + filePath_mp3);
		try {
			mp3file = new FileOutputStream( filePath_mp3 );
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{
			Log.v("lame", "open src:" + filePath);
			File srcFile = new File( filePath );
			// The whole .wav is loaded into memory. Each byte pair after the 44-byte header becomes
			// one little-endian sample, and an odd trailing byte is dropped.
			byte[] buf = read( srcFile );
			short[] format = new short[( buf.length - 44 ) / 2];
			for( int i = 0; i < format.length; i++ )
			{
				format[i] = (short)( ( buf[44+i*2] & 0xff ) | ( buf[44+i*2+1] << 8) );
			}
		
			// Sized 7200 + 1.25 * input bytes, e.g. 44100 samples give 7200 + 88200*1.25 = 117450
			// bytes.
			mp3buffer = new byte[(int) (7200 + (format.length * 2 * 1.25))];
			// The same array is passed for both channels.
			int bytesEncoded = SimpleLame.encode(format, format, format.length, mp3buffer);
			if (bytesEncoded != 0) {
				try {
				mp3file.write( mp3buffer, 0, bytesEncoded );
				} catch (IOException e1) {
					Log.v("Prime31-AR", "error writing mp3 encode to file");
				}
			}
			// flush returns the encoder's remaining bytes, which must be written before closing.
			bytesEncoded = SimpleLame.flush(mp3buffer);

			if (bytesEncoded != 0) {
				try {
					mp3file.write(mp3buffer, 0, bytesEncoded);
				} catch (IOException e) {
					Log.d("Prime31-AR", "MP3 flush error");
				}
			}
			try {
				mp3file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

	} catch(Exception e){
		System.err.println(e);
	}
		Log.v("lame", "convert - done");
	}

	public byte[] read( File aInputFileStream ) throws IOException
	{
	    byte[] buf = new byte[4096];
	    ByteArrayOutputStream ous = null;
	    InputStream ios = null;
	    try {
	        ous = new ByteArrayOutputStream();
	        ios = new FileInputStream( aInputFileStream );

	        int read = 0;
	        while( ( read = ios.read( buf ) ) != -1 )
	        {
	            ous.write( buf, 0, read );
	        }
	    }
	    finally {
	        if ( ous != null )
	        {
	            try {
	                ous.close();
	            } catch ( IOException e) {
	            }
	        }
	        if ( ios != null )
	        {
	            try {
	                ios.close();
	            } catch ( IOException e) {
	            }
	        }
	    }
	    // ous is non-null here whenever no exception escaped, since it is assigned before the file
	    // is opened.
	    return ous.toByteArray();
	}
    
}
