/*
 * Runs one reader command at a time. start checks for a wired headset, marks the controller as
 * waiting, and runs a SwipeRecorder on a new thread with the timeout and link settings. The
 * recorder reports through handler with messages whose arg1 is a RecordState ordinal and whose obj
 * is its payload. Progress states update state and call the listener, and any other state goes to
 * finish, which resets to STATE_IDLE. The public calls and the handler share state, recorder and
 * stopping, so the public calls belong on the main thread, where the handler runs.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.cswiper.CommandBuilder.CommandType;
import com.bbpos.cswiper.SwipeRecorder.RecordState;

import java.util.HashMap;

/**
 * Drives the audio-jack card reader. One command runs at a time on its own thread; its results
 * reach the listener on the main thread.
 */
public class CSwiperController {

	public interface CSwiperStateChangedListener {
		void onWaitingForDevice();
		void onNoDeviceDetected();
		void onError(int error, String message);
		void onWaitingForCardSwipe();
		void onInterrupted();
		void onDecodeCompleted(HashMap<String, String> decodeData);
		void onDecodeError(DecodeResult decodeResult);
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onTimeout();
		void onGetKsnCompleted(String ksn);
		void onCardSwipeDetected();
		void onWaitingForPinEntry();
		void onPinEntryDetected(PINKey keyEntered);
		void onEPBDetected();
	}

	public enum CSwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING
	}

	public enum DecodeResult {
		DECODE_SUCCESS,
		DECODE_SWIPE_FAIL,
		DECODE_CRC_ERROR,
		DECODE_COMM_ERROR,
		DECODE_UNKNOWN_ERROR
	}

	// keys of the reader's PIN pad; the swipe commands used here never report one
	public enum PINKey {
	}

	// seconds a swipe is waited for
	private static final double SWIPE_TIMEOUT = 15.0;

	private final Context context;
	private final CSwiperStateChangedListener listener;
	private final AudioManager audioManager;
	/**
	 * STATE_IDLE exactly when no command runs: start moves it away from idle, and only finish sets
	 * it back.
	 */
	private CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;
	private SwipeRecorder recorder;
	/**
	 * Set by stopCSwiper and cleared by both start and finish.
	 */
	private boolean stopping;
	private BroadcastReceiver headsetReceiver;

	/**
	 * Bound to the main looper, so listener calls and state changes happen on the main thread
	 * whatever thread the recorder posts from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The ordinal must come from the same RecordState enum the recorder uses; an arg1 out
			// of range throws.
			RecordState s = RecordState.values()[msg.arg1];
			switch (s) {
			case RECORDING_KSN:
				listener.onWaitingForDevice();
				break;
			case RECORDING_CARD:
				state = CSwiperControllerState.STATE_RECORDING;
				listener.onWaitingForCardSwipe();
				break;
			case CARD_SWIPE_DETECTED:
				state = CSwiperControllerState.STATE_DECODING;
				listener.onCardSwipeDetected();
				break;
			case RECORDING_PIN:
				listener.onWaitingForPinEntry();
				break;
			case EPB_DETECTED:
				listener.onEPBDetected();
				break;
			case RECORDING_INFO:
			case RECORDING_ACK:
			case RECORDING_EPB:
			case DECODE_PIN_SUCCESS:
				break;
			// Every state not listed above is final and ends the command.
			default:
				finish(s, msg.obj);
				return;
			}
			// a stop asked before the recorder started is repeated once it runs
			if (stopping) {
				recorder.stop();
			}
		}
	};

	private CSwiperController(Context context, CSwiperStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static CSwiperController createInstance(Context context, CSwiperStateChangedListener listener) {
		return new CSwiperController(context, listener);
	}

	/**
	 * Follows ACTION_HEADSET_PLUG: a headset with a microphone is taken as the reader.
	 */
	public void setDetectDeviceChange(boolean detect) {
		// The null check keeps one receiver however often this is called with true.
		if (detect && headsetReceiver == null) {
			headsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the
					// current plug state at once and can call onDevicePlugged straight away.
					if (intent.getIntExtra("state", 0) == 1) {
						if (intent.getIntExtra("microphone", 0) == 1)
							listener.onDevicePlugged();
					} else {
						// An unplug while a command runs stops it first, so onDeviceUnplugged
						// comes now and the command's own ending follows through the handler.
						if (state != CSwiperControllerState.STATE_IDLE)
							stopCSwiper();
						listener.onDeviceUnplugged();
					}
				}
			};
			context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		} else if (!detect && headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	/**
	 * Reads the reader's KSN; ignored while a command runs.
	 */
	public void getCSwiperKsn() {
		// Unlike startCSwiper, a busy controller makes this a silent no-op rather than an
		// exception.
		if (state == CSwiperControllerState.STATE_IDLE)
			start(CommandType.GET_KSN);
	}

	public void startCSwiper() {
		if (state != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException("CSwiper is not idle");
		start(CommandType.ENABLE_SWIPE);
	}

	/**
	 * The command ends with onInterrupted.
	 */
	public void stopCSwiper() {
		if (state == CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException("CSwiper is idle");
		stopping = true;
		// recorder is non-null here, because state is not idle only between start and finish.
		recorder.stop();
	}

	public void deleteCSwiper() {
		if (state != CSwiperControllerState.STATE_IDLE)
			stopCSwiper();
		setDetectDeviceChange(false);
	}

	public CSwiperControllerState getCSwiperState() {
		return state;
	}

	private void start(CommandType command) {
		// Without a headset nothing starts and state stays STATE_IDLE.
		if (!audioManager.isWiredHeadsetOn()) {
			listener.onNoDeviceDetected();
			return;
		}
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("timeout", SWIPE_TIMEOUT);
		settings.put("audioLinkLayerSettings", new ReaderSettings());
		state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
		stopping = false;
		recorder = new SwipeRecorder(handler, context, command, settings);
		// The thread itself is not kept; stopping goes through recorder.stop.
		new Thread(recorder).start();
	}

	/**
	 * Idle again before the listener hears the result, so it may start the next command.
	 */
	@SuppressWarnings("unchecked")
	private void finish(RecordState s, Object obj) {
		state = CSwiperControllerState.STATE_IDLE;
		recorder = null;
		stopping = false;
		switch (s) {
		case DECODE_KSN_SUCCESS:
			listener.onGetKsnCompleted((String) obj);
			break;
		case DECODE_CARD_SUCCESS:
			listener.onDecodeCompleted((HashMap<String, String>) obj);
			break;
		case DECODE_KSN_FAIL:
		case DECODE_CARD_FAIL:
			listener.onDecodeError((DecodeResult) obj);
			break;
		case TIMEOUT:
		case NO_KSN_DETECTED:
			listener.onTimeout();
			break;
		case INTERRUPTED:
			listener.onInterrupted();
			break;
		case FAIL_TO_START:
			listener.onError(-2, (String) obj);
			break;
		default:
			// Any other final state reports -1, with the payload as the message when it is a
			// String and the enum constant's name otherwise.
			listener.onError(-1, obj instanceof String ? (String) obj : s.name());
		}
	}
}
