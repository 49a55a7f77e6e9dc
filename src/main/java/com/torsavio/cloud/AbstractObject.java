package com.torsavio.cloud;

/**
 * 通道, 回调与分解器的抽象定义
 */
public class AbstractObject {
	/**
	 * 视频解码完成的帧 (OnDecodedData 的第二个参数): 数据是 Bitmap
	 */
	public static final int DECODED_BITMAP = 113;

	/**
	 * 数据通道
	 */
	public static abstract class ITunnel {
		public abstract boolean IsAlive();

		public abstract boolean BindVideoCallback(IVideoDataCallback callback);

		public abstract boolean BindAudioCallback(IAudioDataCallback callback);

		public abstract void CloseTCPService();

		public abstract Object GetBindingObject();
	}

	/**
	 * 视频与音频回调共有的部分 (默认不处理)
	 */
	public static abstract class IDataCallback {
		protected boolean OnRawData(int ch, int media, Object raw, int len, long pts) {
			return false;
		}

		protected boolean OnDemuxData(int ch, int codec, Object raw, int len, long pts, boolean iframe) {
			return false;
		}

		protected boolean OnDecodedData(int ch, int type, Object raw, int len, long pts) {
			return false;
		}

		protected void OnError(int ch, int code, String msg) {
		}
	}

	/**
	 * 视频数据回调
	 */
	public static abstract class IVideoDataCallback extends IDataCallback {
		protected void OnProbeVideo(int ch, String codec, int width, int height) {
		}
	}

	/**
	 * 音频数据回调
	 */
	public static abstract class IAudioDataCallback extends IDataCallback {
		protected void OnProbeAudio(int ch, String codec, int samplerate, int channels, int bits, int min_buffer) {
		}
	}

	/**
	 * 数据分解器
	 */
	public static abstract class IDemuxer {
		public abstract void Release();

		public abstract void Reset();

		public abstract void ForceVideoFormat(String codec_name, int codec_width, int codec_height);

		public abstract boolean PushRawData(int frame_type, byte[] data, int data_size, long pts_time);

		public abstract boolean BindVideoCallback(IVideoDataCallback callback);

		public abstract boolean BindAudioCallback(IAudioDataCallback callback);
	}
}
