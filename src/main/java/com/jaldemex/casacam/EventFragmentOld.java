/*
 * Lists one device's recorded events for the time range held in SearchEventActivity, fetching them
 * from the device over the P2PTunnel on a worker thread and adding them to the list adapter on the
 * UI thread. Tapping a row opens PlaybackActivity for that event, long-pressing asks to delete it,
 * and an extra trailing row asks for older records. State is shared through static fields (_this,
 * _EventContent, _Client, _Tunnel, mDevice, the _More_ times), so static code such as Refresh
 * reaches the live fragment. EventListActivity must fill mDevice, _Client and _Tunnel before the
 * fragment is added.
 */
package com.jaldemex.casacam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFragmentOld extends Fragment {
	private static final String TAG = "EventFragmentOld";
	private View _ContentView = null;
	private ListView _EventListView = null;
	private TextView _tvDeviceName = null;
	private TextView _tvTimeSection = null;
	private ImageView _btnEventSearch = null;	
	/**
	 * Static, so one request at a time across every instance: GetEventList returns at once while
	 * this is true, and only its PostProcessorUI sets it back to false.
	 */
	private static boolean _IsGettingEventList = false;
	/**
	 * Set by EventListActivity before the fragment is added; PlayBackDelete does nothing while it
	 * is null.
	 */
	public static MetaClient.Client _Client = null;
	public static P2PTunnel _Tunnel = null;
	public static DeviceInfo mDevice = null;
	/**
	 * Copied from SearchEventActivity._Channel on each Refresh; a negative value keeps events of
	 * all channels, otherwise only events whose zero-based channel matches.
	 */
	public static int _ChannelIndex = -1;
	public static boolean _isFromPlayback = false;
	public static boolean _isFromSearchEvent = false;
	/**
	 * Points to the visible fragment between onCreateView/onResume and onStop, so static code and
	 * the adapter can reach its views and activity.
	 */
	public static EventFragmentOld _this = null;
	public static OneDayEventContent _EventContent = null;
	public static AlertEvent _CurrentEvent = null;
	/**
	 * 3600 seconds; onCreateView multiplies it by 1000 and by 24, which gives 86,400,000 ms, a
	 * range of 24 hours.
	 */
	private static long _DefualtInterval = 3600; // Seconds : 1 Hour

	/**
	 * True once a fetch returned more than one record, meaning older records may follow; while it
	 * is true, Refresh requests up to _More_EndTime and long-press delete is ignored.
	 */
	public boolean _ShowMore = false;
	public P2PCommand.STimeDay moreTime = null;
	/**
	 * End of the next "load more" request: the UTC time in ms of the last record received, minus 5
	 * seconds.
	 */
	public static long _More_EndTime = 0;
	public static long _More_StartTime = 0;

	/**
	 * Set by GetEventList: true while received records are newer than the search start, false when
	 * one is older or nothing was found.
	 */
	boolean isShowLoadMore = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			_this = this;
			_isFromPlayback = false;
			// A new adapter per view; Refresh attaches it to the list and also creates one if it
			// is null.
			_EventContent = new OneDayEventContent(getActivity());
			_ContentView = inflater.inflate(R.layout.fragment_event_old, container, false);
			_tvDeviceName = _ContentView.findViewById(R.id.tv_DeviceName);
			_tvTimeSection = _ContentView.findViewById(R.id.tv_TimeSection);
			_btnEventSearch = _ContentView.findViewById(R.id.btn_EventSearch);
			_EventListView = _ContentView.findViewById(R.id.eventListView);
			_EventListView.setOnItemClickListener(OnEventItemClickListener);
			_EventListView.setOnItemLongClickListener(OnEventItemLongClickListener);
			// Default search range is the last 24 hours; SearchEventActivity's static times are
			// read by Refresh, the load-more path and the reload after a delete.
			SearchEventActivity._EndTime = Calendar.getInstance().getTime().getTime();
			// Example: with an end of 100,000,000 ms the start becomes 100,000,000 - 3600*1000*24
			// = 13,600,000 ms.
			SearchEventActivity._StartTime = (Calendar.getInstance().getTime().getTime() - (_DefualtInterval * 1000 * 24));// 24 hours back
			_btnEventSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("dev_uid", EventFragmentOld.mDevice.UID);
						// The search screen is given the device UID; Refresh on the next onResume
						// reads the range it leaves in SearchEventActivity.
						startActivity(new Intent(EventListActivity._this, SearchEventActivity.class).putExtras(bundle));
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
			return _ContentView;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		// Reached only when building the view threw, in which case the fragment has no view.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Set again here because onStop clears it, and the fragment can be resumed without a
			// new onCreateView.
			_this = this;
			_ShowMore = false;
			// Coming back from playback keeps the current list instead of fetching again; any
			// other resume, such as one after a new search, fetches again.
			if (!_isFromPlayback) {
				Refresh();
			}
			if (_isFromPlayback) {
				_isFromPlayback = false;
				// Redrawing alone is enough here, as getView works out each row's played state
				// again, so rows played meanwhile turn grey.
				_EventContent.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			_ShowMore = false;
			_isFromPlayback = false;
			// Cleared so that Refresh and the static code do nothing while the fragment is
			// stopped.
			_this = null;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Static entry point that redraws the header and fetches the list again; the work is posted to
	 * the UI thread because it touches views.
	 */
	public static void Refresh() {
		try {
			if (_this != null && _this.getActivity() != null) {
				_this.getActivity().runOnUiThread(new Runnable() {
					@SuppressLint("SetTextI18n")
					@Override
					public void run() {
						try {
							if (_this._tvDeviceName != null) {
								_this._tvDeviceName.setText(_this.getActivity().getString(R.string.app_name));
							}
							if (_this._EventListView != null) {
								if (_EventContent == null) {
									_EventContent = new OneDayEventContent(_this.getActivity());
								}
								// Clearing the adapter first and then setting it again makes the
								// list rebind from scratch.
								_this._EventListView.setAdapter(null);
								if (_this._EventListView.getAdapter() == null) {
									_this._EventListView.setAdapter(_EventContent);
								}
								SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
								Date _nowDate = Calendar.getInstance().getTime();
								Date _otherDate = Calendar.getInstance().getTime();
								_ChannelIndex = SearchEventActivity._Channel;
								_nowDate.setTime(SearchEventActivity._StartTime);
								_otherDate.setTime(SearchEventActivity._EndTime);
								_this._tvTimeSection.setText(df.format(_nowDate) + " - " + df.format(_otherDate));
								// After a fetch that returned more than one record, the request
								// ends at _More_EndTime and keeps the rows already shown;
								// otherwise the full range is fetched and the list is cleared
								// first.
								if (_this._ShowMore) {
									_EventContent.GetEventList(SearchEventActivity._StartTime, _More_EndTime, true);
								} else {
									_EventContent.GetEventList(SearchEventActivity._StartTime, SearchEventActivity._EndTime, false);
								}
							}
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}
				});
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Row taps: the trailing row added by getCount loads older records, and any other row opens
	 * that event in PlaybackActivity.
	 */
	private AdapterView.OnItemClickListener OnEventItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EventFragmentOld.OneDayEventContent _Content = (EventFragmentOld.OneDayEventContent) parent.getAdapter();
				if (_Content == null) return;
				// Only the extra row from getCount has a position equal to the list size, e.g.
				// position 160 when 160 events are shown.
				if (position == _Content._EventList.size()) {
					_Content.GetEventList(SearchEventActivity._StartTime, _More_EndTime, true);
				} else {
					// PlaybackActivity reads the chosen event from this static field, and the
					// device's UID and channel from the bundle.
					PlaybackActivity._CurrentEvent = _Content._EventList.get(position);
					if (PlaybackActivity._CurrentEvent != null) {
						Tools.Log.Print(Log.VERBOSE, "channel : " + PlaybackActivity._CurrentEvent.channel + " - > " + PlaybackActivity._CurrentEvent.eventTime.hour + ":" + _EventContent._EventList.get(position).eventTime.minute);
						Bundle _Bundle = new Bundle();
						_Bundle.putString("dev_uid", mDevice.UID);
						_Bundle.putInt("camera_channel", mDevice.ChannelIndex);
						_this.startActivity(new Intent(_this.getActivity(), PlaybackActivity.class).putExtras(_Bundle));
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};

	private AdapterView.OnItemLongClickListener OnEventItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning false leaves the long press unhandled, so nothing can be deleted while
			// more records may follow.
			if (_this._ShowMore)
				return false;
			EventFragmentOld.OneDayEventContent content = (EventFragmentOld.OneDayEventContent) parent.getAdapter();
			if (content == null)
				return false;
			_this.DialogMassageShow(content, position, view);

			return true;
		}
	};

	/**
	 * Asks before deleting; only the positive button calls PlayBackDelete, and cancel just closes
	 * the dialog.
	 */
	public void DialogMassageShow(EventFragmentOld.OneDayEventContent _content, int position, View view) {
		AlertDialog.Builder _Builder = new AlertDialog.Builder(getActivity());
		_Builder
				.setTitle("Message")
				.setMessage("Do you want to delete the video file?")
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PlayBackDelete(_content, position, view);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		_Builder.create().show();
	}

	public void PlayBackDelete(EventFragmentOld.OneDayEventContent _content, int id, View view) {
		// The row's event is read here on the UI thread, before the worker runs, so later changes
		// to the list don't affect which event is deleted.
		AlertEvent alertEvent = _content._EventList.get(id);
		if (_Client != null && alertEvent != null) {
			// The device is asked on a worker thread; the answer is shown on the UI thread.
			new Tools.SafeThread(getActivity(), "PlayBackDelete") {
				private boolean _Deleted = false;

				@Override
				public void Processor() {
					// The device call blocks, so it runs in Processor; the result is kept in
					// _Deleted for PostProcessorUI.
					_Deleted = _Tunnel.DeletePlayback(alertEvent.channel, alertEvent.eventTime, 1, 10000);
				}

				@Override
				public void PostProcessorUI() {
					if (_Deleted) {
						// On success the whole search range is fetched again.
						_content.GetEventList(SearchEventActivity._StartTime, SearchEventActivity._EndTime, false); //Update the data
						Toast.makeText(getActivity(), "Delete PlayBack history OK.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "Delete PlayBack history fail.", Toast.LENGTH_SHORT).show();
					}
				}
			}.start();
		}
	}

	/**
	 * Can be called from a worker thread; the toast is posted to the UI thread, and _this must not
	 * be null.
	 */
	public void ShowMessageToast(String _msg) {
		_this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), _msg, Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Adapter over _EventList, which is changed only on the UI thread; getCount may add one
	 * trailing "load more" row past the events.
	 */
	private static class OneDayEventContent extends ArrayAdapter {
		private ArrayList<AlertEvent> _EventList = new ArrayList<AlertEvent>();
		private Calendar _LocalCalendar = Calendar.getInstance(TimeZone.getDefault());
		/**
		 * Offset from UTC of the default time zone in ms, e.g. 3,600,000 for one hour ahead, which
		 * the constructor logs as 60 minutes; each event stores it as timeOffset.
		 */
		private int _TimeZoneOffset = _LocalCalendar.get(Calendar.ZONE_OFFSET);
		private Context _Parent = null;

		public OneDayEventContent(Context context) {
			super(context, R.layout.listitem_event_old);
			try {
				_Parent = context;
				Tools.Log.Print(Log.VERBOSE, "Local time zone offset (min) : " + (_TimeZoneOffset / 60 / 1000));
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		/**
		 * An event counts as played when its title, "channel/seconds", equals an entry in
		 * PlaybackActivity._PlayedList; an empty title never matches.
		 */
		public boolean CheckEventIsPlayed(AlertEvent _Event) {
			try {
				if (_Event != null && _Event.title.length() > 0) {
					for (String _Title : PlaybackActivity._PlayedList) {
						if (_Event.title.equals(_Title)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return false;
		}

		/**
		 * Fetches events between _start and _end (ms) on a worker thread; moreFlag true keeps the
		 * current rows and adds to them, false may clear them first.
		 */
		public void GetEventList(final long _start, final long _end, final boolean moreFlag) {
			try {
				if (_IsGettingEventList) return;
				_IsGettingEventList = true;
				// The list is cleared only for a full fetch and only when a search was just made
				// or the fetch is not for a return from playback.
				if (_isFromSearchEvent || !_isFromPlayback) {
					if (!moreFlag) {
						Clear();
					}
				}
				new Tools.SafeThread(_this.getActivity(), Tools.GetFunctionName(new Object() {
				}.getClass())) {
					// Records found here; the adapter's list changes only on the UI thread.
					private final ArrayList<AlertEvent> _Found = new ArrayList<AlertEvent>();

					@Override
					public void Processor() {
						try {
							Tools.Log.Print(Log.VERBOSE, "EventList UTCTime : " + _start + " ~ " + _end);
							Tools.ShowWaitingDialog(_this.getActivity(), "", _this.getActivity().getString(R.string.loading));
							if (_Tunnel != null) {
								// Waits half a second before asking the device.
								Thread.sleep(500);
								JSONArray _Records = _Tunnel.GetEventList(_ChannelIndex, _start, _end, 0/*All*/, 0/*All*/, 0, 15000);
								if (_Records != null) {
									Tools.Log.Print(0, "GetEventList -> start : " + _start + "; end : " + _end + "; size : " + _Records.length());


									if (_Records.length() == 1) {
										try {
											// A single record with endflag 2 is not an event: a
											// dialog is shown instead and nothing is added.
											if (_Records.getJSONObject(0).optInt("endflag") == 2) {
												showOtherPlaying();
												return;
											}

										} catch (Exception e) {
											Tools.ExceptionMsgPrintOut(e, new Object() {
											}.getClass());
										}
									}

									//not found data
									if (_Records.length() == 0) {
										_this.getActivity().runOnUiThread(new Runnable() {
											@Override
											@RequiresApi(api = Build.VERSION_CODES.M)
											public void run() {
												Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();
											}
										});
										_this.isShowLoadMore = false;
										return;
									}


									for (int _Pos = 0; _Pos < _Records.length(); _Pos++) {
										try {
											AlertEvent _Event = new AlertEvent();
											JSONObject _Record = _Records.getJSONObject(_Pos);
											String encoded_data = _Record.optString("time_buffer", "");
											byte[] _TimeBuffer = Tools.Base64ToBytes(encoded_data);
											_Event.title = "";
											_Event.channelDisplay = _Record.optInt("channel", -1);
											// The device numbers channels from 1 and the list from
											// 0, e.g. channel 3 becomes index 2; a missing channel
											// gives -1, then -2, which is raised to 0 below.
											_Event.channel = _Event.channelDisplay - 1;
											_Event.event = _Record.optInt("event", -1);
											_Event.status = _Record.optInt("status", -1);
											_Event.eventTime = new P2PCommand.STimeDay(_TimeBuffer);
											_Event.eventUTCTime = _Record.optLong("utctime", 0);
											_Event.eventLocalTime = _Record.optLong("localtime", 0);
											_Event.timeOffset = _TimeZoneOffset;

											// more records may follow: the next request ends 5 seconds before the last record
											if (_Records.length() != 1) {
												// Only the last record of a batch sets the next end:
												// if it has utctime 90,000 ms, _More_EndTime becomes
												// 85,000, so the next request stops just short of
												// it.
												if (_Pos == _Records.length() - 1) {
													_this._ShowMore = true;
													_More_EndTime = _Event.eventUTCTime - 5 * 1000;
												}
											}

											// channel may come back negative
											if (_Event.channel < 0)
												_Event.channel = 0;

											// A record older than the search start ends the loop,
											// so it and any records after it are dropped.
											if (_Event.eventUTCTime < SearchEventActivity._StartTime) {
												_this.isShowLoadMore = false;
												break;
											} else {
												_this.isShowLoadMore = true;
											}


											if (_ChannelIndex < 0 || _Event.channel == _ChannelIndex) {
												// Title is "channelDisplay/UTC seconds", e.g.
												// channel 2 at 90,000 ms gives "2/90";
												// CheckEventIsPlayed compares it with the played
												// list.
												_Event.title = _Event.channelDisplay + "/" + (_Event.eventUTCTime / 1000);
												_Found.add(_Event);
											}
										} catch (Exception e) {
											Tools.ExceptionMsgPrintOut(e, new Object() {
											}.getClass());
										}
									}
								} else {
									_this.getActivity().runOnUiThread(new Runnable() {
										@Override
										@RequiresApi(api = Build.VERSION_CODES.M)
										public void run() {
											Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResponse), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}

					@Override
					public void PostProcessorUI() {
						// Records are added here on the UI thread, after the worker has finished,
						// and then sorted newest first.
						_EventList.addAll(_Found);
						if (_EventList.size() > 0) {
							eventListSort();
						}
						Tools.Log.Print(Log.VERBOSE, "Get Event List Count : " + _EventList.size());
						Tools.CloseWaitingDialog();
						notifyDataSetChanged(); //refresh ListView


						// Only after this can the next request start.
						_IsGettingEventList = false;
					}
				}.start();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					convertView = LayoutInflater.from(_Parent).inflate(R.layout.listitem_event_old, parent, false);
					TextView _ChannelText = convertView.findViewById(R.id.li_event_time_text);
					TextView _InforText = convertView.findViewById(R.id.li_event_info_text);
					_ChannelText.setTextSize(18);
					_ChannelText.setTextSize(16);

				}
				ImageView _imageView = convertView.findViewById(R.id.imageView4);
				TextView _ChannelText = convertView.findViewById(R.id.li_event_time_text);
				TextView _InforText = convertView.findViewById(R.id.li_event_info_text);
				_imageView.setVisibility(View.VISIBLE);
				_ChannelText.setVisibility(View.VISIBLE);
				_InforText.setVisibility(View.VISIBLE);
				_ChannelText.setPadding(0, 0, 0, 0);
				// This is the extra row added by getCount.
				if (position == _EventList.size()) {
					if (_InforText != null) {

						_ChannelText.setText(_this.getString(R.string.txtLoadMore));
						_InforText.setText("");
						_ChannelText.setPadding(290, 0, 0, 0);
						_ChannelText.setTextColor(Color.BLUE);
						_imageView.setVisibility(View.GONE);
					}
				} else {
					AlertEvent Event = _EventList.get(position);
					if (_ChannelText != null && _InforText != null && Event != null) {
						Event.hadPlayed = CheckEventIsPlayed(Event);
						// The event time is turned into ms and shown with the local calendar.
						_LocalCalendar.setTimeInMillis(Event.eventTime.getTimeInMillis(true));
						String s = String.format("%04d/%02d/%02d %02d:%02d:%02d",
								_LocalCalendar.get(Calendar.YEAR), _LocalCalendar.get(Calendar.MONTH) + 1, _LocalCalendar.get(Calendar.DAY_OF_MONTH),
								_LocalCalendar.get(Calendar.HOUR_OF_DAY), _LocalCalendar.get(Calendar.MINUTE), _LocalCalendar.get(Calendar.SECOND));
						_ChannelText.setText(String.format("CH%02d", Event.channelDisplay));
						_InforText.setText(s);
						// Played events are grey, the others black.
						_ChannelText.setTextColor(Event.hadPlayed ? Color.LTGRAY : Color.BLACK);
						_InforText.setTextColor(Event.hadPlayed ? Color.LTGRAY : Color.BLACK);
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return convertView;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (_EventList.size() == 0) {
				count = _EventList.size();
			} else if (_EventList.size() % 160 == 0) {
				count = _EventList.size() + 1;
			} else {
				count = _EventList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int index) {
			return _EventList.get(index);
		}

		/**
		 * Besides emptying the list, this resets _isFromSearchEvent, so a later fetch clears again
		 * only after another search sets it.
		 */
		public void Clear() {
			try {
				if (_EventList.size() > 0) _EventList.clear();
				notifyDataSetChanged();
				_isFromSearchEvent = false;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		private void eventListSort() {
			try {
				java.util.Collections.sort(_EventList, new Comparator<AlertEvent>() {
					@Override
					public int compare(AlertEvent lhs, AlertEvent rhs) {
						// Arguments swapped, so a larger UTC time comes first: 90,000 is listed
						// before 30,000.
						return Long.compare(rhs.eventUTCTime, lhs.eventUTCTime);
					}
				});
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}



		/**
		 * Called from the worker thread, so the dialog is posted to the UI thread.
		 */
		private void showOtherPlaying() {
			try {
				_this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new android.app.AlertDialog.Builder(_this.getActivity())
									.setTitle(_this.getString(R.string.tips_warning))
									.setMessage(_this.getString(R.string.txtOtherPlaying))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}
				});
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	}
}
