/*
 * Runs one command exchange with an external device over audio. It turns a command into 8-bit
 * stereo PCM, plays it on the music stream at a set volume, and records the microphone at 44.1 kHz
 * in fixed-size units. Every sample goes to a frame decoder until a reply frame completes or a
 * unit budget runs out. startRecording, which run calls, opens the recorder, builds the command
 * bytes, sets the volume, discards one second of input and plays the command, then hands over to
 * recordAndDecode, which owns the loop. Replies move the session through acknowledgement, swipe,
 * PIN, encrypted PIN block or batch APDU phases, each posted to the Handler. Every ending goes
 * through finishWithStatus or finishWithResult, which clear the volatile running flag, release the
 * audio objects and restore the volume saved by the constructor.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.CommandBuilder.CommandType;
import com.bbpos.cswiper.AudioFrameDecoder.DecodeState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handle low level operations for communication with external devices through audio.
 */
final class SwipeRecorder implements Runnable {

	/**
	 * Outcomes and phases reported to the Handler as the ordinal in arg1. Values set through
	 * postStatus or postResult also become this.state, which recordAndDecode reads to tell which
	 * phase it is in (RECORDING_CARD, RECORDING_PIN, RECORDING_EPB). Because ordinals are sent,
	 * inserting or reordering constants changes the numbers the receiver sees.
	 */
	enum RecordState {
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,
		TIMEOUT,
		NACK_DETECTED,
		NO_DEVICE_INFO_DETECTED,
		NO_BATTERY_VOLTAGE_DETECTED,
		NO_KSN_DETECTED,
		NO_ACK_DETECTED,
		NO_EXCHANGE_DATA_RESPONSE_DETECTED,
		NO_APDU_RESPONSE_DETECTED,
		NO_ENCRYPTED_DATA_DETECTED,
		RECORDING_INFO,
		RECORDING_KSN,
		RECORDING_CARD,
		RECORDING_ACK,
		RECORDING_PIN,
		RECORDING_EPB,
		CARD_SWIPE_ENABLED,
		INVALID_INPUT_DATA,
		FAIL_TO_START_CARD_SWIPE,
		INVALID_WORKING_KEYS,
		WORKING_KEYS_RECEIVE_FAILED,
		PIN_ENTRY_ENABLED,
		FAIL_TO_ENTER_PIN_ENTRY,
		SET_MASTER_KEY_SUCC,
		SET_MASTER_KEY_FAIL,
		CARD_SWIPE_DETECTED,
		PIN_ENTRY_CANCEL,
		EPB_DETECTED,
		DECODING_INFO,
		DECODING_KSN,
		DECODING_CARD,
		DECODING_PIN,
		DECODING_EPB,
		
		// success
		DECODE_DEVICE_INFO_SUCCESS,
		DECODE_BATTERY_VOLTAGE_SUCCESS,
		DECODE_KSN_SUCCESS,
		DECODE_CARD_SUCCESS,
		DECODE_PIN_SUCCESS,
		DECODE_EPB_SUCCESS,
		
		DECODE_DEVICE_INFO_FAIL,
		DECODE_BATTERY_VOLTAGE_FAIL,
		DECODE_KSN_FAIL,
		DECODE_CARD_FAIL,
		DECODE_PIN_FAIL,
		DECODE_EPB_FAIL,
		DECODE_ACK_FAIL,
		DECODE_CARD_WITH_PIN_ENTRY_REQUIRED,
		DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED,
		
		DECODE_EXCHANGE_DATA_RESPONSE_SUCC,
		DECODE_EXCHANGE_DATA_FAIL,
		FAIL_TO_EXCHANGE_DATA,
		DECODE_APDU_RESPONSE_SUCC,
		DECODE_APDU_RESPONSE_FAIL,
		FAIL_TO_EXCHANGE_APDU,
		BATCH_EXCHANGE_APDU_SUCC,
		DECODE_ENCRYPTED_DATA_SUCCESS,
		DECODE_ENCRYPTED_DATA_FAIL,
		FAIL_TO_ENCRYPT_DATA,
	}

	/**
	 * A unit is one recorder read. For the builds matched here a unit lasts 40 ms (25 per second);
	 * elsewhere it lasts 10 ms (100 per second). Every other duration below is expressed in these
	 * units.
	 */
	private static final int unitsPerSecond = ((Build.VERSION.SDK_INT == 7 || Build.MODEL.equalsIgnoreCase("XT702") || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100);
	/**
	 * Samples read per unit: 44100 / 100 = 441, or 44100 / 25 = 1764 on the slower setting.
	 */
	private static final int samplesPerUnit = 44100 / unitsPerSecond;
	/**
	 * All of these are seconds times unitsPerSecond, so they stay the same wall-clock length on
	 * either unit size. For example, maxWaitUnits is 120 s, which is 12000 units at 100 per second
	 * or 3000 at 25.
	 */
	private static final int oneUnit = (int)(1.0 * unitsPerSecond);
	private static final int maxWaitUnits = 120 * unitsPerSecond;
	private static final int pinWaitUnits = (int)(5.0 * unitsPerSecond);
	private static final int extraUnits = (int)(1.0 * unitsPerSecond);
	/**
	 * Total window for a working-key command (or GET_DEVICE_INFO) to get its enabling reply,
	 * replays included: 15 s when the EXTENDED_CARD_WAIT flag is set, otherwise 3 s.
	 */
	private static final int cardWaitUnits = (int)((DeviceConfig.hasFlag(DeviceConfig.EXTENDED_CARD_WAIT) ? 15.0 : 3.0) * unitsPerSecond);
	
	private Handler handler;
	private Context context;
	private AudioManager audioManager;
	private AudioTrack audioTrack;
	private volatile boolean running;
	/**
	 * Last state posted to the Handler. The loop branches on it, and stop sets it to INTERRUPTED
	 * so that a reply decoded after stop ends as an interruption.
	 */
	private RecordState state;
	private CommandType command;
	/**
	 * Timeout budget for swipe and exchange commands. It is set from the "timeout" setting in
	 * seconds plus half a second of margin.
	 */
	private int timeoutUnits;
	/**
	 * Audio bytes of the current command. They are replayed for retries and replaced by each batch
	 * step.
	 */
	private byte[] commandBytes = null;
	/**
	 * Audio bytes played for the PIN phase after a card is decoded. sendCommand also overwrites
	 * them.
	 */
	private byte[] pinCommandBytes = null;

	/**
	 * Music-stream volume captured at construction, restored by releaseAudio when the session
	 * ends.
	 */
	private int originalVolume; 
	private HashMap<String, Object> settings;
	private String batteryVoltage = "";
	private String ksn = "";
	private HashMap<String, String> deviceInfo;
	private HashMap<String, String> cardData = new HashMap<String, String>();
	private DecodeResult decodeResult;
	/**
	 * -1 means no status byte has been taken yet. A reply sets it to the acknowledgement status
	 * byte, or to 0xff when the reply is not a sub-code-0 acknowledgement.
	 */
	private int errorCode = -1;
	private int pinResult = 0;
	/**
	 * Set from the status of the PIN-entry acknowledgement. sendCommand refuses
	 * SEND_PIN_KEY_LOCATION while it is false.
	 */
	private boolean pinEntryEnabled = false;
	private String apduResponse = "";
	private HashMap<String, String> encryptedData = null;
	private HashMap<String, Object> exchangeData = null;

	private boolean isInfoCommand;
	private boolean isExchangeCommand;
	private boolean isKsnCommand;
	private boolean isSwipeCommand;
	private boolean isWorkingKeyCommand;
	private boolean isPinCommand;
	private ArrayList<byte[]> batchCommands;
	private HashMap<Integer, String[]> batchData;
	private HashMap<Integer, String> batchResults;
	private AudioRecord audioRecord;
	/**
	 * Frame decoder created fresh for each startRecording. recordAndDecode feeds it one sample at
	 * a time.
	 */
	private AudioSegment frameDecoder;

	public SwipeRecorder(Handler handler, Context context, CommandType command, HashMap<String, Object> settings) {
		this.handler = handler;
		this.context = context;
		this.command = command;
		this.settings = settings;
		// "timeout" must be present and a Double, otherwise the cast throws here. Example: 10.0 s
		// at 100 units per second gives (10.0 + 0.5) * 100 = 1050 units.
		this.timeoutUnits = (int)((((Double)settings.get("timeout")) + 0.5) * unitsPerSecond);
		this.running = false;
		this.state = RecordState.IDLE;

		// These flags are derived once from the command. recordAndDecode combines them to choose
		// the time budget, the first status and how replies are read. A command can set several of
		// them; ENABLE_SWIPE_WITH_PIN_BY_COMMAND sets swipe, working-key and PIN.
		this.isInfoCommand = (command == CommandType.GET_DEVICE_INFO) || (command == CommandType.GET_BATTERY_VOLTAGE);
		this.isExchangeCommand = (command == CommandType.EXCHANGE_DATA) || (command == CommandType.EXCHANGE_APDU) || (command == CommandType.SET_KEY) || (command == CommandType.SET_MASTER_KEY) || (command == CommandType.ENCRYPT_EXTERNAL_DATA);
		this.isKsnCommand = (command == CommandType.GET_KSN) || (command == CommandType.GET_KSN_BY_COMMAND);
		this.isSwipeCommand = (command == CommandType.ENABLE_SWIPE) || (command == CommandType.ENABLE_SWIPE_WITH_WK) || (command == CommandType.ENABLE_SWIPE_FOR_CPIN) || (command == CommandType.ENABLE_SWIPE_WITH_PIN) || (command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) || (command == CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) || (command == CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER);
		this.isWorkingKeyCommand = (command == CommandType.ENABLE_SWIPE_WITH_WK) || (command == CommandType.ENABLE_SWIPE_FOR_CPIN) || (command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) || (command == CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) || (command == CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER) || (command == CommandType.PIN_ENTRY_BY_COMMAND);
		this.isPinCommand = (command == CommandType.ENABLE_SWIPE_WITH_PIN) || (command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) || (command == CommandType.PIN_ENTRY_BY_COMMAND);
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		// Saved before startRecording changes the volume, so the user's level comes back in
		// releaseAudio.
		this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Position in the batch. It indexes batchCommands and the key array of batchData, which are
	 * both walked in the same order.
	 */
	private int batchIndex = 0;

	/**
	 * Builds one audio command per entry of the "data" map for BATCH_EXCHANGE_APDU. Each entry is
	 * a String array of key index, time and payload. Only the first command gets needStopTone
	 * true. Order follows the map's key iteration; advanceBatch and the result recording walk
	 * keySet().toArray() again, so the map must not change during the batch. An empty map leaves
	 * the list empty, and get(0) at the end throws.
	 */
	private void prepareBatch() {
		ReaderSettings linkSettings = (ReaderSettings) this.settings.get("audioLinkLayerSettings");
		this.batchCommands = new ArrayList<byte[]>();
		this.batchData = (HashMap<Integer, String[]>) this.settings.get("data");
		this.batchResults = new HashMap<Integer, String>();
		this.batchIndex = 0;

		int index = 0;
		Object[] keyArray = this.batchData.keySet().toArray();
		for (Object key : keyArray) {
			String[] data = this.batchData.get(key);
			HashMap<String, Object> commandSettings = new HashMap<String, Object>();
			commandSettings.put("audioLinkLayerSettings", linkSettings);
			// only the first command asks for the stop tone
			commandSettings.put("needStopTone", index++ == 0);
			commandSettings.put("keyIndex", data[0]);
			commandSettings.put("time", data[1]);
			commandSettings.put("data", data[2]);
			this.batchCommands.add(CommandBuilder.buildCommandBytes(this.command, commandSettings));
		}


		this.commandBytes = this.batchCommands.get(this.batchIndex);
	}
	
	/**
	 * Moves to the next batch command. It returns false once the index reaches the entry count
	 * (the batch is done) or when the built bytes are null. Example: with 3 entries, calls after
	 * steps 0 and 1 return true and the call after step 2 returns false.
	 */
	private boolean advanceBatch() {
		if (++this.batchIndex == this.batchData.keySet().toArray().length)
			return false;
		this.commandBytes = this.batchCommands.get(this.batchIndex);
		if (this.commandBytes != null)
			return true;
		return false;
	}

	/**
	 * Plays an extra command (for example the PIN key location) into the running session without
	 * restarting the recorder. Any reply is picked up by the running loop. A null settings map is
	 * ignored, and errorCode is reset so a later reply sets it afresh. An empty build or a failed
	 * playback ends the whole session with FAIL_TO_START.
	 */
	final void sendCommand(CommandType command, HashMap<String, Object> pinSettings) {
		if (pinSettings == null)
			return;
		//only allow send pin key location command when pin command is triggered
		if (command == CommandType.SEND_PIN_KEY_LOCATION && !pinEntryEnabled)
			return;
		errorCode = -1;
		this.pinCommandBytes = CommandBuilder.buildCommandBytes(command, pinSettings);
		if (this.pinCommandBytes.length == 0) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
			return;
		}
		if (!playCommand(this.pinCommandBytes)) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
			return;
		}
	}

	/**
	 * Only raises a request. The loop sees running false after its current read and finishes with
	 * INTERRUPTED. Setting state lets a reply decoded in that same unit also end as INTERRUPTED
	 * instead of a result.
	 */
	final void stop() {
		this.running = false;
		this.state = RecordState.INTERRUPTED;
	}

	@Override
	final public void run() {
		startRecording();
	}

	/**
	 * Sets up the session and hands over to recordAndDecode. The order matters: the recorder
	 * starts before the command plays, so the reply cannot be missed. Any failed step posts
	 * FAIL_TO_START and releases audio.
	 */
	final void startRecording() {
		this.running = true;
		ReaderSettings linkSettings = (ReaderSettings) this.settings.get("audioLinkLayerSettings");

		boolean ok;
		// Raises this thread to the urgent-audio priority so the blocking reads keep up with the
		// 44.1 kHz stream.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// A recorder left from an earlier run of this instance is stopped and released before a
		// new one is opened.
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
		}
		// 16-bit mono at 44100 Hz. The 220500-byte buffer holds 220500 / (44100 * 2) = 2.5 s of
		// audio.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 220500);
		ok = (audioRecord != null);
		if (ok && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			ok = false;
		}
		if (!ok) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start recording");
			return;
		}
		ok = (audioRecord != null && !(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED));
		if (ok) {
			audioRecord.startRecording();
		}
		if (!ok) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start recording");
			return;
		}

		// GET_KSN, ENABLE_SWIPE and PIN_ENTRY are built with buildCommand; every other command
		// uses buildCommandBytes. The two swipe-with-PIN commands prepare both the swipe command
		// and the PIN command up front, so the PIN phase can start as soon as a card decodes.
		if (this.command != CommandType.GET_KSN 
				&& this.command != CommandType.ENABLE_SWIPE 
				&& this.command != CommandType.PIN_ENTRY) {
			if (this.command == CommandType.ENABLE_SWIPE_WITH_PIN) {
				this.commandBytes = CommandBuilder.buildCommand(CommandType.ENABLE_SWIPE, this.settings);
				this.pinCommandBytes = CommandBuilder.buildCommand(CommandType.PIN_ENTRY, this.settings);
			} else if (this.command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
				this.commandBytes = CommandBuilder.buildCommandBytes(CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND, this.settings);
				this.pinCommandBytes = CommandBuilder.buildCommandBytes(CommandType.PIN_ENTRY_BY_COMMAND, this.settings);
			} else if (this.command == CommandType.BATCH_EXCHANGE_APDU) {
				prepareBatch();
			} else {
				this.commandBytes = CommandBuilder.buildCommandBytes(this.command, this.settings);
			}
		} else {
			this.commandBytes = CommandBuilder.buildCommand(this.command, this.settings);
		}

		// A null or empty command (including the first batch command) ends the session before the
		// volume is touched.
		ok = (commandBytes != null && commandBytes.length != 0);
		if (!ok) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
			return;
		}

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Target volume is the stream maximum plus the link layer's gain. Example: maximum 15 with
		// gain -2 gives 13.
		int desiredVolume = maxVolume + linkSettings.getGain();
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != desiredVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, AudioManager.FLAG_VIBRATE);
		}
		// The volume is read back because the system may refuse the change. If it does, the
		// session ends instead of playing the command at the wrong level.
		ok = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == desiredVolume);
		if (!ok) {
			finishWithStatus(RecordState.FAIL_TO_START, "Volume Warning not accepted");
			return;
		}

		// A new decoder per session, so nothing from an earlier session carries over into this
		// frame.
		frameDecoder = linkSettings.createSignal(null);

		// discard one second of input before the command is played
		ok = flushInput();
		
		if (!ok) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
			return;
		}
		//play tone
		if (!playCommand(commandBytes)) {
			finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
			return;
		}
		
		recordAndDecode();
	}

	/**
	 * Reads and drops unitsPerSecond units, which is one second of audio, when the link layer is
	 * enabled. It returns true at once when the link layer is disabled, and also returns true if
	 * running is cleared part way. A failed read ends the session with ERROR and returns false.
	 */
	private boolean flushInput() {
		//clear previous data
		ReaderSettings linkSettings = (ReaderSettings) this.settings.get("audioLinkLayerSettings");
		if (!linkSettings.isEnabled()) {
			return true;
		}
		short[] buffer = new short[SwipeRecorder.samplesPerUnit];
		int maxUnits = unitsPerSecond;
		while (running && maxUnits-- > 0) {
			int nRead = audioRecord.read(buffer, 0, SwipeRecorder.samplesPerUnit);
			if (nRead <= 0) {
				finishWithStatus(RecordState.ERROR, "Record failed");
				return false;
			}
		}
		return true;
	}

	/**
	 * False while a working-key command waits for its enabling acknowledgement, true once the
	 * device has acknowledged or when no such wait applies. It gates the replay block, the early
	 * swipe and EPB notices, and acknowledgement handling.
	 */
	private boolean pinEntryPending = false;
	/**
	 * True once the decoder has started a data frame in the current wait. While it is true the
	 * unit budget no longer ends the wait and no replays are sent.
	 */
	private boolean frameSeen = false;
	
	/**
	 * Main loop: one unit is read per pass. The unit is decoded, checked for the end of a wait, a
	 * replay is sent if one is due, and any completed frame is turned into a new state. Each reply
	 * either finishes the session or resets unitsElapsed, frameSeen and maxUnits for the next
	 * phase (swipe, PIN, EPB or next batch step). The loop ends only by return or when running is
	 * cleared.
	 */
	private void recordAndDecode() {
		short[] buffer = new short[SwipeRecorder.samplesPerUnit];
		int maxUnits = SwipeRecorder.maxWaitUnits;

		// samples per second, bytes per sample
		double commandTimeDur = commandBytes.length /(44100.0 * 2.0);
		int timeoutCountInCommandSend = SwipeRecorder.oneUnit;  // wait one second 
		// Budget before any frame starts. PIN_ENTRY_BY_COMMAND gets 120 s, and swipe and exchange
		// commands get the caller's timeout. Other commands get one second plus the playback time
		// plus the reply time durationOf gives for the command. Example at 100 units per second: a
		// 0.5 s command with a 1.5 s reply gives 100 + (int)(2.0 * 100) = 300 units.
		if (command == CommandType.PIN_ENTRY_BY_COMMAND) {
			pinEntryEnabled = false;
			maxUnits = SwipeRecorder.maxWaitUnits;
		} else if (isSwipeCommand || isExchangeCommand) {
			maxUnits = timeoutUnits;
		} else {
			maxUnits = timeoutCountInCommandSend + (int)((commandTimeDur + ResponseParser.MessageType.durationOf(command.ordinal())) * unitsPerSecond);
		}
		// Device flags override that budget: LONG_WAIT fixes it at 30 s, and DOUBLE_WAIT doubles
		// it, so the 300 units above become 600.
		if (DeviceConfig.hasFlag(DeviceConfig.LONG_WAIT)) {
			maxUnits = (int)(30.0 * unitsPerSecond);  
		}
		else if (DeviceConfig.hasFlag(DeviceConfig.DOUBLE_WAIT)) {
			maxUnits *= 2;
		}

		int unitsElapsed;
		// The first posted state sets this.state, which later checks compare against. A
		// working-key swipe command starts in RECORDING_ACK because it first needs the device's
		// enabling acknowledgement.
		if (isInfoCommand || isExchangeCommand) {
			postStatus(RecordState.RECORDING_INFO, "");
		} else if (isKsnCommand) {
			postStatus(RecordState.RECORDING_KSN, "");
		} else if (isSwipeCommand && !isWorkingKeyCommand) {
			postStatus(RecordState.RECORDING_CARD, "");
		} else if (command == CommandType.PIN_ENTRY_BY_COMMAND) {
			postStatus(RecordState.RECORDING_PIN, "");
		} else {
			postStatus(RecordState.RECORDING_ACK, "");
		}

		
		unitsElapsed = 0;
		int unitsSinceCommandSent = 0;
		// Working-key commands start with pinEntryPending false so the replay block below retries
		// until the enabling acknowledgement arrives. All other commands start listening for their
		// reply at once.
		pinEntryPending = !isWorkingKeyCommand;
		frameSeen = false;
		errorCode = -1;
		while (running) {
			
			int nRead = audioRecord.read(buffer, 0, SwipeRecorder.samplesPerUnit);
			if (nRead <= 0) {
				finishWithStatus(RecordState.ERROR, "Record failed");
				return;
			}
			unitsElapsed++;
			unitsSinceCommandSent++;
			byte[] frame = new byte[0];
			// When feed reports a complete frame the rest of this buffer is not fed, and the frame
			// is handled below.
			for (short s : buffer) {
				if (frameDecoder.feed(s)) {
					frame = frameDecoder.takeFrame();
					break;
				}
				// As soon as the first byte of a new data frame is available, the leading byte can
				// flag a card swipe or an EPB reply before the frame is complete. The notice is
				// posted only in the matching phase, once per frame.
				if (!frameSeen && frameDecoder.getDecodeState() == DecodeState.DATA && frameDecoder.isFrameReady()) {
					byte byteValue = frameDecoder.getLastByte();
					if (byteValue >= ResponseParser.MessageType.FORMAT_ID_34.getCode() && byteValue <= ResponseParser.MessageType.FORMAT_ID_55.getCode()) {
						if (isSwipeCommand && this.pinEntryPending && this.state == RecordState.RECORDING_CARD) {
							postStatus(RecordState.CARD_SWIPE_DETECTED, "");
						}
					} else if (byteValue == ResponseParser.MessageType.COMMAND_GET_EPB.getCode() && isPinCommand && this.pinEntryPending && this.state == RecordState.RECORDING_EPB) {
						postStatus(RecordState.EPB_DETECTED, "");
					}
					frameSeen = true;
				}
			}

			// A wait ends in two cases. In the first, a frame started but the decoder fell back to
			// IDLE with no frame produced in this unit. In the second, no frame started within
			// maxUnits. Either way a per-command "nothing detected" state is chosen, defaulting to
			// TIMEOUT.
			boolean finish = (frameSeen && 0 == frame.length && frameDecoder.getDecodeState() == DecodeState.IDLE) || ((!frameSeen) && unitsElapsed >= maxUnits);
			// detect if timeout
			if (finish) {
				RecordState timeoutState = RecordState.TIMEOUT;
				if (command == CommandType.GET_DEVICE_INFO) {
					timeoutState = RecordState.NO_DEVICE_INFO_DETECTED;
				} else if (command == CommandType.GET_BATTERY_VOLTAGE) {
					timeoutState = RecordState.NO_BATTERY_VOLTAGE_DETECTED;
				} else if (command == CommandType.SET_MASTER_KEY || command == CommandType.SET_KEY) {
					timeoutState = RecordState.NO_ACK_DETECTED;
				} else if (command == CommandType.ENCRYPT_EXTERNAL_DATA) {
					timeoutState = RecordState.NO_ENCRYPTED_DATA_DETECTED;
				} else if (command == CommandType.EXCHANGE_DATA) {
					// For EXCHANGE_DATA the failure state depends on the command set: ID 2 maps to
					// missing encrypted data, ID 4 to a missing acknowledgement, and other IDs to
					// a missing exchange response.
					int cmdSetID = (Integer) this.settings.get("commandSetID");
					if (cmdSetID == 2)
						timeoutState = RecordState.NO_ENCRYPTED_DATA_DETECTED;
					else if (cmdSetID == 4)
						timeoutState = RecordState.NO_ACK_DETECTED;
					else
						timeoutState = RecordState.NO_EXCHANGE_DATA_RESPONSE_DETECTED;
				} else if (command == CommandType.EXCHANGE_APDU) {
					timeoutState = RecordState.NO_APDU_RESPONSE_DETECTED;
				} else if (isKsnCommand) {
					timeoutState = RecordState.NO_KSN_DETECTED;
				}
				
				// A batch does not end on a missing reply. The current key is recorded with an
				// empty result and the next command is played with a fresh budget; only after the
				// last step is the whole map delivered.
				if (command != CommandType.BATCH_EXCHANGE_APDU) {
					finishWithStatus(timeoutState, "");
					return;
				}

				Integer key = (Integer) this.batchData.keySet().toArray()[this.batchIndex];
				batchResults.put(key, "");

				if (!advanceBatch()) {
					finishWithResult(RecordState.BATCH_EXCHANGE_APDU_SUCC, -1, this.batchResults);
					return;
				}

				if (commandBytes == null || commandBytes.length == 0) {
					finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
					return;
				}

				unitsElapsed = 0;
				frameSeen = false;
				apduResponse = "";
				// play next tone
				if (!playCommand(commandBytes)) {
					finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
					return;
				}
			}
			
			// A working-key command (or GET_DEVICE_INFO) still waiting for its enabling
			// acknowledgement replays the command until cardWaitUnits have passed in total.
			// unitsElapsed is not reset on a replay, so the budget is shared across replays.
			if ((isWorkingKeyCommand || command == CommandType.GET_DEVICE_INFO) && !pinEntryPending && !frameSeen) {
				if (unitsElapsed >= cardWaitUnits) {
					if (isPinCommand && state == RecordState.RECORDING_PIN) {
						finishWithStatus(RecordState.FAIL_TO_ENTER_PIN_ENTRY, "");
						return;
					} else if (command == CommandType.ENABLE_SWIPE_WITH_WK || command == CommandType.ENABLE_SWIPE_FOR_CPIN) {
						finishWithStatus(RecordState.WORKING_KEYS_RECEIVE_FAILED, "");
						return;
					} else {
						finishWithStatus(RecordState.FAIL_TO_START_CARD_SWIPE, "");
						return;
					}
				} else if (state != RecordState.RECORDING_PIN) {
					// samples per second, bytes per sample
					double timeDueForCommandSend = commandBytes.length / (44100.0 * 2.0);
					int timeoutCountForCommandSend = (int)(timeDueForCommandSend * unitsPerSecond) + extraUnits; 
					if (unitsSinceCommandSent >= timeoutCountForCommandSend && unitsElapsed + timeoutCountForCommandSend < cardWaitUnits) {
						unitsSinceCommandSent = 0;
						frameSeen = false;
						
						// playCommand
						if (!playCommand(commandBytes)) {
							finishWithStatus(RecordState.FAIL_TO_START, "Failed to start command");
							return;
						}
					}
				}
			}
			
			byte[] response = frame;

			if (response.length > 0) {
				// A frame counts as a reply only if unwrapResponse accepts it and more than one
				// byte remains. Otherwise the failure path below derives decodeResult from it.
				boolean gotResponse = ((response = ResponseParser.unwrapResponse(response)) != null && response.length > 1);
				RecordState newState;
				
				if (gotResponse) {
					decodeResult = DecodeResult.DECODE_SUCCESS;
					boolean isAckCmd = ResponseParser.isAckCommand(response);
					boolean isGetKsnCmd = ResponseParser.isGetKsnCommand(response);
					int commandSub = (isAckCmd ? ResponseParser.getSubCode(response) : 0);
					// The status byte is kept only from a sub-code-0 acknowledgement; any other
					// reply leaves 0xff. It is passed to the Handler with NACK and failure
					// results.
					this.errorCode = (isAckCmd && commandSub == 0 ? ResponseParser.getStatusByte(response) : 0xff);
					
					// Data replies are read here by command type. Acknowledgements go to the else
					// branch, and so do KSN frames that arrive while a non-KSN command is running.
					if (!isAckCmd && !(isGetKsnCmd && !isKsnCommand)) {
						if (command == CommandType.GET_DEVICE_INFO) {
							deviceInfo = ResponseParser.parseFirmwareInfo(response);
							if (deviceInfo == null) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_DEVICE_INFO_FAIL;
							} else {
								newState = RecordState.DECODE_DEVICE_INFO_SUCCESS;
							}
						} else if (command == CommandType.GET_BATTERY_VOLTAGE) {
							double volt = ResponseParser.getBatteryVoltage(response);
							if (volt == -1) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_BATTERY_VOLTAGE_FAIL;
							} else {
								batteryVoltage = Double.toString(volt);
								newState = RecordState.DECODE_BATTERY_VOLTAGE_SUCCESS;
							}
						} else if (isKsnCommand) {
							ksn = ResponseParser.getKsnData(response);
							if (ksn == null) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_KSN_FAIL;
							} else {
								newState = RecordState.DECODE_KSN_SUCCESS;
							}
						} else if (command == CommandType.ENCRYPT_EXTERNAL_DATA) {
							encryptedData = ResponseParser.parseExternalData(response);
							if (encryptedData == null) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_ENCRYPTED_DATA_FAIL;
							} else {
								newState = RecordState.DECODE_ENCRYPTED_DATA_SUCCESS;
							}
						} else if (ResponseParser.isGetPinCommand(response)) {
							// The PIN reply's sub-code is the PIN result. The branch for
							// DECODE_PIN_SUCCESS below acts on specific values of it.
							pinResult = ResponseParser.getCommandSub(response);
							newState = RecordState.DECODE_PIN_SUCCESS;
						} else if (ResponseParser.isGetEpbCommand(response)) {
							// EPB fields are written into the same cardData map the swipe filled.
							// The EPB result therefore carries the card fields too.
							ResponseParser.parseEpbData(response, cardData);
							if (!ResponseParser.hasEpbFields(cardData)) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_EPB_FAIL;
							} else {
								newState = RecordState.DECODE_EPB_SUCCESS;
							}
						} else if (ResponseParser.isExchangeDataCommand(response)) {
							exchangeData = ResponseParser.parseCmdSetData(response);
							if (exchangeData == null) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_EXCHANGE_DATA_FAIL;
							} else {	
								// Command set 2 replies carry TLV data that is decoded here into
								// encryptedData. Other command sets are delivered as the raw
								// exchangeData map.
								int cmdSetID = (Integer) exchangeData.get("cmdSetID");
								if (cmdSetID == 2) {
									encryptedData = ResponseParser.parseTlvData(exchangeData);
									if (encryptedData == null) {
										decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
										newState = RecordState.DECODE_ENCRYPTED_DATA_FAIL;
									} else {
										newState = RecordState.DECODE_ENCRYPTED_DATA_SUCCESS;
									}
								} else
									newState = RecordState.DECODE_EXCHANGE_DATA_RESPONSE_SUCC;
							}
						} else if (ResponseParser.isExchangeApduCommand(response)) {
							apduResponse = ResponseParser.getApduData(response);
							if (apduResponse == null) {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_APDU_RESPONSE_FAIL;
							} else {
								newState = RecordState.DECODE_APDU_RESPONSE_SUCC;
							}
						} else { // Card Swipe Command
							// Any other reply is treated as a card swipe and its fields are added
							// to cardData. For swipe-with-PIN commands the partial track format
							// and the settings flag decide whether a PIN must still be entered;
							// other formats always require it.
							ResponseParser.extractCardFields(response, cardData);
							if (ResponseParser.hasRequiredFields(response, cardData)) {
								if (command == CommandType.ENABLE_SWIPE_WITH_PIN || command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
									if (ResponseParser.isPartialTrackFormat(response)) {
										if (ResponseParser.isSettingsFlagSet(response)) {
											newState = RecordState.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
										} else {
											newState = RecordState.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED;
										}
									} else {
										newState = RecordState.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
									}
								} else {
									newState = RecordState.DECODE_CARD_SUCCESS;
								}
							} else {
								decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
								newState = RecordState.DECODE_CARD_FAIL;
							}
						}
					}
					
					// ACK OR PIN OR SET_KEY
					else if (command == CommandType.SET_MASTER_KEY || command == CommandType.SET_KEY) {
						// For key-setting commands sub-code 1 means success.
						newState = (commandSub == 1) ? RecordState.SET_MASTER_KEY_SUCC : RecordState.SET_MASTER_KEY_FAIL;
					} else {
						// In the PIN phase the acknowledgement's status sets pinEntryEnabled, and
						// sub-code 1 means PIN entry started. Outside it, sub-code 1 means card
						// swipe enabled and anything else is a NACK.
						if (state == RecordState.RECORDING_PIN) {
							pinEntryEnabled = (ResponseParser.getCommandStatus(response) == 1);
							newState = (commandSub == 1) ? RecordState.PIN_ENTRY_ENABLED : RecordState.FAIL_TO_ENTER_PIN_ENTRY;
						} else if (command == CommandType.ENCRYPT_EXTERNAL_DATA) {
							encryptedData = null;
							newState = RecordState.DECODE_ENCRYPTED_DATA_FAIL;
						} else if (command == CommandType.EXCHANGE_DATA) {
							int cmdSetID = (Integer) this.settings.get("commandSetID");
							if (cmdSetID == 2) {
								encryptedData = null;
								newState = RecordState.FAIL_TO_ENCRYPT_DATA;
							} else if (cmdSetID == 4)
								newState = (commandSub == 1) ? RecordState.SET_MASTER_KEY_SUCC : RecordState.SET_MASTER_KEY_FAIL;
							else {
								exchangeData = null;
								newState = RecordState.FAIL_TO_EXCHANGE_DATA;
							}
						} else if (command == CommandType.EXCHANGE_APDU || command == CommandType.BATCH_EXCHANGE_APDU) {
							apduResponse = "";
							newState = RecordState.FAIL_TO_EXCHANGE_APDU;
						} else {
							newState = (commandSub == 1) ? RecordState.CARD_SWIPE_ENABLED : RecordState.NACK_DETECTED;
						}
					}
				} else {
					// When a frame could not be unwrapped, the failure state depends on the phase.
					// Outside the PIN and EPB phases, DECODE_SWIPE_FAIL is reported as a
					// communication error.
					decodeResult = ResponseParser.toDecodeResult(response);
					if (state == RecordState.RECORDING_PIN) {
						newState = RecordState.DECODE_PIN_FAIL;
					} else if (state == RecordState.RECORDING_EPB) {
						newState = RecordState.DECODE_EPB_FAIL;
					} else {
						if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
							decodeResult = DecodeResult.DECODE_COMM_ERROR;
						}
						if (command == CommandType.GET_DEVICE_INFO) {
							newState = RecordState.DECODE_DEVICE_INFO_FAIL;
						} else if (command == CommandType.GET_BATTERY_VOLTAGE) {
							newState = RecordState.DECODE_BATTERY_VOLTAGE_FAIL;
						} else if (command == CommandType.SET_MASTER_KEY || command == CommandType.SET_KEY) {
							newState = RecordState.DECODE_ACK_FAIL;
						} else if (command == CommandType.ENCRYPT_EXTERNAL_DATA) {
							encryptedData = null;
							newState = RecordState.DECODE_ENCRYPTED_DATA_FAIL;
						} else if (command == CommandType.EXCHANGE_DATA) {
							int cmdSetID = (Integer) this.settings.get("commandSetID");
							if (cmdSetID == 2) {
								encryptedData = null;
								newState = RecordState.DECODE_ENCRYPTED_DATA_FAIL;
							} else if (cmdSetID == 4)
								newState = RecordState.DECODE_ACK_FAIL;
							else {
								exchangeData = null;
								newState = RecordState.DECODE_EXCHANGE_DATA_FAIL;
							}
						} else if (command == CommandType.EXCHANGE_APDU || command == CommandType.BATCH_EXCHANGE_APDU) {
							apduResponse = "";
							newState = RecordState.DECODE_APDU_RESPONSE_FAIL;
						} else if (isKsnCommand) {
							newState = RecordState.DECODE_KSN_FAIL;
						} else if (response.length > 0 && ResponseParser.isErrorResponse(response)) {
							decodeResult = DecodeResult.DECODE_SUCCESS;
							newState = RecordState.TIMEOUT;
						} else {
							decodeResult = ResponseParser.toDecodeResult(response);
							newState = RecordState.DECODE_CARD_FAIL;
						}
					}
				}

				// Dispatch order: an interrupt requested by stop wins over any decoded state. Then
				// come timeout, NACK (with the status byte) and swipe-decode failure, which all
				// end the session.
				if (this.state == RecordState.INTERRUPTED) {
					finishWithStatus(RecordState.INTERRUPTED, "");
					return;
				} else if (newState == RecordState.TIMEOUT) {
					finishWithStatus(RecordState.TIMEOUT, "");
					return;
				} else if (newState == RecordState.NACK_DETECTED) {
					finishWithResult(RecordState.NACK_DETECTED, errorCode, null);
					return;
				} else if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
					finishWithResult(newState, -1, decodeResult);
					return;
				} else {
					// These states are acknowledgements rather than final results. While
					// pinEntryPending is false, an enabling acknowledgement sets it true and
					// restarts the budget from zero, and a PIN-entry failure ends the session.
					// Once pinEntryPending is true an acknowledgement never ends the session: the
					// loop posts the matching recording state and keeps listening.
					boolean shouldFinish = (newState == RecordState.PIN_ENTRY_ENABLED)
							|| (newState == RecordState.FAIL_TO_ENTER_PIN_ENTRY)
							|| (newState == RecordState.CARD_SWIPE_ENABLED)
							|| (newState == RecordState.INVALID_INPUT_DATA)
							|| (newState == RecordState.INVALID_WORKING_KEYS);
					if (shouldFinish) {
						if (!pinEntryPending) {
							if (newState == RecordState.INVALID_INPUT_DATA || newState == RecordState.INVALID_WORKING_KEYS) {
								if (command == CommandType.ENABLE_SWIPE_WITH_WK) {
									finishWithResult(RecordState.INVALID_WORKING_KEYS, errorCode, null);
								} else {
									finishWithResult(RecordState.INVALID_INPUT_DATA, errorCode, null);
								}
								return;
							} else if (newState == RecordState.CARD_SWIPE_ENABLED || newState == RecordState.PIN_ENTRY_ENABLED) { 
								this.pinEntryPending = true;
								unitsElapsed = 0;
							} else if (newState == RecordState.FAIL_TO_ENTER_PIN_ENTRY) {
								finishWithResult(RecordState.FAIL_TO_ENTER_PIN_ENTRY, errorCode, null);
								return;
							}
						}
						
						if (!pinEntryPending) {
							if (command == CommandType.ENABLE_SWIPE_WITH_WK || command == CommandType.ENABLE_SWIPE_FOR_CPIN) {
								finishWithResult(RecordState.WORKING_KEYS_RECEIVE_FAILED, errorCode, null);
							} else {
								finishWithResult(RecordState.FAIL_TO_START_CARD_SWIPE, errorCode, null);
							}
							return;
						}

						if (this.pinEntryPending) {
							if (newState == RecordState.CARD_SWIPE_ENABLED) {
								postStatus(RecordState.RECORDING_CARD, "");
								frameSeen = false;
							} else if (newState == RecordState.PIN_ENTRY_ENABLED) {
								postResult(RecordState.RECORDING_PIN, 1, null);
								frameSeen = false;
							}
						}
						// acknowledgement handled, keep listening
						continue;
					}
				}
				
				// Finish Command with Result
				if (newState == RecordState.DECODE_ENCRYPTED_DATA_SUCCESS) {
					finishWithResult(newState, -1, encryptedData);
					return;
				} else if (command == CommandType.EXCHANGE_DATA || command == CommandType.EXCHANGE_APDU) {
					if (newState == RecordState.DECODE_EXCHANGE_DATA_RESPONSE_SUCC)
						finishWithResult(newState, -1, exchangeData);
					else if (newState == RecordState.DECODE_APDU_RESPONSE_SUCC)
						finishWithResult(newState, -1, apduResponse);
					else 
						finishWithResult(newState, errorCode, decodeResult);
					return;
				} else if (command == CommandType.BATCH_EXCHANGE_APDU) {
					if (newState == RecordState.DECODE_APDU_RESPONSE_FAIL) {
						finishWithResult(newState, errorCode, decodeResult);
						return;
					}
					// A reply recorded for the current key moves the batch to the next command
					// with a fresh budget. The full map of key to response is delivered once
					// advanceBatch returns false.
					if (batchData == null) {
						finishWithResult(RecordState.BATCH_EXCHANGE_APDU_SUCC, -1, this.batchResults);
						return;
					}

					Integer key = (Integer) this.batchData.keySet().toArray()[this.batchIndex];
					batchResults.put(key, apduResponse);

					if (!advanceBatch()) {
						finishWithResult(RecordState.BATCH_EXCHANGE_APDU_SUCC, -1, this.batchResults);
						return;
					}

					if (commandBytes == null || commandBytes.length == 0) {
						finishWithStatus(RecordState.ERROR, "Recorder error -753");
						return;
					}

					unitsElapsed = 0;
					frameSeen = false;
					if (!playCommand(commandBytes)) {
						finishWithStatus(RecordState.ERROR, "Recorder error -763");
						return;
					}
				} else if (newState == RecordState.DECODE_BATTERY_VOLTAGE_SUCCESS) {
					finishWithResult(newState, -1, batteryVoltage);
					return;
				} else if (newState == RecordState.DECODE_DEVICE_INFO_SUCCESS) {
					finishWithResult(newState, -1, deviceInfo);
					return;
				} else if (newState == RecordState.DECODE_KSN_SUCCESS) {
					finishWithResult(newState, -1, ksn);
					return;
				} else if (newState == RecordState.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED || newState == RecordState.DECODE_EPB_SUCCESS) {
					ResponseParser.removeInvalidFields(this.cardData);
					finishWithResult(newState, -1, cardData);
					return;
				} else if (newState == RecordState.DECODE_CARD_SUCCESS || newState == RecordState.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED) {
					// Swipe-with-PIN commands go on to PIN entry after a card decodes. The budget
					// is reset to 120 s, RECORDING_PIN is posted with arg1 1 for
					// ENABLE_SWIPE_WITH_PIN and 0 for the by-command variant, and the PIN command
					// prepared in startRecording is played. cardData is kept for the later EPB
					// reply.
					if (command == CommandType.ENABLE_SWIPE_WITH_PIN || command == CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
						maxUnits = SwipeRecorder.maxWaitUnits;
						this.pinEntryPending = !isWorkingKeyCommand;
						unitsElapsed = 0;
						frameSeen = false;
						if (command == CommandType.ENABLE_SWIPE_WITH_PIN) {
							postResult(RecordState.RECORDING_PIN, 1, null);
						} else {
							postResult(RecordState.RECORDING_PIN, 0, null);
						}
						
						if (!playCommand(this.pinCommandBytes)) {
							finishWithStatus(RecordState.FAIL_TO_START, "Failed to start recording.");
							return;
						}
					} else {
						ResponseParser.removeInvalidFields(this.cardData);
						finishWithResult(newState, -1, cardData);
						return;
					}
				} else if (newState == RecordState.DECODE_PIN_SUCCESS) {
					// The PIN result is posted to the Handler first, then acted on. Value 13 opens
					// a 5 s window for the encrypted PIN block, and 14 ends with TIMEOUT. 12, 16
					// and 17 end with PIN_ENTRY_CANCEL. Any other value posts RECORDING_PIN with
					// -1 and keeps listening.
					postResult(RecordState.DECODE_PIN_SUCCESS, pinResult, null);
					if (pinResult == 13) {
						postStatus(RecordState.RECORDING_EPB, "");
						unitsElapsed = 0;
						maxUnits = SwipeRecorder.pinWaitUnits;
						frameSeen = false;
					} else if (pinResult == 14) {
						finishWithStatus(RecordState.TIMEOUT, "");
						return;
					} else if (pinResult == 12) {
						finishWithStatus(RecordState.PIN_ENTRY_CANCEL, "");
						return;
					} else if (pinResult == 16) {
						finishWithStatus(RecordState.PIN_ENTRY_CANCEL, "");
						return;
					} else if (pinResult == 17) {
						finishWithStatus(RecordState.PIN_ENTRY_CANCEL, "");
						return;
					} else {
						postResult(RecordState.RECORDING_PIN, -1, null);
						frameSeen = false;
					}
				} else {
					finishWithResult(newState, errorCode, decodeResult);
					return;
				}
			}
		}
		// Reached only when running was cleared, normally by stop, while the loop was waiting.
		finishWithStatus(RecordState.INTERRUPTED, "Interrupted.");
	}

	/**
	 * Audio is released and the volume restored before the message is sent, so the receiver never
	 * sees the end of a session while the recorder or track is still held.
	 */
	private void finishWithStatus(RecordState state, String message) {
		this.running = false;
		releaseAudio();
		postStatus(state, message);
	}

	private void finishWithResult(RecordState state, int arg1, Object obj) {
		this.running = false;
		releaseAudio();
		postResult(state, arg1, obj);
	}

	/**
	 * Message code 2 carries the state ordinal in arg1 and the command ordinal in arg2, with a
	 * text message as obj.
	 */
	private void postStatus(RecordState state, String message) {
		this.state = state;
		Message msg = handler.obtainMessage(2,
				this.state.ordinal(), this.command.ordinal(), message);
		handler.sendMessage(msg);
	}
	
	/**
	 * Same message code as postStatus, but arg2 carries a result value (an error code, PIN result
	 * or flag) and obj carries the decoded data.
	 */
	private void postResult(RecordState state, int arg1, Object obj) {
		this.state = state;
		Message msg = handler.obtainMessage(2,
				this.state.ordinal(), arg1, obj);
		handler.sendMessage(msg);
	}

	/**
	 * Synchronized with playCommand so a track is never created and released at the same time. It
	 * may run more than once; the null checks make later calls skip the released objects, and the
	 * volume is only written when it differs from the saved level.
	 */
	private synchronized void releaseAudio() {
		if (this.audioRecord != null) {
			if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
				this.audioRecord.stop();
			}
			this.audioRecord.release();
			this.audioRecord = null;
		}
		if (this.audioTrack != null) {
			if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				this.audioTrack.pause();
				this.audioTrack.flush();
			}
			this.audioTrack.release();
			this.audioTrack = null;
		}
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
		}
	}
	
	/**
	 * Replaces any previous track with a static one sized exactly to the command. Static mode
	 * requires the data to be written before play. The result is true only when the track reports
	 * it is playing, and the track stays in audioTrack so releaseAudio or the next call can free
	 * it.
	 */
	private synchronized boolean playCommand(byte[] command) {
		boolean ok;
		if (audioTrack != null) {
			this.audioTrack.pause();
			this.audioTrack.flush();
			this.audioTrack.release();
			this.audioTrack = null;
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT,
				command.length,
				AudioTrack.MODE_STATIC);
		this.audioTrack.write(command, 0, command.length);
		this.audioTrack.setStereoVolume(1.0F, 1.0F);
		ok = (this.audioTrack != null);

		if (ok && this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			this.audioTrack.release();
			this.audioTrack = null;
			ok = false;
		}
		if (!ok) {
			return false;
		}

		this.audioTrack.play();
		return this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	/**
	 * Gets the decoded device information.
	 * 
	 * @return the command result details
	 */
	final HashMap<String, String> getDeviceInfo() {
		// Null until a GET_DEVICE_INFO reply is parsed. It also stays null if parsing failed.
		return this.deviceInfo;
	}
	
	/**
	 * Gets the decoded device battery voltage.
	 * 
	 * @return the command result details
	 */
	final String getBatteryVoltage() {
		// An empty string until a battery reply yields a voltage.
		return this.batteryVoltage;
	}
	
	/**
	 * Gets the decoded KSN (Key Serial Number).
	 * 
	 * @return the command result details
	 */
	final String getKsn() {
		// An empty string initially. A KSN reply that fails to parse leaves it null.
		return this.ksn;
	}
}
