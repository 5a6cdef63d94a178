/*
 * Keeps a TCP connection to a server on an AsyncTask background thread, reads framed messages and
 * hands each to a ProtocolHandler through publishProgress and onProgressUpdate. Connection changes
 * travel the same path as negative service ids, which onProgressUpdate turns into the matching
 * callbacks while updating m_isConnected. After a read failure it reconnects, retrying each second
 * until Close sets m_stopFlag. Send writes the same frame format from the caller's thread.
 */
package com.evdarix.tq;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

public class ClientSocket extends AsyncTask< Void, NetworkMessage, Boolean >
{
	public interface ProtocolHandler
	{
		boolean OnMessageReceived( int id, byte[] data );
		void OnConnected();
		void OnDisconnected();
		void OnConnectFailed();
	}

    // This class connects to the server over a socket.
	// The class listens to messages from the server by receiving them in a loop.
	// A message will contain a "service id" and a message data.
	// We only have to publish the data to the observer, it is interested in these messages.
	private ProtocolHandler m_protocolHandler;

	private Socket			m_socket;

	private String			m_serverIp;
	private int				m_serverPort;

	/**
	 * Set by Close on another thread and polled by the background loop, hence volatile.
	 */
	private volatile boolean	m_stopFlag;
	
	private InputStream		m_iStream;
	private OutputStream	m_oStream;
	
	// Internal service ids used to report connection state changes.
	private final int		CONNECTED_MSG_ID	= -1;
	private final int		DISCONNECTED_MSG_ID	= -2;
	private final int		CONNECT_FAILED_MSG_ID = -3;
	
	private final int		SIGNATURE_START = 16018;
	private final int		SIGNATURE_END = 16108;
	
	private boolean			m_isConnected = false;
	
	ClientSocket( String serverIp, int serverPort, ProtocolHandler protocolHandler )
	{
		m_serverIp = serverIp;
		m_serverPort = serverPort;
		m_protocolHandler = protocolHandler;
	}
	
	// Disconnect the connection.
	public void Close()
	{
		// The stop flag is raised before closing so the resulting read failure ends the loop
		// instead of starting a reconnect; shutdownInput unblocks a pending read and cancel(true)
		// interrupts a retry sleep.
		m_stopFlag = true;
		try
		{
			m_isConnected = false;
			if(null != m_socket)
			{
				m_socket.shutdownInput();
				m_socket.close();
			}
		}
		catch( IOException e )
		{
		    e.printStackTrace();		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			cancel( true );
		}
	}

	public boolean IsConnected()
	{
		return m_isConnected;
	}
	
	/**
	 * A read may return fewer bytes than asked, so it loops until all length bytes arrive; end of
	 * stream or an IOException gives false.
	 */
	protected Boolean readFromSocket(byte[] buffer, int length, InputStream iStream)
	{
		int offset = 0;
		int readed;
		while(0 < length)
		{
			try
			{				
				readed =  iStream.read(buffer, offset, length);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			if(-1 == readed)
			{
				return false;
			}
			offset += readed;
			length -= readed;
		}
		return true;
	}

	/**
	 * Reads at most 8192 bytes at a time, so 20000 bytes arrive as 8192, 8192 and 3616. A length
	 * of 0 gives an empty array, not null.
	 */
	private byte[] readMessageData(int length, InputStream iStream)
	{
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		while(0 < length)
		{
			int count = Math.min(length, chunk.length);
			if(!readFromSocket(chunk, count, iStream))
			{
				return null;
			}
			out.write(chunk, 0, count);
			length -= count;
		}
		return out.toByteArray();
	}

	@Override
	protected Boolean doInBackground( Void... params )
	{	    
		m_stopFlag = false;
		boolean result = false;	
		while( !m_stopFlag )
		{
			if( connect() )
			{
				try
				{
					publishProgress( new NetworkMessage(CONNECTED_MSG_ID, null) );
					while( !m_stopFlag )
					{
						boolean needToReconnect = false;
						// Each message starts with a 6 byte little-endian header:
						// bytes 0-3: size of the rest of the message (service id + data),
						// bytes 4-5: service id.
						// The remaining size - 2 bytes are the message data.
						//
						// Read message header from network
						byte[] sizeBuffer = new byte[6];
						
						boolean isOk = readFromSocket(sizeBuffer,6,m_iStream);

						if( isOk )
						{
							// Header bytes 0A 00 00 00 05 00 give size 10 and service id 5,
							// leaving 8 data bytes. Ids are 0 to 65535, so they never clash with
							// the negative internal ids.
							int size = (sizeBuffer[0] & 0xFF) + ((sizeBuffer[1] & 0xFF ) << 8) +
										((sizeBuffer[2] & 0xFF) << 16) + ((sizeBuffer[3] & 0xFF ) << 24);
							int serviceId = (sizeBuffer[4] & 0xFF) + ((sizeBuffer[5] & 0xFF ) << 8);

							// A size below 2, including one made negative by its top bit, cannot
							// hold the service id and is handled like a read failure.
							byte[] data = (2 <= size) ? readMessageData(size - 2, m_iStream) : null;
						
							if(null != data)
							{
								publishProgress( new NetworkMessage(serviceId, data) );
							}
							else
							{
								needToReconnect = true;
							}
						}
						else
						{
							needToReconnect = true;
						}

						if(needToReconnect &&  !m_stopFlag)
						{
							publishProgress( new NetworkMessage(DISCONNECTED_MSG_ID, null) );
							if(!connect())
							{
								publishProgress( new NetworkMessage(CONNECT_FAILED_MSG_ID, null) );
								Thread.sleep(1000);
								continue;
							}
							else
							{
								publishProgress( new NetworkMessage(CONNECTED_MSG_ID, null) );
							}
						}
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
					// An exception, including an interrupted sleep, ends this connection and makes
					// the task's result true.
					result = true;
				}
				finally
				{
					try
					{
						m_iStream.close();
						m_oStream.close();
						m_socket.close();
					}
					catch( IOException e )
					{
					    e.printStackTrace();		    
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				publishProgress( new NetworkMessage(CONNECT_FAILED_MSG_ID, null) );
			}
			
			// Unless stopped, reports the disconnect and waits one second before the outer loop
			// connects again.
			if( !m_stopFlag )
			{
				publishProgress( new NetworkMessage(DISCONNECTED_MSG_ID, null) );
				try
				{
					Thread.sleep(1000);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate( NetworkMessage... values )
	{
		// Runs on the UI thread; each publishProgress call carries one message.
		if( CONNECTED_MSG_ID == values[0].getServiceId() )
		{
			m_isConnected = true;
			m_protocolHandler.OnConnected();
		}
		else if( DISCONNECTED_MSG_ID == values[0].getServiceId() )
		{
			m_isConnected = false;
			m_protocolHandler.OnDisconnected();
		}
		else if(CONNECT_FAILED_MSG_ID == values[0].getServiceId())
		{
			m_isConnected = false;
			m_protocolHandler.OnConnectFailed();
		}
		else
		{
			m_protocolHandler.OnMessageReceived( values[0].getServiceId(), values[0].getData() );
		}
	}
	
	protected boolean connect()
	{
		boolean retVal = false;
		if( null != m_socket && m_socket.isConnected() )
		{
			disconnect();
		}
		
		InetAddress serverAddr = null;
		try
		{
			serverAddr = InetAddress.getByName( m_serverIp );
		}
		catch( UnknownHostException e1 )
		{
			e1.printStackTrace();
			return retVal;
		}

		try
		{
			m_socket = new Socket();
		    SocketAddress sock = new InetSocketAddress(serverAddr,m_serverPort);
		    // Connection attempts time out after 1000 ms.
		    m_socket.connect(sock, 1000);
			m_iStream = m_socket.getInputStream();
			m_oStream = m_socket.getOutputStream();
			retVal = true;
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		

		return retVal;
	}
	
	protected boolean disconnect()
	{
		boolean retVal = false;
		
		try
		{
			m_socket.close();
			retVal = true;
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		
		return retVal;
	}

	// Send message with service id.
	public boolean Send(int serviceId, AbstractOutputWriter msg )
	{
		boolean isOk = false;
		try
		{
			if(null != m_socket && m_socket.isConnected())
			{	
				try
				{
				    byte[] buffer = msg.toByteArray();
				    // Frames the payload as incoming messages are framed: a 10-byte payload goes
				    // out as 16 bytes with 12 in the length field, and only the low 16 bits of the
				    // service id are sent.
				    ByteBuffer b = ByteBuffer.allocate(buffer.length + 6);
				    b.order(ByteOrder.LITTLE_ENDIAN);
					b.putInt(buffer.length + 2);
					b.putShort((short) serviceId);
					b.put(buffer);
					m_oStream.write(b.array());
					isOk = true;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch( Exception e )
		{
		}
		try
		{
			// After a failed write the input is shut down so the background read fails and its
			// reconnect path runs.
			if(!isOk && null != m_iStream)
			{
				m_socket.shutdownInput();
				m_iStream.close();
			}
		}
		catch( IOException e )
		{
		    e.printStackTrace();		    
		}
	
		return isOk;
	}
}
