package standin;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the customer's phone on the MIT page, under Robolectric: it plays the customer's
 * contract number as the MIT token, in the card reader's biphase signal at 16000 Hz, into the
 * microphone (ShadowAudioRecord) at a real microphone's pace.
 */
public class CustomerPhoneStandIn {
	private final ReaderStandIn.Microphone mic = new ReaderStandIn.Microphone(16000);

	public CustomerPhoneStandIn() {
		ShadowAudioRecord.setSource(mic);
	}

	public void playToken(String contractNBR) {
		mic.play(ReaderStandIn.biphase(contractNBR.getBytes(StandardCharsets.US_ASCII), 16000));
	}
}
