/*
 * Demuxes a media stream through a native FFMpeg wrapper and hands each demuxed packet to video
 * and audio callbacks. Each PushRawData call feeds raw bytes to the wrapper. The first push that
 * succeeds probes the stream info, which sizes the shared packet buffer, fires the probe callback
 * and starts a polling thread. Both that thread and PushRawData call ReadFrame under the wrapper's
 * lock. ReadFrame routes one packet per call by stream index and decodes video packets when a
 * decode buffer is set. Reset releases the old wrapper and detaches the old thread before building
 * new ones.
 */
package com.torsavio.cloud;

import android.util.Log;

import org.json.JSONObject;

/**
 * FFMpeg数据分解器
 */
public class FFMpegDemuxer extends AbstractObject.IDemuxer {
	private DemuxThread					_DemuxThread = null;			// 分解线程
	private AVCodec.FFMpeg				_FFMpeg = null;					// FFMpeg对象
	private AbstractObject.IVideoDataCallback				_VideoCallback = null;			// Callback
	private AbstractObject.IAudioDataCallback				_AudioCallback = null;		
	private int												_Channel = -1;					// Channel
	private String										_URL = "";						// URL
	// 视频相关
	private JSONObject 									_VideoInfo = null;				// 视频HEAD缓存
	/**
	 * Stays -1 until a video probe succeeds, so no packet's stream index matches it before then.
	 */
	private int 											_VideoStreamIndex = -1;
	/**
	 * Passed to AVCodec.CreateFFMpeg; it is -1 from the constructors that take no size, and 0 from
	 * the no-argument Reset.
	 */
	private int 											_MinKeepSize = 0;
	public  int										_VideoWidth = 0;
	public  int										_VideoHeight = 0;
	public  int										_VideoCodecID = 0;				// 视频格式
	public  int										_VideoDuration = 0;
	// 音频相关
	private JSONObject 									_AudioInfo = null;				// 音频HEAD缓存
	private int 											_AudioStreamIndex = -1;
	private int 											_AudioSampleRate = 0;
	private int 											_AudioChannels = 0;
	private int 											_AudioBits = 0;
	private int 											_AudioCodecID = 0;				// 音频格式
	// 设置强制PTS
	private long										_ForceVideoPTS = 0;
	private long										_ForceAudioPTS = 0;
	// 临时数据缓存
	private byte[] 										_PktBuffer = null;				// 解析过程中开辟缓存(用于缓存Video帧或者Audio帧)
	/**
	 * Supplied by the caller through SetDecodeBuffer; while it is null, video packets are not
	 * decoded.
	 */
	private byte[] 										_DecodedBuffer = null;		// 解码后保存数据的缓存区
	private boolean										_IsDecodeSuccess = false;		// 解码后是否成功
	// 时间相关
	private long 										_PrevReadFrameTime = 0;			// 最后一次分解Frame的时间

	/**
	 * 构造函数
	 * @param channel 渠道
	 */
	public FFMpegDemuxer(int channel){
		try{
			_Channel = channel;
			// 初始化
			Reset("", -1);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Lets the caller choose the minimum key-frame size given to the wrapper, instead of the -1
	 * used by the other constructors.
	 */
	public FFMpegDemuxer(int channel, int Key_Frame_Min_ValidSize){
		try{
			_Channel = channel;
			// 初始化
			Reset("", Key_Frame_Min_ValidSize);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	/**
	 * 构造函数
	 * @param channel 渠道
	 * @param url 文件名
	 */
	public FFMpegDemuxer(int channel, String url){
		try{
			_Channel = channel;
			// 初始化
			Reset(url, -1);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	/**
	 * 释放操作
	 * 结束后，新Push进来的数据都会被忽略
	 */
	@Override
	public void Release() {
		try{
			// 清空各Callback,退出Demux线程
			if(_DemuxThread != null){
				// Clearing the thread's demuxer reference ends its run loop at the next check; the
				// join waits at most 100 ms, longer than one 15 ms poll.
				_DemuxThread._Demuxer = null;
				_DemuxThread.join(100);
			}
			// A packet read in progress on the demux thread holds this same lock.
			if(_FFMpeg != null){
				// Freed under its lock, so a packet read in progress on the demux thread ends first.
				synchronized (_FFMpeg) {
					_FFMpeg.Release();
				}
			}
			// Reset
			_DemuxThread = null;
			// After this, PushRawData, ForceVideoFormat and ReadFrame all return early because the
			// wrapper is null.
			_FFMpeg = null;
		}catch (Exception e) {
			try{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}catch (Exception ee){
				Tools.ExceptionMsgPrintOut(ee, new Object(){}.getClass());
			}
		}
	}
	
	/**
	 * 重置操作
	 * Push进来的数据会流用现有数据
	 */
	@Override
	public void Reset() {
		// Reuses the current URL but passes 0 as the minimum key-frame size, not the value given
		// at construction.
		try{
			// 重新建立Demuxer
			Reset(_URL, 0);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	/**
	 * 重置操作
	 * @param url URL(文件)
	 */
	public void Reset(String url, int Key_Frame_Min_ValidSize) {
		// The url must not be null because its length is read; an empty url is logged as "Live"
		// and makes ReadFrame rely on its is_force flag.
		try {
			// 建立FFMpeg对象
			Tools.Log.Print(2, "FFMpegDemuxer Reset : " + (url.length() > 0 ? url : "Live"));
			// 释放先前的资源
			Release();
			// 记录相关的值
			_URL = url;
			_MinKeepSize = Key_Frame_Min_ValidSize;
			// The wrapper is created before the state is reset, because its lock guards that
			// reset; the packet buffer and forced PTS values carry over from before the reset.
			_FFMpeg = AVCodec.CreateFFMpeg(_URL,_MinKeepSize);
			// 初始化内部变量
			synchronized (_FFMpeg) {
				try {
					// 视频相关
					_VideoStreamIndex = -1;
					_VideoWidth = 0;
					_VideoHeight = 0;
					_VideoCodecID = 0;
					// 音频相关
					_AudioStreamIndex = -1;
					_AudioSampleRate = 0;
					_AudioChannels = 0;
					_AudioBits = 0;
					_AudioCodecID = 0;
					// Cache
					_VideoInfo = null;
					_AudioInfo = null;
					_IsDecodeSuccess = false;
		
					// 退出线程
					if(_DemuxThread != null){
						_DemuxThread._Demuxer = null;
					}
					// 建立新线程
					_DemuxThread = new DemuxThread();
					_DemuxThread._Demuxer = this;

					Tools.Log.Print(2, "Reset FFMpegDemuxer Success");
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	/**
	 * 强制指定视频解码格式
	 * @param codec_name 格式名称
	 * @param codec_width 宽
	 * @param codec_height 高
	 */
	@Override
	public void ForceVideoFormat(String codec_name, int codec_width, int codec_height) {
		// Does nothing until a wrapper exists.
		if (_FFMpeg == null) { return ; }
		try {
			// 设置强制格式
			_FFMpeg.ForceDecoder(codec_name, codec_width, codec_height);
			// 打印日志
			Tools.Log.Print(2, "Force Video Format : " + codec_name + " -> " + codec_width + "x" + codec_height);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	/**
	 * 设置视频Parser功能
	 * @param enable 是否
	 */
	public void SetVideoParserEnable(boolean enable) {
		if (_FFMpeg == null) { return ; }
		try {
			// 设置Parser功能
			_FFMpeg.SetVideoParserEnable(enable);
			// 打印日志
			Tools.Log.Print(2, "SetVideoParserEnable : " + enable);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	/**
	 * 获取FFMpeg对象
	 * @return FFMpeg
	 */
	public AVCodec.FFMpeg GetFFMpeg() {
		// Returns the current wrapper, which is null after Release and is replaced on every Reset.
		try {
			return _FFMpeg;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return null;
	}
	
	/**
	 * 尝试获取Video媒体流信息
	 * @return Codec Info
	 */
	private JSONObject TryToGetVideoStreamInfo() {
		try{
			// 如果FFMpeg没有建立
			if(_FFMpeg == null){
				return null;
			}
			// 如果没有尝试过,则尝试Probe到媒体流
			Tools.Log.Print(2, "TryToGetVideoStreamInfo Start");
			// 解析Head
			JSONObject codec_info = _FFMpeg.GetVideoStreamInfo();
			
			Log.i("xxxxxxx","------parse---0");
			if(codec_info != null){
				_VideoWidth = codec_info.optInt("width", 0);
				_VideoHeight = codec_info.optInt("height", 0);
				Log.i("xxxxxxx","------parse---1");
				// Both dimensions must be positive; otherwise nothing is stored and null is
				// returned, so a later push probes again.
				if(_VideoWidth > 0 && _VideoHeight > 0){
					Log.i("xxxxxxx","------parse---2");
					// 分配临时存储空间
					int pkt_size = _VideoWidth * _VideoHeight * 4;
					String codec_name = codec_info.optString("codec", "");	
					int codec_index = codec_info.optInt("index", -1);		
					int codec_frame_count = codec_info.optInt("frame_count", -1);		
					int codec_base_num = codec_info.optInt("base_num", -1);		
					int codec_base_den = codec_info.optInt("base_den", -1);		
					// 申请缓存
					if(_PktBuffer == null || _PktBuffer.length < pkt_size){
						_PktBuffer = new byte[pkt_size];
					}
					// 尝试调用Callback
					if (_VideoCallback != null) {
						_VideoCallback.OnProbeVideo(_Channel, codec_name, _VideoWidth, _VideoHeight);
					}
					// 如果Demuxer还未开始
					if(_DemuxThread.isAlive() == false){
						_DemuxThread.start();
					}
					// 分配
					_VideoStreamIndex = codec_index;
					_VideoCodecID = AVCodec.GetCodecID(codec_name);
					// 得到时间
					_VideoDuration =  codec_base_num > 0 ? codec_frame_count * codec_base_den / codec_base_num : 0;
					_VideoInfo = codec_info;
					Tools.Log.Print(2, "Codec : " + _VideoInfo.toString());
					Tools.Log.Print(2, "Codec : " + codec_name + " / " + _VideoStreamIndex + " -> " + _VideoWidth + "x" + _VideoHeight);
					// 返回
					return _VideoInfo;
				}
			}
			// 打印日志
			Tools.Log.Print(2, "TryToGetVideoStreamInfo Fail");
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}
	
	/**
	 * 尝试获取Audio媒体流信息
	 * @return Codec Info
	 */
	private JSONObject TryToGetAudioStreamInfo() {
		if(_FFMpeg == null){ return null; }
		try {
			// Avformat分解音频流
			JSONObject codec_info = _FFMpeg.GetAudioStreamInfo();
			// Succeeds only when samplerate, channels and bits are all positive.
			if (codec_info != null) {
				_AudioSampleRate = codec_info.optInt("samplerate", 0);
				_AudioChannels = codec_info.optInt("channels", 0);
				_AudioBits = codec_info.optInt("bits", 0);
				if(_AudioSampleRate > 0 && _AudioChannels > 0 && _AudioBits > 0){
					// 计算缓存大小
					int pkt_size = _AudioSampleRate * _AudioChannels * _AudioBits / 8;
					// 获取值
					String codec_name = codec_info.optString("codec", "");	
					// Defaults to 0, unlike the video probe, which defaults to -1.
					int codec_index = codec_info.optInt("index", 0);		
					// 保存信息
					_AudioStreamIndex = codec_index;
					_AudioCodecID = AVCodec.GetCodecID(codec_name);
					_AudioInfo = codec_info;

					// 申请缓存
					if(_PktBuffer == null || _PktBuffer.length < pkt_size){
						_PktBuffer = new byte[pkt_size];
					}
					// 打印信息
					Tools.Log.Print(2, "Codec : " + codec_name + " -> " + _AudioSampleRate + "/" + _AudioChannels + "/" + _AudioBits);
					// 计算至少需要的Buffer
					int min_buffer_size = _AudioSampleRate * _AudioChannels * _AudioBits / 8 / 4;
					// 尝试调用Callback
					if (_AudioCallback != null) {
						_AudioCallback.OnProbeAudio(_Channel, codec_name, _AudioSampleRate, _AudioChannels, _AudioBits, min_buffer_size);
					}
					
					// 如果Demuxer还未开始
					if(_DemuxThread.isAlive() == false){
						_DemuxThread.start();
					}
					// 返回
					return _AudioInfo;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}

	/**
	 * 分解帧
	 */
	private boolean ReadFrame(){
		// Always passes false, so live input is read without forcing.
		try{
			// 调用
			return ReadFrame(false);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * 分解帧
	 * @param is_force 是否强制分解
	 */
	private boolean ReadFrame(boolean is_force){
		try{
			// Needs at least one probed stream, so nothing is read until a probe succeeds.
			if(_FFMpeg == null || (_VideoInfo == null && _AudioInfo == null)) {
				Log.i("xxxxxxx", "parse fail-----");
				return false; 
			}
			// 锁定FFMpeg
			synchronized(_FFMpeg){
				Log.i("xxxxxxx", "parse fail-----01");
				// 尝试是否有包
				long packet_index = _FFMpeg.ReadPacket(0, false, _URL.length() > 0 ? true : is_force);
				Log.i("xxxxxxx", "parse fail-----02");
				// 如果有包
				if(packet_index > 0 && _PktBuffer != null){
					Log.i("xxxxxxx", "parse fail-----03");
					// Only slot 0 (stream index) and slot 4 (key-frame flag when positive) are
					// read here.
					long [] stream_info = new long[16];
					// 分解Payload
					int pkt_size = _FFMpeg.ReadPacketPayload(packet_index, stream_info, _PktBuffer);
					
					if(stream_info[4] > 0){
						Tools.Log.Print(0, "Key frame : " + pkt_size);
					}
					
					// 触发视频数据(Raw)
					if(pkt_size > 0 && stream_info[0] ==  _VideoStreamIndex && _VideoCallback != null){
						_VideoCallback.OnDemuxData(_Channel, _VideoCodecID, _PktBuffer, pkt_size, _ForceVideoPTS > 0 ? _ForceVideoPTS : 0, stream_info[4] > 0);
					}
					// 触发音频数据
					if(pkt_size > 0 && stream_info[0] ==  _AudioStreamIndex && _AudioCallback != null){
						// Audio packets are always reported as non-key frames.
						_AudioCallback.OnDemuxData(_Channel, _AudioCodecID, _PktBuffer, pkt_size, _ForceAudioPTS > 0 ? _ForceAudioPTS : 0, false);
					}
					// 解码
					if(pkt_size > 0 && stream_info[0] ==  _VideoStreamIndex && _DecodedBuffer != null){
						int[] codec_info = new int[16];
						// 解码包
						try {
							if(_FFMpeg != null){
								_IsDecodeSuccess = _FFMpeg.DecodePacket(packet_index, codec_info, _DecodedBuffer) > 0;
							}
							if(_IsDecodeSuccess){
								// Width and height are overwritten only by positive values from a
								// successful decode.
								if(codec_info[0] > 0  ){	_VideoWidth = codec_info[0]; }
								if(codec_info[1] > 0  ){	_VideoHeight = codec_info[1]; }
							}else{
								Log.i("xxxxxxx", "parse fail" );
							}
							Tools.Log.Print(0, "IsDecodeSuccess : " + _IsDecodeSuccess);
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
					}
					// 返回
					return true;
				}

			}			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	/**
	 * 设置解码缓存
	 * @param dest_buffer 解码后数据保存的指定Buffer
	 */
	public boolean SetDecodeBuffer(byte [] dest_buffer) {
		try{
			// 保存缓存变量
			_DecodedBuffer = dest_buffer;
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * 解码是否成功
	 * @return true/false
	 */
	public boolean IsDecodeSuccess() {
		// Reflects the last decoded video packet; Reset sets it back to false.
		return _IsDecodeSuccess;
	}
	
	/**
	 * 直接将数据Push到Demux系统
	 * @param frame_type 帧类型
	 * @param data Push进来的数据(raw数据)
	 * @param data_size 数据大小
	 * @param pts_time 设置解析后的PTS值(一般为系统时钟)
	 * @return true/false
	 */
	@Override
	public boolean PushRawData(int frame_type, byte [] data, int data_size, long pts_time){
		try{
			// FFMpeg未建立
			if (_FFMpeg == null) {
				return false;
			}

			// Holding the lock across the read, push, probe and second read keeps the demux thread
			// from interleaving; the nested lock in ReadFrame works because Java monitors are
			// reentrant.
			synchronized(_FFMpeg){
			
				// 解析帧
				ReadFrame();
				// PushBuffer
				int push_size = 0;
				// 尝试全部Push进来
				if(data_size > 0){
					// Returns false when data_size is not positive or the wrapper accepts no
					// bytes.
					push_size = _FFMpeg.PutStreamRawData(data, data_size);
				}
				// 尝试先获取Codec信息
				if(push_size > 0){
					// Bit 0x80 of frame_type marks audio; any other value is treated as video.
					boolean is_audio = (frame_type & 0x80) != 0;
					Log.i("xxxxxxx","parse -1" );
					// 尝试获取Video/Audio媒体信息
					if(!is_audio && _VideoInfo == null){
						_VideoInfo = TryToGetVideoStreamInfo();
					}
					// 尝试获取Video/Audio媒体信息
					if(is_audio && _AudioInfo == null){
						_AudioInfo = TryToGetAudioStreamInfo();
					}
					// 更新PTS
					if(!is_audio && pts_time >= 0){
						_ForceVideoPTS = pts_time;
					}
					// 更新PTS
					if(is_audio && pts_time >= 0){
						_ForceAudioPTS = pts_time;
					}
					// 是否可以读取帧数据
					ReadFrame();
					return true;
				}
			}
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	/**
	 * 绑定视频回调事件
	 * @param call_back 视频回调
	 */
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback call_back) {
		// When the video stream is already probed, OnProbeVideo is not fired again for this
		// callback; otherwise the probe here may fire it at once.
		try{
			// 保存 
			_VideoCallback = call_back;
			// 尝试获取Video媒体信息
			if (_VideoInfo == null) {
				_VideoInfo = TryToGetVideoStreamInfo();
			}
			// 返回
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * 绑定音频回调事件
	 * @param call_back 音频回调
	 */
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback call_back) {
		// When the audio stream is already probed, OnProbeAudio is not fired again for this
		// callback.
		try{
			// 保存
			_AudioCallback = call_back;
			// 尝试获取
			if (_AudioInfo == null) {
				_AudioInfo = TryToGetAudioStreamInfo();
			}
			// 返回
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}
	}
 
	/**
	 * 分解数据线程
	 */
	private class DemuxThread extends Thread{
		/**
		 * Volatile, so the null written by Release or Reset on another thread is seen by the run
		 * loop.
		 */
		private volatile FFMpegDemuxer _Demuxer = null;						// 分解对象

		/**
		 * 线程实现函数
		 */
		@Override
		public void run() {
			try {
				// 线程循环
				while(_Demuxer != null){
					// An exception in one pass is swallowed, so the loop keeps polling until the
					// demuxer reference is cleared.
					try {
						// 延时
						Thread.sleep(15);
						// 分解Packet(如果有数据)
						if(_Demuxer != null){
							_Demuxer.ReadFrame();
						}
					}catch(Exception e){}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	}
	
}
