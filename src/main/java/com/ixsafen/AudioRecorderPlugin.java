/*
 * Drives a WAV recorder from Unity and reports results back to a Unity object named
 * AudioRecorderAndroidManager. The constructor resolves the UnityPlayer activity field and the
 * UnitySendMessage method once by reflection. Later calls post their work to that activity's UI
 * thread and check the recorder's state before each step. A single shared recorder moves through
 * start, optional pause and unpause, and stop, where it is released and cleared.
 */
package com.ixsafen;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge between Unity and the audio recorder. Locates the UnityPlayer at runtime via reflection
 * and reports recording results back through UnitySendMessage.
 */
public class AudioRecorderPlugin
{
	/**
	 * Created lazily by instance(); the plugin's methods share one recorder through it.
	 */
	private static AudioRecorderPlugin _instance = null;

	private P31AudioRecorder _extRecorder;
	private String _filename;

	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField = null;
	private Method _unitySendMessageMethod = null;

	/**
	 * Fallback returned by getActivity only when the reflected field was not found or reading it
	 * threw.
	 */
	public Activity _activity;
	
	/**
	 * The lookups run in order, so the first failure leaves every later handle null. For example,
	 * a missing UnityPlayer class leaves both the field and the method null, so messages only go
	 * to the log.
	 */
	public AudioRecorderPlugin()
	{
		// grab a reference to the UnityPlayer activity at runtime
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}

	public static AudioRecorderPlugin instance()
	{
		if( _instance == null )
			_instance = new AudioRecorderPlugin();
		return _instance;
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is read as a static field, so the object argument is ignored. A
				// null value is returned as is, without using _activity.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	private void UnitySendMessage( String go, String m, String p )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// A null receiver is passed because UnitySendMessage is invoked as a static
				// method.
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without the method, the message that would have gone to Unity is logged.
			Log.i( "Prime31", "UnitySendMessage: " + go + ", " + m + ", " + p );
		}
	}

	/**
	 * Starts recording audio.
	 * 
	 * @param filename filename of the recording (minus extension)
	 */
	public void startRecording( final String filename )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					// The filename has no extension; setOutputFile later adds .wav for the
					// recording and .mp3 for convert.
					_filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
					
					// A recorder still held from an earlier start is finished and let go first.
					if( _extRecorder != null )
						_extRecorder.release();
					// getInstance tries 44100, 22050, 11025 and 8000 Hz in turn and keeps the
					// first recorder that reaches INITIALIZING.
					_extRecorder = P31AudioRecorder.getInstance();
					if( _extRecorder.getState() != P31AudioRecorder.State.INITIALIZING )
						UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
					else
					{
						// Must come before prepare, which fails into ERROR while the file path is
						// still null.
						_extRecorder.setOutputFile( _filename );
						_extRecorder.prepare();
						if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
							UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
						else
						{
							// start only works from READY, which prepare sets after writing the
							// WAV header.
							_extRecorder.start();
							if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
								UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", _extRecorder.lastError );
						}
					}
				}
				catch( Exception e )
				{
					UnitySendMessage( "AudioRecorderAndroidManager", "startRecordingFailed", e.getMessage() );
				}
			}
		});
	}

	
	/**
	 * Stops a recording started via startRecording.
	 */
	public void stopRecording()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Acts while RECORDING or PAUSED. After stopping, the recorder is released and
					// dropped so the next startRecording builds a fresh one.
					if( _extRecorder != null && ( _extRecorder.getState() == P31AudioRecorder.State.RECORDING
							|| _extRecorder.getState() == P31AudioRecorder.State.PAUSED ) )
					{
						// stop patches the two size fields in the WAV header, so the file is
						// complete before Unity is told.
						_extRecorder.stop();
						if( _extRecorder.getState() == P31AudioRecorder.State.ERROR )
							UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFailed", _extRecorder.lastError );
						else
							UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFinished", _filename );
						
						// After a stop the recorder is STOPPED, so release only frees the
						// AudioRecord and keeps the file.
						_extRecorder.release();
						_extRecorder = null;
					}
				}
				catch( Exception e )
				{
					UnitySendMessage( "AudioRecorderAndroidManager", "stopRecordingFailed", e.getMessage() );
				}
			}
		});
	}
	
	
	/**
	 * Pauses a recording started via startRecording.
	 */
	public void pause()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Pausing only changes the state; audio is still read, but the writer skips it
					// while PAUSED.
					if( _extRecorder != null && _extRecorder.getState() == P31AudioRecorder.State.RECORDING )
						_extRecorder.pause( true );
				}
				catch( Exception e )
				{}
			}
		});
	}

	
	/**
	 * Resumes a recording paused via pause.
	 */
	public void unPause()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					if( _extRecorder != null && _extRecorder.getState() == P31AudioRecorder.State.PAUSED )
						_extRecorder.pause( false );
				}
				catch( Exception e )
				{}
			}
		});
	}

	
	/**
	 * grabs the external recorder's max amplitude
	 */
	public int getMaxAmplitude()
	{
		try
		{
			// The recorder's getMaxAmplitude clears its peak, so each call gives the peak since
			// the previous call. It returns 0 when idle and -1 if it throws.
			return _extRecorder != null && _extRecorder.getState() == P31AudioRecorder.State.RECORDING ? _extRecorder.getMaxAmplitude() : 0;
		}
		catch( Exception e )
		{}

		return -1;
	}
	
	public void convert()
	{
		// Loads the whole .wav into memory and writes an .mp3 next to it using the output path set
		// at startRecording.
		_extRecorder.encode();
	}
}
