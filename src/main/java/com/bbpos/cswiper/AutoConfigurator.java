/*
 * Searches for audio reader settings that let the phone and card reader exchange data reliably.
 * start queues ReaderSettings candidates: the default plus gain variants. sendNext applies each
 * candidate through DeviceConfig and runs a fixed command sequence whose replies come back through
 * handleEvent. Each reply becomes a Result: success advances to the next command, while a failure
 * drops the candidate and, once the queue is empty, queues adjustments derived from it. The run
 * ends with onAutoConfigCompleted once a candidate passes every round, or with error -12 when the
 * candidates or the 100-step progress budget run out.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

final class AutoConfigurator {

	/**
	 * Read from the device-info reply and used by isSendError and to choose the third command; it
	 * is cleared for each new packet and each retry round, so until device info is decoded again
	 * errors are judged by the empty-version rule.
	 */
	private String firmwareVersion;
	/**
	 * Candidates still to try; sendNext removes the head, and handleResult refills it only once it
	 * is empty.
	 */
	private Queue<ReaderSettings> packetQueue;
	private boolean running;
	private CSwiperController.CSwiperAutoConfigCallback autoConfigCallback;
	/**
	 * Probe sequence: GET_KSN, GET_DEVICE_INFO, then one firmware-dependent command added when
	 * device info decodes.
	 */
	private ArrayList<Command> commands;
	private DeviceConfig device;
	/**
	 * Index of the next command to execute; it is incremented right after execute, so
	 * commandIndex-1 is the command whose reply is pending.
	 */
	private int commandIndex;
	/**
	 * Commands run over the whole session, reported as a percentage; reaching 100 aborts the run.
	 */
	private int progress;
	/**
	 * Stays true only until the first non-success Result and selects which completion form is
	 * sent.
	 */
	private boolean succeeded;
	/**
	 * Completed passes over the command list for the current packet.
	 */
	private int retryCount;
	/**
	 * Packet under test; failures derive adjustments from it, and completion encodes it.
	 */
	private ReaderSettings currentPacket;
	private AudioManager audioManager;

	/**
	 * Uppercased once with a fixed locale so the contains checks against uppercase names match
	 * whatever the default locale is.
	 */
	private final static String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
	private final static String model = Build.MODEL.toUpperCase(Locale.ENGLISH);

	public AutoConfigurator(Context context, DeviceConfig device) {
		running = false;
		packetQueue = null;
		currentPacket = null;
		firmwareVersion = "";
		commandIndex = 0;
		progress = 0;
		retryCount = 0;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.device = device;
	}

	final boolean isRunning() {
		return running;
	}

	/**
	 * Clearing running makes any later sendNext or runNextCommand call return at once;
	 * notifyStatus then receives nulls and -1.
	 */
	final void stop() {
		running = false;
		device.notifyStatus(null, null, -1);
	}

	/**
	 * Ignored without a callback or while a run is active. Otherwise it resets the state and sends
	 * the first packet synchronously, which already executes GET_KSN.
	 */
	final void start(CSwiperController.CSwiperAutoConfigCallback autoConfigCallback) {
		if (autoConfigCallback==null || running) {
			return;
		}

		this.autoConfigCallback = autoConfigCallback;

		running = true;
		if (packetQueue != null) {
			packetQueue.clear();
			packetQueue = null;
		}

		firmwareVersion = "";
		commandIndex = 0;
		progress = 0;

		succeeded = true;

		commands = new ArrayList<Command>();
		commands.add(new Command(device, CommandBuilder.CommandType.GET_KSN));
		commands.add(new Command(device, CommandBuilder.CommandType.GET_DEVICE_INFO));

		packetQueue = new LinkedList<ReaderSettings>();
		queueVolumeVariants();
		sendNext();
	}

	/**
	 * Any non-success abandons the current packet. Only when the queue is empty are new candidates
	 * derived from it: SEND_ERROR tries more volume, RECEIVE_ERROR tries the vendor overrides with
	 * lower gains, and TIMEOUT tries both. sendNext then takes the next candidate or reports -12.
	 */
	private void handleResult(Result result) {
		if (result == Result.SUCC) {
			runNextCommand();
			return;
		}
		else {
			if (packetQueue.size() == 0) {
				if (result == Result.SEND_ERROR) {
					queueAdjustments(currentPacket, Direction.UP);
				}
				else if (result == Result.RECEIVE_ERROR) {
					queueAdjustments(currentPacket, Direction.DOWN);
				}
				else if (result == Result.TIMEOUT) {
					queueAdjustments(currentPacket, Direction.DOWN);
					queueAdjustments(currentPacket, Direction.UP);
				}
			}
			succeeded = false;
			sendNext();
		}
	}

	/**
	 * Maps each reply state to a Result. It returns false for null or unlisted states and true for
	 * every state handled here, including CARD_SWIPE_ENABLED, which does nothing.
	 */
	final boolean handleEvent(SwipeRecorder.RecordState state, Object message, int errorCode) {
		if (state == null) {
			return false;
		}

		switch (state) {
		case BATCH_EXCHANGE_APDU_SUCC:
			HashMap<String,String> apduResponses = (HashMap<String,String>)message;
			// An empty map leaves both flags true and counts as success. If every value is null or
			// empty the result is TIMEOUT, and a mix gives RECEIVE_ERROR.
			boolean allReceived = apduResponses != null;
			boolean noneReceived = true;
			if (apduResponses != null) {
				for (Map.Entry<String, String> pairs : apduResponses.entrySet()) {
					allReceived &= pairs.getValue() != null && pairs.getValue().length() > 0;
					noneReceived &= pairs.getValue() == null || pairs.getValue().length() == 0;
				}
			}
			if (allReceived) {
				handleResult(Result.SUCC);
			} else if (noneReceived) {
				handleResult(Result.TIMEOUT);
			} else {
				handleResult(Result.RECEIVE_ERROR);
			}
			break;

		case CARD_SWIPE_ENABLED:
			break;

		case DECODE_APDU_RESPONSE_FAIL:
			handleResult(Result.RECEIVE_ERROR);
			break;

		case DECODE_CARD_FAIL:
			handleResult(Result.RECEIVE_ERROR);
			break;

		case DECODE_DEVICE_INFO_FAIL:
			handleResult(Result.RECEIVE_ERROR);
			break;

		case DECODE_DEVICE_INFO_SUCCESS:
			HashMap<String,String> deviceInfoData = (HashMap<String,String>)message;
			firmwareVersion = deviceInfoData.get("firmwareVersion");

			// The third command depends on the firmware, and replaces the one an earlier packet
			// added. It must come after GET_KSN and GET_DEVICE_INFO, because the retry in
			// runNextCommand restarts at index 2.
			commands.subList(2, commands.size()).clear();
			if (firmwareVersion.startsWith("1.7")) {
				commands.add(new Command(device, CommandBuilder.CommandType.EXCHANGE_APDU));
			} else if (firmwareVersion.startsWith("1.10")) {
				commands.add(new Command(device, CommandBuilder.CommandType.EXCHANGE_DATA));
			} else if (firmwareVersion.startsWith("1.11")) {
				commands.add(new Command(device, CommandBuilder.CommandType.EXCHANGE_DATA));
			} else {
				commands.add(new Command(device, CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER));
			}
			handleResult(Result.SUCC);
			break;

		case DECODE_EXCHANGE_DATA_FAIL:
			handleResult(Result.RECEIVE_ERROR);
			break;

		case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
			HashMap<String,String> exchangeResponse = (HashMap<String,String>)message;
			String exchangeResponseData = exchangeResponse.get("data");
			// the device must echo back the random data sent by the last command
			if (commands.get(commandIndex-1).response.equalsIgnoreCase(exchangeResponseData)) {
				handleResult(Result.SUCC);
			} else {
				handleResult(Result.RECEIVE_ERROR);
			}
			break;

		case DECODE_KSN_FAIL:
			handleResult(Result.RECEIVE_ERROR);
			break;

		case DECODE_KSN_SUCCESS:
			handleResult(Result.SUCC);
			break;

		// A failure code that isSendError does not classify as a send error counts as success, so
		// the probe moves on to the next command.
		case FAIL_TO_EXCHANGE_APDU:
			if (isSendError(errorCode)) {
				handleResult(Result.SEND_ERROR);
			} else {
				handleResult(Result.SUCC);
			}
			break;
		case FAIL_TO_EXCHANGE_DATA:
			if (isSendError(errorCode)) {
				handleResult(Result.SEND_ERROR);
			} else {
				handleResult(Result.SUCC);
			}
			break;
		case FAIL_TO_START_CARD_SWIPE:
			handleResult(Result.TIMEOUT);
			break;
		// INTERRUPTED and TIMEOUT both count as success here.
		case INTERRUPTED:
			handleResult(Result.SUCC);
			break;
		case INVALID_INPUT_DATA:
		case INVALID_WORKING_KEYS:
			if (isSendError(errorCode)) {
				handleResult(Result.SEND_ERROR);
			} else {
				handleResult(Result.SUCC);
			}
			break;
		case NACK_DETECTED:
			if (isSendError(errorCode)) {
				handleResult(Result.SEND_ERROR);
			} else {
				handleResult(Result.SUCC);
			}
			break;
		case NO_APDU_RESPONSE_DETECTED:
			handleResult(Result.TIMEOUT);
			break;
		case NO_DEVICE_INFO_DETECTED:
			handleResult(Result.TIMEOUT);
			break;
		case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
			handleResult(Result.TIMEOUT);
			break;
		case NO_KSN_DETECTED:
			handleResult(Result.TIMEOUT);
			break;
		case TIMEOUT:
			handleResult(Result.SUCC);
			break;
		case WORKING_KEYS_RECEIVE_FAILED:
			handleResult(Result.TIMEOUT);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * 0xFF is a send error for any firmware. With no known version, codes 1 and 2 both are.
	 * Otherwise the version prefix picks the code: 2 for 1.5, 1.9 and 1.10; 1 for 1.7, 1.8 and
	 * 1.11; and any code at all for 1.6.
	 */
	private boolean isSendError(int errorCode) {
		if (errorCode == 0xFF) {
			return true;
		}
		else if (firmwareVersion == null || firmwareVersion.length() == 0) {
			if (errorCode == 1 || errorCode == 2) {
				return true;
			}
		}
		else {
			if (firmwareVersion.startsWith("1.5")) {
				if (errorCode == 2) {
					return true;
				}
			}
			else if (firmwareVersion.startsWith("1.6")) {
				return true;
			}
			else if (firmwareVersion.startsWith("1.7")) {
				if (errorCode == 1) {
					return true;
				}
			}
			else if (firmwareVersion.startsWith("1.8")) {
				if (errorCode == 1) {
					return true;
				}
			}
			else if (firmwareVersion.startsWith("1.9")) {
				if (errorCode == 2) {
					return true;
				}
			}
			else if (firmwareVersion.startsWith("1.10")) {
				if (errorCode == 2) {
					return true;
				}
			}
			else if (firmwareVersion.startsWith("1.11")) {
				if (errorCode == 1) {
					return true;
				}
			}
			// unknown firmware version: treat like an unknown one
			else if (errorCode == 1 || errorCode == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restarts the command list from GET_KSN for the new packet. commands keeps any third command
	 * from the previous packet until device info is decoded again.
	 */
	private void sendNext() {
		if (!running) {
			return;
		}

		if (packetQueue.size() > 0) {
			currentPacket = packetQueue.remove();
			device.sendCommand(currentPacket);
			firmwareVersion = "";
			commandIndex = 0;
			retryCount = 0;
			runNextCommand();
		}
		else {
			reportProgress(100);
			reportError(-12);
		}
	}

	/**
	 * Executes one command and returns; its reply arrives later through handleEvent, which calls
	 * back here on success. Past the end of the list it repeats from index 2, so only the
	 * firmware-dependent command reruns. When retryCount reaches 5 that command has run five times
	 * for this packet, and the run completes.
	 */
	private void runNextCommand() {
		if (!running) {
			return;
		}

		if (commandIndex < commands.size()) {
			progress++;
			// After 99 commands the next one aborts with -12 instead of running.
			if (progress >= 100) {
				reportProgress(100);
				reportError(-12);
				return;
			}
			reportProgress(progress);
			commands.get(commandIndex++).execute();
		}
		else {
			retryCount++;
			if (retryCount < 5) {
				firmwareVersion = "";
				commandIndex = 2;
				runNextCommand();
			} else {
				reportProgress(100);
				// True only if no failure occurred since start, meaning the first, default packet
				// passed; otherwise the passing packet's encoding is handed over.
				if (succeeded) {
					autoConfigCallback.onAutoConfigCompleted(true, null);
				} else {
					autoConfigCallback.onAutoConfigCompleted(false, currentPacket.encode());
				}
				stop();
			}
		}

	}

	private void reportProgress(int autoConfigProgress) {
		progress = autoConfigProgress;
		autoConfigCallback.onAutoConfigProgressUpdate(progress);
	}

	/**
	 * The callback hears the error before stop clears running.
	 */
	private void reportError(int error) {
		autoConfigCallback.onAutoConfigError(error);
		stop();
	}

	/**
	 * Queues the default packet first, then one fresh packet for each other gain step, in step
	 * order. For example, steps [-2,-3,-4,-1,0] with a default gain of -2 queue the default, then
	 * gains -3, -4, -1 and 0.
	 */
	private void queueVolumeVariants() {
		ReaderSettings packet = new ReaderSettings();
		packetQueue.add(packet);

		int gain = packet.getGain();
		int steps[] = computeVolumeSteps(gain, Range.BOTH);
		for (int i = 0; i < steps.length; i++) {
			packet = new ReaderSettings();
			if (gain != steps[i]) {
				packet.setGain(steps[i]);
				packetQueue.add(packet);
			}
		}
	}

	/**
	 * Copies nine fields one by one; any field not listed keeps the value a new ReaderSettings
	 * has.
	 */
	private static ReaderSettings copyPacket(ReaderSettings input) {
		ReaderSettings output = new ReaderSettings();
		output.setGain(input.getGain());
		output.setFrequency(input.getFrequency());
		output.setMultiplier(input.getMultiplier());
		output.setOffset(input.getOffset());
		output.setEnabled(input.isEnabled());
		output.setPower(input.getPower());
		output.setTone(input.getTone());
		output.setSpeed(input.getSpeed());
		output.setEncoding(input.getEncoding());
		return output;
	}

	/**
	 * Builds one changed variant of the failing packet, then queues it at each gain step around
	 * the default packet's gain, or only the lower steps for DOWN. A copy equal to the default
	 * packet is skipped. With no variant nothing is queued, so sendNext may then find the queue
	 * empty.
	 */
	private void queueAdjustments(ReaderSettings originalPacket, Direction direction) {
		ReaderSettings defaultPacket = new ReaderSettings();

		ReaderSettings variant;
		if (direction == Direction.BOTH) {
			variant = applyVendorOverride(originalPacket);
			if (variant != null) {
				variant = increaseVolume(variant);
			}
			else {
				variant = increaseVolume(originalPacket);
			}
		}
		else if (direction == Direction.UP) {
			variant = increaseVolume(originalPacket);
		}
		else {
			variant = applyVendorOverride(originalPacket);
		}

		if (variant == null) {
			return;
		}

		int gain = defaultPacket.getGain();
		// Steps are always centred on the default gain, not on the failing packet's gain.
		int steps[] = computeVolumeSteps(gain, direction == Direction.DOWN ? Range.LOWER : Range.BOTH);
		for (int i = 0; i < steps.length; i++) {
			ReaderSettings packet = copyPacket(variant);
			packet.setGain(steps[i]);
			if (!packet.sameAs(defaultPacket)) {
				packetQueue.add(packet);
			}
		}
	}

	/**
	 * Makes exactly one change in priority order: the next Multiplier; otherwise offset +1 while
	 * it is below 2; otherwise enable; otherwise the previous FrequencyMode. Repeated failures
	 * escalate, for example offset 0 then 1 then 2. It returns null once all options are
	 * exhausted.
	 */
	private ReaderSettings increaseVolume(ReaderSettings input) {
		if (input == null) {
			return null;
		}

		ReaderSettings output = copyPacket(input);
		int index = input.getMultiplier().ordinal();
		if (index + 1 < ReaderSettings.Multiplier.values().length) {
			output.setMultiplier(ReaderSettings.Multiplier.values()[++index]);
			return output;
		}

		index = input.getOffset();
		if (index < 2) {
			output.setOffset(input.getOffset() + 1);
			return output;
		}

		if (!input.isEnabled()) {
			output.setEnabled(true);
			return output;
			
		}
		
		index = input.getFrequency().ordinal();
		if (index - 1 >= 0) {
			output.setFrequency(ReaderSettings.FrequencyMode.values()[--index]);
			return output;
		}
		
		return null;
	}

	/**
	 * Chooses a speed from the manufacturer and model strings, then makes one change in order: set
	 * that speed if it differs; otherwise enable; otherwise reduce power for one manufacturer
	 * group; otherwise switch encoding for another. It returns null when nothing applies.
	 */
	private ReaderSettings applyVendorOverride(ReaderSettings input) {
		if (input == null) {
			return null;
		}

		ReaderSettings packet = copyPacket(input);

		int vendorSpeed;
		if (manufacturer.equalsIgnoreCase("motorola")
				|| manufacturer.equalsIgnoreCase("moto")
				|| manufacturer.contains("HYUNDAI")
				|| model.contains("HYUNDAI")) {
			vendorSpeed = 0x01;
		} else if (manufacturer.equalsIgnoreCase("lenovo")) {
			vendorSpeed = 0x06;
		} else if (manufacturer.equalsIgnoreCase("Samsung")
				|| manufacturer.contains("GHONG")
				|| model.contains("GHONG")) {
			vendorSpeed = 0x04;
		} else if (manufacturer.equalsIgnoreCase("Sony")) {
			vendorSpeed = 0x22;
		} else {
			vendorSpeed = 0x00;
		}
		
		if (input.getSpeed() != vendorSpeed) {
			packet.setSpeed(vendorSpeed);
			return packet;
		} 
		
		if (!input.isEnabled()) {
			packet.setEnabled(true);
			return packet;
		}
		
		if ((manufacturer.equalsIgnoreCase("motorola")
				|| manufacturer.equalsIgnoreCase("moto"))
				&& input.getPower() == ReaderSettings.PowerMode.NORMAL) {
			packet.setPower(ReaderSettings.PowerMode.REDUCED);
			return packet;
		}

		if ((manufacturer.equalsIgnoreCase("Sony")
				&& input.getEncoding() == AudioSegment.EncryptionMode.NORMAL)) {
			packet.setEncoding(AudioSegment.EncryptionMode.DiffNew2K);
			return packet;
		}

		return null;
	}

	/**
	 * Gains are offsets from the maximum music-stream volume and reach down to two thirds of it.
	 * For example, max 10 gives lowest 6; with gain -2, stepsUp is 2 and stepsDown is -2-(6-10)=2.
	 * BOTH then gives [-2,-3,-4,-1,0] and LOWER gives [-2,-3,-4].
	 */
	private int[] computeVolumeSteps(int gain, Range range) {
		int systemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final double LOWEST_PERCENTAGE = 0.6666666666666666;
		int lowest = (int) (systemVolume * LOWEST_PERCENTAGE);
		int stepsUp = -gain;
		int stepsDown = gain - (lowest - systemVolume);
		// A gain already below the floor gets no lower steps.
		if (stepsDown < 0) {
			stepsDown = 0;
		}
		int total = 1;
		if (range == Range.BOTH) {
			total += stepsDown + stepsUp;
		}
		else if (range == Range.LOWER) {
			total += stepsDown;
		}
		else { // UPPER
			total += stepsUp;
		}

		int index = 0;
		int steps[] = new int[total];
		// first, write out default gain
		steps[index++] = gain;
		// then write out any lower volume steps
		if (range == Range.BOTH || range == Range.LOWER) {
			for (int j = 0; j < stepsDown; j++) {
				steps[index++] = gain - 1 - j;
			}
		}
		// finally, write out any higher volume steps
		if (range == Range.BOTH || range == Range.UPPER) {
			for (int j = stepsDown; j < steps.length - 1; j++) {
				steps[index++] = gain + 1 + (j - stepsDown);
			}
		}
		return steps;
	}

	enum Direction {
		UP,
		DOWN,
		BOTH
	};

	enum Result {
		SUCC,
		SEND_ERROR,
		RECEIVE_ERROR,
		TIMEOUT
	};

	enum Range {
		UPPER,
		LOWER,
		BOTH
	};

	/**
	 * One probe step. execute only sends the request; for the two random-data types it keeps the
	 * generated hex in response so handleEvent can check the echo.
	 */
	final class Command {
		private DeviceConfig device;
		private CommandBuilder.CommandType type;
		private String response;

		public Command(DeviceConfig device, CommandBuilder.CommandType type) {
			this.device = device;
			this.type = type;
			this.response = null;
		}

		public final void execute() {
			if (type == CommandBuilder.CommandType.GET_KSN) {
				device.requestKsn(false);
			}
			else if (type == CommandBuilder.CommandType.GET_DEVICE_INFO) {
				device.requestDeviceInfo(false);
			}
			else if (type == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER) {
				byte[] randomBytes = new byte[64];
				new Random().nextBytes(randomBytes);
				response = ReaderSettings.bytesToHex(randomBytes);
				device.enableSwipeWithRandomNumber(response);
			}
			else if (type == CommandBuilder.CommandType.EXCHANGE_DATA) {
				byte[] randomBytes = new byte[100*2];
				new Random().nextBytes(randomBytes);
				response = ReaderSettings.bytesToHex(randomBytes);
				device.exchangeData(response);
			}
			else if (type == CommandBuilder.CommandType.EXCHANGE_APDU) {
				HashMap<Integer, String[]> apduList = new HashMap<Integer, String[]>();
				// The timestamp is taken at execute time and shared by all three entries.
				String datetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				apduList.put(0x01, new String[] {"13", datetime, "80FA00001036323030313030303336333436343132"});
				apduList.put(0x02, new String[] {"14", datetime, "80FA00000806111111FFFFFFFF"});
				apduList.put(0x03, new String[] {"15", datetime, "80FA050078000000000000000032303133303330353130313832392045444431383830353444354431443644363734464432453744423537313131462033373645423034414531323046343333463335304143413044323131423333353839313030303046203836424330373945414443423136333230313030800000"});
				device.exchangeApdu(apduList);
			}
		}

	}

}
