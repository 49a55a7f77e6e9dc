/*
 * Joins one device tunnel to per-channel decoding, audio playback and listener fan-out. P2PTunnel
 * hands raw frames to TunnelVideoCallback on its receive thread. That callback decodes each frame
 * through a per-channel FFMpegDemuxer, turns the RGBA output into a Bitmap, stores it as the
 * channel's snapshot and passes it to every registered video callback. TunnelAudioCallback plays
 * PCM for enabled channels on one shared AudioTrack and forwards it to the audio callbacks.
 * Per-channel state sits in concurrent maps and sets, because the UI thread and the receive thread
 * both use it; Release closes the tunnel and every decoder.
 */
package com.torsavio.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一台设备的客户端: 串流, 解码, 音频与回调
 */
public class MetaClient {
	public static class Client {
		private final P2PTunnel _Tunnel;
		/**
		 * One demuxer per channel, created on the first frame by GetDemuxer and released by
		 * StopStream(ch, true) or Release.
		 */
		private final Map<Integer, FFMpegDemuxer> _Demuxers = new ConcurrentHashMap<>();
		/**
		 * RGBA target buffers, sized at probe time to width*height*4 bytes for each channel.
		 */
		private final Map<Integer, byte[]> _DecodeBuffers = new ConcurrentHashMap<>();
		private final Map<Integer, Bitmap> _Snapshots = new ConcurrentHashMap<>();
		/**
		 * Channels whose audio is on, and channels whose audio format has already been announced
		 * to audio callbacks since the last StartStream.
		 */
		private final Set<Integer> _AudioEnabled = ConcurrentHashMap.newKeySet(), _AudioProbed = ConcurrentHashMap.newKeySet();
		private final List<AbstractObject.IVideoDataCallback> _VideoCallbacks = new CopyOnWriteArrayList<>();
		private final List<AbstractObject.IAudioDataCallback> _AudioCallbacks = new CopyOnWriteArrayList<>();
		/**
		 * One track shared by all enabled channels: it is created when the first channel turns
		 * audio on and released when the last one turns it off.
		 */
		private AudioTrack _AudioTrack = null;

		/**
		 * Binding both callbacks here sends every frame the tunnel receives through this client;
		 * the tunnel starts connecting in its own constructor.
		 */
		public Client(Context context, String uid, String password) {
			_Tunnel = new P2PTunnel(context, uid, password);
			_Tunnel.BindVideoCallback(new TunnelVideoCallback());
			_Tunnel.BindAudioCallback(new TunnelAudioCallback());
		}

		public AbstractObject.ITunnel GetTunnel() {
			return _Tunnel;
		}

		public boolean StartStream(int ch) {
			// Forgetting the probe makes the next audio packet on this channel announce its format
			// to the audio callbacks again.
			_AudioProbed.remove(ch);
			return _Tunnel.StartStream(ch);
		}

		public void StopStream(int ch) {
			StopStream(ch, true);
		}

		/**
		 * @param release 同时释放该通道的解码器 (false: 保留, 以便很快重新开启)
		 */
		public void StopStream(int ch, boolean release) {
			// Audio is turned off before the decoder is dropped, so the shared AudioTrack is
			// released once no channel needs it; with release false the demuxer and its probed
			// buffer stay for a quick restart.
			_Tunnel.StopStream(ch);
			SetAudioEnable(ch, false);
			FFMpegDemuxer demuxer = release ? _Demuxers.remove(ch) : null;
			if (demuxer != null) {
				demuxer.Release();
			}
		}

		/**
		 * 开启时设备的 PCM 音频以 AudioTrack 播放
		 */
		public synchronized void SetAudioEnable(int ch, boolean on) {
			// Returns early when nothing changes, so repeated calls send no extra audio message;
			// the enabled set is updated before the track check, which looks at the whole set to
			// decide whether a track must exist.
			if (on == _AudioEnabled.contains(ch)) {
				return;
			}
			if (on) {
				_AudioEnabled.add(ch);
			} else {
				_AudioEnabled.remove(ch);
			}
			_Tunnel.SetAudio(ch, on);
			try {
				if (!_AudioEnabled.isEmpty() && _AudioTrack == null) {
					// The buffer is at least 3200 bytes; 16-bit mono at 8000 samples per second is
					// 16000 bytes per second, so it holds 0.2 s of sound.
					int size = AudioTrack.getMinBufferSize(P2PTunnel.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_AudioTrack = new AudioTrack.Builder()
							.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
							.setAudioFormat(new AudioFormat.Builder().setSampleRate(P2PTunnel.AUDIO_SAMPLE_RATE)
									.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
							.setBufferSizeInBytes(Math.max(size, 3200)).build();
					_AudioTrack.play();
				} else if (_AudioEnabled.isEmpty() && _AudioTrack != null) {
					_AudioTrack.stop();
					_AudioTrack.release();
					_AudioTrack = null;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}

		public boolean IsAudioEnable(int ch) {
			return _AudioEnabled.contains(ch);
		}

		/** 最后解码的画面 */
		public Bitmap GetSnapshot(int ch) {
			// Null until a frame of this channel has been decoded while it streams.
			return _Snapshots.get(ch);
		}

		public void AddVideoCallback(AbstractObject.IVideoDataCallback callback) {
			// Adding the same listener twice is ignored, so it is called once per frame.
			if (!_VideoCallbacks.contains(callback)) {
				_VideoCallbacks.add(callback);
			}
		}

		public void RemoveVideoCallback(AbstractObject.IVideoDataCallback callback) {
			_VideoCallbacks.remove(callback);
		}

		public void AddAudioCallback(AbstractObject.IAudioDataCallback callback) {
			if (!_AudioCallbacks.contains(callback)) {
				_AudioCallbacks.add(callback);
			}
		}

		public void RemoveAudioCallback(AbstractObject.IAudioDataCallback callback) {
			_AudioCallbacks.remove(callback);
		}

		/** 断开并释放全部资源 */
		public synchronized void Release() {
			// Each channel's audio is turned off through SetAudioEnable, so the track is stopped
			// and released along with the last channel.
			for (int ch : _AudioEnabled) {
				SetAudioEnable(ch, false);
			}
			_Tunnel.CloseTCPService();
			for (FFMpegDemuxer demuxer : _Demuxers.values()) {
				demuxer.Release();
			}
			_Demuxers.clear();
		}

		/**
		 * Called on the tunnel's receive thread for each frame. The demuxer has no buffer until it
		 * probes the stream; OnProbeVideo then allocates one (1280x720 gives 1280*720*4 =
		 * 3,686,400 bytes) and tells every video callback the channel, codec and size.
		 */
		private FFMpegDemuxer GetDemuxer(final int ch) {
			FFMpegDemuxer demuxer = _Demuxers.get(ch);
			if (demuxer == null) {
				final FFMpegDemuxer created = new FFMpegDemuxer(ch);
				created.BindVideoCallback(new AbstractObject.IVideoDataCallback() {
					@Override
					protected void OnProbeVideo(int vch, String codec, int width, int height) {
						byte[] buffer = new byte[width * height * 4];
						_DecodeBuffers.put(ch, buffer);
						created.SetDecodeBuffer(buffer);
						for (AbstractObject.IVideoDataCallback callback : _VideoCallbacks) {
							callback.OnProbeVideo(ch, codec, width, height);
						}
					}
				});
				_Demuxers.put(ch, created);
				demuxer = created;
			}
			return demuxer;
		}

		/** 通道收到的 H.264 经 FFMpegDemuxer 解码, 画面以 Bitmap 交给视频回调 */
		private class TunnelVideoCallback extends AbstractObject.IVideoDataCallback {
			/**
			 * A frame becomes a Bitmap only when the demuxer accepts it, reports a successful
			 * decode and has an FFmpeg object; the size and buffer are then read under that
			 * object's lock.
			 */
			@Override
			protected boolean OnRawData(int ch, int media, Object raw, int len, long pts) {
				FFMpegDemuxer demuxer = GetDemuxer(ch);
				if (!demuxer.PushRawData(0x01, (byte[]) raw, len, pts) || !demuxer.IsDecodeSuccess() || demuxer.GetFFMpeg() == null) {
					return false;
				}
				Bitmap bitmap;
				int width, height;
				synchronized (demuxer.GetFFMpeg()) {
					width = demuxer._VideoWidth;
					height = demuxer._VideoHeight;
					byte[] rgba = _DecodeBuffers.get(ch);
					// Skips the frame when no buffer has been probed yet or the buffer is smaller
					// than the current width*height*4.
					if (rgba == null || rgba.length < width * height * 4) {
						return false;
					}
					int[] pixels = new int[width * height];
					// Each 4-byte group is R, G, B, A and becomes one ARGB int: bytes 0x10, 0x20,
					// 0x30, 0xFF give 0xFF102030.
					for (int i = 0, o = 0; i < pixels.length; i++, o += 4) {
						pixels[i] = (rgba[o + 3] & 0xff) << 24 | (rgba[o] & 0xff) << 16 | (rgba[o + 1] & 0xff) << 8 | (rgba[o + 2] & 0xff);
					}
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				}
				if (!_Tunnel.IsStreaming(ch)) {
					return false; // 解码期间该通道已停止
				}
				// The snapshot is replaced only while the channel still streams, so a stopped
				// channel keeps its last frame.
				_Snapshots.put(ch, bitmap);
				for (AbstractObject.IVideoDataCallback callback : _VideoCallbacks) {
					callback.OnDecodedData(ch, AbstractObject.DECODED_BITMAP, bitmap, width * height * 4, pts);
				}
				return true;
			}
		}

		/** 设备的 PCM 音频: 开启时播放, 并交给音频回调 */
		private class TunnelAudioCallback extends AbstractObject.IAudioDataCallback {
			@Override
			protected boolean OnRawData(int ch, int media, Object raw, int len, long pts) {
				// Packets for channels without audio are dropped before playback and before any
				// callback sees them.
				if (!_AudioEnabled.contains(ch)) {
					return false;
				}
				if (_AudioProbed.add(ch)) {
					for (AbstractObject.IAudioDataCallback callback : _AudioCallbacks) {
						// The probe reports 16-bit mono PCM at 8000 Hz; the last argument is
						// 8000*2/4 = 4000.
						callback.OnProbeAudio(ch, "pcm_s16le", P2PTunnel.AUDIO_SAMPLE_RATE, 1, 16, P2PTunnel.AUDIO_SAMPLE_RATE * 2 / 4);
					}
				}
				// The field is read once into a local, so the null check and the write use the
				// same track even if SetAudioEnable releases it meanwhile.
				AudioTrack track = _AudioTrack;
				if (track != null) {
					track.write((byte[]) raw, 0, len);
				}
				for (AbstractObject.IAudioDataCallback callback : _AudioCallbacks) {
					callback.OnRawData(ch, 0, raw, len, pts);
				}
				return true;
			}
		}
	}
}
