/*
 * Robolectric shadow for Equalizer that answers the two per-band queries its parent has no default
 * for: a fresh band reads 0 mB, and each band has a fixed frequency range. Every other query goes
 * to ShadowEqualizer.
 */
package com.cyledor.musp3;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's part of the equalizer, which Robolectric's shadow leaves out: each of its five
 * bands reports a level of 0 mB until one is set, and its frequency range in mHz.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

	/**
	 * One {min, max} pair in mHz per band, indexed by band number 0 to 4.
	 */
	static final int[][] RANGES = {{30000, 120000}, {120001, 460000}, {460001, 1800000},
			{1800001, 7000000}, {7000001, 20000000}};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		// An 8-byte key holds two ints, the parameter id at offset 0 and the band at offset 4;
		// keys of other lengths go to the parent.
		if (parameter.limit() == 8) {
			byte[] key = new byte[8];
			// duplicate reads the bytes without moving the caller's buffer position.
			parameter.duplicate().get(key);
			int band = AudioEffect.byteArrayToInt(key, 4);
			switch (AudioEffect.byteArrayToInt(key, 0)) {
			case Equalizer.PARAM_BAND_LEVEL:
				return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
			// The range is returned as two ints joined together; a band above 4 throws
			// ArrayIndexOutOfBoundsException.
			case Equalizer.PARAM_BAND_FREQ_RANGE:
				return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
						AudioEffect.intToByteArray(RANGES[band][0]), AudioEffect.intToByteArray(RANGES[band][1]))));
			}
		}
		return super.getDefaultParameter(parameter);
	}
}
