package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Stands in for the audio-jack card reader, under Robolectric. It plugs into the headset jack,
 * hears the commands the phone plays (ShadowAudioTrack) and answers through the microphone
 * (ShadowAudioRecord) at a real microphone's pace: a KSN reply to GET_KSN, and to ENABLE_SWIPE the
 * card a test swipes, as a format 0x42 frame. Replies are sent in the biphase signal the driver's
 * AudioSegment reads; otherwise the microphone hears silence.
 */
public class ReaderStandIn {
	/** Command codes as CommandBuilder writes them, the first byte after ToneEncoder's marker. */
	static final int GET_KSN = 0x02, ENABLE_SWIPE = 0x03;
	private static final String KSN = "FFFF9876543210E00001";

	private final Microphone mic = new Microphone(44100);
	private byte[] card;
	private boolean swipeEnabled;

	public ReaderStandIn() {
		ShadowAudioRecord.setSource(mic);
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> heard(pcm));
	}

	public void plugIn() {
		plug(1);
	}

	public void unplug() {
		plug(0);
	}

	private void plug(int state) {
		Context app = RuntimeEnvironment.getApplication();
		synchronized (this) {
			swipeEnabled = false;
			mic.clear();
		}
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
		app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("name", "reader").putExtra("microphone", state));
	}

	/**
	 * The card of the next swipe, sent as soon as the reader is enabled to read one.
	 */
	public synchronized void swipe(String pan, String expiryYYMM, String name, boolean damaged) {
		card = cardFrame(pan, expiryYYMM, name, damaged);
		if (swipeEnabled)
			sendCard();
	}

	/**
	 * A format 0x42 frame: the number in BCD after its digit count, expiry (MM, YY), name, KSN,
	 * track lengths, encrypted tracks, check byte. A damaged one has a garbled byte, so its check
	 * byte no longer matches.
	 */
	public static byte[] cardFrame(String pan, String expiryYYMM, String name, boolean damaged) {
		byte[] f = new byte[173];
		f[0] = 0x42;
		f[1] = (byte) pan.length();
		System.arraycopy(hex(pan), 0, f, 2, (pan.length() + 1) / 2);
		f[12] = hex(expiryYYMM.substring(2))[0];
		f[13] = hex(expiryYYMM.substring(0, 2))[0];
		System.arraycopy(String.format("%-26s", name + "^").getBytes(StandardCharsets.US_ASCII), 0, f, 14, 26);
		System.arraycopy(hex(KSN), 0, f, 40, 10);
		f[50] = 76;
		f[51] = 37;
		byte[] tracks = new byte[120];
		// The track bytes are not encrypted card data but pseudo-random bytes seeded by the PAN's
		// hash. The same PAN therefore always yields the same frame.
		new Random(pan.hashCode()).nextBytes(tracks);
		System.arraycopy(tracks, 0, f, 52, 120);
		f[172] = check(f, 172);
		if (damaged)
			f[60] ^= 0x5A;
		return f;
	}

	private synchronized void heard(byte[] pcm) {
		byte[] command = commandBytes(pcm);
		if (command.length == 0)
			return;
		int code = command[0] & 0xff;
		mic.clear();
		// the reply starts once the command has played (two bytes per sample)
		mic.play(new short[pcm.length / 2]);
		swipeEnabled = code == ENABLE_SWIPE;
		if (code == GET_KSN)
			mic.play(biphase(ksnReply(), 44100));
		else if (swipeEnabled && card != null)
			sendCard();
	}

	/** The reply to GET_KSN: its code, the KSN's length, the KSN, check byte. */
	private static byte[] ksnReply() {
		byte[] reply = new byte[13];
		reply[0] = GET_KSN;
		reply[1] = 10;
		System.arraycopy(hex(KSN), 0, reply, 2, 10);
		reply[12] = check(reply, 12);
		return reply;
	}

	private void sendCard() {
		mic.play(biphase(card, 44100));
		card = null;
		swipeEnabled = false;
	}

	/**
	 * Reads ToneEncoder's 8-bit stereo frame back: 15 samples a bit, where a pattern crossing the
	 * middle level keeps the bit and one staying on a side flips it. The bytes after the 0x01
	 * marker are returned (code, data, check byte, padding).
	 */
	private static byte[] commandBytes(byte[] pcm) {
		int bits = pcm.length / 30, bit = 0, start = -1;
		boolean[] b = new boolean[bits];
		for (int i = 0; i < bits; i++) {
			boolean low4 = (pcm[i * 30 + 8] & 0xff) < 0x80, low11 = (pcm[i * 30 + 22] & 0xff) < 0x80;
			bit ^= low4 == low11 ? 1 : 0;
			b[i] = bit == 1;
			if (b[i] && start < 0)
				start = i + 1;
		}
		if (start < 0)
			return new byte[0];
		byte[] out = new byte[(bits - start) / 8];
		for (int i = 0; i < out.length * 8; i++)
			if (b[start + i])
				out[i / 8] |= 0x80 >> (i % 8);
		return out;
	}

	/**
	 * Biphase at 2000 baud, as AudioSegment reads it: a level change at every bit boundary and one
	 * more mid-bit for a 1; 0 bits of preamble, a 1 start bit, the bytes MSB first, then silence.
	 */
	public static short[] biphase(byte[] bytes, int rate) {
		int pre = 32, bits = pre + 1 + bytes.length * 8;
		double perBit = rate / 2000.0;
		short[] out = new short[(int) ((bits + 12) * perBit)];
		short level = 12000;
		for (int i = 0; i < bits; i++) {
			int k = i - pre - 1;
			boolean one = k == -1 || k >= 0 && (bytes[k / 8] >> (7 - k % 8) & 1) == 1;
			level = (short) -level;
			long mid = Math.round((i + 0.5) * perBit);
			for (int s = (int) Math.round(i * perBit); s < Math.round((i + 1) * perBit); s++)
				out[s] = level = one && s == mid ? (short) -level : level;
		}
		return out;
	}

	private static byte check(byte[] bytes, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++)
			x ^= bytes[i];
		return x;
	}

	private static byte[] hex(String s) {
		byte[] out = new byte[(s.length() + 1) / 2];
		for (int i = 0; i < s.length(); i++)
			out[i / 2] |= Character.digit(s.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
		return out;
	}

	/**
	 * A microphone that hears what is queued, then silence; a read of n samples takes n / rate
	 * seconds, as on a device.
	 */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final int rate;
		private short[] queued = new short[0];
		private int pos;

		Microphone(int rate) {
			this.rate = rate;
		}

		synchronized void clear() {
			queued = new short[0];
			pos = 0;
		}

		synchronized void play(short[] samples) {
			short[] q = new short[queued.length - pos + samples.length];
			System.arraycopy(queued, pos, q, 0, queued.length - pos);
			System.arraycopy(samples, 0, q, queued.length - pos, samples.length);
			queued = q;
			pos = 0;
		}

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
			synchronized (this) {
				for (int i = 0; i < size; i++)
					buffer[offset + i] = pos < queued.length ? queued[pos++] : 0;
			}
			try {
				Thread.sleep(size * 1000L / rate);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}
}
