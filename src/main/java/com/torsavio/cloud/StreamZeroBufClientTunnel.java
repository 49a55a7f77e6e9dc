package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Connects over TCP to the given host and port, cuts the incoming byte stream at 00 00 00 01 start
 * codes, and hands each complete unit to the video callback on channel 0.
 */
public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel {
	private Activity _Parent = null;
	private Socket _Client = null;
	private int _TimeOut = 30000;
	private String _ServerName = "video-host.example";
	private int _ServerPort = 31002;
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	// Commands are written one at a time, in the order they were sent; the thread ends when idle.
	private final ExecutorService _Sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Only stores the target. No connection is made until Start is called.
	 */
	public StreamZeroBufClientTunnel(Activity oParent, String sSeveName,
			int oServerPort) {
		try {
			_Parent = oParent;
			_ServerName = sSeveName;
			_ServerPort = oServerPort;
			Tools.Log.Print(2,
					"Set Server TCP Host : " + _ServerName + " / "
							+ _ServerPort);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Before Start, _Client is null, so the exception is logged and false is returned.
	 */
	public boolean IsAlive() {
		try {
			return this._Client.isConnected();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}

	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback oCallback) {
		this._VideoCallback = oCallback;
		Tools.Log.Print(2, "BindVideoCallback Success");
		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback oCallback) {
		return true;
	}

	@Override
	public void CloseTCPService() {

	}

	public boolean SendCommand(int ch, String cmd) {
		try {
			return SendCommand(ch, cmd.getBytes("UTF-8"));
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}

	/**
	 * The write runs on the sender thread. True means only that it was queued, and write
	 * failures are only logged.
	 */
	public boolean SendCommand(final int ch, final byte[] cmd) {
		try {
			if (this._Client != null && this._Client.isConnected()) {
				_Sender.execute(new Runnable() {
					@Override
					public void run() {
						try {
							OutputStream os = StreamZeroBufClientTunnel.this._Client
									.getOutputStream();
							os.write(cmd);
							os.flush();
						} catch (Exception ex1) {
							Tools.ExceptionMsgPrintOut(ex1, new Object() {
							}.getClass());
						}
					}
				});

				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}

	public Object GetBindingObject() {
		return null;
	}

	public boolean Start() {
		try {
			// A new socket is created only after Stop has cleared _Client.
			if (this._Client == null) {
				this._Client = new Socket();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							_Client.connect(new InetSocketAddress(
											StreamZeroBufClientTunnel.this._ServerName,
											StreamZeroBufClientTunnel.this._ServerPort));
							_Client.setReceiveBufferSize(32 * 1024);
							_Client.setTcpNoDelay(true);
							_Client.setPerformancePreferences(1000, 15,
											256 * 2048);
							_Client.setTrafficClass(16);

							// Chunk matches the 32 KiB receive buffer. CRecBuf and HeadByteBuffer
							// hold 256 * 2048 = 524288 bytes, so one unit must fit in 512 KiB, or
							// put throws and the receive loop ends.
							byte[] Chunk = new byte[32 * 1024];
							byte[] CRecBuf = new byte[256 * 2048];
							ByteBuffer HeadByteBuffer = ByteBuffer
									.allocate(CRecBuf.length);

							int recBufLen = 0;
							InputStream Recv = _Client.getInputStream();
							Tools.Log.Print(
									2,
									"Local TCP Host : "
											+ Tools.GetLocalIPv4Address()
											+ " / "
											+ _Client.getPort());
							while (true) {
								try {
									recBufLen = Recv.read(Chunk);
								} catch (Exception ex1) {
									recBufLen = -1;
								}
								// A read error or end of stream (Stop closes the socket) ends
								// the loop; an empty read waits 1 ms and reads again.
								if (recBufLen < 0)
									break;
								if (recBufLen <= 0) {
									Thread.sleep(1L);
									continue;
								}

								// Each 00 00 00 01 start code in the chunk, in turn, ends the
								// unit being assembled; from is the first byte not yet buffered.
								for (int from = 0, index = -1; from < recBufLen; from = index) {
									int next = index + 1;
									index = recBufLen;
									// Stops at the next match. When none is found, index stays
									// recBufLen.
									for (int i = next; i <= recBufLen - 4
											&& index == recBufLen; i++) {
										if ((Chunk[i] == 0) && (Chunk[i + 1] == 0)
												&& (Chunk[i + 2] == 0)
												&& (Chunk[i + 3] == 1)) {
											index = i;
										}
									}

									// Bytes before the start code finish the unit already being
									// assembled. With no further start code, this appends the rest of
									// the chunk.
									if (index > from) {
										HeadByteBuffer.put(Chunk, from, index - from);
									}
									// A unit is emitted only when the next start code arrives. For
									// example, if the chunk is AA BB 00 00 00 01 CC, AA BB close the
									// buffered unit, it is sent, and the buffer restarts with 00 00 00
									// 01 CC.
									if ((HeadByteBuffer.position() > 0)
											&& (index != recBufLen)) {
										int s = HeadByteBuffer.position();

										HeadByteBuffer.flip();
										HeadByteBuffer.get(CRecBuf, 0, s);
										// Bytes received before the first start code do not begin with
										// one, so they are dropped here.
										if ((CRecBuf[0] == 0) && (CRecBuf[1] == 0)
												&& (CRecBuf[2] == 0)
												&& (CRecBuf[3] == 1)) {
											// CRecBuf is shared. The callback may use only its first s
											// bytes, and only until the next unit overwrites them.
											dataReceived(0, CRecBuf, s);
										}

										HeadByteBuffer.clear();
									}
								}
							}
						} catch (Exception ex1) {
							ex1.printStackTrace();
							Tools.ExceptionMsgPrintOut(ex1, new Object() {
							}.getClass());
						}
					}
				}).start();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
			return false;
		}
		return true;
	}

	public void dataReceived(int ChannelId, byte[] buf, int recBufLen) {
		try {
			OnData(ChannelId, 0, buf, recBufLen, 0L);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	public void statusChanged(int svrMode) {
		if (this._VideoCallback != null)
			this._VideoCallback.OnError(0, svrMode, "");
	}

	private void OnData(int Channel, int MediaSet, Object RawData, int RSize,
			long RawOffset) {
		try {
			if ((this._VideoCallback == null) || (RSize <= 0))
				return;
			this._VideoCallback.OnRawData(Channel, MediaSet, RawData, RSize,
					RawOffset);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private void OnError(int ErrorCode, String ErrorMsg) {
		try {
			if (this._VideoCallback == null)
				return;
			this._VideoCallback.OnError(0, ErrorCode, ErrorMsg);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Clearing _Client lets a later Start open a new connection.
	 */
	public boolean Stop() {
		try {
			if (this._Client != null)
				this._Client.close();
			this._Client = null;
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}
}
