/*
 * Holds a tracker's address and a socket that is opened on first use and can be closed and opened
 * again.
 */
package cn.com.mineza.fssdk.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;

public class TrackerServer
{
	protected Socket sock;
	protected InetSocketAddress inetSockAddr;
	public TrackerServer(Socket sock, InetSocketAddress inetSockAddr)
	{
		this.sock = sock;
		this.inetSockAddr = inetSockAddr;
	}

	/**
	 * Opens the socket through ClientGlobal only when none is held, so after close() the next call
	 * reconnects.
	 */
	public Socket getSocket() throws IOException
	{
		//the connection is lazy connected
		if (this.sock == null)
		{
			this.sock = ClientGlobal.getSocket(this.inetSockAddr);
		}
		return this.sock;
	}

	public InetSocketAddress getInetSocketAddress()
	{
		return this.inetSockAddr;
	}

	/**
	 * Uses sock directly, so getSocket must run first when the constructor was given a null
	 * socket.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return this.sock.getOutputStream();
	}

	public InputStream getInputStream() throws IOException
	{
		return this.sock.getInputStream();
	}

	public void close() throws IOException
	{
		if (this.sock == null)
		{
			return;
		}

		try
		{
			ProtoCommon.closeSocket(this.sock);
		}
		finally
		{
			// Cleared in finally so the object counts as closed even when closeSocket throws.
			this.sock = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.close();
	}
}
