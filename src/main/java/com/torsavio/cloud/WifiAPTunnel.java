/*
 * Wraps a DVRVideoReader so it can serve as a video tunnel. Start creates the reader with this
 * object as its listener and starts it. Each array the reader delivers goes to the bound video
 * callback on channel 0, with media set 0 and offset 0. Status changes reach the callback as error
 * codes. Stop stops the reader and drops it.
 */
package com.torsavio.cloud;

import tw.com.marssemi.dvr.DVRVideoListener;
import tw.com.marssemi.dvr.DVRVideoReader;

public class WifiAPTunnel extends AbstractObject.ITunnel implements DVRVideoListener {
	private String _URL = "";
	private DVRVideoReader _Reader = null;

	private AbstractObject.IVideoDataCallback _VideoCallback = null;

	public WifiAPTunnel(String uri) {
		_URL = uri;
		Init();
	}

	private void Init() {

	}

	@Override
	public boolean IsAlive() {
		// True from the moment Start assigns a reader until Stop clears it, whatever the reader's
		// connection state.
		return (_Reader != null);
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback Callback) {
		_VideoCallback = Callback;
		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback Callback) {
		return true;
	}

	public boolean Start() {
		try {
			// The port is fixed at 8088; only the address comes from the constructor.
			_Reader = new DVRVideoReader(_URL, 8088);
			_Reader.setDVRVideoListener(this);
			_Reader.start();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
			Tools.Log.Print(4,"WifiAPTunnel Start fail ~");
			return false;
		}
		return true;
	}

	@Override
	public void dataReceived(byte[] dataVal) {
		try {
			// A null array throws here and is only logged. An empty one is dropped by the size
			// check in OnData.
			OnData(0, dataVal, dataVal.length, 0L);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	@Override
	public void statusChanged(int svrMode) {
		if (_VideoCallback != null)
			_VideoCallback.OnError(0, svrMode, "");
	}

	private void OnData(int MediaSet, Object RawData, int RSize, long RawOffset) {
		try {
			// Data that arrives before BindVideoCallback is discarded, not buffered.
			if (_VideoCallback == null || RSize <= 0)
				return;
			_VideoCallback.OnRawData(0, MediaSet, RawData, RSize, RawOffset);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private void OnError(int ErrorCode, String ErrorMsg) {
		try {
			if (_VideoCallback == null)
				return;
			_VideoCallback.OnError(0, ErrorCode, ErrorMsg);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	public boolean Stop() {
		try {
			if (_Reader != null)
				_Reader.stop();
			_Reader = null;
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}

	@Override
	public void CloseTCPService() {

	}

	@Override
	public Object GetBindingObject() {
		return null;
	}
}
