/*
 * Talks to one device over a TCP connection to a relay server. Connect starts a receive thread,
 * which logs in with the UID and password and then reads framed messages until the socket fails.
 * OnMessage routes each message: video and audio go to the bound callbacks, replies to list,
 * delete and playback requests go to a queue read by Request, login results set the status, and
 * every other type goes to the command callback. Started streams and audio channels are kept in
 * sets so that each new login reopens them. All outgoing messages share one DataOutputStream
 * locked per message, and a separate thread sends microphone audio while talking is on.
 */
package com.torsavio.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 经 P2P 服务器到一台设备 (UID + 密码) 的通道.
 * 每条消息: int 类型, int 通道, int 长度, 数据. 类型 100 以上为设备命令 (IOCTRL), 回复给 ICommandCallback.
 * 服务器地址取自偏好设置 "p2p_server" (host:port).
 */
public class P2PTunnel extends AbstractObject.ITunnel {
	public static final String PREF_SERVER = "p2p_server";
	public static final String DEFAULT_SERVER = "localhost:16800";
	/**
	 * Message types on the wire; 20 carries video and 21 audio from the device, and the others are
	 * sent by this class or answer its requests.
	 */
	public static final int MSG_LOGIN = 1, MSG_START = 2, MSG_STOP = 3, MSG_AUDIO = 4, MSG_TALK = 5, MSG_TALK_DATA = 6, MSG_PTZ = 7;
	public static final int MSG_EVENT_LIST = 8, MSG_DELETE = 9, MSG_PLAYBACK = 10, MSG_PLAYBACK_STOP = 11, MSG_VIDEO = 20, MSG_AUDIO_DATA = 21;
	/**
	 * STATUS_OFFLINE is set when the current socket's receive loop ends, unless the login was
	 * refused.
	 */
	public static final int STATUS_CONNECTING = 0, STATUS_CONNECTED = 1, STATUS_WRONG_PASSWORD = 2, STATUS_OFFLINE = 3;
	public static final int AUDIO_SAMPLE_RATE = 8000;

	private final Context _Context;
	private final String _UID, _Password;
	private Socket _Socket = null;
	private DataOutputStream _Out = null;
	private volatile int _Status = STATUS_CONNECTING;
	/**
	 * Channels to reopen after login (_Streams, _AudioChannels) and channels playing a recording;
	 * a video frame is passed on only if its channel is in _Streams or _Playbacks.
	 */
	private final Set<Integer> _Streams = ConcurrentHashMap.newKeySet(), _AudioChannels = ConcurrentHashMap.newKeySet(), _Playbacks = ConcurrentHashMap.newKeySet();
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	private AbstractObject.IAudioDataCallback _AudioCallback = null;
	private ICommandCallback _CommandCallback = null;
	/**
	 * Command replies are dropped unless StartAllCommandCallback has turned this on and a callback
	 * is set.
	 */
	private boolean _IsCommandCallbackOn = false;
	/**
	 * Replies to MSG_EVENT_LIST, MSG_DELETE and MSG_PLAYBACK carry nothing that matches them to a
	 * request, so Request clears this queue and holds _RequestLock to run one request at a time.
	 */
	private final LinkedBlockingQueue<byte[]> _Replies = new LinkedBlockingQueue<>();
	private final Object _RequestLock = new Object();
	private Thread _TalkThread = null;
	// 设置
	private boolean _IsAudio = true, _AVSync = false;
	private int _FPSCalcInterval = 1000;
	// 统计
	private final Map<Integer, Integer> _LastSeq = new HashMap<>();
	private long _StatStart = 0;
	/**
	 * Counters for the current window; OnVideoStat turns them into per-second rates and then
	 * resets them.
	 */
	private int _StatFrames = 0, _StatLost = 0, _StatBytes = 0;
	private int _FPS = 0, _FailFPS = 0, _BPS = 0, _OnLineUserCount = 0;

	/**
	 * 设备命令的回复 (每个回复都到 OnData)
	 */
	public static abstract class ICommandCallback {
		public abstract void OnData(int cmd, int ch, byte[] data);
	}

	/**
	 * A null password is sent as an empty one, and connecting starts at once on a background
	 * thread.
	 */
	public P2PTunnel(Context context, String uid, String password) {
		_Context = context;
		_UID = uid;
		_Password = password == null ? "" : password;
		Connect();
	}

	/** 通道以 Java 实现, 没有要等待加载的库 */
	public static boolean WaitForP2PLibReady(int timeout_ms) {
		return true;
	}

	/**
	 * (重新)连接; 已开启的串流与音频在登录后重新开启
	 */
	public synchronized void Connect() {
		// Closing the old socket ends its receive thread. The new socket is stored before its
		// thread starts, so that thread can check whether it is still the current one.
		CloseSocket();
		_Status = STATUS_CONNECTING;
		final Socket socket = new Socket();
		_Socket = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Receive(socket);
			}
		}, "P2PTunnel-" + _UID).start();
	}

	private void Receive(Socket socket) {
		try {
			// The server setting is split at the last colon, so everything after it must be the
			// port; a setting with no colon or a non-numeric port throws, and the tunnel goes
			// offline.
			String server = _Context.getSharedPreferences(_Context.getPackageName(), Context.MODE_PRIVATE).getString(PREF_SERVER, DEFAULT_SERVER);
			int colon = server.lastIndexOf(':');
			socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 5000);
			socket.setTcpNoDelay(true);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			synchronized (this) {
				// If Connect or CloseTCPService ran during the five-second connect, this socket is
				// stale and is dropped without touching _Out or the status.
				if (socket != _Socket) {
					socket.close();
					return;
				}
				_Out = out;
			}
			// The login payload is the UID and password separated by a newline; the answer arrives
			// as MSG_LOGIN in OnMessage.
			Send(MSG_LOGIN, 0, (_UID + "\n" + _Password).getBytes(StandardCharsets.UTF_8));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// Each message is three big-endian ints (type, channel, length) followed by that
				// many bytes; a closed socket or a short read throws and ends the loop.
				int type = in.readInt(), ch = in.readInt(), len = in.readInt();
				byte[] data = new byte[len];
				in.readFully(data);
				OnMessage(type, ch, data);
			}
		} catch (Exception e) {
			Tools.Log.Print(3, "P2PTunnel " + _UID + " closed : " + e);
		}
		// Only the current socket may mark the tunnel offline, and a refused login keeps
		// STATUS_WRONG_PASSWORD so callers can tell the two cases apart.
		synchronized (this) {
			if (socket == _Socket && _Status != STATUS_WRONG_PASSWORD) {
				_Status = STATUS_OFFLINE;
			}
		}
	}

	private void OnMessage(int type, int ch, byte[] data) {
		switch (type) {
			case MSG_LOGIN:
				// A first reply byte of 1 means the login was accepted; an empty reply or any
				// other value means wrong password.
				_Status = data.length > 0 && data[0] == 1 ? STATUS_CONNECTED : STATUS_WRONG_PASSWORD;
				Tools.Log.Print(2, "P2PTunnel " + _UID + " login : " + (_Status == STATUS_CONNECTED));
				if (_Status == STATUS_CONNECTED) {
					// Every channel that was started or given audio before this login, including
					// before a reconnect, is reopened here.
					for (int stream : _Streams) {
						Send(MSG_START, stream, new byte[0]);
					}
					for (int audio : _AudioChannels) {
						Send(MSG_AUDIO, audio, new byte[]{1});
					}
				}
				break;
			case MSG_VIDEO:
				// The video payload is an int sequence number, a long timestamp and an int
				// online-user count, then the frame; this 16-byte header is stripped before the
				// callback.
				ByteBuffer header = ByteBuffer.wrap(data);
				int seq = header.getInt();
				long pts = header.getLong();
				OnVideoStat(ch, seq, header.getInt(), data.length);
				byte[] frame = new byte[header.remaining()];
				header.get(frame);
				AbstractObject.IVideoDataCallback video = _VideoCallback;
				// Frames for channels that are neither streaming nor playing back still count in
				// the statistics but are not delivered.
				if (video != null && IsStreaming(ch)) {
					video.OnRawData(ch, 0, frame, frame.length, pts);
				}
				break;
			case MSG_AUDIO_DATA:
				AbstractObject.IAudioDataCallback audio = _AudioCallback;
				// The audio payload is an 8-byte timestamp followed by PCM. A packet of 8 bytes or
				// less has no samples and is skipped, and so is all audio while setIsAudio(false)
				// is in effect.
				if (audio != null && _IsAudio && data.length > 8) {
					byte[] pcm = new byte[data.length - 8];
					System.arraycopy(data, 8, pcm, 0, pcm.length);
					audio.OnRawData(ch, 0, pcm, pcm.length, ByteBuffer.wrap(data).getLong());
				}
				break;
			case MSG_EVENT_LIST:
			case MSG_DELETE:
			case MSG_PLAYBACK:
				// offer never blocks on this unbounded queue; a reply that no Request is waiting
				// for stays until the next Request clears it.
				_Replies.offer(data);
				break;
			default:
				ICommandCallback callback = _CommandCallback;
				if (callback != null && _IsCommandCallbackOn) {
					callback.OnData(type, ch, data);
				}
		}
	}

	/**
	 * A gap in sequence numbers counts as lost frames: last 5 then 9 adds 3. The first frame only
	 * starts the window; once the window reaches _FPSCalcInterval, each count is scaled to per
	 * second, e.g. 30 frames in 1200 ms gives 25 FPS. The counters are shared across channels.
	 */
	private synchronized void OnVideoStat(int ch, int seq, int online, int bytes) {
		long now = System.currentTimeMillis();
		Integer last = _LastSeq.put(ch, seq);
		if (last != null && seq > last + 1) {
			_StatLost += seq - last - 1;
		}
		_OnLineUserCount = online;
		_StatFrames++;
		_StatBytes += bytes;
		if (_StatStart == 0) {
			_StatStart = now;
		} else if (now - _StatStart >= _FPSCalcInterval) {
			long span = now - _StatStart;
			_FPS = (int) (_StatFrames * 1000L / span);
			_FailFPS = (int) (_StatLost * 1000L / span);
			_BPS = (int) (_StatBytes * 1000L / span);
			_StatStart = now;
			_StatFrames = _StatLost = _StatBytes = 0;
		}
	}

	/**
	 * Returns false without sending while there is no login stream. Locking the stream keeps one
	 * message's three ints and payload together when the talk thread and other callers send at the
	 * same time.
	 */
	private boolean Send(int type, int ch, byte[] data) {
		DataOutputStream out = _Out;
		if (out == null) {
			return false;
		}
		try {
			synchronized (out) {
				out.writeInt(type);
				out.writeInt(ch);
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			Tools.Log.Print(3, "P2PTunnel send fail : " + e);
			return false;
		}
	}

	/** 等待登录, 然后发出请求并等待它的回复 */
	private byte[] Request(int type, int ch, byte[] data, int timeout_ms) {
		// One timeout covers both the wait for login, polled every 50 ms, and the wait for the
		// reply, so a slow login leaves less time for the answer.
		long deadline = System.currentTimeMillis() + timeout_ms;
		try {
			while (_Status == STATUS_CONNECTING && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			synchronized (_RequestLock) {
				_Replies.clear();
				// Fails at once if the login ended in any state other than connected, or if the
				// write fails.
				if (_Status != STATUS_CONNECTED || !Send(type, ch, data)) {
					return null;
				}
				// Null when no reply arrives before the deadline.
				return _Replies.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			return null;
		}
	}

	public int GetStatus() {
		return _Status;
	}

	/** 该通道以 StartStream 或 StartPlayback 开启, 之后没有停止: 只有这样的通道的画面交给回调 */
	public boolean IsStreaming(int ch) {
		return _Streams.contains(ch) || _Playbacks.contains(ch);
	}

	/**
	 * Reports the tunnel's login state for any channel.
	 */
	public boolean IsConnected(int ch) {
		return _Status == STATUS_CONNECTED;
	}

	@Override
	public boolean IsAlive() {
		return _Status == STATUS_CONNECTED;
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
		_VideoCallback = callback;
		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
		_AudioCallback = callback;
		return true;
	}

	/**
	 * Clearing _Out makes every later Send return false until the next login sets it again.
	 */
	private synchronized void CloseSocket() {
		try {
			if (_Socket != null) {
				_Socket.close();
			}
		} catch (IOException e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		_Socket = null;
		_Out = null;
	}

	@Override
	public synchronized void CloseTCPService() {
		// Talking is stopped first, while the stream is still open, so the device receives
		// MSG_TALK with 0 before the socket closes.
		SetTalking_NEW(0, false, 0, 0);
		CloseSocket();
		// The closed socket's receive thread no longer matches _Socket, so it leaves this status
		// alone.
		_Status = STATUS_OFFLINE;
	}

	@Override
	public Object GetBindingObject() {
		return _UID;
	}

	/**
	 * 发送设备命令; 回复经 ICommandCallback 返回
	 */
	public boolean SendCommand(int ch, int type, byte[] data) {
		return Send(type, ch, data);
	}

	/** 最后一个参数为调用者的重试次数; TCP 已经保证送达, 因此只发一次 */
	public boolean SendCommand(int ch, int type, byte[] data, int times) {
		return Send(type, ch, data);
	}

	public void SetGetCommandCallback(ICommandCallback callback) {
		_CommandCallback = callback;
	}

	public void StartAllCommandCallback() {
		_IsCommandCallbackOn = true;
	}

	public void StopAllCommandCallback() {
		_IsCommandCallbackOn = false;
	}

	public boolean StartStream(int ch) {
		// The channel is recorded even if the send fails, so it is started at the next login.
		_Streams.add(ch);
		return Send(MSG_START, ch, new byte[0]);
	}

	public boolean StopStream(int ch) {
		_Streams.remove(ch);
		return Send(MSG_STOP, ch, new byte[0]);
	}

	/**
	 * 录像列表 (ch 为 -1 时全部通道), 新的在前, 每次最多 160 条
	 * @return 记录, 没有回复时为 null
	 */
	public JSONArray GetEventList(int ch, long start_ms, long end_ms, int event, int status, int reserved, int timeout_ms) {
		// The query is 24 big-endian bytes: start and end times as longs, then event and status as
		// ints; reserved is not sent.
		ByteBuffer query = ByteBuffer.allocate(24).putLong(start_ms).putLong(end_ms).putInt(event).putInt(status);
		byte[] reply = Request(MSG_EVENT_LIST, ch, query.array(), timeout_ms);
		try {
			// The reply is UTF-8 JSON text; a reply that does not parse also gives null.
			return reply == null ? null : new JSONArray(new String(reply, StandardCharsets.UTF_8));
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return null;
	}

	public boolean DeletePlayback(int ch, P2PCommand.STimeDay time, int reserved, int timeout_ms) {
		byte[] reply = Request(MSG_DELETE, ch, time.toByteArray(), timeout_ms);
		// Succeeds only when the first reply byte is 1.
		return reply != null && reply.length > 0 && reply[0] == 1;
	}

	/**
	 * 播放一段录像: 它的画面像实时画面一样送到该通道
	 */
	public boolean StartPlayback(int ch, P2PCommand.STimeDay time, int timeout_ms) {
		// The channel is marked before the request, so frames that arrive before the reply already
		// pass IsStreaming; the mark stays even if the request fails, until StopPlayback removes
		// it.
		_Playbacks.add(ch);
		byte[] reply = Request(MSG_PLAYBACK, ch, time.toByteArray(), timeout_ms);
		return reply != null && reply.length > 0 && reply[0] == 1;
	}

	public boolean StopPlayback(int ch) {
		_Playbacks.remove(ch);
		return Send(MSG_PLAYBACK_STOP, ch, new byte[0]);
	}

	/**
	 * @param cmd 1 上, 2 下, 3 左, 6 右
	 */
	public boolean SetPTZ(int ch, int cmd, int speed, int reserved) {
		// Two bytes, command then speed, each cut to its low 8 bits; reserved is not sent.
		return Send(MSG_PTZ, ch, new byte[]{(byte) cmd, (byte) speed});
	}

	public boolean SetAudio(int ch, boolean on) {
		if (on) {
			_AudioChannels.add(ch);
		} else {
			_AudioChannels.remove(ch);
		}
		// The channel is recorded before sending, so audio is reopened at the next login even if
		// this send fails.
		return Send(MSG_AUDIO, ch, new byte[]{(byte) (on ? 1 : 0)});
	}

	/** false: 收到的音频不交给回调 */
	public void setIsAudio(boolean isAudio) {
		_IsAudio = isAudio;
	}

	/**
	 * 对讲: 开启时把麦克风的 PCM (8 kHz, 16 bit, 单声道) 送到设备
	 */
	public synchronized boolean SetTalking_NEW(final int ch, boolean on, int reserved1, int reserved2) {
		// Any earlier talk thread is interrupted first, so at most one thread sends microphone
		// audio.
		if (_TalkThread != null) {
			_TalkThread.interrupt();
			_TalkThread = null;
		}
		if (!on) {
			// With no connection, turning talking off counts as success.
			return _Out == null || Send(MSG_TALK, ch, new byte[]{0});
		}
		_TalkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioRecord record = null;
				try {
					// Reads come in 640-byte chunks, which are 320 samples or 40 ms at 8000 Hz;
					// the recorder buffer is at least that large.
					int size = Math.max(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 640);
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
					record.startRecording();
					byte[] pcm = new byte[640];
					while (!Thread.currentThread().isInterrupted()) {
						int n = record.read(pcm, 0, pcm.length);
						if (n > 0) {
							Send(MSG_TALK_DATA, ch, java.util.Arrays.copyOf(pcm, n));
						} else {
							// When read returns nothing the thread waits 20 ms. An interrupt
							// during that wait throws, ends the loop, and the finally block
							// releases the recorder.
							Thread.sleep(20);
						}
					}
				} catch (Exception e) {
					Tools.Log.Print(3, "Talking stopped : " + e);
				} finally {
					if (record != null) {
						record.release();
					}
				}
			}
		}, "P2PTalk-" + _UID);
		_TalkThread.start();
		// The talk thread is started even if this message fails; its sends then fail one by one.
		return Send(MSG_TALK, ch, new byte[]{1});
	}

	public synchronized int GetFPS() {
		return _FPS;
	}

	public synchronized int GetFailFPS() {
		return _FailFPS;
	}

	public synchronized int GetBPS() {
		return _BPS;
	}

	public synchronized int GetOnLineUserCount() {
		return _OnLineUserCount;
	}

	public synchronized void SetFPSCalcInterval(int interval_ms) {
		// Clamped to at least 1 ms, so the span OnVideoStat divides by is never zero.
		_FPSCalcInterval = Math.max(1, interval_ms);
	}

	public void SetAVSync(boolean sync) {
		_AVSync = sync;
	}

	/** 画面不等待声音, 最大延迟没有作用 */
	public void SetAVSync(boolean sync, long max_delay_ms, boolean reserved) {
		_AVSync = sync;
	}

	public boolean GetAVSync() {
		return _AVSync;
	}

	/** 每一帧都解码, 没有可以关闭的选项 */
	public void SetVideoForceDecode(boolean force) {
	}

	/** 收到的帧立即交出, 没有缓冲 */
	public void SetVideoBufferTime(int ms) {
	}

	/** 视频与音频总是分开的消息 */
	public void SetAVInOneStream(boolean one) {
	}
}
